/*
 * Reads one audio track with MediaExtractor, feeds it through a MediaCodec decoder and writes the
 * decoded frames, trimmed to a time window, to a raw PCM file. The output rate and channel count
 * come from the setters, so they must be set before decode. Each decode resets the resampling
 * fields, and convert carries them from one output buffer to the next, so interpolation runs
 * unbroken across buffer edges. Progress goes to the DataSource as a percent of the window.
 */
package com.lordavia.shortvideoeditor.audio.decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.lordavia.shortvideoeditor.exception.EditException;
import com.lordavia.shortvideoeditor.player.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Decodes the first audio track of a file to 16-bit PCM in the given sample rate and channel
 * count: channels are mixed down or copied out, and the rate is changed by linear interpolation.
 */
public class AudioProcessor {

    /**
     * Each dequeue waits at most 10 ms, so the loop keeps switching between feeding input and
     * draining output and blocks on neither.
     */
    private static final long TIMEOUT_US = 10000;

    private final DataSource listener;
    private int bytesPerSample = 2;
    private int channelCount = 2;
    private int sampleRate = 44100;

    // Resampling state: the next output sample's place in input frames, counted from the first
    // frame kept, and the last input frame seen.
    private double nextOutput;
    /**
     * The number of frames taken in since decode began, so lastFrame is always frame framesIn - 1.
     */
    private long framesIn;
    private float[] lastFrame;

    public AudioProcessor(DataSource listener) {
        this.listener = listener;
    }

    public void setBytesPerSample(int bytesPerSample) {
        this.bytesPerSample = bytesPerSample;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void decode(String src, String dst) throws EditException, IOException {
        // The Long.MAX_VALUE end is cut to the track's duration below, so this decodes the whole
        // track.
        decode(src, dst, 0, Long.MAX_VALUE);
    }

    public void decode(String src, String dst, long startUs, long endUs) throws EditException, IOException {
        if (bytesPerSample != 2) {
            throw new EditException("only 16-bit PCM is written, not " + bytesPerSample * 8 + "-bit");
        }
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(src);
        int track = -1;
        for (int i = 0; i < extractor.getTrackCount() && track < 0; i++) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                track = i;
            }
        }
        if (track < 0) {
            extractor.release();
            throw new EditException("no audio track in " + src);
        }
        MediaFormat format = extractor.getTrackFormat(track);
        // The window's end never passes the track's duration, which also keeps the progress
        // divisor finite.
        long endTime = Math.min(endUs, format.getLong(MediaFormat.KEY_DURATION));
        int inputRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int inputChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        extractor.selectTrack(track);
        // The seek lands on the sync sample at or before startUs, so the first decoded buffers may
        // start early; the trim on each buffer below drops that lead-in.
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        nextOutput = 0;
        framesIn = 0;
        lastFrame = null;

        MediaCodec decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        decoder.configure(format, null, null, 0);
        decoder.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int progress = -1;
        try (FileOutputStream out = new FileOutputStream(dst)) {
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                        // Input ends at the end of the file or at the first sample at or past
                        // endTime; an empty buffer flagged as end of stream makes the decoder
                        // flush what it still holds.
                        if (size < 0 || extractor.getSampleTime() >= endTime) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat output = decoder.getOutputFormat();
                    // The decoder's own rate and channel count replace the container's, because
                    // the PCM it emits follows these.
                    inputRate = output.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    inputChannels = output.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (index >= 0) {
                    // Decoded PCM is 16-bit in native order and is read here as shorts.
                    ShortBuffer samples = decoder.getOutputBuffer(index).order(ByteOrder.nativeOrder()).asShortBuffer();
                    int frames = samples.remaining() / inputChannels;
                    // Frames before startUs or from endUs on are left out.
                    int first = (int) Math.max(0, Math.round((startUs - info.presentationTimeUs) * inputRate / 1e6));
                    // Offsets in frames from the buffer's start: with startUs 1,000,000, a buffer
                    // at 990,000 and 44100 Hz, first is round(10,000 × 44100 / 1e6) = 441 frames
                    // skipped.
                    int last = (int) Math.min(frames, Math.round((endTime - info.presentationTimeUs) * inputRate / 1e6));
                    if (first < last) {
                        out.write(convert(samples, first, last, inputChannels, inputRate));
                    }
                    decoder.releaseOutputBuffer(index, false);
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    // A buffer at 2,500,000 in a window from 0 to 10,000,000 gives 25. Buffers
                    // before startUs give negative values, which are not sent, and only a change
                    // is reported.
                    int p = (int) (100 * (Math.min(info.presentationTimeUs, endTime) - startUs) / Math.max(1, endTime - startUs));
                    if (p != progress && p >= 0 && listener != null) {
                        progress = p;
                        listener.onProgress(Math.min(p, 100));
                    }
                }
            }
        } finally {
            decoder.stop();
            decoder.release();
            extractor.release();
        }
    }

    /**
     * The frames [first, last) in this rate and channel count, as native-order bytes.
     */
    private byte[] convert(ShortBuffer samples, int first, int last, int inputChannels, int inputRate) {
        // Input frames per output frame: 48000 Hz to 44100 Hz gives about 1.088, and 22050 Hz to
        // 44100 Hz gives 0.5, which makes two outputs for each input frame.
        double step = (double) inputRate / sampleRate;
        ByteBuffer out = ByteBuffer.allocate(((int) ((last - first) / step) + 2) * channelCount * 2).order(ByteOrder.nativeOrder());
        for (int i = first; i < last; i++) {
            float[] frame = new float[channelCount];
            for (int c = 0; c < channelCount; c++) {
                if (channelCount == 1) {
                    // Mixed down: the mean of every channel.
                    for (int k = 0; k < inputChannels; k++) {
                        frame[0] += samples.get(i * inputChannels + k) / (float) inputChannels;
                    }
                } else {
                    // Output channel c copies input channel c, or channel 0 when the input has
                    // fewer channels, so mono input fills each stereo channel the same.
                    frame[c] = samples.get(i * inputChannels + (c < inputChannels ? c : 0));
                }
            }
            // Output samples that fall between the last frame and this one.
            while (lastFrame != null && nextOutput <= framesIn) {
                // The output's place between the two frames, 0 at lastFrame and 1 at this frame:
                // with step 1.088, the second output at 1.088 comes out when framesIn is 2,
                // between frames 1 and 2, at fraction 0.088.
                double fraction = nextOutput - (framesIn - 1);
                for (int c = 0; c < channelCount; c++) {
                    out.putShort((short) Math.round(lastFrame[c] + (frame[c] - lastFrame[c]) * fraction));
                }
                nextOutput += step;
            }
            // The very first frame only becomes lastFrame, because interpolation needs a frame on
            // each side.
            lastFrame = frame;
            framesIn++;
        }
        return Arrays.copyOf(out.array(), out.position());
    }
}
