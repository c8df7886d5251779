// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.trackselection.DefaultTrackSelector.
package com.google.android.exoplayer2.trackselection;

/**
 * The factory is ignored here, unlike ExoPlayer, which builds adaptive selections with it.
 */
public class DefaultTrackSelector extends MappingTrackSelector {
    public DefaultTrackSelector(final TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
