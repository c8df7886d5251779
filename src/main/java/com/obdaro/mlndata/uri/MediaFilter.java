/*
 * Declares a serializable rule that picks media items from an article. UrlFilter keeps, in the
 * article's order, each item that has at least one rendition whose URL equals the given one
 * exactly.
 */
package com.obdaro.mlndata.uri;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.MediaEntry;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.List;

/**
 * Picks media items of an article.
 */
public interface MediaFilter extends Serializable {

    List<MediaItem> getMedia(Article article);

    /**
     * The media items with a rendition at the given URL.
     */
    class UrlFilter implements MediaFilter {
        private final String url;

        public UrlFilter(final String url) {
            this.url = url;
        }

        String getUrl() {
            return url;
        }

        @Override
        public List<MediaItem> getMedia(final Article article) {
            final ImmutableList.Builder<MediaItem> builder = ImmutableList.builder();
            for (final MediaItem item : article.getMedia()) {
                for (final MediaEntry entry : item.getEntries()) {
                    // The comparison is exact and case-sensitive, and an entry with a null URL
                    // never matches.
                    if (url.equals(entry.getUrl())) {
                        builder.add(item);
                        // Stops at the first matching rendition, so an item is added once even
                        // when several of its renditions match.
                        break;
                    }
                }
            }
            return builder.build();
        }
    }
}
