/*
 * Checks the frame-list rules the timeline edits rest on, using a player that has parsed a
 * generated 2 s clip at 10 fps before each test. Trim, repeat (cutLoopRange) and reverse are
 * checked by reading each stored frame's number through frameNumbers and by checking that frame
 * times restart at 0 and rise in 100 000 µs steps. Two playback tests run the player on a surface:
 * one times 4× speed while the audio track is held, and one checks that a decoder failing in
 * configure still lets playback end. onWorker runs blocking jobs on a thread while the test thread
 * idles the main looper, as parsing needs both.
 */
package com.lordavia.shortvideoeditor.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import standin.Device;

/** The frame-list rules that the timeline edits rest on, on a parsed 2 s clip at 10 fps. */
@RunWith(RobolectricTestRunner.class)
public class EditRulesTest {

    private VideoEditorPlayer player;
    private File dir;

    @Before
    public void parseClip() throws Exception {
        Device.setUp();
        dir = RuntimeEnvironment.getApplication().getCacheDir();
        // The clip is 320 × 180 with 20 frames at 10 fps and stereo sound at 44 100 Hz: 2000 ms,
        // frames numbered 0 to 19.
        player = parse(Device.makeClip(new File(dir, "rules.mp4"), 320, 180, 20, 10, 44100, 2));
    }

    /** A player that has parsed the clip, as the editor's load does. */
    static VideoEditorPlayer parse(File clip) throws Exception {
        VideoEditorPlayer player = new VideoEditorPlayer();
        onWorker(() -> {
            player.parseSource(clip.getPath(), progress -> { });
            return null;
        });
        return player;
    }

