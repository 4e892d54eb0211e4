/*
 * Pushes two seconds of a 440 Hz stereo tone through Sonic at double and half speed. It checks
 * that the output length scales by the inverse of the speed, while the pitch, counted from zero
 * crossings, stays within 3%.
 */
package com.lordavia.sonic;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class SonicTest {

    private static final int RATE = 44100;

    /** Two seconds of a 440 Hz stereo tone through Sonic at the speed, in 4096-byte pieces. */
    private static short[] stretch(float speed) {
        // RATE * 2 frames make two seconds; each stereo frame holds two 16-bit samples, 4 bytes.
        ByteBuffer pcm = ByteBuffer.allocate(RATE * 2 * 4).order(ByteOrder.nativeOrder());
        for (int n = 0; n < RATE * 2; n++) {
            short value = (short) (10000 * Math.sin(2 * Math.PI * 440 * n / RATE));
            pcm.putShort(value).putShort(value);
        }
        Sonic sonic = new Sonic(RATE, 2);
        sonic.setSpeed(speed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] all = pcm.array();
        // The <= runs one pass past the data, and that pass flushes instead of putting: 352800
        // bytes give 86 full pieces, one of 544 bytes, then the flush.
        for (int offset = 0; offset <= all.length; offset += 4096) {
            if (offset < all.length) {
                byte[] piece = new byte[Math.min(4096, all.length - offset)];
                System.arraycopy(all, offset, piece, 0, piece.length);
                sonic.putBytes(piece, piece.length);
            } else {
                sonic.flush();
            }
            // Output is drained after every step, and the count that receiveBytes returns bounds
            // what is written.
            byte[] received = new byte[sonic.availableBytes()];
            out.write(received, 0, sonic.receiveBytes(received, received.length));
        }
        ShortBuffer shorts = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.nativeOrder()).asShortBuffer();
        short[] samples = new short[shorts.remaining()];
        shorts.get(samples);
        return samples;
    }

    /** The tone's frequency, from the rising zero crossings of the left channel. */
    private static double frequency(short[] stereo) {
        int crossings = 0;
        for (int i = 2; i < stereo.length; i += 2) {
            // A rising crossing is a negative sample followed by a non-negative one, which happens
            // once per cycle.
            if (stereo[i - 2] < 0 && stereo[i] >= 0) {
                crossings++;
            }
        }
        // Rising crossings per frame times the rate give Hz: about 880 crossings over 88200 frames
        // is 440.
        return crossings * (double) RATE / (stereo.length / 2);
    }

    @Test
    public void doubleSpeedHalvesTheLengthAndKeepsThePitch() {
        short[] out = stretch(2f);
        assertEquals(RATE, out.length / 2, RATE * 0.05);
        assertEquals(440, frequency(out), 440 * 0.03);
    }

    @Test
    public void halfSpeedDoublesTheLengthAndKeepsThePitch() {
        short[] out = stretch(0.5f);
        // At half speed 88200 input frames become about 176400, so the 2205-frame tolerance is a
        // tighter 1.25% here.
        assertEquals(RATE * 4, out.length / 2, RATE * 0.05);
        assertEquals(440, frequency(out), 440 * 0.03);
    }
}
