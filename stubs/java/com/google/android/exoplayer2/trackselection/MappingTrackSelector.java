// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.trackselection.MappingTrackSelector: maps the
// player's track groups to renderers and keeps the selection overrides (text is off unless overridden).
package com.google.android.exoplayer2.trackselection;

import android.util.SparseArray;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * Whole renderers are turned on or off here, never single tracks as in ExoPlayer, and an
 * override's factory and group index are not applied; setSelectionOverride also drops its groups
 * argument, where ExoPlayer keys each override by renderer and track groups so it applies only to
 * those groups.
 */
public abstract class MappingTrackSelector {

    public static final class SelectionOverride {
        public final TrackSelection.Factory factory;
        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(final TrackSelection.Factory factory, final int groupIndex, final int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }

    public static final class MappedTrackInfo {
        public final int length;
        private final TrackGroupArray[] trackGroups;

        MappedTrackInfo(final TrackGroupArray[] trackGroups) {
            this.length = trackGroups.length;
            this.trackGroups = trackGroups;
        }

        public TrackGroupArray getTrackGroups(final int rendererIndex) {
            return trackGroups[rendererIndex];
        }
    }

    private final SparseArray<SelectionOverride> overrides = new SparseArray<>();
    private MappedTrackInfo currentMappedTrackInfo;
    private Runnable invalidationListener;

    /** Stand-in: the player to tell when the selection changes. */
    public final void init(final Runnable invalidationListener) {
        this.invalidationListener = invalidationListener;
    }

    /** Stand-in: called by the player with the track groups of each renderer. */
    public final TrackSelectionArray selectTracks(final int[] rendererTypes, final TrackGroupArray[] rendererTrackGroups) {
        currentMappedTrackInfo = new MappedTrackInfo(rendererTrackGroups);
        final boolean[] selected = new boolean[rendererTrackGroups.length];
        for (int i = 0; i < selected.length; i++) {
            final SelectionOverride override = overrides.get(i);
            selected[i] = rendererTrackGroups[i].length > 0
                    && (override != null ? override.tracks.length > 0 : rendererTypes[i] != C.TRACK_TYPE_TEXT);
        }
        return new TrackSelectionArray(selected);
    }

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    public final void setSelectionOverride(final int rendererIndex, final TrackGroupArray groups,
                                           final SelectionOverride override) {
        overrides.put(rendererIndex, override);
        invalidate();
    }

    public final void clearSelectionOverrides() {
        overrides.clear();
        invalidate();
    }

    private void invalidate() {
        if (invalidationListener != null) {
            invalidationListener.run();
        }
    }
}
