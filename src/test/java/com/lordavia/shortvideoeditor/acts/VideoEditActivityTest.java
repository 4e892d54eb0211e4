package com.lordavia.shortvideoeditor.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.lordavia.R;
import com.lordavia.common.widget.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {

    static VideoEditActivity open(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class);
        intent.putExtra("EXTRA_VIDEO_PATH", path);
        return Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, as the app's own threads post to it. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void badVideoShowsTheFailureAndFinishes() throws Exception {
        VideoEditActivity activity = open("/no/such/video.mp4");
        Dialog loading = ShadowDialog.getLatestDialog(); // the latest dialog shown
        assertTrue(loading instanceof LoadingDialog);

        idleUntil(activity::isFinishing);
        assertTrue(shadowOf(loading).hasBeenDismissed());
        assertEquals(activity.getString(R.string.process_faild), ShadowToast.getTextOfLatestToast());
    }
}
