package com.lordavia.shortvideoeditor.gles;

import android.view.Surface;

public class InputSurface {

    public InputSurface(Surface surface) {
        throw new UnsupportedOperationException("Load a video and play it, on the device stand-in");
    }

    public void makeCurrent() {
    }

    public void swapBuffers() {
    }

    public void setPresentationTime(long nsecs) {
    }

    public void release() {
    }
}
