/*
 * Fetches the article page template whose URL is stored under the ARTICLE_TEMPLATE_URL setting,
 * reads the whole body into a string and wraps it in a LoadingResult. That result's applier primes
 * the template on the loading screen. A missing setting fails the Observable at once, and a
 * network or read failure reaches the subscriber as onError, so the caller decides what loading
 * does without a template.
 */
package com.obdaro.android.mln.application.loading;

import com.obdaro.android.mln.articles.web.ArticleTemplate;
import com.obdaro.mlndata.ContentRetriever;
import com.obdaro.mlndata.SettingRetriever;
import com.obdaro.mlndata.network.OkNetwork;

import java.io.IOException;
import java.io.Reader;

import rx.Observable;
import rx.functions.Func1;

/**
 * Downloads the article page template named by the ARTICLE_TEMPLATE_URL setting; the result hands
 * it to the app.
 */
public final class ArticleTemplateLoader {
    public static final String TAG = ArticleTemplateLoader.class.getSimpleName();
    private static final String TEMPLATE_URL_KEY = "ARTICLE_TEMPLATE_URL";

    private ArticleTemplateLoader() {
    }

    public static Observable<LoadingResult> loadArticle(final OkNetwork network,
                                                        final SettingRetriever settings,
                                                        final ContentRetriever content) {
        // Taken when loadArticle is called, not at subscription, so the reported duration counts
        // from that moment.
        final long startMs = AppLoadingActivity.getElapsedMs();
        final String url = settings.getSettingForKey(TEMPLATE_URL_KEY).orNull();
        // No request is made without a URL. The error comes back as an Observable, so subscribers
        // handle it like a network failure.
        if (url == null) {
            return Observable.error(new IllegalStateException("No article template url in settings"));
        }
        return network.getUrl(url)
                .compose(OkNetwork.AS_READER)
                .map(new Func1<Reader, LoadingResult>() {
                    @Override
                    public LoadingResult call(final Reader reader) {
                        final StringBuilder html = new StringBuilder();
                        // Reads in 4096-char chunks until read returns -1; a 10000-char page takes
                        // three reads, of 4096, 4096 and 1808.
                        final char[] buffer = new char[4096];
                        try {
                            int read;
                            while ((read = reader.read(buffer)) != -1) {
                                html.append(buffer, 0, read);
                            }
                        } catch (IOException e) {
                            // Wrapped in an unchecked exception because the map function cannot
                            // throw IOException; Rx delivers it as onError.
                            throw new RuntimeException("Failed to read article template", e);
                        } finally {
                            // The reader is closed whether reading succeeded or not. A failure to
                            // close is dropped, so it cannot replace the template or the original
                            // error.
                            try {
                                reader.close();
                            } catch (IOException ignored) {
                            }
                        }
                        final ArticleTemplate template = new ArticleTemplate(url, html.toString());
                        // The template reaches the screen only when the loading screen applies
                        // this result, not when the download finishes.
                        return new LoadingResult(TAG, startMs, new LoadingResult.Applier() {
                            @Override
                            public void applyLoadingResult(final AppLoadingActivity activity) {
                                activity.primeArticleTemplate(template);
                            }
                        });
                    }
                });
    }
}
