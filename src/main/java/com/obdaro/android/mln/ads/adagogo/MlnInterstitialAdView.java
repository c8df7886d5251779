/*
 * Shows one ad as an interstitial by inflating a layout whose ad frame wraps an MlnAdWebView,
 * loading the ad's HTML into that web view and turning link clicks into the ad's click intent.
 * setAd re-runs init before loading, so the inner web view is found even when the view came from a
 * constructor that skips init. Only HTML creatives are rendered; any other creative leaves the
 * page blank.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.creatives.Creative;
import com.obdaro.android.mln.ads.adagogo.creatives.HTMLAdCreative;
import com.obdaro.android.mln.ads.adagogo.web.MlnAdWebView;
import com.obdaro.android.mln.ads.adagogo.web.VideoEnabledWebView;

public class MlnInterstitialAdView extends FrameLayout implements MlnAdWebView.AdagogoInteractionListener{
	private MlnAdWebView mAdView = null;
	private MlnAd mAd = null;

	public MlnInterstitialAdView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.adagogo_article_interstitial, this, true);
		init();
	}

	public MlnInterstitialAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.adagogo_article_interstitial, this, true);
	}

	public MlnInterstitialAdView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.adagogo_article_interstitial, this, true);
	}

	public void init(){
        VideoEnabledWebView webview = (VideoEnabledWebView) findViewById(R.id.adFrame);

		// Registering this view as listener routes every link the ad page tries to open into
		// shouldOpen.
		mAdView = webview.getContainedWebView();
		mAdView.setInteractionListener(this);
		mAdView.setBackgroundColor(0xFFE9E9E9);
	}

	public void setAd(MlnAd ad) {
		init();
		if (null != mAdView) {
			// Blanks the previous ad first, so a null ad or a non-HTML creative shows an empty
			// page instead of the old one.
			mAdView.clearContent();
		}
		if (ad != null) {
			Creative creative = ad.getCreative();
			if (creative instanceof HTMLAdCreative) {
				mAdView.loadDataWithBaseURL("http://www.ads-base.example", ((HTMLAdCreative) creative).getRenderedValue(), "text/html", "UTF-8", "about:blank");
			}
		}
		mAd = ad;
	}

	@Override
	public void shouldOpen(String url) {
		// Clicks before any ad is set, or after a null ad, are ignored.
		if (mAd != null) {
			Context context = getContext();
			Intent intent = mAd.getClickIntent(context, url);
			context.startActivity(intent);
		}
	}
}
