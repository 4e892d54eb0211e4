/*
 * Picks an audio file as music and sets two volumes by working directly on the view's tracker
 * list, where index 0 is the video's own sound and index 1 is the music. onPicked and reset change
 * the list and then call showVolumes to sync the bars; bar moves write each tracker's volume back.
 */
package com.lordavia.shortvideoeditor.panel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.lordavia.R;
import com.lordavia.shortvideoeditor.track.AudioTrack2;

import java.util.List;

/**
 * Adds music to the video: the picked sound becomes tracker 1, and each tracker gets a volume bar.
 */
public class SoundPanel extends PickerPanel implements SeekBar.OnSeekBarChangeListener {

    private SeekBar videoVolumeBar;
    private SeekBar musicVolumeBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.panel_sound, container, false);
        view.findViewById(R.id.sound_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick("audio/*");
            }
        });
        videoVolumeBar = (SeekBar) view.findViewById(R.id.sound_video_volume);
        musicVolumeBar = (SeekBar) view.findViewById(R.id.sound_music_volume);
        showVolumes();
        videoVolumeBar.setOnSeekBarChangeListener(this);
        musicVolumeBar.setOnSeekBarChangeListener(this);
        return view;
    }

    @Override
    protected void onPicked(String path) {
        // Only index 1 is replaced; the new tracker has no player and starts at volume 1.
        List<AudioTrack2> trackers = videoView.getAllAudioTracker();
        if (trackers.size() > 1) {
            trackers.remove(1);
        }
        trackers.add(new AudioTrack2(path, null));
        showVolumes();
    }

    /**
     * Drops the music. The video's own sound keeps the volume the user chose.
     */
    public void reset() {
        List<AudioTrack2> trackers = videoView.getAllAudioTracker();
        // Drops every tracker past the first, not just index 1.
        while (trackers.size() > 1) {
            trackers.remove(1);
        }
        showVolumes();
    }

    private void showVolumes() {
        // Before onCreateView there are no bars to sync.
        if (videoVolumeBar == null) {
            return;
        }
        List<AudioTrack2> trackers = videoView.getAllAudioTracker();
        // Bars show volumes in hundredths, e.g. 0.8 gives 80; tracker 0 must exist, which
        // setVideoPath provides.
        videoVolumeBar.setProgress(Math.round(trackers.get(0).getVolume() * 100));
        musicVolumeBar.setEnabled(trackers.size() > 1);
        // Without music the bar is disabled and shows 0.
        musicVolumeBar.setProgress(trackers.size() > 1 ? Math.round(trackers.get(1).getVolume() * 100) : 0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        List<AudioTrack2> trackers = videoView.getAllAudioTracker();
        // Any bar but the video one counts as the music bar; with no tracker 1 the move is
        // ignored. Progress 50 sets volume 0.5.
        int tracker = seekBar == videoVolumeBar ? 0 : 1;
        if (tracker < trackers.size()) {
            trackers.get(tracker).setVolume(progress / 100f);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
