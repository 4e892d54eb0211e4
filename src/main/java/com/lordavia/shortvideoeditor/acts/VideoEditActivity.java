/*
 * The activity edits one video: it loads the path from the EXTRA_VIDEO_PATH intent extra into a
 * VideoEditorView on a pool thread, then lets the user open panels from an edit menu. Clip,
 * flashback and paster use the outer bottom bar; filter, sound, joint and speed use the inner bar;
 * reverse sits in a separate effects bar. currentPanel holds the open panel fragment and decides
 * what the back key, the play button, the shared confirm buttons and the player callbacks do. Most
 * confirm steps call a VideoEditor operation and then openVideo to reload the preview; slow ones
 * run on an executor behind a LoadingDialog and post results back through mainHandler. Export goes
 * through ExportDialog, registers the file in the media store and opens VideoDetailActivity.
 */
package com.lordavia.shortvideoeditor.acts;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lordavia.R;
import com.lordavia.common.MyApp;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.widget.ConfirmDialog;
import com.lordavia.common.widget.LoadingDialog;
import com.lordavia.core.util.Logger;
import com.lordavia.core.util.file.FileUtils;
import com.lordavia.core.util.thread.ThreadPool;
import com.lordavia.shortvideoeditor.exception.EditException;
import com.lordavia.shortvideoeditor.format.MediaFormat2;
import com.lordavia.shortvideoeditor.panel.ClipPanel;
import com.lordavia.shortvideoeditor.panel.FilterPanel;
import com.lordavia.shortvideoeditor.panel.FlashbackPanel;
import com.lordavia.shortvideoeditor.panel.JointPanel;
import com.lordavia.shortvideoeditor.panel.PasterPanel;
import com.lordavia.shortvideoeditor.panel.PlaybackCallback;
import com.lordavia.shortvideoeditor.panel.SoundPanel;
import com.lordavia.shortvideoeditor.panel.SpeedPanel;
import com.lordavia.shortvideoeditor.player.Player;
import com.lordavia.shortvideoeditor.player.VideoEditor;
import com.lordavia.shortvideoeditor.track.AudioTrack2;
import com.lordavia.shortvideoeditor.widget.ExportDialog;
import com.lordavia.shortvideoeditor.widget.VideoEditorView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VideoEditActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The open panel fragment, or null while the menu or the effects bar shows. It is compared by
     * identity with the panel fields below, and both hideInPanel and showEditMenu set it back to
     * null.
     */
    private Fragment currentPanel;
    private View editMenuLayout;
    private View outPanelLayout;
    private View inPanelLayout;
    private View effectsPanelLayout;
    private View inSaveButton;
    private ImageView pasterImage;
    /**
     * Resource entry name of the last sticker picked through showPaster. It starts empty, and
     * savePaster hands it to the editor unchanged.
     */
    private String pasterResName = "";
    /**
     * Its selected state is the reverse toggle that applyReverse passes to the editor. Cancelling
     * or committing effects clears it, and so does opening flashback or speed.
     */
    private View reverseButton;

    private View saveButton;
    private VideoEditorView videoView;

    /**
     * Each panel is created once in initPanels and reused; attachPanel places whichever one is in
     * currentPanel into a container.
     */
    private ClipPanel clipPanel;
    private PasterPanel pasterPanel;
    private SpeedPanel speedPanel;
    private FlashbackPanel flashbackPanel;
    private FilterPanel filterPanel;
    private SoundPanel soundPanel;
    private JointPanel jointPanel;
    private VideoEditor videoEditor;
    private LoadingDialog loadingDialog;
    private ImageView playButton;
    /**
     * Set to true in loadVideo before the background load starts; the success path dismisses the
     * dialog only when it is set.
     */
    private boolean loadingShown = false;
    private boolean videoLoaded = false;
    /**
     * Background tasks post every view change through this main-looper handler, because Android
     * views may only be touched on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private List<View> panelViews = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);
        initBaseViews();

        // Views and player listeners are wired before the panels attach to videoView and before
        // loadVideo prepares the video. This ordering lets the first onPrepared and position
        // callbacks reach their handlers.
        initViews();
        initPanels();

        loadVideo();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tracks are released first, then the edit cache and temp directories are deleted,
        // which discards whatever the session left in them.
        videoView.releaseTracks();
        FileUtils.delete(StorageDirs.getEditCacheDir(MyApp.getContext()));
        FileUtils.delete(StorageDirs.getEditTempDir(MyApp.getContext()));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back follows the same path as each panel's close control. Outer-bar panels only return
        // to the menu, while inner-bar panels go through cancelInPanel, which undoes joint and
        // speed changes. With no panel open, an open effects bar is cancelled, and otherwise the
        // exit dialog shows. Returning true consumes the key, so back never finishes the activity
        // without the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentPanel == clipPanel || currentPanel == flashbackPanel || currentPanel == pasterPanel) {
                closeOutPanel();

            } else if (currentPanel == filterPanel || currentPanel == soundPanel || currentPanel == jointPanel || currentPanel == speedPanel) {
                cancelInPanel();

            } else {
                if (effectsPanelLayout.getVisibility() == View.VISIBLE) {
                    cancelEffects();
                } else {
                    showExitDialog();
                }
            }
            return true;
        } else return super.onKeyDown(keyCode, event);
    }

    /**
     * Every panel is attached to videoView here, once, before any of them is shown. attachPanel
     * later only moves a fragment into a container.
     */
    private void initPanels() {
        filterPanel = new FilterPanel();
        filterPanel.attachTo(videoView);

        clipPanel = new ClipPanel();
        clipPanel.attachTo(videoView);
        flashbackPanel = new FlashbackPanel();
        flashbackPanel.attachTo(videoView);
        speedPanel = new SpeedPanel();
        speedPanel.attachTo(videoView);
        soundPanel = new SoundPanel();
        soundPanel.attachTo(videoView);

        jointPanel = new JointPanel();
        jointPanel.attachTo(videoView);

        pasterPanel = new PasterPanel();
        pasterPanel.attachTo(videoView);


    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.save) {
            saveVideo();
        } else if (v.getId() == R.id.cancel) {
            showExitDialog();

        } else if (v.getId() == R.id.ivPlay) {
            // Tapping play hides the button. A panel that implements PlaybackCallback starts
            // playback itself; otherwise the view plays directly.
            playButton.setVisibility(View.GONE);
            if (currentPanel instanceof PlaybackCallback) {
                ((PlaybackCallback) currentPanel).startPlayback();
            } else {
                videoView.start();

            }

        } else if (v.getId() == R.id.clip) {
            // Opening a menu entry hides the top save button, except for filter, which keeps it
            // visible. hideInPanel, hideEffectsPanel and showEditMenu show it again.
            saveButton.setVisibility(View.GONE);
            showClipPanel();

        } else if (v.getId() == R.id.effects) {
            saveButton.setVisibility(View.GONE);
            showEffectsPanel();

        } else if (v.getId() == R.id.sound) {
            saveButton.setVisibility(View.GONE);
            showSoundPanel();

        } else if (v.getId() == R.id.filter) {
            saveButton.setVisibility(View.VISIBLE);
            showFilterPanel();

        } else if (v.getId() == R.id.joint) {
            saveButton.setVisibility(View.GONE);
            showJointPanel();

        } else if (v.getId() == R.id.paster) {
            saveButton.setVisibility(View.GONE);
            showPasterPanel();

        } else if (v.getId() == R.id.in_close || v.getId() == R.id.in_back) {
            cancelInPanel();

        } else if (v.getId() == R.id.in_save) {
            // The shared confirm button in the inner bar depends on the open panel. For the sound
            // panel it mixes the added audio through saveSound.
            if (currentPanel == soundPanel) {
                saveSound();

            } else if (currentPanel == jointPanel) {
                confirmJoint();

            } else if (currentPanel == speedPanel) {
                saveSpeed();
            }

        } else if (v.getId() == R.id.out_close) {
            closeOutPanel();

        } else if (v.getId() == R.id.out_save) {
            // The outer bar's confirm depends on the open panel: clip trims, flashback cuts a loop
            // and paster stores the sticker.
            if (currentPanel == clipPanel) {
                saveClip();

            } else if (currentPanel == flashbackPanel) {
                // The panel's time range is cast to int milliseconds for cutLoopRange.
                // showEditMenu runs afterwards and, since currentPanel is still the flashback
                // panel, clears the preview loop range with setLoopRange(-1, -1).
                videoEditor.cutLoopRange(
                        (int) flashbackPanel.timeRange.getStartTime(),
                        (int) flashbackPanel.timeRange.getEndTime());
                openVideo();
                showEditMenu();

            } else if (currentPanel == pasterPanel) {
                savePaster();
            }
        } else if (v.getId() == R.id.effects_close) {
            cancelEffects();

        } else if (v.getId() == R.id.effects_save) {
            // Applying effects commits them through applyReverse. The reverse toggle is cleared
            // here because its effect now belongs to the committed video.
            reverseButton.setSelected(false);
            videoEditor.applyReverse();
            openVideo();
            hideEffectsPanel();

        } else if (v.getId() == R.id.reverse) {
            // The toggle changes first because applyReverse reads it. For example, an unselected
            // button becomes selected, and setReversed(true) then reloads a reversed preview.
            if (reverseButton.isSelected()) {
                reverseButton.setSelected(false);
            } else {
                reverseButton.setSelected(true);
            }
            applyReverse();

        } else if (v.getId() == R.id.flashback) {
            // Flashback and speed start from a preview that is not reversed. Any uncommitted
            // reverse toggle is dropped and the video reloaded before the panel opens.
            videoEditor.setReversed(false);
            reverseButton.setSelected(false);
            openVideo();
            showFlashbackPanel();

        } else if (v.getId() == R.id.speedUp) {
            videoEditor.setReversed(false);
            reverseButton.setSelected(false);
            openVideo();
            showSpeedPanel();
        }
    }

    /**
     * Cancelling drops an uncommitted reverse: the toggle is cleared, the editor is set back to
     * forward and the preview is reloaded.
     */
    private void cancelEffects() {
        hideEffectsPanel();
        reverseButton.setSelected(false);
        videoEditor.setReversed(false);
        openVideo();

    }

    /**
     * The outer panel's pending choice is discarded, because nothing reaches the editor.
     * showEditMenu also hides the sticker preview and lifts the clip and loop limits.
     */
    private void closeOutPanel() {
        showEditMenu();
    }

    /**
     * Joint is reverted through cancelJoint, which already hides the bar. Speed is reset to 1f and
     * reloaded, while filter and sound go straight to hideInPanel, which resets the sound panel.
     */
    private void cancelInPanel() {
        if (currentPanel == jointPanel) {
            cancelJoint();
        }
        if (currentPanel == speedPanel) {
            videoEditor.setSpeed(1f);
            openVideo();
        }
        hideInPanel();
    }

    /**
     * Looks up the bar layouts and registers this activity as the click listener for the top,
     * inner, outer and effects buttons, the play button included.
     */
    private void initViews() {
        editMenuLayout = findViewById(R.id.ll_edit_menu);
        inPanelLayout = findViewById(R.id.ll_in_bottom);
        outPanelLayout = findViewById(R.id.ll_out_bottom);
        effectsPanelLayout = findViewById(R.id.ll_effects);

        inSaveButton = findViewById(R.id.in_save);
        pasterImage = findViewById(R.id.iv_paster);

        saveButton = findViewById(R.id.save);
        findViewById(R.id.cancel).setOnClickListener(this);
        saveButton.setOnClickListener(this);
        findViewById(R.id.in_close).setOnClickListener(this);
        findViewById(R.id.in_back).setOnClickListener(this);
        inSaveButton.setOnClickListener(this);
        findViewById(R.id.out_close).setOnClickListener(this);
        findViewById(R.id.out_save).setOnClickListener(this);
        findViewById(R.id.effects_close).setOnClickListener(this);
        findViewById(R.id.effects_save).setOnClickListener(this);

        videoView = findViewById(R.id.videoView);
        playButton = findViewById(R.id.ivPlay);
        playButton.setOnClickListener(this);

        playButton.setVisibility(View.VISIBLE);
        // A tap toggles playback. Only ACTION_UP acts, so a press and drag fires once, and
        // returning true consumes every touch event on the view.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        playButton.setVisibility(View.VISIBLE);
                    } else {
                        playButton.setVisibility(View.GONE);
                        if (currentPanel instanceof PlaybackCallback) {
                            ((PlaybackCallback) currentPanel).startPlayback();
                        } else {
                            videoView.start();
                        }
                    }
                }
                return true;
            }
        });
        // Every time openVideo prepares the player, playback starts on its own and the play button
        // hides.
        videoView.setOnPreparedListener(new Player.OnPreparedListener() {
            @Override
            public void onPrepared(Player mp) {
                Logger.d("onPrepared mp.isStopped():" + mp.isStopped());
                videoView.start();
                playButton.setVisibility(View.GONE);
            }
        });
        // When playback ends, the play button returns and a PlaybackCallback panel is notified of
        // completion.
        videoView.setOnCompletionListener(new Player.OnCompletionListener() {
            @Override
            public void onCompletion(Player mp) {
                Logger.d("videoView onCompletion");
                playButton.setVisibility(View.VISIBLE);
                if (currentPanel instanceof PlaybackCallback) {
                    ((PlaybackCallback) currentPanel).onPlaybackCompleted();
                }
            }
        });
        // Each position tick goes to a PlaybackCallback panel, and the play button follows the
        // player's real state, so it stays right after pauses the activity did not start itself.
        videoView.setPlayPositionListener(new Player.OnPositionListener() {
            @Override
            public void onPosition(Player player, int currentMs) {
                if (currentPanel instanceof PlaybackCallback) {
                    ((PlaybackCallback) currentPanel).onPlaybackPosition(currentMs);
                }
                if (player.isPlaying()) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
        });
        reverseButton = findViewById(R.id.reverse);
    }

    /**
     * The editor is fetched on the main thread before the load so later click handlers can use it.
     * setVideoPath runs on a ThreadPool thread and receives the loading dialog; the preview then
     * opens on the main thread.
     */
    private void loadVideo() {
        showLoading();
        videoEditor = videoView.getVideoEdotr();
        loadingShown = true;
        ThreadPool.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // The path comes from the EXTRA_VIDEO_PATH extra of the starting intent.
                    videoView.setVideoPath(getIntent().getStringExtra(
                            "EXTRA_VIDEO_PATH"), loadingDialog);

                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            // the activity may already be gone when the load finishes
                            if (destroyed) {
                                return;
                            }
                            Logger.d("VideoEditorView", "loadVideo()  videoView.openVideo()");
                            videoView.openVideo();
                            videoLoaded = true;
                            if (loadingShown) {
                                loadingDialog.dismiss();
                            }
                        }
                    });
                } catch (final Exception e) {
                    Logger.e("loadVideo", e);
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (destroyed) {
                                return;
                            }
                            loadingDialog.dismiss();
                            finish();
                            Toast.makeText(VideoEditActivity.this, R.string.process_faild, Toast.LENGTH_SHORT).show();

                        }
                    });
                }
            }
        });
    }

    /**
     * The dialog is built once and reused by every long operation. It cannot be cancelled by touch
     * or back, so the user waits for the task, and its progress resets to 0 on each show.
     */
    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setMessage(getString(R.string.in_processing));
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setProgress(0);
        loadingDialog.show();
    }

    /**
     * The clip panel's progress is reset to 0 before the player is prepared again; onPrepared then
     * restarts playback.
     */
    private void openVideo() {
        clipPanel.setProgress(0);
        Logger.d("VideoEditorView", "initPlayer()  videoView.openVideo()");
        videoView.openVideo();
    }

    /**
     * Filter has no in_save branch, so the confirm button is hidden. The back arrow replaces the
     * close icon, and hideInPanel swaps them back.
     */
    private void showFilterPanel() {
        editMenuLayout.setVisibility(View.GONE);
        inSaveButton.setVisibility(View.GONE);
        inPanelLayout.setVisibility(View.VISIBLE);

        currentPanel = filterPanel;
        findViewById(R.id.in_back).setVisibility(View.VISIBLE);
        findViewById(R.id.in_close).setVisibility(View.INVISIBLE);
        attachPanel(R.id.in_container);
    }

    /**
     * The sound panel reset reads currentPanel, so it has to run before currentPanel is cleared at
     * the end.
     */
    private void hideInPanel() {
        editMenuLayout.setVisibility(View.VISIBLE);
        inPanelLayout.setVisibility(View.GONE);
        findViewById(R.id.in_back).setVisibility(View.GONE);
        findViewById(R.id.in_close).setVisibility(View.VISIBLE);
        if (currentPanel == soundPanel) {
            soundPanel.reset();
        }
        saveButton.setVisibility(View.VISIBLE);
        currentPanel = null;
    }

    /**
     * currentPanel is not set here, so the back key reaches cancelEffects through the visibility
     * check on the effects bar.
     */
    private void showEffectsPanel() {
        editMenuLayout.setVisibility(View.GONE);
        effectsPanelLayout.setVisibility(View.VISIBLE);
    }

    private void hideEffectsPanel() {
        editMenuLayout.setVisibility(View.VISIBLE);
        effectsPanelLayout.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
    }

    /**
     * Playback pauses and the play button shows while trimming. The panel then receives the
     * editor's current position.
     */
    private void showClipPanel() {
        editMenuLayout.setVisibility(View.GONE);
        outPanelLayout.setVisibility(View.VISIBLE);
        videoView.pause();
        playButton.setVisibility(View.VISIBLE);
        clipPanel.setProgress(0);
        clipPanel.setProgress(videoEditor.getPosition());
        currentPanel = clipPanel;
        attachPanel(R.id.out_container);
    }

    /**
     * The preview rewinds to 0 before the panel reads the editor position.
     */
    private void showFlashbackPanel() {
        editMenuLayout.setVisibility(View.GONE);
        effectsPanelLayout.setVisibility(View.GONE);
        outPanelLayout.setVisibility(View.VISIBLE);
        videoView.seekTo(0);
        flashbackPanel.setProgress(videoEditor.getPosition());
        currentPanel = flashbackPanel;
        attachPanel(R.id.out_container);
    }

    /**
     * Speed shows the inner confirm button, which leads to saveSpeed.
     */
    private void showSpeedPanel() {
        editMenuLayout.setVisibility(View.GONE);
        effectsPanelLayout.setVisibility(View.GONE);
        inPanelLayout.setVisibility(View.VISIBLE);
        inSaveButton.setVisibility(View.VISIBLE);
        videoView.seekTo(0);
        speedPanel.setProgress(videoEditor.getPosition());
        currentPanel = speedPanel;
        attachPanel(R.id.in_container);
    }

    /**
     * The sound panel opens on a rewound, paused preview. Its confirm button leads to saveSound.
     */
    private void showSoundPanel() {
        editMenuLayout.setVisibility(View.GONE);
        inPanelLayout.setVisibility(View.VISIBLE);
        inSaveButton.setVisibility(View.VISIBLE);
        videoView.seekTo(0);
        videoView.pause();

        currentPanel = soundPanel;
        attachPanel(R.id.in_container);
    }

    /**
     * The joint panel opens on a rewound, paused preview. Its confirm commits through
     * confirmJoint.
     */
    private void showJointPanel() {
        editMenuLayout.setVisibility(View.GONE);
        inPanelLayout.setVisibility(View.VISIBLE);
        inSaveButton.setVisibility(View.VISIBLE);
        videoView.seekTo(0);
        videoView.pause();
        currentPanel = jointPanel;
        attachPanel(R.id.in_container);
    }

    /**
     * The sticker panel opens on a rewound, paused preview. Its choice is stored by savePaster
     * when the outer bar is confirmed.
     */
    private void showPasterPanel() {
        editMenuLayout.setVisibility(View.GONE);
        outPanelLayout.setVisibility(View.VISIBLE);
        videoView.seekTo(0);
        videoView.pause();
        currentPanel = pasterPanel;
        attachPanel(R.id.out_container);
    }

    /**
     * Commits the joined clips and refreshes the joint panel. No reload happens here, unlike
     * cancelJoint.
     */
    private void confirmJoint() {
        videoEditor.commitJoint();
        jointPanel.apply();
        hideInPanel();
    }

    /**
     * Reverts the joint, refreshes the panel and reloads the preview so it matches the reverted
     * clip list.
     */
    private void cancelJoint() {
        videoEditor.cancelJoint();
        jointPanel.apply();
        openVideo();
        hideInPanel();
    }

    private void showEditMenu() {
        editMenuLayout.setVisibility(View.VISIBLE);
        outPanelLayout.setVisibility(View.GONE);
        pasterImage.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
        // These checks read currentPanel, so they must run before it is cleared below. Leaving the
        // clip panel lifts the play limit, and leaving the flashback panel resets the
        // loop range.
        if (currentPanel instanceof ClipPanel) {
            videoView.getVideoPlayer().setMaxDuration(-1);
        }
        if (currentPanel instanceof FlashbackPanel) {
			videoView.getVideoEdotr().setLoopRange(-1, -1);
        }
        currentPanel = null;
    }


    /**
     * replace swaps out whatever fragment is in the container. FragmentTransaction.commit is
     * asynchronous, so the panel appears once the fragment manager runs the transaction.
     */
    private void attachPanel(int parentId) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(parentId, currentPanel);
        fragmentTransaction.commit();
    }

    /**
     * The panel's range is cast to int milliseconds and trimmed. The preview then reloads, and
     * showEditMenu lifts the clip play limit.
     */
    private void saveClip() {
        videoEditor.trim((int) clipPanel.timeRange.getStartTime(), (int) clipPanel.timeRange.getEndTime());
        openVideo();
        showEditMenu();
    }

    /**
     * Only the preview changes here; effects_save commits the reversal through
     * videoEditor.applyReverse.
     */
    private void applyReverse() {
        videoEditor.setReversed(reverseButton.isSelected());
        openVideo();
    }

    /**
     * applySpeed runs on the app executor and reports to the loading dialog. On success the
     * preview reloads and the bar closes. On an IOException a toast shows and the speed panel
     * stays open, so the user can confirm again or cancel, which resets the speed to 1f.
     */
    public void saveSpeed() {
        showLoading();
        MyApp.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    videoEditor.applySpeed(loadingDialog);
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            openVideo();
                            hideInPanel();
                        }
                    });
                } catch (final IOException e) {
                    Logger.e("saveSpeed error!", e);
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            Toast.makeText(VideoEditActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

        });
    }

    private void saveSound() {
        // Only one track means no sound was added, so the bar closes with nothing to mix.
        if (videoView.getAllAudioTracker().size() <= 1) {
            hideInPanel();
            return;
        }
        showLoading();
        MyApp.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    float vIn = videoView.getOrginalTracker()
                            .getVolume();
                    String sndPath = null;
                    float vOut = 0;
                    // The second entry in the track list is the added sound whose volume and path
                    // are mixed. Its size is checked again on the worker thread before indexing.
                    if (videoView.getAllAudioTracker()
                            .size() > 1) {
                        AudioTrack2 sndTrack = videoView.getAllAudioTracker().get(1);
                        vOut = sndTrack.getVolume();
                        sndPath = sndTrack.getPath();
                    }
                    // A muted added sound (vOut of 0) is skipped rather than mixed. The original
                    // track then keeps its preview volume, because mergeAudio never received vIn.
                    if (vOut > 0) {
                        videoEditor.mergeAudio(sndPath, vIn, vOut, loadingDialog);
                        // After a mix, the original track is set back to volume 1.
                        videoView.getOrginalTracker().setVolume(1);
                    }
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            soundPanel.reset();
                            openVideo();
                            hideInPanel();
                        }
                    });
                } catch (final IOException | EditException e) {
                    Logger.e("flashBackVideo error!", e);
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            Toast.makeText(VideoEditActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

        });
    }

    /**
     * The appended clip is joined on the app executor, behind the loading dialog. On success the
     * joint panel refreshes, the preview reloads and the inner bar closes.
     */
    public void insertVideo(final String path) {
        showLoading();

        MyApp.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // Playback stops before appendClip changes the clip list that the player reads
                    // from.
                    videoView.stop();
                    videoEditor.appendClip(path, loadingDialog);

                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            jointPanel.apply();
                            openVideo();
                            hideInPanel();
                        }
                    });
                } catch (final Exception e) {
                    Logger.e("flashBackVideo error!", e);
                    mainHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if ("unsuport video".equals(e.getMessage())) {
                                Toast.makeText(VideoEditActivity.this, R.string.unsport_insert_video, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(VideoEditActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                            }
                            loadingDialog.dismiss();
                            jointPanel.apply();
                        }
                    });
                }
            }

        });
    }

    /**
     * The shown sticker goes to the editor, which draws it over every frame when the video is
     * saved, where the preview shows it.
     */
    private void savePaster() {
        // The editor receives the sticker name, and showEditMenu then hides the preview image.
        videoEditor.setPaster(pasterResName);
        showEditMenu();
    }

    private void saveVideo() {
        // The file name is the local time down to the second in the pattern yyyy-MM-dd-HH-mm-ss,
        // followed by .mp4, inside the save directory.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        String name = sdf.format(new Date()) + ".mp4";

        final File file = new File(StorageDirs.getSaveDir(MyApp.getContext()), name);
        ExportDialog dialog = new ExportDialog(this, file, false);

        dialog.setExportListener(new ExportDialog.ExportListener() {

            @Override
            public void onExport(File file, MediaFormat2.FormatType formatType, MediaFormat2.FormatOption formatOption) {
                showLoading();
                MyApp.getExecutor().execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // export returns the saved path. That path goes to the toast and to
                            // VideoDetailActivity, and the File plus videoView's duration are
                            // registered in the media store.
                            final String path = videoEditor.export(loadingDialog, file);
                            String videoTitle = "" + MyApp.getContext().getResources().getText(R.string.app_name_common);
                            FileUtils.addToMediaStore(file, videoView.getDuration(), "video/mp4", VideoEditActivity.this, videoTitle);
                            Logger.d("saveVideo path:" + path + " videoView.getDuration:" + videoView.getDuration() +
                                    "  type:" + "video/mp4");
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    loadingDialog.dismiss();

                                    Intent intent = new Intent(
                                            VideoEditActivity.this,
                                            VideoDetailActivity.class);
                                    intent.putExtra("EXTRA_VIDEO_PATH", path);
                                    intent.putExtra("EXTRA_IS_CAN_REMOVE_LOGO", true);
                                    startActivity(intent);
                                    finish();
                                    Toast.makeText(VideoEditActivity.this, path + " " + getString(R.string.save_succeed), Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            });

                        } catch (Exception e) {
                            Logger.e("saveVideo error!", e);
                            mainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                    Toast.makeText(VideoEditActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }

                });

            }

            // Nothing is shown before export, so cancelling needs no cleanup.
            @Override
            public void onCancel() {

            }
        });
        dialog.show();
    }

    /**
     * getResourceEntryName returns the resource's bare entry name, which savePaster passes on. The
     * same id sets the preview image; a null Integer would fail on unboxing.
     */
    public void showPaster(Integer resId) {
        pasterResName = getResources().getResourceEntryName(resId);
        pasterImage.setImageResource(resId);
        pasterImage.setVisibility(View.VISIBLE);
    }

    /**
     * Only a positive button is set; confirming finishes the activity, and onDestroy then deletes
     * the edit directories.
     */
    private void showExitDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle(R.string.exit);

        dialog.setMessage(R.string.exitnofinish);
        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        dialog.show();

    }

}
