// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.Timeline: one window per resolved media item.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.Collections;
import java.util.List;

public class Timeline {
    static final Timeline EMPTY = new Timeline(Collections.<MediaSource.Item>emptyList());

    public static final class Window {
        public boolean isSeekable;
        public boolean isDynamic;
        public long durationUs;
    }

    private final List<MediaSource.Item> items;

    Timeline(final List<MediaSource.Item> items) {
        this.items = items;
    }

    public int getWindowCount() {
        return items.size();
    }

    public Window getWindow(final int windowIndex, final Window window) {
        final MediaSource.Item item = items.get(windowIndex);
        window.isSeekable = item.durationMs != C.TIME_UNSET;
        // In this stub a window is dynamic exactly when its length is unknown; ExoPlayer takes
        // both flags from the media source.
        window.isDynamic = !window.isSeekable;
        window.durationUs = window.isSeekable ? item.durationMs * 1000 : C.TIME_UNSET;
        return window;
    }
}
