/*
 * Offers a button that picks a video file, passes the picked path to the editing activity to
 * insert, and shows the video's duration as a timeline line.
 */
package com.lordavia.shortvideoeditor.panel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordavia.R;
import com.lordavia.shortvideoeditor.acts.VideoEditActivity;

/**
 * Appends a picked video to the end of this one.
 */
public class JointPanel extends PickerPanel {

    private TextView timelineText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.panel_joint, container, false);
        view.findViewById(R.id.joint_pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pick("video/*");
            }
        });
        timelineText = (TextView) view.findViewById(R.id.joint_timeline);
        // Fills the timeline text as soon as the view exists.
        apply();
        return view;
    }

    @Override
    protected void onPicked(String path) {
        ((VideoEditActivity) getActivity()).insertVideo(path);
    }

    /**
     * Shows the timeline as it stands now.
     */
    public void apply() {
        // Before onCreateView runs, timelineText is null and nothing is shown.
        if (timelineText != null) {
            // The view's current duration fills the string's format argument.
            timelineText.setText(getString(R.string.joint_timeline, videoView.getDuration()));
        }
    }
}
