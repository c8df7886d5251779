package com.obdaro.android.mln.articles.web.extensions;

import android.webkit.WebView;

import com.obdaro.android.mln.articles.web.ArticlePage;

/**
 * Facebook's login (for its comments plugin) ends on its close-popup page: reload the article
 * so the plugin shows signed in, instead of leaving the page on the empty popup.
 */
public class FacebookAuthExtension implements ExtensibleWebClient.Extension {
    private static final String CLOSE_POPUP = "facebook.com/plugins/close_popup.php";

    private final ArticlePage page;

    public FacebookAuthExtension(final ArticlePage page) {
        this.page = page;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        if (url != null && url.contains(CLOSE_POPUP)) {
            page.reloadContent();
            return true;
        }
        return false;
    }
}
