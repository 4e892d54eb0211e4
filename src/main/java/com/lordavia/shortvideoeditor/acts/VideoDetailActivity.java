/*
 * Reads a video path from the launching intent, shows it as text and starts playing that file in a
 * VideoView.
 */
package com.lordavia.shortvideoeditor.acts;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

import com.lordavia.R;
import com.lordavia.common.act.BaseActivity;

/**
 * Shows and plays a saved video, started with the string extra EXTRA_VIDEO_PATH.
 */
public class VideoDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        initBaseViews();
        // The same string is both shown and given to the player, so whatever the caller put in
        // EXTRA_VIDEO_PATH is what plays.
        String path = getIntent().getStringExtra("EXTRA_VIDEO_PATH");
        ((TextView) findViewById(R.id.detail_path)).setText(path);
        VideoView videoView = (VideoView) findViewById(R.id.detail_video);
        videoView.setVideoPath(path);
        videoView.start();
    }
}
