/*
 * Transcodes the first video track of src into a new MP4 at dst through a decoder, a GL surface
 * pair and an AVC encoder, then copies the first audio track's samples into the same file. One
 * loop runs three stages on each pass until the encoder signals end of stream: it feeds extracted
 * samples to the decoder, renders decoded frames into the encoder's input surface, and writes
 * encoded output to the muxer. Progress goes to the listener as up to 90 during the video and 100
 * at the end.
 */
package com.lordavia.shortvideoeditor.player;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.lordavia.common.MyApp;
import com.lordavia.shortvideoeditor.exception.EditException;
import com.lordavia.shortvideoeditor.gles.InputSurface;
import com.lordavia.shortvideoeditor.gles.OutputSurface;

import java.nio.ByteBuffer;

import jp.co.cyberagent.android.gpuimage.FilterTools;

/**
 * Makes the file the editor works on: the video track re-encoded as AVC with every frame a key
 * frame, since the player feeds frames in any order (reverse, loop, seek, joined clips), and the
 * audio track's samples copied unchanged.
 */
public class SourceParser {

    /**
     * Each dequeue waits at most 10 ms, so the loop keeps cycling through its stages instead of
     * blocking on one.
     */
    private static final long TIMEOUT_US = 10000;

    public void parse(String src, String dst, DataSource listener) throws Exception {
        parse(src, dst, 1, listener);
    }

    /**
     * @param scale the output size over the displayed size
     */
    public void parse(String src, String dst, float scale, DataSource listener) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(src);
        int videoTrack = -1;
        int audioTrack = -1;
        // Only the first video track and the first audio track are used; any others are ignored.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/") && videoTrack < 0) {
                videoTrack = i;
            } else if (mime.startsWith("audio/") && audioTrack < 0) {
                audioTrack = i;
            }
        }
        // A file without video fails; one without audio still goes through, with video only.
        if (videoTrack < 0) {
            extractor.release();
            throw new EditException("no video track in " + src);
        }

        MediaFormat inputFormat = extractor.getTrackFormat(videoTrack);
        // In µs; used below to turn sample times into progress.
        long duration = inputFormat.getLong(MediaFormat.KEY_DURATION);
        int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        // With rotation 90 or 270 the sizes swap, e.g. a 1920x1080 track rotated 90 becomes
        // 1080x1920.
        if (inputFormat.containsKey(MediaFormat.KEY_ROTATION) && inputFormat.getInteger(MediaFormat.KEY_ROTATION) % 180 != 0) {
            width = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
            height = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        }
        // AVC takes even sizes.
        width = (int) (width * scale) / 2 * 2;
        // Both sizes are truncated after scaling, then rounded down to even, e.g. 1279 at scale
        // 0.5 gives 639.5, then 639, then 638.
        height = (int) (height * scale) / 2 * 2;

        MediaFormat outputFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        outputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 8000000);
        outputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, inputFormat.containsKey(MediaFormat.KEY_FRAME_RATE)
                ? inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 25);
        outputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 0);

        MediaCodec encoder = null;
        MediaCodec decoder = null;
        InputSurface inputSurface = null;
        OutputSurface outputSurface = null;
        MediaMuxer muxer = null;
        try {
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            // createInputSurface must come after configure and before start, so these steps keep
            // this order.
            encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = new InputSurface(encoder.createInputSurface());
            // Made current before outputSurface is built and left current for the draws below,
            // which go to the encoder's input surface.
            inputSurface.makeCurrent();
            encoder.start();
            outputSurface = new OutputSurface(MyApp.getContext(), FilterTools.FilterType.NORMAL, width, height, "");
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            // The decoder renders into outputSurface's Surface instead of returning pixels in
            // buffers.
            decoder.configure(inputFormat, outputSurface.getSurface(), null, 0);
            decoder.start();
            muxer = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Only video is read in this pass; audio is read after the encoder finishes.
            extractor.selectTrack(videoTrack);

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean decoderDone = false;
            boolean encoderDone = false;
            int muxerVideoTrack = -1;
            int muxerAudioTrack = -1;
            int progress = 0;
            while (!encoderDone) {
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                        // A negative size means the track has no more samples; an empty buffer
                        // flagged end of stream tells the decoder so.
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                if (!decoderDone) {
                    int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (index >= 0) {
                        // Buffers with no data, such as a bare end-of-stream buffer, are released
                        // without rendering.
                        boolean render = info.size != 0;
                        decoder.releaseOutputBuffer(index, render);
                        if (render) {
                            // Waits for the rendered frame, draws it, stamps it with the source
                            // time (µs times 1000 gives ns) and submits it.
                            outputSurface.awaitNewImage();
                            outputSurface.drawImage();
                            inputSurface.setPresentationTime(info.presentationTimeUs * 1000);
                            inputSurface.swapBuffers();
                        }
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            // An encoder fed by a surface takes end of stream through this call,
                            // not through a flagged buffer.
                            encoder.signalEndOfInputStream();
                            decoderDone = true;
                        }
                    }
                }
                int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Both tracks are added before the muxer starts.
                    muxerVideoTrack = muxer.addTrack(encoder.getOutputFormat());
                    if (audioTrack >= 0) {
                        // The audio format is copied from the source, since its samples go in
                        // unchanged; MediaMuxer takes no tracks after start.
                        muxerAudioTrack = muxer.addTrack(extractor.getTrackFormat(audioTrack));
                    }
                    muxer.start();
                } else if (index >= 0) {
                    // Config data is skipped because the track format added at start already
                    // carries it.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        muxer.writeSampleData(muxerVideoTrack, encoder.getOutputBuffer(index), info);
                        // The video takes progress 0 to 90.
                        int p = (int) (info.presentationTimeUs * 90 / duration);
                        if (p != progress) {
                            progress = p;
                            listener.onProgress(p);
                        }
                    }
                    // The end-of-stream buffer ends the loop after its data is written.
                    encoderDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    encoder.releaseOutputBuffer(index, false);
                }
            }

            if (muxerAudioTrack >= 0) {
                // After the first pass the extractor sits at the end of the video, so it switches
                // to audio and rewinds.
                extractor.unselectTrack(videoTrack);
                extractor.selectTrack(audioTrack);
                extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                // Sized by the track's max input size; getInteger throws if the format lacks that
                // key.
                ByteBuffer buffer = ByteBuffer.allocate(extractor.getTrackFormat(audioTrack).getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                int size;
                while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                    info.set(0, size, extractor.getSampleTime(), extractor.getSampleFlags());
                    muxer.writeSampleData(muxerAudioTrack, buffer, info);
                    extractor.advance();
                }
            }
            listener.onProgress(100);
        } finally {
            // Runs on failure too; only the objects that were created are stopped and released,
            // and the extractor is released last.
            if (decoder != null) {
                decoder.stop();
                decoder.release();
            }
            if (outputSurface != null) {
                outputSurface.release();
            }
            if (encoder != null) {
                encoder.stop();
                encoder.release();
            }
            if (inputSurface != null) {
                inputSurface.release();
            }
            if (muxer != null) {
                muxer.stop();
                muxer.release();
            }
            extractor.release();
        }
    }
}
