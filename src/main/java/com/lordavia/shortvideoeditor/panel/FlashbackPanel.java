package com.lordavia.shortvideoeditor.panel;

import android.app.Fragment;

import com.lordavia.shortvideoeditor.widget.VideoEditorView;

public class FlashbackPanel extends Fragment implements PlaybackCallback {

    public TimeRange timeRange = new TimeRange();

    private VideoEditorView videoView;

    public void attachTo(VideoEditorView videoView) {
        this.videoView = videoView;
    }

    public void setProgress(int ms) {
    }

    @Override
    public void startPlayback() {
        throw new UnsupportedOperationException("Timeline edits: clip, reverse, flashback and speed");
    }

    @Override
    public void onPlaybackCompleted() {
    }

    @Override
    public void onPlaybackPosition(int ms) {
    }
}
