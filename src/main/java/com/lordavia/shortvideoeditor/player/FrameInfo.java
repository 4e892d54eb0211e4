package com.lordavia.shortvideoeditor.player;

/**
 * One sample of a track: its time, and where its bytes lie in the frame file.
 */
public class FrameInfo {
    public long timeUs;
    public int size;
    public long offset;
    public int flags;
}
