package com.lordavia.shortvideoeditor.panel;

import android.app.Fragment;

import com.lordavia.shortvideoeditor.widget.VideoEditorView;

/**
 * A panel of the editing screen: it works on the video that the view shows.
 */
public abstract class EditPanel extends Fragment {

    protected VideoEditorView videoView;

    public void attachTo(VideoEditorView videoView) {
        this.videoView = videoView;
    }
}
