// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.source.ConcatenatingMediaSource.
package com.google.android.exoplayer2.source;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ConcatenatingMediaSource implements MediaSource {
    private final MediaSource[] sources;

    public ConcatenatingMediaSource(final MediaSource... sources) {
        this.sources = sources;
    }

    @Override
    public List<Item> resolve() throws IOException {
        final List<Item> items = new ArrayList<>();
        for (final MediaSource source : sources) {
            items.addAll(source.resolve());
        }
        return items;
    }
}
