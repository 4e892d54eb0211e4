/*
 * Edits a start–end range with two SeekBars and shows the play position on a third, all scaled so
 * that progress equals ms of the video. The range lives in the public timeRange and the position
 * in a field, so both outlast the view; setProgress and onPlaybackPosition store the position
 * whether or not the view exists, and onCreateView shows what was stored.
 */
package com.lordavia.shortvideoeditor.panel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.lordavia.R;

/**
 * A panel that picks a time range with a start and an end SeekBar over the duration, and shows
 * the play position.
 */
public abstract class RangePanel extends EditPanel implements PlaybackCallback, SeekBar.OnSeekBarChangeListener {

    public TimeRange timeRange = new TimeRange();

    private SeekBar startBar;
    private SeekBar endBar;
    private SeekBar positionBar;
    private int position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.panel_range, container, false);
        // Read on each view build, so the bars follow the video loaded at that time.
        int duration = videoView.getDuration();
        // A range left from a longer video starts over as the whole video.
        if (timeRange.getEndTime() <= 0 || timeRange.getEndTime() > duration) {
            timeRange.set(0, duration);
        }
        startBar = (SeekBar) view.findViewById(R.id.range_start);
        endBar = (SeekBar) view.findViewById(R.id.range_end);
        positionBar = (SeekBar) view.findViewById(R.id.range_position);
        for (SeekBar bar : new SeekBar[]{startBar, endBar, positionBar}) {
            bar.setMax(duration);
        }
        startBar.setProgress((int) timeRange.getStartTime());
        endBar.setProgress((int) timeRange.getEndTime());
        positionBar.setProgress(position);
        // Listeners attach after the initial setProgress calls, so those calls don't rewrite
        // timeRange.
        startBar.setOnSeekBarChangeListener(this);
        endBar.setOnSeekBarChangeListener(this);
        return view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The start stays at or before the end.
        if (seekBar == startBar && progress > endBar.getProgress()) {
            startBar.setProgress(endBar.getProgress());
        } else if (seekBar == endBar && progress < startBar.getProgress()) {
            endBar.setProgress(startBar.getProgress());
        } else {
            timeRange.set(startBar.getProgress(), endBar.getProgress());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void setProgress(int ms) {
        position = ms;
        if (positionBar != null) {
            positionBar.setProgress(ms);
        }
    }

    @Override
    public void onPlaybackCompleted() {
    }

    @Override
    public void onPlaybackPosition(int ms) {
        setProgress(ms);
    }
}
