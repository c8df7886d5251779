// Stand-in for ExoPlayer 2.6's com.google.android.exoplayer2.SimpleExoPlayer: a plain player with no decoding.
// prepare() resolves the source on a background thread (IDLE -> BUFFERING -> READY, or an error back to IDLE);
// while READY and playWhenReady the position advances with SystemClock, and an item's end moves to the next one
// or to ENDED. Listeners are called on the thread that made the player.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements Player {

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    private final int[] rendererTypes;
    private final MappingTrackSelector trackSelector;
    private final Handler handler;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<VideoListener> videoListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<TextRenderer.Output> textOutputs = new CopyOnWriteArraySet<>();
    private final Runnable endCheck = this::checkEnd;

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private boolean loading;
    private float volume = 1f;
    private TextureView textureView;
    private boolean firstFrameRendered;
    private List<MediaSource.Item> items = Collections.emptyList();
    private Timeline timeline = Timeline.EMPTY;
    private int itemIndex;
    private long basePositionMs;
    private long runningSinceMs = -1;
    /** Bumped by each prepare/stop/release so a late load result is dropped. */
    private int generation;

    SimpleExoPlayer(final DefaultRenderersFactory renderersFactory, final MappingTrackSelector trackSelector) {
        this.rendererTypes = renderersFactory.rendererTypes;
        this.trackSelector = trackSelector;
        final Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        trackSelector.init(() -> handler.post(this::selectTracks));
    }

    @Override
    public void addListener(final EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(final EventListener listener) {
        listeners.remove(listener);
    }

    public void addVideoListener(final VideoListener listener) {
        videoListeners.add(listener);
    }

    public void removeVideoListener(final VideoListener listener) {
        videoListeners.remove(listener);
    }

    public void addTextOutput(final TextRenderer.Output output) {
        textOutputs.add(output);
    }

    public void removeTextOutput(final TextRenderer.Output output) {
        textOutputs.remove(output);
    }

    public void setVideoTextureView(final TextureView view) {
        // No frames are drawn into the view in this stub; the size and first-frame callbacks only
        // report as if one had been.
        textureView = view;
        firstFrameRendered = false;
        maybeRenderFirstFrame();
    }

    public void clearVideoTextureView(final TextureView view) {
        if (view != null && view == textureView) {
            textureView = null;
        }
    }

    public void clearVideoSurface() {
        textureView = null;
    }

    public void setVolume(final float volume) {
        // Only stored in this stub, since nothing is played; ExoPlayer applies it as the audio
        // renderers' gain.
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public int getCurrentWindowIndex() {
        return itemIndex;
    }

    public int getRendererType(final int index) {
        return rendererTypes[index];
    }

    public void prepare(final MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    public void prepare(final MediaSource mediaSource, final boolean resetPosition, final boolean resetState) {
        final int token = ++generation;
        freezeClock();
        if (resetPosition) {
            itemIndex = 0;
            basePositionMs = 0;
        }
        if (resetState) {
            items = Collections.emptyList();
            timeline = Timeline.EMPTY;
            for (final EventListener listener : listeners) {
                listener.onTimelineChanged(timeline, null);
                listener.onTracksChanged(TrackGroupArray.EMPTY, trackSelector.selectTracks(rendererTypes,
                        new TrackGroupArray[0]));
            }
        }
        setLoading(true);
        setState(STATE_BUFFERING);
        // This stub only resolves the source's items on a new thread, while ExoPlayer buffers and
        // decodes the media.
        new Thread(() -> {
            try {
                final List<MediaSource.Item> resolved = mediaSource.resolve();
                handler.post(() -> {
                    if (token == generation) onPrepared(resolved);
                });
            } catch (IOException e) {
                handler.post(() -> {
                    if (token == generation) onError(ExoPlaybackException.createForSource(e));
                });
            } catch (RuntimeException e) {
                handler.post(() -> {
                    if (token == generation) onError(ExoPlaybackException.createForUnexpected(e));
                });
            }
        }, "ExoPlayer:Loader").start();
    }

    @Override
    public void setPlayWhenReady(final boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        freezeClock();
        this.playWhenReady = playWhenReady;
        startClock();
        for (final EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    public boolean isLoading() {
        return loading;
    }

    public Timeline getCurrentTimeline() {
        return timeline;
    }

    public long getDuration() {
        return items.isEmpty() ? C.TIME_UNSET : items.get(itemIndex).durationMs;
    }

    public long getCurrentPosition() {
        long position = basePositionMs;
        if (runningSinceMs >= 0) {
            // The position here is elapsed wall-clock time while playing, not the decoded media
            // position that ExoPlayer reports.
            position += SystemClock.elapsedRealtime() - runningSinceMs;
        }
        final long duration = getDuration();
        return duration == C.TIME_UNSET ? position : Math.min(position, duration);
    }

    public void seekTo(final long positionMs) {
        freezeClock();
        basePositionMs = Math.max(0, positionMs);
        if (playbackState == STATE_ENDED) {
            setState(STATE_READY);
        }
        startClock();
        for (final EventListener listener : listeners) {
            listener.onPositionDiscontinuity();
        }
    }

    public void stop() {
        generation++;
        freezeClock();
        setLoading(false);
        setState(STATE_IDLE);
    }

    public void release() {
        generation++;
        freezeClock();
        listeners.clear();
        videoListeners.clear();
        textOutputs.clear();
        textureView = null;
        playbackState = STATE_IDLE;
        handler.removeCallbacksAndMessages(null);
    }

    private void onPrepared(final List<MediaSource.Item> resolved) {
        items = resolved;
        itemIndex = Math.min(itemIndex, Math.max(0, items.size() - 1));
        timeline = new Timeline(items);
        for (final EventListener listener : listeners) {
            listener.onTimelineChanged(timeline, null);
        }
        selectTracks();
        setLoading(false);
        setState(items.isEmpty() ? STATE_ENDED : STATE_READY);
    }

    private void onError(final ExoPlaybackException error) {
        setLoading(false);
        setState(STATE_IDLE);
        for (final EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    private void selectTracks() {
        final TrackGroupArray[] groups = new TrackGroupArray[rendererTypes.length];
        int total = 0;
        for (int i = 0; i < groups.length; i++) {
            groups[i] = new TrackGroupArray(trackGroupCount(rendererTypes[i]));
            total += groups[i].length;
        }
        final TrackSelectionArray selections = trackSelector.selectTracks(rendererTypes, groups);
        final TrackGroupArray all = new TrackGroupArray(total);
        for (final EventListener listener : listeners) {
            listener.onTracksChanged(all, selections);
        }
    }

    private int trackGroupCount(final int trackType) {
        if (items.isEmpty()) {
            return 0;
        }
        final MediaSource.Item item = items.get(itemIndex);
        switch (trackType) {
            case C.TRACK_TYPE_VIDEO:
                return item.hasVideo ? 1 : 0;
            case C.TRACK_TYPE_AUDIO:
                // Each item gets one audio group in this stub whatever the stream holds, where
                // ExoPlayer counts the groups the extractor finds.
                return 1;
            case C.TRACK_TYPE_TEXT:
                return item.hasText ? 1 : 0;
            default:
                return 0;
        }
    }

    private void setLoading(final boolean loading) {
        if (this.loading != loading) {
            this.loading = loading;
            for (final EventListener listener : listeners) {
                listener.onLoadingChanged(loading);
            }
        }
    }

    private void setState(final int state) {
        freezeClock();
        playbackState = state;
        startClock();
        for (final EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        maybeRenderFirstFrame();
    }

    private void maybeRenderFirstFrame() {
        if (playbackState != STATE_READY || textureView == null || firstFrameRendered || items.isEmpty()
                || !items.get(itemIndex).hasVideo) {
            return;
        }
        firstFrameRendered = true;
        final MediaSource.Item item = items.get(itemIndex);
        for (final VideoListener listener : videoListeners) {
            if (item.width > 0) {
                // Rotation 0 and pixel ratio 1 are fixed in this stub instead of being read from
                // the stream.
                listener.onVideoSizeChanged(item.width, item.height, 0, 1f);
            }
            listener.onRenderedFirstFrame();
        }
    }

    private void freezeClock() {
        basePositionMs = getCurrentPosition();
        runningSinceMs = -1;
        handler.removeCallbacks(endCheck);
    }

    private void startClock() {
        if (playbackState == STATE_READY && playWhenReady) {
            runningSinceMs = SystemClock.elapsedRealtime();
            scheduleEndCheck();
        }
    }

    private void scheduleEndCheck() {
        final long duration = getDuration();
        if (duration != C.TIME_UNSET) {
            handler.postDelayed(endCheck, Math.max(0, duration - getCurrentPosition()));
        }
    }

    private void checkEnd() {
        final long duration = getDuration();
        if (runningSinceMs < 0 || duration == C.TIME_UNSET) {
            return;
        }
        if (getCurrentPosition() < duration) {
            scheduleEndCheck();
        } else if (itemIndex + 1 < items.size()) {
            freezeClock();
            itemIndex++;
            basePositionMs = 0;
            firstFrameRendered = false;
            startClock();
            for (final EventListener listener : listeners) {
                listener.onPositionDiscontinuity();
            }
            selectTracks();
            maybeRenderFirstFrame();
        } else {
            setState(STATE_ENDED);
        }
    }
}
