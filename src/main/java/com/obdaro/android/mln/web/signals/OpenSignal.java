package com.obdaro.android.mln.web.signals;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obdaro.android.mln.content.navigation.MlnUriIntents;
import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.Subcategory;
import com.google.common.base.Optional;

import java.util.List;

/**
 * The page asks the app to open a link: another article of the set opens in the app, other links in a browser.
 */
public class OpenSignal {
    private final String url;

    public OpenSignal(final String url) {
        this.url = url;
    }

    public Optional<Intent> getIntent(final Context context, final Subcategory subcategory,
                                      final Article current, final List<Article> articles) {
        if (url == null) {
            return Optional.absent();
        }
        if (subcategory != null && articles != null) {
            for (final Article article : articles) {
                if (article != current && url.equals(article.getLink())) {
                    return Optional.of(MlnUriIntents.forArticle(context, subcategory, article));
                }
            }
        }
        return Optional.of(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void handleIntent(final Context context, final Intent intent) {
        try {
            context.startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            // No installed app can open this link; ignore the request.
        }
    }
}
