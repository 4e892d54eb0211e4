package com.lordavia.shortvideoeditor.panel;

public class TimeRange {

    public long getStartTime() {
        throw new UnsupportedOperationException("Timeline edits: clip, reverse, flashback and speed");
    }

    public long getEndTime() {
        throw new UnsupportedOperationException("Timeline edits: clip, reverse, flashback and speed");
    }
}
