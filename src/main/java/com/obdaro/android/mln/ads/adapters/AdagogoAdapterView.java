/*
 * Hosts an HTML banner creative in a web view centered inside this frame layout and turns clicks
 * in it into activity launches. Each constructor builds the child web view through initialize, and
 * setAd checks and stores the ad and its creative. loadAd must come after setAd and hands that
 * creative to the web view on the handler's thread. shouldOpen is the web view's callback, which
 * turns a clicked URL into the stored ad's click intent.
 */
package com.obdaro.android.mln.ads.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.obdaro.android.mln.ads.adagogo.MlnAd;
import com.obdaro.android.mln.ads.adagogo.MlnAdType;
import com.obdaro.android.mln.ads.adagogo.creatives.HTMLAdCreative;
import com.obdaro.android.mln.ads.adagogo.web.MlnAdWebView;
import com.google.common.base.Preconditions;

import timber.log.Timber;

public class AdagogoAdapterView extends FrameLayout implements
        MlnAdWebView.AdagogoInteractionListener {
    /**
     * Base banner size that initialize scales by screen density; for example, at density 2.0 the
     * view is 640 by 100 pixels.
     */
    private static final int WIDTH_PIXELS = 320;
    private static final int HEIGHT_PIXELS = 50;

    private Handler uiHandler = null;
    private MlnAdWebView adagogoView = null;
    private HTMLAdCreative currentCreative = null;
    private MlnAd currentAd = null;

    public AdagogoAdapterView(Context context) {
        super(context);
        initialize(context);
    }

    public AdagogoAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public AdagogoAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public void initialize(Context context) {
        // A Handler made with no looper argument binds to the looper of the constructing thread,
        // so every load posted by loadAd runs there.
        uiHandler = new Handler();
        adagogoView = new MlnAdWebView(context, this);
        int heightPixels = (int) (HEIGHT_PIXELS * getResources()
                .getDisplayMetrics().density);
        int widthPixels = (int) (WIDTH_PIXELS * getResources()
                .getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(widthPixels, heightPixels);
        params.gravity = Gravity.CENTER;
        addView(adagogoView, params);
    }

    public void loadAd() {
        // Throws NullPointerException if setAd has not stored a creative yet.
        Preconditions
                .checkNotNull(currentCreative,
                        "Current ad creative is null. Must call setAd before calling displayAd");
        // The creative is read when the runnable runs, not when it is posted, so a setAd call in
        // between decides which creative loads.
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                adagogoView.loadCreative(currentCreative);
            }
        });
    }

    public void setAd(MlnAd ad) {
        Preconditions.checkNotNull(ad);
        // Only the two banner types are accepted. Any other type, or a non-HTML creative, throws
        // IllegalArgumentException before the fields change, so the previous ad stays in place.
        Preconditions
                .checkArgument(
                        MlnAdType.MOBILE_FRONT_BANNER.equals(ad.getType())
                                || MlnAdType.RETINA_BANNER.equals(ad.getType()),
                        "MlnAdBannerView does not support ad type: "
                                + ad.getType());
        Preconditions.checkArgument(ad.getCreative() instanceof HTMLAdCreative,
                "Cannot display non-HTML ad with MlnAdBannerView");

        this.currentAd = ad;
        this.currentCreative = (HTMLAdCreative) ad.getCreative();
    }

    @Override
    public void shouldOpen(String url) {
        Timber.d("shouldOpen: %s", url);
        // A click that arrives before any setAd is logged and otherwise ignored.
        if (currentAd != null) {
            Context context = getContext();
            Intent intent = currentAd.getClickIntent(context, url);
            context.startActivity(intent);
        }
    }

}
