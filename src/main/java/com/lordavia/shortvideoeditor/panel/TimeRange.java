package com.lordavia.shortvideoeditor.panel;

/**
 * A picked part of the video, in ms.
 */
public class TimeRange {

    private long startTime;
    private long endTime;

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void set(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
