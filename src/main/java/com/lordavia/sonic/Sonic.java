package com.lordavia.sonic;

public class Sonic {

    public Sonic(int sampleRate, int channels) {
    }

    public void setSpeed(float speed) {
    }

    public void putBytes(byte[] bytes, int length) {
        throw new UnsupportedOperationException("Timeline edits: clip, reverse, flashback and speed");
    }

    public int receiveBytes(byte[] bytes, int length) {
        throw new UnsupportedOperationException("Timeline edits: clip, reverse, flashback and speed");
    }

    public int availableBytes() {
        return 0;
    }

    public void flush() {
    }

    public void close() {
    }
}
