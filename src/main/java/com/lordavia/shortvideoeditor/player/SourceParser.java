package com.lordavia.shortvideoeditor.player;

public class SourceParser {

    public void parse(String src, String dst, DataSource listener) throws Exception {
        parse(src, dst, 1, listener);
    }

    public void parse(String src, String dst, int scale, DataSource listener) throws Exception {
        throw new UnsupportedOperationException("Load a video and play it, on the device stand-in");
    }
}
