package com.lordavia.shortvideoeditor.panel;

/**
 * Picks a part of the video to repeat; play previews the repeat.
 */
public class FlashbackPanel extends RangePanel {

    @Override
    public void startPlayback() {
        videoView.getVideoEdotr().setLoopRange((int) timeRange.getStartTime(), (int) timeRange.getEndTime());
        videoView.start();
    }
}
