package com.lordavia.shortvideoeditor.panel;

/**
 * Picks the part of the video to keep; play shows just that part.
 */
public class ClipPanel extends RangePanel {

    @Override
    public void startPlayback() {
        videoView.seekTo((int) timeRange.getStartTime());
        videoView.getVideoPlayer().setMaxDuration((int) timeRange.getEndTime());
        videoView.start();
    }
}
