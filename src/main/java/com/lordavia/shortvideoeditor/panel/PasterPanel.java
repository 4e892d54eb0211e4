/*
 * Fills a row with one image per drawable in STICKERS; a tap hands that drawable's id to the
 * hosting VideoEditActivity's showPaster.
 */
package com.lordavia.shortvideoeditor.panel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lordavia.R;
import com.lordavia.shortvideoeditor.acts.VideoEditActivity;

/**
 * Offers stickers; the tapped one shows over the video.
 */
public class PasterPanel extends EditPanel {

    /**
     * Drawable resource ids, shown in this order.
     */
    private static final int[] STICKERS = {R.drawable.sticker_circle, R.drawable.sticker_square, R.drawable.sticker_triangle};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.panel_paster, container, false);
        LinearLayout choices = (LinearLayout) view.findViewById(R.id.paster_choices);
        // The loop variable is final so each click listener keeps its own id.
        for (final int sticker : STICKERS) {
            ImageView image = new ImageView(getActivity());
            image.setImageResource(sticker);
            // The cast needs a VideoEditActivity host; any other host throws ClassCastException on
            // tap.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((VideoEditActivity) getActivity()).showPaster(sticker);
                }
            });
            // Weight 1 for each image gives the stickers equal shares of the free space, a third
            // each for the three listed.
            choices.addView(image, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        return view;
    }
}
