/*
 * Forwards the four WebChromeClient hooks for HTML5 full-screen video to a callback supplied at
 * construction, so the hosting screen decides how the custom view, the poster and the loading view
 * appear. Each override calls the callback method of the same name with the same arguments and
 * returns its result.
 */
package com.obdaro.android.mln.web.browser;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;

/**
 * A WebChromeClient that hands HTML5 full-screen video (custom views, poster, progress) to a callback.
 */
public class WebBrowserChromeClient extends WebChromeClient {

    /**
     * Shows the page's full-screen video.
     */
    public interface WebViewVideoSupportCallback {
        Bitmap getDefaultVideoPoster();

        View getVideoLoadingProgressView();

        void onHideCustomView();

        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);
    }

    private final WebViewVideoSupportCallback callback;

    public WebBrowserChromeClient(final WebViewVideoSupportCallback callback) {
        // Every override calls this without a null check, so a callback is required.
        this.callback = callback;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return callback.getDefaultVideoPoster();
    }

    @Override
    public View getVideoLoadingProgressView() {
        return callback.getVideoLoadingProgressView();
    }

    @Override
    public void onHideCustomView() {
        callback.onHideCustomView();
    }

    @Override
    public void onShowCustomView(final View view, final CustomViewCallback customViewCallback) {
        callback.onShowCustomView(view, customViewCallback);
    }
}
