/*
 * Time-stretches interleaved 16-bit PCM by overlap-add. putBytes appends input and processes every
 * window that fits, receiveBytes drains the output queue, and flush finishes the stream and resets
 * for the next one. Each window taken adds half a window of output while the read point moves that
 * much times speed, so speed 2 halves the duration. Both buffers grow by doubling, and used input
 * is dropped after each window.
 */
package com.lordavia.sonic;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Changes the speed of 16-bit PCM and keeps its pitch. Windows of 20 ms are laid out at half a
 * window apart and blended; each is taken from the input at the speed's pace, shifted by up to
 * half a window to where it best continues the previous one, so the waveform stays in phase.
 */
public class Sonic {

    private final int channels;
    private final int window;
    private final int hop;
    private final float[] weights;
    private float speed = 1f;

    private short[] input = new short[0];
    private int inputFrames;
    /**
     * Fractional read point, so that e.g. speed 1.5 with hop 441 advances 661.5 frames per hop
     * without drift.
     */
    private double nextInput;
    private int previous;
    private boolean started;
    /**
     * Weighted second half of the last window, added to the next window's first half.
     */
    private final float[] tail;

    private short[] output = new short[0];
    private int outputFrames;

    public Sonic(int sampleRate, int channels) {
        this.channels = channels;
        // Made even so it halves exactly: 44100 Hz gives 882 frames and a hop of 441.
        this.window = Math.max(2, sampleRate / 50) / 2 * 2;
        this.hop = window / 2;
        this.weights = new float[window];
        for (int i = 0; i < window; i++) {
            // Hann weights; weights[i] + weights[i + hop] is 1, so overlapping halves keep the
            // signal's level.
            weights[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / window));
        }
        this.tail = new float[hop * channels];
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void putBytes(byte[] bytes, int length) {
        // A trailing partial frame is dropped, e.g. 7 bytes of stereo give one frame.
        int frames = length / 2 / channels;
        ensureInput(inputFrames + frames);
        ByteBuffer.wrap(bytes, 0, frames * channels * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
                .get(input, inputFrames * channels, frames * channels);
        inputFrames += frames;
        process(false);
    }

    public int receiveBytes(byte[] bytes, int length) {
        // Copies at most what is queued, shifts the rest to the front and returns the number of
        // bytes written.
        int frames = Math.min(length / 2 / channels, outputFrames);
        ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer().put(output, 0, frames * channels);
        System.arraycopy(output, frames * channels, output, 0, (outputFrames - frames) * channels);
        outputFrames -= frames;
        return frames * channels * 2;
    }

    public int availableBytes() {
        return outputFrames * channels * 2;
    }

    /**
     * Processes all the input given so far and puts out the last blended half window.
     */
    public void flush() {
        // The number of windows needed to cover the unread input at this speed.
        int steps = (int) Math.ceil((inputFrames - nextInput) / (hop * speed));
        // Zero padding gives the loop's length checks room for those last windows.
        ensureInput(inputFrames + 2 * window + hop);
        Arrays.fill(input, inputFrames * channels, input.length, (short) 0);
        inputFrames += 2 * window + hop;
        for (int i = 0; i < steps; i++) {
            process(true);
        }
        inputFrames = 0;
        // Nothing overlaps the last tail, so it goes out alone.
        ensureOutput(outputFrames + hop);
        for (int i = 0; i < tail.length; i++) {
            output[outputFrames * channels + i] = clip(tail[i]);
        }
        outputFrames += hop;
        Arrays.fill(tail, 0);
        nextInput = 0;
        started = false;
    }

    public void close() {
        input = new short[0];
        output = new short[0];
        inputFrames = 0;
        outputFrames = 0;
    }

    private void process(boolean once) {
        int search = hop;
        // A window needs room for a search of hop frames either side of the read point plus a
        // window. After the first window, it also needs previous + hop + window frames.
        while ((int) nextInput + search + window <= inputFrames && (!started || previous + hop + window <= inputFrames)) {
            int best = (int) nextInput;
            if (started) {
                // The first window has nothing to match, so it starts at the read point.
                best = bestMatch(previous + hop, Math.max(0, best - search), best + search);
            }
            ensureOutput(outputFrames + hop);
            for (int i = 0; i < hop; i++) {
                for (int c = 0; c < channels; c++) {
                    int k = i * channels + c;
                    output[outputFrames * channels + k] = clip(tail[k] + input[(best + i) * channels + c] * weights[i]);
                    tail[k] = input[(best + hop + i) * channels + c] * weights[hop + i];
                }
            }
            outputFrames += hop;
            previous = best;
            started = true;
            nextInput += hop * speed;
            discardUsedInput();
            if (once) {
                return;
            }
        }
    }

    /**
     * The start in [from, to] whose samples best match those at natural, the continuation of the
     * previous window.
     */
    private int bestMatch(int natural, int from, int to) {
        int best = from;
        double bestScore = -Double.MAX_VALUE;
        for (int start = from; start <= to; start++) {
            double score = 0;
            for (int i = 0; i < hop; i++) {
                for (int c = 0; c < channels; c++) {
                    // Cross-correlation over one hop; the largest sum wins, and ties keep the
                    // earliest start.
                    score += (double) input[(start + i) * channels + c] * input[(natural + i) * channels + c];
                }
            }
            if (score > bestScore) {
                bestScore = score;
                best = start;
            }
        }
        return best;
    }

    private void discardUsedInput() {
        // Nothing before the next search's lowest start or the next match source is read again.
        // E.g. nextInput 1323, previous 882 and hop 441 drop 882 frames and shift every index down
        // by that.
        int used = Math.min((int) nextInput - hop, previous + hop);
        if (used > 0) {
            System.arraycopy(input, used * channels, input, 0, (inputFrames - used) * channels);
            inputFrames -= used;
            nextInput -= used;
            previous -= used;
        }
    }

    private void ensureInput(int frames) {
        if (input.length < frames * channels) {
            input = Arrays.copyOf(input, frames * channels * 2);
        }
    }

    private void ensureOutput(int frames) {
        if (output.length < frames * channels) {
            output = Arrays.copyOf(output, frames * channels * 2);
        }
    }

    private static short clip(float value) {
        // Rounds and clamps to 16 bits, e.g. 40000.4 becomes 32767.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
    }
}
