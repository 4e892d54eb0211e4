/*
 * Builds one button per entry of the speeds string array. A tap parses the entry as a float, sets
 * it as the editor's speed and reopens the video view, so playback starts over at that speed. The
 * panel also shows a position in ms, kept in a field so a value set before the view exists is
 * shown once the view is built.
 */
package com.lordavia.shortvideoeditor.panel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordavia.R;

/**
 * Offers the playback speeds; picking one reopens the preview at that speed.
 */
public class SpeedPanel extends EditPanel {

    private TextView positionText;
    private int position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.panel_speed, container, false);
        positionText = (TextView) view.findViewById(R.id.speed_position);
        setProgress(position);
        LinearLayout choices = (LinearLayout) view.findViewById(R.id.speed_choices);
        // Each entry must parse with Float.parseFloat, e.g. "0.5" or "2"; any other entry throws
        // NumberFormatException on tap.
        for (final String speed : getResources().getStringArray(R.array.speeds)) {
            Button button = (Button) inflater.inflate(R.layout.choice_button, choices, false);
            button.setText(getString(R.string.speed_choice, speed));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoView.getVideoEdotr().setSpeed(Float.parseFloat(speed));
                    videoView.openVideo();
                }
            });
            choices.addView(button);
        }
        return view;
    }

    public void setProgress(int ms) {
        position = ms;
        if (positionText != null) {
            positionText.setText(getString(R.string.position_ms, ms));
        }
    }
}
