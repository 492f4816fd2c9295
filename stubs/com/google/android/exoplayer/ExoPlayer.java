// Stand-in for ExoPlayer r1's player (not served by any registry): it plays no sound. It keeps the
// player's state (renderers, playWhenReady, position, a fixed 60 s duration, playback state); the
// position runs with the clock while ready and playing, and the track ends at the duration.
// Listeners hear of each change through the main looper, as the player would tell them.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer {
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;
    private static final long DURATION = 60000;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    public static final class Factory {
        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayer();
        }
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable end = () -> setState(STATE_ENDED);
    private TrackRenderer[] renderers;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long position;
    private long since;

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void prepare(TrackRenderer... renderers) {
        this.renderers = renderers;
        setState(STATE_PREPARING);
        handler.post(() -> {
            if (state == STATE_PREPARING) setState(STATE_READY);
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            update(playWhenReady, state);
            handler.post(() -> {
                for (Listener listener : listeners) listener.onPlayWhenReadyCommitted();
            });
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public long getDuration() {
        return DURATION;
    }

    public long getCurrentPosition() {
        return running() ? Math.min(DURATION, position + SystemClock.elapsedRealtime() - since) : position;
    }

    public void seekTo(long positionMs) {
        position = positionMs;
        since = SystemClock.elapsedRealtime();
        schedule();
    }

    public void stop() {
        setState(STATE_IDLE);
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        renderers = null;
    }

    private void setState(int state) {
        if (this.state != state) update(playWhenReady, state);
    }

    private void update(final boolean playWhenReady, final int state) {
        position = getCurrentPosition();
        since = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        this.state = state;
        schedule();
        handler.post(() -> {
            for (Listener listener : listeners) listener.onPlayerStateChanged(playWhenReady, state);
        });
    }

    private boolean running() {
        return playWhenReady && state == STATE_READY;
    }

    /** Sets the track's end for when the position reaches the duration. */
    private void schedule() {
        handler.removeCallbacks(end);
        if (running()) handler.postDelayed(end, DURATION - position);
    }
}