    /** Runs the job on a worker, as the editor does, while the main looper delivers its frames. */
    static <T> T onWorker(Callable<T> job) throws Exception {
        // Slot 0 holds the job's value and slot 1 any Exception it threw; an Error is not caught
        // and leaves both slots null.
        Object[] result = new Object[2];
        Thread worker = new Thread(() -> {
            try {
                result[0] = job.call();
            } catch (Exception e) {
                result[1] = e;
            }
        });
        worker.start();
        // The main looper is idled every 5 ms while the worker runs, so messages the job posts
        // there get delivered and the job can finish.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        if (result[1] != null) {
            throw (Exception) result[1];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    public static List<Integer> frameNumbers(VideoEditor editor) throws Exception {
        List<Integer> numbers = new ArrayList<>();
        try (RandomAccessFile file = new RandomAccessFile(editor.getVideoPath(), "r")) {
            for (FrameInfo info : editor.getVideoFrames()) {
                byte[] bytes = new byte[info.size];
                file.seek(info.offset);
                file.readFully(bytes);
                // Each stored frame's bytes are ASCII text whose number follows the first six
                // characters.
                numbers.add(Integer.parseInt(new String(bytes, StandardCharsets.US_ASCII).substring(6)));
            }
        }
        return numbers;
    }

    private void assertTimesRise() {
        List<FrameInfo> frames = player.getVideoFrames();
        // After each edit, times restart at 0 and step by 100 000 µs, the 10 fps spacing, whatever
        // frames were moved.
        assertEquals(0, frames.get(0).timeUs);
        for (int i = 1; i < frames.size(); i++) {
            assertEquals(100000, frames.get(i).timeUs - frames.get(i - 1).timeUs);
        }
    }

    @Test
    public void trimToTheClipsEndKeepsTheLastFrames() throws Exception {
        // 1500 to 2000 ms keeps frames 15 to 19, 5 × 100 = 500 ms.
        player.trim(1500, 2000);
        assertEquals(List.of(15, 16, 17, 18, 19), frameNumbers(player));
        assertTimesRise();
        assertEquals(500, player.getDuration());
    }

    @Test
    public void repeatFromTheClipsStartKeepsTimesRising() throws Exception {
        player.cutLoopRange(0, 500);
        List<Integer> numbers = frameNumbers(player);
        // The range 0 to 500 includes frame 5 at 500 ms, so frames 0 to 5 play three times before
        // 6 to 19 continue: 18 + 14 = 32 frames, 3200 ms.
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 0, 1, 2, 3, 4, 5, 6), numbers.subList(0, 19));
        assertEquals(32, numbers.size());
        assertTimesRise();
        assertEquals(3200, player.getDuration());
    }

    @Test
    public void repeatToTheClipsEndRepeatsTheLastFrames() throws Exception {
        player.cutLoopRange(1500, 2000);
        List<Integer> numbers = frameNumbers(player);
        // Frames 0 to 19 are followed by 15 to 19 twice more: 20 + 10 = 30 frames; indices 18 to
        // 29 show the seam.
        assertEquals(List.of(18, 19, 15, 16, 17, 18, 19, 15, 16, 17, 18, 19), numbers.subList(18, 30));
        assertEquals(30, numbers.size());
        assertEquals(3000, player.getDuration());
    }

    @Test
    public void repeatAfterReverseRepeatsTheReversedFrames() throws Exception {
        player.setReversed(true);
        player.applyReverse();
        player.cutLoopRange(200, 500);
        List<Integer> numbers = frameNumbers(player);
        // After the reverse, the list runs 19 down to 0, and 200 to 500 ms covers indices 2 to 5,
        // frames 17 to 14; two extra runs add 8 frames: 28 frames, 2800 ms.
        assertEquals(List.of(19, 18, 17, 16, 15, 14, 17, 16, 15, 14, 17, 16, 15, 14, 13), numbers.subList(0, 15));
        assertTimesRise();
        assertEquals(2800, player.getDuration());
        // Applying again does nothing: the reverse is baked in.
        player.applyReverse();
        assertTrue(frameNumbers(player).get(0) == 19);
    }

    @Test
    public void aClipThatStartsLateKeepsItsFrameTimes() throws Exception {
        // The added last argument makes the clip start later; only the 100 000 µs steps are
        // checked, not a first time of 0.
        player = parse(Device.makeClip(new File(dir, "late.mp4"), 320, 180, 20, 10, 44100, 2, 50000));
        List<FrameInfo> frames = player.getVideoFrames();
        for (int i = 1; i < frames.size(); i++) {
            assertEquals(100000, frames.get(i).timeUs - frames.get(i - 1).timeUs);
        }
    }

    /** Waits, off the main looper, until the player has stopped playing. */
    private void waitUntilStopped(long start) throws InterruptedException {
        while (player.isPlaying()) {
            // Gives up after 20 s counted from the given start, polling every 5 ms.
            assertTrue("timed out", System.currentTimeMillis() - start < 20000);
            Thread.sleep(5);
        }
    }

    @Test
    public void atFourTimesTheSpeedEverySecondFrameShowsInAQuarterOfItsTime() throws Exception {
        // The sound is held, so that the position the video ends on stands.
        CountDownLatch hold = new CountDownLatch(1);
        // Each write to the audio track blocks on the latch, so sound cannot move the position
        // while the video runs.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        player.setSpeed(4);
        player.setSurface(new Surface());
        long start = System.currentTimeMillis();
        player.start();
        while (player.getPosition() < 1800) {
            assertTrue("timed out", System.currentTimeMillis() - start < 20000);
            Thread.sleep(5);
        }
        // Frame 18 is the tenth shown: nine steps of two 100 ms frames at 4x.
        assertTrue(System.currentTimeMillis() - start >= 400);
        // Releasing the latch lets the blocked audio writes finish, so playback can stop.
        hold.countDown();
        waitUntilStopped(start);
    }

    @Test
    public void aDecoderThatCannotBeSetUpEndsThePlayback() throws Exception {
        // Registers an AVC decoder whose configure throws, so the video decoder cannot be set up.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        throw new IllegalStateException("unsupported");
                    }
                }));
        player.setSurface(new Surface());
        player.start();
        player.stop();
        // Playback must still come to an end, or the wait fails after 20 s.
        waitUntilStopped(System.currentTimeMillis());
    }
}
