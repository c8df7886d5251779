package com.obdaro.android.mln.web.browser;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * The chrome client of the app's plain web screens: full-screen video and the page's file picks.
 */
public class DefaultChromeClient extends WebBrowserChromeClient {

    /**
     * Shows full-screen video and picks files for the page.
     */
    public interface WebChromeDefaultSupportCallback extends WebViewVideoSupportCallback {
        void onPickFileRequested(ValueCallback<Uri> uploadMsg, String acceptType);
    }

    private final WebChromeDefaultSupportCallback callback;

    public DefaultChromeClient(final WebChromeDefaultSupportCallback callback) {
        super(callback);
        this.callback = callback;
    }

    /** Called by the WebView (not part of the public WebChromeClient API) when a page asks for a file. */
    public void openFileChooser(final ValueCallback<Uri> uploadMsg, final String acceptType) {
        callback.onPickFileRequested(uploadMsg, acceptType);
    }
}
