/*
 * Checks the edit activity's life cycle: loading a clip with a loading dialog, failing on a bad or
 * video-less file, pausing and resuming by a tap on the video, and leaving through a confirm
 * dialog that cleans up on destroy. Back-key handling is checked layer by layer, with open panels
 * closing first, then the effects layer, then the leave prompt. Input is sent as real touch and
 * key events, and the main looper is idled after each one so the posted handlers run before the
 * assertions.
 */
package com.lordavia.shortvideoeditor.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.lordavia.R;
import com.lordavia.common.widget.ConfirmDialog;
import com.lordavia.common.widget.LoadingDialog;
import com.lordavia.shortvideoeditor.widget.VideoEditorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest extends EditorTest {

    /**
     * Sends a down and an up at the same time and point, which the view takes as a single tap.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressBack(VideoEditActivity activity) {
        // Only the key-down is sent; the activity's back handling responds to it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void badVideoShowsTheFailureAndFinishes() throws Exception {
        VideoEditActivity activity = open("/no/such/video.mp4");
        // The loading dialog is taken right after opening, before any later dialog can replace it
        // as the latest.
        Dialog loading = ShadowDialog.getLatestDialog(); // the latest dialog shown
        assertTrue(loading instanceof LoadingDialog);

        idleUntil(activity::isFinishing);
        assertTrue(shadowOf(loading).hasBeenDismissed());
        // A path that does not exist ends in the process_faild toast and a finished activity, with
        // the loading dialog dismissed.
        assertEquals(activity.getString(R.string.process_faild), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clipWithoutVideoShowsTheFailureAndFinishes() throws Exception {
        // A clip of width 0, height 0 and 0 frames has only sound, which the editor treats as a
        // load failure.
        VideoEditActivity activity = open(clip("sound.mp4", 0, 0, 0, 44100, 2).getPath());
        idleUntil(activity::isFinishing);
        assertEquals(activity.getString(R.string.process_faild), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clipLoadsPlaysToTheEndAndShowsPlay() throws Exception {
        VideoEditActivity activity = open(clip("clip.mp4", 640, 360, 20, 44100, 2).getPath());
        LoadingDialog loading = (LoadingDialog) ShadowDialog.getLatestDialog();
        idleUntil(() -> shadowOf(loading).hasBeenDismissed());
        assertEquals(100, loading.getProgress());
        VideoEditorView videoView = view(activity);
        // 20 frames at 100 ms give a 2000 ms duration.
        assertEquals(2000, videoView.getDuration());

        idleUntil(() -> videoView.getVideoEdotr().getPosition() >= 500);
        assertFalse(shown(activity, R.id.ivPlay));
        // Playback starts on its own after loading, and the screen shows frame 000 first.
        assertTrue(new String(Device.shown.get(screen)).startsWith("frame 000"));

        idleUntil(() -> shown(activity, R.id.ivPlay));
        // Reaching the end shows the play button but leaves the activity open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tapPausesAndTapAgainResumesWhereItPaused() throws Exception {
        VideoEditActivity activity = openClip();
        VideoEditorView videoView = view(activity);
        idleUntil(() -> videoView.getVideoEdotr().getPosition() >= 300);

        tap(videoView);
        assertFalse(videoView.isPlaying());
        assertTrue(shown(activity, R.id.ivPlay));
        // The position is read after 150 ms so that any frame still in flight has settled, then
        // checked unchanged after 400 ms more.
        idleFor(150);
        int paused = videoView.getVideoEdotr().getPosition();
        idleFor(400);
        assertEquals(paused, videoView.getVideoEdotr().getPosition());

        tap(videoView);
        assertFalse(shown(activity, R.id.ivPlay));
        idleUntil(() -> videoView.getVideoEdotr().getPosition() != paused);
        // Resuming continues from the paused position rather than restarting at 0.
        assertTrue(videoView.getVideoEdotr().getPosition() > paused);
    }

    @Test
    public void cancelAsksBeforeLeavingAndLeavingCleansUp() throws Exception {
        VideoEditActivity activity = openClip();
        click(activity, R.id.cancel);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());
        // Cancelling the dialog keeps the activity open; the next cancel press builds a new
        // dialog.
        dialog.cancel();
        assertFalse(activity.isFinishing());

        click(activity, R.id.cancel);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(again.isShowing());

        // Destroying the activity releases every audio track and deletes the edit_cache and
        // edit_temp directories under the external files directory.
        controller.pause().stop().destroy();
        assertTrue(view(activity).getAllAudioTracker().isEmpty());
        File files = activity.getExternalFilesDir(null);
        assertFalse(new File(files, "edit_cache").exists());
        assertFalse(new File(files, "edit_temp").exists());
    }

    @Test
    public void backClosesTheOpenPanelOrTheEffectsLayerThenAsksToLeave() throws Exception {
        VideoEditActivity activity = openClip();
        // The speed panel sits in the inner bar, with its apply button even after the filter hid it.
        click(activity, R.id.filter);
        click(activity, R.id.in_back);
        click(activity, R.id.effects);
        click(activity, R.id.speedUp);
        assertTrue(shown(activity, R.id.in_save));
        pressBack(activity);
        assertFalse(shown(activity, R.id.ll_in_bottom));
        assertTrue(shown(activity, R.id.ll_edit_menu));
        // The paster panel sits in the outer bar.
        click(activity, R.id.paster);
        pressBack(activity);
        assertFalse(shown(activity, R.id.ll_out_bottom));
        assertTrue(shown(activity, R.id.ll_edit_menu));

        click(activity, R.id.effects);
        assertTrue(shown(activity, R.id.ll_effects));
        // The latest dialog is noted so the next back press can be shown to close the effects
        // layer without opening any dialog.
        Dialog before = ShadowDialog.getLatestDialog();

        pressBack(activity);
        assertFalse(shown(activity, R.id.ll_effects));
        assertTrue(shown(activity, R.id.ll_edit_menu));
        assertEquals(before, ShadowDialog.getLatestDialog());

        pressBack(activity);
        // With nothing left open, back asks for confirmation instead of finishing.
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ConfirmDialog && exit.isShowing());
        assertFalse(activity.isFinishing());
    }
}
