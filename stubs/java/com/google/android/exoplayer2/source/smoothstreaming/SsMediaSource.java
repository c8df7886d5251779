// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource: the manifest
// is opened like a progressive stream (no manifest parsing).
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class SsMediaSource extends ExtractorMediaSource {
    /** @param eventListener unused (callers pass null) */
    public SsMediaSource(final Uri manifestUri, final DataSource.Factory manifestDataSourceFactory,
                         final DefaultSsChunkSource.Factory chunkSourceFactory, final Handler eventHandler,
                         final Object eventListener) {
        super(manifestUri, manifestDataSourceFactory);
    }
}
