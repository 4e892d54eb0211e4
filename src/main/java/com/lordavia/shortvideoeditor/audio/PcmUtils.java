package com.lordavia.shortvideoeditor.audio;

public class PcmUtils {

    public static short readSample(byte first, byte second, boolean bigEndian) {
        throw new UnsupportedOperationException("Sound (add music) and joint (append a clip)");
    }

    public static byte[] writeSample(short sample, boolean bigEndian) {
        throw new UnsupportedOperationException("Sound (add music) and joint (append a clip)");
    }
}
