// Stand-in for ExoPlayer's SimpleExoPlayer: decodes nothing; it loads the source, then its position runs with the clock.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.util.EventLogger;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer {

    private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO};

    private final DefaultTrackSelector trackSelector;
    // Listeners are called on the main thread only.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.DefaultEventListener> listeners = new ArrayList<>();
    private boolean playWhenReady;
    private int playbackState = Player.STATE_IDLE;
    private ExoPlaybackException playbackError;
    private long durationMs;
    // Position at positionTime, an elapsedRealtime; it runs on from there while playing.
    private long positionMs;
    private long positionTime;
    // Counts prepare and release calls, so a load finishing after a newer one is dropped.
    private int loadCount;

    SimpleExoPlayer(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    public void addListener(Player.DefaultEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Takes the logger as a plain player event listener; ExoPlayer's addAnalyticsListener takes an
     * AnalyticsListener, which gets its own richer set of events.
     */
    public void addAnalyticsListener(EventLogger listener) {
        listeners.add(listener);
    }

    /**
     * Each call loads the source on a fresh thread, unlike ExoPlayer's single playback thread;
     * only the newest load's result is applied.
     */
    public void prepare(final MediaSource mediaSource) {
        final int load = ++loadCount;
        playbackError = null;
        durationMs = 0;
        setPosition(0);
        setPlaybackState(Player.STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<TrackGroup> audioGroups = new ArrayList<>();
                try {
                    final long duration = mediaSource.load(audioGroups);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (load == loadCount) onLoaded(duration, audioGroups);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (load == loadCount) onFailed(e);
                        }
                    });
                }
            }
        }).start();
    }

    private void onLoaded(long duration, List<TrackGroup> audioGroups) {
        durationMs = duration;
        TrackGroupArray audio = new TrackGroupArray(audioGroups.toArray(new TrackGroup[0]));
        // The video renderer always gets no track groups, as load reports only audio; ExoPlayer
        // maps the stream's video tracks as well.
        trackSelector.onTracksLoaded(RENDERER_TYPES, new TrackGroupArray[]{new TrackGroupArray(), audio});
        for (Player.DefaultEventListener listener : new ArrayList<>(listeners)) {
            listener.onTracksChanged(audio, new TrackSelectionArray());
        }
        setPlaybackState(Player.STATE_READY);
    }

    private void onFailed(Exception e) {
        playbackError = new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, e);
        for (Player.DefaultEventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerError(playbackError);
        }
        setPlaybackState(Player.STATE_IDLE);
    }

    private void setPlaybackState(int state) {
        setPosition(getCurrentPosition());
        playbackState = state;
        reportState();
    }

    private void reportState() {
        final boolean play = playWhenReady;
        final int state = playbackState;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.DefaultEventListener listener : new ArrayList<>(listeners)) {
                    listener.onPlayerStateChanged(play, state);
                }
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            setPosition(getCurrentPosition());
            this.playWhenReady = playWhenReady;
            reportState();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public ExoPlaybackException getPlaybackError() {
        return playbackError;
    }

    public void seekTo(long positionMs) {
        setPosition(positionMs);
        for (Player.DefaultEventListener listener : new ArrayList<>(listeners)) {
            listener.onPositionDiscontinuity(Player.DISCONTINUITY_REASON_SEEK);
        }
        if (playbackState == Player.STATE_READY) {
            // a seek buffers at the new position before it is ready again
            setPlaybackState(Player.STATE_BUFFERING);
            setPlaybackState(Player.STATE_READY);
        }
    }

    private void setPosition(long positionMs) {
        this.positionMs = positionMs;
        positionTime = SystemClock.elapsedRealtime();
    }

    /**
     * Counts from the clock, not from played media, so while ready it runs on past the duration;
     * this player never reaches STATE_ENDED, which ExoPlayer enters at the end of the media.
     */
    public long getCurrentPosition() {
        boolean playing = playWhenReady && playbackState == Player.STATE_READY;
        return playing ? positionMs + SystemClock.elapsedRealtime() - positionTime : positionMs;
    }

    public long getDuration() {
        return durationMs;
    }

    // Nothing is buffered but the playlist, which is loaded whole once the player is ready.
    public int getBufferedPercentage() {
        return playbackState == Player.STATE_READY ? 100 : 0;
    }

    public int getRendererType(int index) {
        return RENDERER_TYPES[index];
    }

    public void release() {
        loadCount++;
        setPosition(getCurrentPosition());
        playbackState = Player.STATE_IDLE;
        handler.removeCallbacksAndMessages(null);
    }
}
