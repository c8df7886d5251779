// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.source.ExtractorMediaSource: a progressive stream.
// Resolving opens it: an HTTP error fails the source; the length comes from an X-Content-Duration header
// (seconds), else it is unknown (a live stream).
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.Response;

public class ExtractorMediaSource implements MediaSource {
    protected final Uri uri;
    protected final DataSource.Factory dataSourceFactory;

    /** @param eventListener unused (callers pass null) */
    public ExtractorMediaSource(final Uri uri, final DataSource.Factory dataSourceFactory,
                                final DefaultExtractorsFactory extractorsFactory, final Handler eventHandler,
                                final Object eventListener) {
        this(uri, dataSourceFactory);
    }

    protected ExtractorMediaSource(final Uri uri, final DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public List<Item> resolve() throws IOException {
        try (Response response = dataSourceFactory.open(uri)) {
            final String type = response.header("Content-Type", "");
            final String seconds = response.header("X-Content-Duration");
            long durationMs = C.TIME_UNSET;
            if (seconds != null) {
                try {
                    durationMs = Math.round(Double.parseDouble(seconds) * 1000);
                } catch (NumberFormatException ignored) {
                    // unknown length
                }
            }
            return Collections.singletonList(new Item(uri, durationMs, type.startsWith("video/"), 0, 0, false, false));
        }
    }
}
