/*
 * Checks the audio rules behind adding sound and joining clips: decoding to PCM with resampling,
 * channel mixing and time limits, the byte order of 16-bit samples, and mixing a second sound into
 * a parsed player's track. The decode helper writes PCM next to the source and reads it back in
 * native order. The mixing tests reach the player's private audioFrames and audioPath fields by
 * reflection to inspect the mixed file frame by frame.
 */
package com.lordavia.shortvideoeditor.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.lordavia.shortvideoeditor.audio.PcmUtils;
import com.lordavia.shortvideoeditor.audio.decoder.AudioProcessor;
import com.lordavia.shortvideoeditor.exception.EditException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

import standin.Device;

/** The audio rules that sound and joint rest on: decoding, byte order and mixing. */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {

    private File dir;

    @Before
    public void setUpDevice() {
        Device.setUp();
        dir = RuntimeEnvironment.getApplication().getCacheDir();
    }

    private static ByteBuffer decode(File src, long startUs, long endUs, int rate, int channels) throws Exception {
        // The PCM output lands next to the source as <source>.pcm, 16-bit samples at the requested
        // rate and channel count.
        File dst = new File(src.getPath() + ".pcm");
        AudioProcessor processor = new AudioProcessor(null);
        processor.setBytesPerSample(2);
        processor.setSampleRate(rate);
        processor.setChannelCount(channels);
        processor.decode(src.getPath(), dst.getPath(), startUs, endUs);
        // The file is read in native order because the decoded samples are written in the
        // platform's order.
        return ByteBuffer.wrap(Files.readAllBytes(dst.toPath())).order(ByteOrder.nativeOrder());
    }

    @Test
    public void decodeResamplesMonoToStereoAtTwiceTheRate() throws Exception {
        ByteBuffer pcm = decode(Device.makeClip(new File(dir, "mono.mp4"), 0, 0, 0, 10, 22050, 1), 0, Long.MAX_VALUE, 44100, 2);
        // The clip's sound is 22 samples of 1024 frames.
        assertEquals(22 * 1024 * 2 * 2 * 2, pcm.remaining(), 2 * 2 * 2);
        for (int n = 0; n < 2000; n++) {
            short left = pcm.getShort();
            // Mono is copied into both channels, so left and right are equal.
            assertEquals(left, pcm.getShort());
            // Even samples are the source's own; odd ones lie between two of them.
            assertEquals("sample " + n, n % 2 == 0 ? Device.tone(n / 2, 22050) : Device.tone(n, 44100), left, n % 2 == 0 ? 0 : 20);
        }
    }

    @Test
    public void decodeMixesStereoDownAndKeepsOnlyTheAskedTimes() throws Exception {
        ByteBuffer pcm = decode(Device.makeClip(new File(dir, "stereo.mp4"), 0, 0, 0, 10, 44100, 2), 250000, 750000, 44100, 1);
        // 250 000 to 750 000 µs is half a second: 22 050 mono samples of 2 bytes, within two
        // samples.
        assertEquals(22050 * 2, pcm.remaining(), 2 * 2);
        // The first kept sample is the tone at sample 11 025, a quarter second in at 44 100 Hz.
        assertEquals(Device.tone(11025, 44100), pcm.getShort(), 1);
    }

    @Test
    public void decodeOfAFileWithoutSoundFails() throws Exception {
        // Rate 0 and 0 channels give a clip with no sound, which decode rejects with
        // EditException.
        File silent = Device.makeClip(new File(dir, "silent.mp4"), 320, 180, 5, 10, 0, 0);
        assertThrows(EditException.class, () -> decode(silent, 0, Long.MAX_VALUE, 44100, 2));
    }

    @Test
    public void samplesKeepTheirByteOrder() {
        // With the flag set the first byte is the high one (0x12, 0x34 gives 0x1234); without it
        // the first byte is low, so 0xfe, 0xff gives 0xfffe, which is -2.
        assertEquals(0x1234, PcmUtils.readSample((byte) 0x12, (byte) 0x34, true));
        assertEquals(0x3412, PcmUtils.readSample((byte) 0x12, (byte) 0x34, false));
        assertEquals(-2, PcmUtils.readSample((byte) 0xfe, (byte) 0xff, false));
        assertArrayEquals(new byte[]{(byte) 0xfe, (byte) 0xff}, PcmUtils.writeSample((short) -2, false));
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xfe}, PcmUtils.writeSample((short) -2, true));
    }

    @SuppressWarnings("unchecked")
    private static List<FrameInfo> audioFrames(VideoEditorPlayer player) throws Exception {
        // audioFrames is private in VideoEditorPlayer, so it is read by reflection.
        Field framesField = VideoEditorPlayer.class.getDeclaredField("audioFrames");
        framesField.setAccessible(true);
        return (List<FrameInfo>) framesField.get(player);
    }

    @Test
    public void mixingAShorterSoundLeavesTheRestToTheVideo() throws Exception {
        VideoEditorPlayer player = EditRulesTest.parse(Device.makeClip(new File(dir, "video.mp4"), 320, 180, 20, 10, 44100, 2));
        File music = Device.makeClip(new File(dir, "music.mp4"), 0, 0, 0, 10, 44100, 2);
        // Both volumes are 1, so each source contributes half of its sample to the mix.
        player.mergeAudio(music.getPath(), 1f, 1f, progress -> { });

        Field pathField = VideoEditorPlayer.class.getDeclaredField("audioPath");
        pathField.setAccessible(true);
        List<FrameInfo> frames = audioFrames(player);
        // The video's 2 s of sound, in 87 frames of 1024 samples, outlast the music's 44 frames.
        assertEquals(87, frames.size());
        try (RandomAccessFile file = new RandomAccessFile((String) pathField.get(player), "r")) {
            for (long n : new long[]{100, 50000}) {
                // Sample n lies in frame n / 1024 at n % 1024 times 4 bytes, one stereo 16-bit
                // pair; for n = 50 000 that is frame 48, 3392 bytes in.
                file.seek(frames.get((int) (n / 1024)).offset + n % 1024 * 4);
                byte[] sample = new byte[2];
                file.readFully(sample);
                // The music's 44 frames hold 44 × 1024 = 45 056 samples, so sample 100 mixes both
                // halves back to the full tone and sample 50 000 keeps only the video's half.
                int sources = n < 45056 ? 2 : 1;
                assertEquals(sources * (Device.tone(n, 44100) / 2), PcmUtils.readSample(sample[0], sample[1], ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN), 1);
            }
        }
    }

    @Test
    public void mixingALongerSoundGivesEveryAddedFrameItsSize() throws Exception {
        VideoEditorPlayer player = EditRulesTest.parse(Device.makeClip(new File(dir, "video.mp4"), 320, 180, 20, 10, 44100, 2));
        // From 990 ms the video keeps 1100 ms from frame 9, its sound 45 frames (1045 ms) from 975 ms.
        player.trim(990, 2000);
        File music = Device.makeClip(new File(dir, "music.mp4"), 320, 180, 20, 10, 44100, 2);
        player.mergeAudio(music.getPath(), 1f, 1f, progress -> { });
        List<FrameInfo> frames = audioFrames(player);
        // The 45 frames of sound kept by the trim plus 2 frames added by the longer music give 47
        // frames.
        assertEquals(47, frames.size());
        for (FrameInfo frame : frames) {
            // Each frame must hold 1024 stereo 16-bit samples, 4096 bytes, added frames included.
            assertEquals(4096, frame.size);
        }
    }
}
