// Stand-in for the device: registers the copying codecs and the codec list, clears the GPU's
// uniforms, makes audio tracks take their sound no faster than they play it, gives a SurfaceView its Surface as the window system would, tracks what is shown on
// each Surface, and writes stand-in clips. Robolectric decodes, renders and parses nothing.
package standin;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLSurface;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Device {

    public static final String AVC_ENCODER = "device.avc.encoder";
    public static final String AAC_ENCODER = "device.aac.encoder";
    private static final int BUFFER_SIZE = 1 << 20;

    static final Map<Surface, DeviceCodec> encoders = Collections.synchronizedMap(new HashMap<>());
    static final Map<EGLSurface, Surface> windows = Collections.synchronizedMap(new HashMap<>());
    static final Map<EGLSurface, Long> presentationTimes = Collections.synchronizedMap(new HashMap<>());
    /** The frame each Surface shows now. */
    public static final Map<Surface, byte[]> shown = Collections.synchronizedMap(new HashMap<>());
    static volatile byte[] textureFrame;

    /**
     * Registers the codecs, the codec list and the audio tracks' pace; call it before the app runs.
     */
    public static void setUp() {
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE,
                (in, out) -> out.put(in));
        for (String mime : new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            ShadowMediaCodec.addDecoder(mime, copy);
            ShadowMediaCodec.addEncoder(mime, copy);
        }
        ShadowMediaCodec.addEncoder(AVC_ENCODER, copy);
        ShadowMediaCodec.addEncoder(AAC_ENCODER, copy);
        listEncoders(true);
        DeviceGles.reset();
        // A device's stream track takes 16-bit samples as fast as it plays them: hold each write.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            try {
                Thread.sleep(data.length * 1000L / (format.getSampleRate() * format.getChannelCount() * 2));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /** Lists the AAC encoder, and the AVC encoder unless withAvc is false. */
    public static void listEncoders(boolean withAvc) {
        ShadowMediaCodecList.reset();
        if (withAvc) {
            ShadowMediaCodecList.addCodec(encoder(AVC_ENCODER,
                    MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
                    new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}));
        }
        ShadowMediaCodecList.addCodec(encoder(AAC_ENCODER,
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), null));
    }

    private static MediaCodecInfo encoder(String name, MediaFormat format, int[] colorFormats) {
        return MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true).setColorFormats(colorFormats)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build())
                .build();
    }

    /**
     * Reports a new Surface to the holder callbacks of an attached SurfaceView, as the window
     * system does; Robolectric's own holder has no Surface. Returns the Surface.
     */
    public static Surface showSurface(SurfaceView view) {
        final Surface surface = new Surface();
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return surface;
    }

    /** A decoder renders a frame on a Surface; a SurfaceTexture behind it hears of the new frame. */
    static void show(Surface surface, byte[] frame) {
        shown.put(surface, frame);
        SurfaceTexture texture = ((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture();
        if (texture != null) {
            textureFrame = frame;
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
    }

    /** Sample n of the stand-in clips' 440 Hz tone at the sample rate. */
    public static short tone(long n, int sampleRate) {
        return (short) (8000 * Math.sin(2 * Math.PI * 440 * n / sampleRate));
    }

    /**
     * Writes a stand-in clip: frames video frames at fps (each frame's bytes say "frame 0007"),
     * none when frames is 0, and, unless sampleRate is 0, an AAC track whose samples are 16-bit PCM
     * of a 440 Hz tone, lasting as long as the video (1 s without video).
     */
    public static File makeClip(File file, int width, int height, int frames, int fps, int sampleRate,
                                int channels) throws IOException {
        return makeClip(file, width, height, frames, fps, sampleRate, channels, 0);
    }

    /** A stand-in clip whose first video and audio samples are at startUs. */
    public static File makeClip(File file, int width, int height, int frames, int fps, int sampleRate,
                                int channels, long startUs) throws IOException {
        MediaMuxer muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int videoTrack = -1;
        int audioTrack = -1;
        if (frames > 0) {
            MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            video.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            videoTrack = muxer.addTrack(video);
        }
        if (sampleRate > 0) {
            audioTrack = muxer.addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels));
        }
        muxer.start();
        for (int i = 0; i < frames; i++) {
            byte[] bytes = String.format("frame %04d", i).getBytes(StandardCharsets.US_ASCII);
            info.set(0, bytes.length, startUs + i * 1000000L / fps, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            muxer.writeSampleData(videoTrack, ByteBuffer.wrap(bytes), info);
        }
        long samples = audioTrack < 0 ? 0 : frames > 0 ? (long) sampleRate * frames / fps : sampleRate;
        for (long start = 0; start < samples; start += 1024) {
            ByteBuffer pcm = ByteBuffer.allocate(1024 * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (long n = start; n < start + 1024; n++) {
                short value = tone(n, sampleRate);
                for (int c = 0; c < channels; c++) {
                    pcm.putShort(value);
                }
            }
            info.set(0, pcm.capacity(), startUs + start * 1000000 / sampleRate, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            muxer.writeSampleData(audioTrack, ByteBuffer.wrap(pcm.array()), info);
        }
        muxer.stop();
        muxer.release();
        return file;
    }
}
