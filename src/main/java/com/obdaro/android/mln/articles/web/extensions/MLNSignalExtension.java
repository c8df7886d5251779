/*
 * Decides whether the web view should stop a URL from loading and act on it instead. Any URL with
 * the mlnsignal scheme is always consumed: its host picks a receiver callback, and query
 * parameters supply the values. URLs that parse as app uris become navigation signals. Every other
 * URL is left to the next extension or to the web view.
 */
package com.obdaro.android.mln.articles.web.extensions;

import android.net.Uri;
import android.webkit.WebView;

import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.obdaro.mlndata.uri.MlnUri;
import com.obdaro.mlndata.uri.MlnUris;
import com.google.common.base.Optional;

import timber.log.Timber;

/**
 * Turns the page's signal urls into calls on a {@link SignalReceiver}: mlnsignal://ready,
 * mlnsignal://event?category=&action=&label=, mlnsignal://open?url=, and the app's own mln: uris.
 */
public class MLNSignalExtension implements ExtensibleWebClient.Extension {
    private static final String SIGNAL_SCHEME = "mlnsignal";

    private final SignalReceiver receiver;

    public MLNSignalExtension(final SignalReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // The URL is parsed once, and both branches read from it.
        final Uri uri = Uri.parse(url);
        if (SIGNAL_SCHEME.equals(uri.getScheme())) {
            final String signal = uri.getHost();
            if ("ready".equals(signal)) {
                receiver.onReadySignal();
            } else if ("event".equals(signal)) {
                receiver.onAppEventSignal(new AppEventSignal(uri.getQueryParameter("category"),
                        uri.getQueryParameter("action"), uri.getQueryParameter("label")));
            } else if ("open".equals(signal)) {
                receiver.onOpenSignal(new OpenSignal(uri.getQueryParameter("url")));
            } else {
                Timber.w("Unknown web signal %s", url);
            }
            // Unknown signals are still consumed, so the web view never tries to load the
            // mlnsignal scheme.
            return true;
        }
        // Only reached for other schemes. A URL that parses as an app uri is handled in the app
        // instead of the web view.
        final Optional<MlnUri> appUri = MlnUris.tryParseUri(url);
        if (appUri.isPresent()) {
            receiver.onNavigationSignal(new NavigationSignal(appUri.get()));
            return true;
        }
        // Not ours, so later extensions or the default handling may load it.
        return false;
    }
}
