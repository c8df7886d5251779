// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.ExoPlayerFactory.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

public final class ExoPlayerFactory {
    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(final DefaultRenderersFactory renderersFactory,
                                                    final MappingTrackSelector trackSelector) {
        return newSimpleInstance(renderersFactory, trackSelector, new DefaultLoadControl());
    }

    public static SimpleExoPlayer newSimpleInstance(final DefaultRenderersFactory renderersFactory,
                                                    final MappingTrackSelector trackSelector,
                                                    final DefaultLoadControl loadControl) {
        // The load control is ignored in this stub, where ExoPlayer uses it to decide how much
        // media to buffer.
        return new SimpleExoPlayer(renderersFactory, trackSelector);
    }
}
