package com.lordavia.shortvideoeditor.audio.decoder;

import com.lordavia.shortvideoeditor.exception.EditException;
import com.lordavia.shortvideoeditor.player.DataSource;

import java.io.IOException;

public class AudioProcessor {

    public AudioProcessor(DataSource listener) {
    }

    public void setBytesPerSample(int bytesPerSample) {
    }

    public void setChannelCount(int channelCount) {
    }

    public void setSampleRate(int sampleRate) {
    }

    public void decode(String src, String dst) throws EditException, IOException {
        decode(src, dst, 0, -1);
    }

    public void decode(String src, String dst, long startUs, long endUs) throws EditException, IOException {
        throw new UnsupportedOperationException("Sound (add music) and joint (append a clip)");
    }
}
