/*
 * A WebView for ad HTML that turns off scrolling and focus, enables JavaScript, skips the cache,
 * and loads creatives under a fixed base URL with about:blank as the history entry. Link
 * navigation inside the view is always cancelled: its client passes each link to an interaction
 * listener and then swallows the load. The client holds that listener only weakly, so it must be
 * kept alive elsewhere.
 */
package com.obdaro.android.mln.ads.adagogo.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdaro.android.mln.ads.adagogo.creatives.HTMLAdCreative;
import com.google.common.base.Preconditions;

import java.lang.ref.WeakReference;

public class MlnAdWebView extends WebView {
    private static final String AD_BASE_URL = "http://www.ads-base.example";
    private static final String AD_ENCODING = "UTF-8";
    private static final String AD_MIME_TYPE = "text/html";
    private static final String AD_HISTORY_ENTRY = "about:blank";

    private MlnAdWebView.AdagogoInteractionListener mListener = null;

    public MlnAdWebView(Context context) {
        super(context);
        initWebViewParams();
    }

    public MlnAdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebViewParams();
    }

    public MlnAdWebView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initWebViewParams();
    }

    public MlnAdWebView(Context context, AdagogoInteractionListener listener){
        super(context);

        mListener = listener;
        initWebViewParams();
    }

    private void initWebViewParams(){
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setJavaScriptEnabled(true);

        setFocusable(false);
        setFocusableInTouchMode(false);

        // Most constructors reach this with no listener yet, so the client starts with an empty
        // reference until setInteractionListener replaces it.
        setWebViewClient(new MlnAdWebView.AdagogoBannerWebViewClient(mListener));
    }

    public void loadCreative(HTMLAdCreative creative) {
        Preconditions.checkNotNull(creative);
        loadDataWithBaseURL(AD_BASE_URL, creative.getRenderedValue(), AD_MIME_TYPE, AD_ENCODING, AD_HISTORY_ENTRY);
    }

    public void setInteractionListener(AdagogoInteractionListener listener) {
        mListener = listener;
        // A new client is installed because each client captures the listener when created;
        // changing mListener alone would not reach the current one.
        setWebViewClient(new AdagogoBannerWebViewClient(mListener));
    }

    public void clearContent() {
        // Loading about:blank replaces whatever ad is showing.
        loadUrl(AD_HISTORY_ENTRY);
    }

    private static class AdagogoBannerWebViewClient extends WebViewClient{

        private final WeakReference<AdagogoInteractionListener> wListener;

        public AdagogoBannerWebViewClient(AdagogoInteractionListener listener){
            wListener = new WeakReference<>(listener);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AdagogoInteractionListener listener = wListener.get();
            if(listener != null){
                listener.shouldOpen(url);
            }

            // Returning true cancels the WebView's own load even when the listener has been
            // collected, so a click then does nothing at all.
            return true;
        }
    }


    public interface AdagogoInteractionListener{
        public void shouldOpen(String uri);
    }
}
