// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource.
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * The data source factory is ignored here, unlike ExoPlayer, which loads chunks with it.
 */
public final class DefaultSsChunkSource {
    public static final class Factory {
        public Factory(final DataSource.Factory dataSourceFactory) {
        }
    }
}
