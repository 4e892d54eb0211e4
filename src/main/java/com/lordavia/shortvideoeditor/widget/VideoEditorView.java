/*
 * Wraps a VideoEditorPlayer behind a SurfaceView, together with the list of audio trackers that
 * the panels edit. The player gets this view's surface only after setVideoPath has parsed the
 * source. From then on, surfaceCreated hands the surface over, and openVideo releases the player
 * and hands it over again. Most other methods pass straight to the player.
 */
package com.lordavia.shortvideoeditor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lordavia.common.MyApp;
import com.lordavia.common.widget.LoadingDialog;
import com.lordavia.shortvideoeditor.player.Player;
import com.lordavia.shortvideoeditor.player.VideoEditor;
import com.lordavia.shortvideoeditor.player.VideoEditorPlayer;
import com.lordavia.shortvideoeditor.track.AudioTrack2;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the edit: owns the player and hands it this view's surface.
 */
public class VideoEditorView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Serves as both Player and VideoEditor through the two getters.
     */
    private final VideoEditorPlayer player = new VideoEditorPlayer();

    /**
     * 0: the video's own sound; 1: an added sound.
     */
    private final List<AudioTrack2> audioTrackers = new ArrayList<>();

    /**
     * The surface from the last surfaceCreated, or null after surfaceDestroyed; openVideo hands on
     * whatever it holds at that moment.
     */
    private Surface surface;

    /**
     * volatile, so a write from another thread is seen by surfaceCreated on the UI thread.
     */
    private volatile boolean parsed;

    public VideoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setVideoPath(String path, LoadingDialog dialog) throws Exception {
        // If parsing throws, the tracker list and parsed keep their old values.
        player.parseSource(path, dialog);
        audioTrackers.clear();
        // Tracker 0 carries the player, so its volume reaches playback.
        audioTrackers.add(new AudioTrack2(path, player));
        // Set last, so a surface created during parsing isn't handed over yet.
        parsed = true;
    }

    /**
     * Stops the playing threads, then hands the surface again, which prepares the player from 0.
     */
    public void openVideo() {
        player.release(new Player.OnReleaseListener() {
            @Override
            public void onRelease() {
                // release drops the surface after it returns, so it is handed on after that.
                MyApp.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        player.setSurface(surface);
                    }
                });
            }
        });
    }

    public void releaseTracks() {
        player.release(new Player.OnReleaseListener() {
            @Override
            public void onRelease() {
            }
        });
        // Leaves the list empty; getOrginalTracker and SoundPanel need setVideoPath to run again
        // before they read index 0.
        audioTrackers.clear();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
    }

    public void seekTo(int ms) {
        player.seekTo(ms);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public void setOnPreparedListener(Player.OnPreparedListener listener) {
        player.setOnPreparedListener(listener);
    }

    public void setOnCompletionListener(Player.OnCompletionListener listener) {
        player.setOnCompletionListener(listener);
    }

    public void setPlayPositionListener(Player.OnPositionListener listener) {
        player.setOnPositionListener(listener);
    }

    public VideoEditor getVideoEdotr() {
        return player;
    }

    public Player getVideoPlayer() {
        return player;
    }

    /**
     * The live list, which SoundPanel adds trackers to and removes them from.
     */
    public List<AudioTrack2> getAllAudioTracker() {
        return audioTrackers;
    }

    public AudioTrack2 getOrginalTracker() {
        return audioTrackers.get(0);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder.getSurface();
        // Until the source is parsed, the player has no whole frame lists to play; openVideo
        // hands the surface on then.
        if (parsed) {
            player.setSurface(surface);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first, so a later openVideo hands over null rather than the destroyed surface.
        surface = null;
        player.onSurfaceDestroyed();
    }
}
