/*
 * Tests the sound and joint panels, where a file is picked through the system content picker and
 * then either mixed into the clip's audio or appended as a second clip. Audio checks capture each
 * buffer written to an AudioTrack through a ShadowAudioTrack listener and compare the 16-bit
 * samples with Device.tone values. Joint checks compare durations, frame lists and the rejection
 * toast. One test blocks an audio write so that a joint is cancelled while playback is inside the
 * appended clip.
 */
package com.lordavia.shortvideoeditor.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaExtractor;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;

import com.lordavia.R;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.widget.LoadingDialog;
import com.lordavia.shortvideoeditor.panel.JointPanel;
import com.lordavia.shortvideoeditor.panel.SoundPanel;
import com.lordavia.shortvideoeditor.player.EditRulesTest;
import com.lordavia.shortvideoeditor.widget.VideoEditorView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class SoundJointTest extends EditorTest {

    /**
     * Collects the bytes of every AudioTrack write; writes can come from player threads, so the
     * recorder and the readers lock on this stream.
     */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener recorder = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };

    @After
    public void stopRecording() {
        // The listener is registered through a static method, so it is removed after each test to
        // keep it from outliving that test.
        ShadowAudioTrack.removeAudioDataListener(recorder);
    }

    /** Answers the system picker that the panel opened with the file, as the system would. */
    private static void answerPicker(VideoEditActivity activity, int pickButton, String mimeType, File file) {
        click(activity, pickButton);
        // The pick button must start a GET_CONTENT request for the given MIME type. The test
        // answers it with the file as a file Uri and RESULT_OK, then idles so the panel handles
        // the result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals(mimeType, request.intent.getType());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void soundMixesTheMusicAtTheChosenVolumes() throws Exception {
        VideoEditActivity activity = openClip();
        VideoEditorView videoView = view(activity);
        click(activity, R.id.sound);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.in_container) instanceof SoundPanel);
        // The music file is made with 0 width, height and frames and 22050 Hz mono sound; once it
        // is picked, the view holds two audio trackers.
        answerPicker(activity, R.id.sound_pick, "audio/*", clip("music.mp4", 0, 0, 0, 22050, 1));
        assertEquals(2, videoView.getAllAudioTracker().size());
        ((SeekBar) activity.findViewById(R.id.sound_video_volume)).setProgress(50);
        ((SeekBar) activity.findViewById(R.id.sound_music_volume)).setProgress(80);
        // Progress 50 gives the original tracker a volume of 0.5, so the seek bars read as
        // percent, and 80 on the music bar stands for 0.8.
        assertEquals(0.5f, videoView.getOrginalTracker().getVolume(), 0);

        // Recording starts only now, so sound played before the mix is not captured.
        ShadowAudioTrack.addAudioDataListener(recorder);
        click(activity, R.id.in_save);
        LoadingDialog loading = (LoadingDialog) ShadowDialog.getLatestDialog();
        // 4096 bytes are 1024 stereo frames of 16-bit samples, exactly what the check loop below
        // reads.
        idleUntil(() -> !shown(activity, R.id.ll_in_bottom) && played.size() >= 4096);
        assertEquals(100, loading.getProgress());
        // After mixing, the music tracker is gone and the original volume is back at 1, so the
        // chosen volumes show only in the mixed samples.
        assertEquals(1, videoView.getAllAudioTracker().size());
        assertEquals(1f, videoView.getOrginalTracker().getVolume(), 0);

        ByteBuffer pcm;
        synchronized (played) {
            pcm = ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.nativeOrder());
        }
        for (int n = 0; n < 1024; n++) {
            // Each source halved and scaled by its volume; the music resampled to 44.1 kHz stereo.
            float expected = (short) (Device.tone(n, 44100) / 2 * 0.5f) + Device.tone(n, 44100) / 2 * 0.8f;
            // For example, a tone value of 1000 gives (short)(500 * 0.5) = 250 plus 500 * 0.8 =
            // 400, so 650, with 10 allowed for rounding and resampling.
            assertEquals("left " + n, expected, pcm.getShort(), 10);
            assertEquals("right " + n, expected, pcm.getShort(), 10);
        }
    }

    @Test
    public void soundWithMutedMusicOrNoMusicMixesNothing() throws Exception {
        VideoEditActivity activity = openClip();
        VideoEditorView videoView = view(activity);
        click(activity, R.id.sound);
        click(activity, R.id.in_save);
        // Saving the sound panel with no music picked only returns to the edit menu.
        assertTrue(shown(activity, R.id.ll_edit_menu));

        click(activity, R.id.sound);
        answerPicker(activity, R.id.sound_pick, "audio/*", clip("music.mp4", 0, 0, 0, 22050, 1));
        ((SeekBar) activity.findViewById(R.id.sound_music_volume)).setProgress(0);
        ShadowAudioTrack.addAudioDataListener(recorder);
        click(activity, R.id.in_save);
        idleUntil(() -> !shown(activity, R.id.ll_in_bottom) && played.size() >= 4096);
        // With the music volume at 0, only the clip's own tracker remains, and exact equality with
        // the tone shows the clip's sound passes through unmixed.
        assertEquals(1, videoView.getAllAudioTracker().size());
        ByteBuffer pcm = ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.nativeOrder());
        for (int n = 0; n < 1024; n++) {
            assertEquals(Device.tone(n, 44100), pcm.getShort());
            assertEquals(Device.tone(n, 44100), pcm.getShort());
        }
    }

    @Test
    public void soundKeepsTheOwnVolumeAndSavesNoAudioAtZero() throws Exception {
        VideoEditActivity activity = openClip();
        click(activity, R.id.sound);
        ((SeekBar) activity.findViewById(R.id.sound_video_volume)).setProgress(0);
        click(activity, R.id.in_save);
        assertTrue(shown(activity, R.id.ll_edit_menu));
        // A video volume of 0 stays on the tracker after in_save, and the exported file then holds
        // a single track, so no sound track is written.
        assertEquals(0f, view(activity).getOrginalTracker().getVolume(), 0);

        saveAndWait(activity);
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(StorageDirs.getSaveDir(activity).listFiles()[0].getPath());
        assertEquals(1, extractor.getTrackCount());
    }

    @Test
    public void jointAppendsAWiderClipScaledDownAndCancelRemovesIt() throws Exception {
        VideoEditActivity activity = openClip();
        VideoEditorView videoView = view(activity);
        click(activity, R.id.joint);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.in_container) instanceof JointPanel);
        // The joined clip is 1280x720, the same 16:9 ratio as the 640x360 clip but wider.
        answerPicker(activity, R.id.joint_pick, "video/*", clip("wide.mp4", 1280, 720, 20, 44100, 2));
        // The joined clip's sound is held in its first write until the joint is cancelled.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch letGo = new CountDownLatch(1);
        ShadowAudioTrack.OnAudioDataWrittenListener holder = (track, data, format) -> {
            // Writes up to 2000 ms, the first clip's length, pass through. The first write past
            // that point counts held down and blocks that audio thread until letGo, so playback is
            // known to be inside the joined clip when the cancel happens.
            if (videoView.getVideoEdotr().getPosition() <= 2000) {
                return;
            }
            held.countDown();
            try {
                letGo.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        };
        ShadowAudioTrack.addAudioDataListener(holder);
        idleUntil(() -> !shown(activity, R.id.ll_in_bottom));
        // The joint doubles the length to 4000 ms, and the frame list runs 0 to 19 twice because
        // both clips number their frames the same way.
        assertEquals(4000, videoView.getDuration());
        List<Integer> expected = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            expected.add(i % 20);
        }
        assertEquals(expected, EditRulesTest.frameNumbers(videoView.getVideoEdotr()));
        // The joined clip is kept as a .parsed file in the edit temp directory, with its video
        // scaled down to the first clip's width of 640.
        File[] parsed = StorageDirs.getEditTempDir(activity).listFiles((dir, name) -> name.endsWith(".parsed"));
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(parsed[0].getPath());
        assertEquals(640, extractor.getTrackFormat(0).getInteger("width"));
        idleUntil(() -> videoView.getVideoEdotr().getPosition() > 2000 && held.getCount() == 0);

        // Reopening and closing the joint panel cancels the joint while the audio thread is still
        // blocked. After it is released, the editor must be back at 2000 ms and 20 frames and
        // playing again with the play icon hidden.
        click(activity, R.id.joint);
        click(activity, R.id.in_close);
        letGo.countDown();
        ShadowAudioTrack.removeAudioDataListener(holder);
        assertEquals(2000, videoView.getDuration());
        assertEquals(20, videoView.getVideoEdotr().getVideoFrames().size());
        idleUntil(() -> videoView.isPlaying() && !shown(activity, R.id.ivPlay));
    }

    @Test
    public void jointSaveKeepsTheJoinedClip() throws Exception {
        VideoEditActivity activity = openClip();
        VideoEditorView videoView = view(activity);
        click(activity, R.id.joint);
        answerPicker(activity, R.id.joint_pick, "video/*", clip("same.mp4", 640, 360, 20, 44100, 2));
        idleUntil(() -> !shown(activity, R.id.ll_in_bottom));

        click(activity, R.id.joint);
        // in_save commits the joint, so closing the panel when it is opened again keeps the 4000
        // ms length.
        click(activity, R.id.in_save);
        click(activity, R.id.joint);
        click(activity, R.id.in_close);
        assertEquals(4000, videoView.getDuration());
    }

    @Test
    public void jointRefusesAnotherAspectRatioOrANarrowerClip() throws Exception {
        VideoEditActivity activity = openClip();
        VideoEditorView videoView = view(activity);
        String refused = activity.getString(R.string.unsport_insert_video);
        // A square clip and a 320x180 clip, which has the same ratio but is narrower, must both be
        // refused with the unsupported-video toast and leave the editor unchanged.
        for (File clip : new File[]{clip("square.mp4", 640, 640, 20, 44100, 2), clip("narrow.mp4", 320, 180, 20, 44100, 2)}) {
            // Clears earlier toasts so the wait sees only the refusal for this clip.
            ShadowToast.reset();
            click(activity, R.id.joint);
            answerPicker(activity, R.id.joint_pick, "video/*", clip);
            idleUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(2000, videoView.getDuration());
            assertEquals(20, videoView.getVideoEdotr().getVideoFrames().size());
            // Closes the panel so the next round can open it fresh.
            click(activity, R.id.in_close);
        }
    }
}
