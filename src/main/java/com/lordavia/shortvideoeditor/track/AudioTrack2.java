package com.lordavia.shortvideoeditor.track;

import com.lordavia.shortvideoeditor.player.Player;

/**
 * A sound of the edit: its file and its volume. The video's own sound passes its volume on to
 * the player.
 */
public class AudioTrack2 {

    private final String path;
    private final Player player;
    private float volume = 1f;

    public AudioTrack2(String path, Player player) {
        this.path = path;
        this.player = player;
    }

    public String getPath() {
        return path;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume);
        }
    }
}
