package com.lordavia.shortvideoeditor.gles;

import android.content.Context;
import android.view.Surface;

import jp.co.cyberagent.android.gpuimage.a.a;

public class OutputSurface {

    public OutputSurface(Context context, a.a_2 filterType, int width, int height, String paster) {
        throw new UnsupportedOperationException("Load a video and play it, on the device stand-in");
    }

    public Surface getSurface() {
        return null;
    }

    public void awaitNewImage() {
    }

    public void drawImage() {
    }

    public void release() {
    }
}
