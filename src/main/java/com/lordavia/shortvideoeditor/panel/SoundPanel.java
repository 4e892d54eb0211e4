package com.lordavia.shortvideoeditor.panel;

import android.app.Fragment;

import com.lordavia.shortvideoeditor.widget.VideoEditorView;

public class SoundPanel extends Fragment {

    private VideoEditorView videoView;

    public void attachTo(VideoEditorView videoView) {
        this.videoView = videoView;
    }

    public void reset() {
        throw new UnsupportedOperationException("Sound (add music) and joint (append a clip)");
    }
}
