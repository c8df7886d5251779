// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.trackselection.FixedTrackSelection.
package com.google.android.exoplayer2.trackselection;

/**
 * This factory creates no selections, unlike ExoPlayer's, which makes one fixed track selection.
 */
public final class FixedTrackSelection {
    public static final class Factory implements TrackSelection.Factory {
    }

    private FixedTrackSelection() {
    }
}
