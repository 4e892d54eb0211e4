package com.lordavia.shortvideoeditor.panel;

/**
 * A panel that drives playback itself: the play button and the player's events go to it.
 */
public interface PlaybackCallback {

    void startPlayback();

    void onPlaybackCompleted();

    void onPlaybackPosition(int ms);
}
