/*
 * Provides the shared setup and helpers for the editor's Robolectric UI tests. Each test builds
 * VideoEditActivity from an intent that carries a clip path, then drives it by clicking views by
 * id and pumping the main looper. The static controller and screen fields are filled by open() and
 * read by closeEditor(), so open() must run before teardown has anything to close. idleUntil() is
 * the waiting step that idleFor(), openClip() and saveAndWait() build on.
 */
package com.lordavia.shortvideoeditor.acts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import com.lordavia.R;
import com.lordavia.shortvideoeditor.widget.ExportDialog;
import com.lordavia.shortvideoeditor.widget.VideoEditorView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import standin.Device;

/** Opens the editor as a user does, on the device stand-in, and closes it after each test. */
public abstract class EditorTest {

    /**
     * Set by open() and cleared after each test; because it is static, only one editor activity is
     * tracked at a time.
     */
    static ActivityController<VideoEditActivity> controller;
    /** The Surface the window system gave the video. */
    static Surface screen;

    @Before
    public void setUpDevice() {
        // Runs before each test, ahead of any clip or activity the test makes.
        Device.setUp();
    }

    @After
    public void closeEditor() {
        // Skips the lifecycle calls when open() never ran or the activity has already been
        // destroyed, and otherwise walks it down in pause, stop, destroy order.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        controller = null;
    }

    static File clip(String name, int width, int height, int frames, int sampleRate, int channels) throws Exception {
        // Writes a generated clip into the app's cache directory; the fixed 10 matches the 10 fps
        // that openClip describes, so 20 frames make a 2 s clip.
        return Device.makeClip(new File(RuntimeEnvironment.getApplication().getCacheDir(), name),
                width, height, frames, 10, sampleRate, channels);
    }

    static VideoEditActivity open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class);
        intent.putExtra("EXTRA_VIDEO_PATH", path);
        // setup() takes the activity through create, start and resume and makes it visible before
        // its video view is handed to Device.showSurface.
        controller = Robolectric.buildActivity(VideoEditActivity.class, intent).setup();
        screen = Device.showSurface(view(controller.get()));
        return controller.get();
    }

    /** Opens a 2 s clip at 10 fps with 44.1 kHz stereo sound and waits until it plays. */
    static VideoEditActivity openClip() throws Exception {
        return openClip(20);
    }

    static VideoEditActivity openClip(int frames) throws Exception {
        VideoEditActivity activity = open(clip("clip.mp4", 640, 360, frames, 44100, 2).getPath());
        // Returns only once the player position moves past 0, so callers get an editor that is
        // already playing; a clip that never plays fails at idleUntil's 20 s limit.
        idleUntil(() -> view(activity).getVideoEdotr().getPosition() > 0);
        return activity;
    }

    static VideoEditorView view(VideoEditActivity activity) {
        return activity.findViewById(R.id.videoView);
    }

    static boolean shown(VideoEditActivity activity, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void click(VideoEditActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper so work posted by the click runs before the test checks its
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses save and the export dialog's button; returns the dialog. */
    static ExportDialog save(VideoEditActivity activity, int button) {
        click(activity, R.id.save);
        // Relies on the save click having just shown the export dialog, since getLatestDialog
        // returns whichever dialog was shown last.
        ExportDialog dialog = (ExportDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    static void saveAndWait(VideoEditActivity activity) throws Exception {
        save(activity, AlertDialog.BUTTON_POSITIVE);
        idleUntil(activity::isFinishing);
    }

    /** Runs the main looper until the condition holds, as the app's own threads post to it. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 s from the call; a condition that is already true returns at once,
        // and one still false after the deadline fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep lets the app's background threads post before the looper is idled
            // again.
            Thread.sleep(5);
        }
    }

    static void idleFor(long ms) throws InterruptedException {
        // Waits of 20000 ms or more fail, because idleUntil's own deadline comes first.
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() >= end);
    }

}
