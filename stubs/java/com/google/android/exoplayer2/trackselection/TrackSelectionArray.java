// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.trackselection.TrackSelectionArray: per renderer,
// whether a track is selected.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
    public final int length;
    private final boolean[] selected;

    TrackSelectionArray(final boolean[] selected) {
        this.length = selected.length;
        this.selected = selected;
    }

    public boolean isSelected(final int rendererIndex) {
        return selected[rendererIndex];
    }
}
