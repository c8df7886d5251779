/*
 * Gives every shown Player.EventListener callback an empty body, so another listener can delegate
 * to it and override only the callbacks it handles.
 */
package com.obdaro.android.mln.app.ui.stream.video

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

/**
 * The class is final, so it is reused through Kotlin interface delegation ("by") rather than by
 * subclassing.
 */
class BasePlayerEventListener : Player.EventListener {
    override fun onLoadingChanged(isLoading: Boolean) {}

    override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) {}

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {}

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}

    override fun onPositionDiscontinuity() {}

    override fun onRepeatModeChanged(repeatMode: Int) {}

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?) {}

    /**
     * Errors are ignored here; a delegating listener has to override this to react.
     */
    override fun onPlayerError(error: ExoPlaybackException?) {}
}
