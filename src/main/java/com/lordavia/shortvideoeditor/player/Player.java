/*
 * Declares what the editor view uses from a player: taking and losing the surface, video size and
 * duration, play state, volume and setMaxDuration, plus five listener interfaces for the callbacks
 * it reports.
 */
package com.lordavia.shortvideoeditor.player;

import android.view.Surface;

public interface Player {

    void setSurface(Surface surface);

    void onSurfaceReleased();

    void onSurfaceDestroyed();

    int getDuration();

    int getVideoWidth();

    int getVideoHeight();

    boolean isPlaying();

    boolean isStopped();

    void setVolume(float volume);

    void setMaxDuration(int ms);

    interface OnPreparedListener {
        void onPrepared(Player player);
    }

    interface OnCompletionListener {
        void onCompletion(Player player);
    }

    interface OnErrorListener {
        void onError(Player player, int what, int extra);
    }

    interface OnPositionListener {
        void onPosition(Player player, int currentMs);
    }

    interface OnReleaseListener {
        void onRelease();
    }

    /**
     * Implements all five listeners without bodies, so a concrete subclass must supply every
     * callback.
     */
    abstract class ListenerAdapter implements OnPreparedListener, OnCompletionListener, OnErrorListener,
            OnPositionListener, OnReleaseListener {
    }
}
