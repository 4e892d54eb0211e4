/*
 * Builds one button for each filter type from an inflated layout; tapping a button sets that type
 * on the editor's player and marks only that button as selected.
 */
package com.lordavia.shortvideoeditor.panel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lordavia.R;
import com.lordavia.shortvideoeditor.player.VideoEditorPlayer;

import jp.co.cyberagent.android.gpuimage.FilterTools;

/**
 * Lists the filter types; the picked one is used when the video is saved.
 */
public class FilterPanel extends EditPanel {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.panel_filter, container, false);
        final LinearLayout choices = (LinearLayout) view.findViewById(R.id.filter_choices);
        // Buttons follow the enum's order, and each listener holds on to its own type.
        for (final FilterTools.FilterType type : FilterTools.FilterType.values()) {
            // Inflated with the row as parent for its layout params but not attached; addView
            // below attaches it.
            Button button = (Button) inflater.inflate(R.layout.choice_button, choices, false);
            button.setText(type.name());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((VideoEditorPlayer) videoView.getVideoEdotr()).setFilterType(type);
                    // Clears the selection on every other button, so only one choice shows at a
                    // time.
                    for (int i = 0; i < choices.getChildCount(); i++) {
                        choices.getChildAt(i).setSelected(choices.getChildAt(i) == v);
                    }
                }
            });
            choices.addView(button);
        }
        return view;
    }
}
