package com.obdaro.android.mln.articles.web.extensions;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * A WebViewClient whose url loading can be taken over by extensions, in the order they were added.
 */
public class ExtensibleWebClient extends WebViewClient {

    /**
     * Takes over the loading of the urls it knows.
     */
    public interface Extension {
        boolean shouldOverrideUrlLoading(WebView view, String url);
    }

    private final List<Extension> extensions = Lists.newArrayList();

    public void addExtension(final Extension extension) {
        extensions.add(extension);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        for (final Extension extension : extensions) {
            if (extension.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
        }
        return super.shouldOverrideUrlLoading(view, url);
    }
}
