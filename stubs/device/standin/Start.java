// Start: runs the editor under Robolectric on the device stand-in and prints what the screen shows.
//   mvn -B test -Dtest=Start -Dclip=/tmp/clip.mp4    writes a stand-in clip (2 s, 10 fps, 44.1 kHz stereo)
//   mvn -B test -Dtest=Start -Dvideo=/tmp/clip.mp4   opens the editor on a video and lets it play
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lordavia.R;
import com.lordavia.shortvideoeditor.acts.VideoEditActivity;
import com.lordavia.shortvideoeditor.widget.VideoEditorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Device.setUp();
        String clip = System.getProperty("clip");
        if (clip != null) {
            Device.makeClip(new File(clip), 640, 360, 20, 10, 44100, 2);
            System.out.println("stand-in clip written: " + clip);
            return;
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class);
        intent.putExtra("EXTRA_VIDEO_PATH", System.getProperty("video"));
        VideoEditActivity activity = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        VideoEditorView videoView = activity.findViewById(R.id.videoView);
        Device.showSurface(videoView);
        long end = System.currentTimeMillis() + 60000;
        while (!activity.isFinishing() && videoView.getVideoEdotr().getPosition() < 500
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("toasts: " + ShadowToast.shownToastCount() + ", latest: " + ShadowToast.getTextOfLatestToast());
        System.out.println("play button: " + (activity.findViewById(R.id.ivPlay).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("finished: " + activity.isFinishing());
        System.out.println("duration: " + videoView.getDuration() + " ms, position: "
                + videoView.getVideoEdotr().getPosition() + " ms, playing: " + videoView.isPlaying());
    }
}
