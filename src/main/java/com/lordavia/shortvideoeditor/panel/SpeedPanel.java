package com.lordavia.shortvideoeditor.panel;

import android.app.Fragment;

import com.lordavia.shortvideoeditor.widget.VideoEditorView;

public class SpeedPanel extends Fragment {

    private VideoEditorView videoView;

    public void attachTo(VideoEditorView videoView) {
        this.videoView = videoView;
    }

    public void setProgress(int ms) {
    }
}
