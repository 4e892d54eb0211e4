/*
 * Parses a generated clip before each test, exports it to saved.mp4 through
 * EditRulesTest.onWorker, and checks the export's progress reports and the saved file's tracks.
 * The clip is 20 frames at 10 fps with a 44100 Hz stereo tone. The sound test can therefore
 * predict each saved sample from Device.tone.
 */
package com.lordavia.shortvideoeditor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import standin.Device;

/** The rules that saving rests on: its progress and the sound's volume. */
@RunWith(RobolectricTestRunner.class)
public class ExportRulesTest {

    private VideoEditorPlayer player;
    private File saved;

    @Before
    public void parseClip() throws Exception {
        Device.setUp();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        player = EditRulesTest.parse(Device.makeClip(new File(dir, "export.mp4"), 320, 180, 20, 10, 44100, 2));
        saved = new File(dir, "saved.mp4");
    }

    @Test
    public void progressRisesToOneHundred() throws Exception {
        List<Integer> progress = new ArrayList<>();
        EditRulesTest.onWorker(() -> player.export(progress::add, saved));
        // Progress must never fall; repeated values pass, since equal neighbours satisfy >=.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        }
        // The value 50 itself must be reported, not merely passed over.
        assertTrue(progress.toString(), progress.contains(50));
        // An empty list fails here too, because get(-1) throws.
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void volumeScalesTheSavedSound() throws Exception {
        player.setVolume(0.5f);
        EditRulesTest.onWorker(() -> player.export(p -> { }, saved));
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(saved.getPath());
        assertEquals(2, extractor.getTrackCount());
        extractor.selectTrack(1);
        // The codecs that Device.setUp registers copy bytes, so the saved sound sample is the
        // first 1024-frame PCM block. That block's 1024 stereo 16-bit frames fill 4096 of these
        // 8192 bytes.
        ByteBuffer sound = ByteBuffer.allocate(8192).order(ByteOrder.nativeOrder());
        extractor.readSampleData(sound, 0);
        for (int n = 0; n < 1024; n++) {
            // The cast truncates toward zero: a tone sample of 7999 times 0.5 gives 3999.5, so
            // 3999 is expected.
            assertEquals((short) (Device.tone(n, 44100) * 0.5f), sound.getShort());
            sound.getShort();
        }
    }

    @Test
    public void muteSavesNoSoundTrack() throws Exception {
        // Zero volume drops the sound track rather than saving silence.
        player.setVolume(0);
        EditRulesTest.onWorker(() -> player.export(p -> { }, saved));
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(saved.getPath());
        assertEquals(1, extractor.getTrackCount());
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, extractor.getTrackFormat(0).getString(MediaFormat.KEY_MIME));
    }
}
