// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.source.MediaSource: a source resolves to the items
// it plays (one timeline window each) by fetching its URI; nothing is decoded.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.io.IOException;
import java.util.List;

public interface MediaSource {

    /** Stand-in: fetches what the source points at (off the main thread); items in play order. */
    List<Item> resolve() throws IOException;

    final class Item {
        public final Uri uri;
        /** C.TIME_UNSET for a live or unknown length. */
        public final long durationMs;
        public final boolean hasVideo;
        public final int width;
        public final int height;
        public final boolean hasText;
        public final boolean isAd;

        public Item(final Uri uri, final long durationMs, final boolean hasVideo, final int width, final int height,
                    final boolean hasText, final boolean isAd) {
            this.uri = uri;
            this.durationMs = durationMs;
            this.hasVideo = hasVideo;
            this.width = width;
            this.height = height;
            this.hasText = hasText;
            this.isAd = isAd;
        }
    }
}
