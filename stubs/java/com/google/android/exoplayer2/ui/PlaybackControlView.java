// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.ui.PlaybackControlView: a FrameLayout holding the
// controls written inside it in the layout; a child tagged "exo_play" / "exo_pause" plays / pauses. Shown, it hides
// itself after showTimeoutMs (none when <= 0). Media keys go through the ControlDispatcher.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public class PlaybackControlView extends FrameLayout {

    public interface ControlDispatcher {
        boolean dispatchSetPlayWhenReady(Player player, boolean playWhenReady);
    }

    public static final ControlDispatcher DEFAULT_CONTROL_DISPATCHER = (player, playWhenReady) -> {
        player.setPlayWhenReady(playWhenReady);
        return true;
    };

    private final Runnable hideAction = this::hide;
    private final ComponentListener componentListener = new ComponentListener();
    private Player player;
    private ControlDispatcher controlDispatcher = DEFAULT_CONTROL_DISPATCHER;
    private int showTimeoutMs = 5000;
    private View playButton;
    private View pauseButton;

    public PlaybackControlView(final Context context) {
        this(context, null);
    }

    public PlaybackControlView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // ExoPlayer inflates its own control layout and finds these by resource ID; here only
        // views already inside this layout can be found, and with none, clicks and button updates
        // do nothing.
        playButton = findViewWithTag("exo_play");
        pauseButton = findViewWithTag("exo_pause");
        if (playButton != null) {
            playButton.setOnClickListener(v -> setPlayWhenReady(true));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(v -> setPlayWhenReady(false));
        }
        updatePlayPauseButton();
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(final Player player) {
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(componentListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(componentListener);
        }
        updatePlayPauseButton();
    }

    public void setControlDispatcher(final ControlDispatcher controlDispatcher) {
        this.controlDispatcher = controlDispatcher == null ? DEFAULT_CONTROL_DISPATCHER : controlDispatcher;
    }

    public int getShowTimeoutMs() {
        return showTimeoutMs;
    }

    public void setShowTimeoutMs(final int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
    }

    public void show() {
        setVisibility(VISIBLE);
        updatePlayPauseButton();
        removeCallbacks(hideAction);
        if (showTimeoutMs > 0) {
            postDelayed(hideAction, showTimeoutMs);
        }
    }

    public void hide() {
        setVisibility(GONE);
        removeCallbacks(hideAction);
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Only play, pause and play-pause keys are handled, unlike ExoPlayer, whose view also handles
     * fast forward, rewind, next and previous.
     */
    public boolean dispatchMediaKeyEvent(final KeyEvent event) {
        if (player == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return setPlayWhenReady(true);
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return setPlayWhenReady(false);
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return setPlayWhenReady(!player.getPlayWhenReady());
            default:
                return false;
        }
    }

    private boolean setPlayWhenReady(final boolean playWhenReady) {
        return player != null && controlDispatcher.dispatchSetPlayWhenReady(player, playWhenReady);
    }

    private void updatePlayPauseButton() {
        final boolean playing = player != null && player.getPlayWhenReady();
        if (playButton != null) {
            playButton.setVisibility(playing ? GONE : VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? VISIBLE : GONE);
        }
    }

    private final class ComponentListener implements Player.EventListener {
        @Override
        public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
            updatePlayPauseButton();
        }

        /**
         * Timeline, track, position and other events are ignored here, unlike ExoPlayer's view,
         * which refreshes its progress bar, times and navigation buttons on them; only the
         * play/pause buttons follow the player.
         */
        @Override
        public void onTimelineChanged(final Timeline timeline, final Object manifest) {
        }

        @Override
        public void onTracksChanged(final TrackGroupArray trackGroups, final TrackSelectionArray trackSelections) {
        }

        @Override
        public void onLoadingChanged(final boolean isLoading) {
        }

        @Override
        public void onRepeatModeChanged(final int repeatMode) {
        }

        @Override
        public void onPlayerError(final ExoPlaybackException error) {
        }

        @Override
        public void onPositionDiscontinuity() {
        }

        @Override
        public void onPlaybackParametersChanged(final PlaybackParameters playbackParameters) {
        }
    }
}
