// Stand-in for the device's codecs: every codec copies each input's bytes, time and flags to an
// output. A decoder with a Surface shows each rendered frame on it; an encoder takes its input
// from the Surface that createInputSurface gives.
package standin;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class DeviceCodec extends ShadowMediaCodec {

    @RealObject
    private MediaCodec codec;
    private Surface surface;
    private boolean everyFrameKey;
    private long lastTimeUs;
    private final int[] outputOffsets = new int[16];
    private final int[] outputSizes = new int[16];

    @Override
    @Implementation(minSdk = 27)
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                    @ClassName("android.os.IHwBinder") Object descrambler, int flags) {
        super.native_configure(keys, values, surface, crypto, descrambler, flags);
        this.surface = surface;
        for (int i = 0; i < keys.length; i++) {
            if (MediaFormat.KEY_I_FRAME_INTERVAL.equals(keys[i])) {
                // Only an I-frame interval of 0 marks frames as key frames here; any other
                // interval leaves every frame unmarked, whereas a platform encoder still emits
                // periodic sync frames.
                everyFrameKey = ((Number) values[i]).floatValue() == 0;
            }
        }
    }

    @Override
    @Implementation
    protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        int index = super.native_dequeueOutputBuffer(info, timeoutUs);
        if (index >= 0) {
            outputOffsets[index] = info.offset;
            outputSizes[index] = info.size;
        }
        return index;
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        if (render && surface != null && outputSizes[index] > 0) {
            ByteBuffer frame = getBuffer(false, index).duplicate();
            frame.limit(outputOffsets[index] + outputSizes[index]).position(outputOffsets[index]);
            byte[] bytes = new byte[frame.remaining()];
            frame.get(bytes);
            Device.show(surface, bytes);
        }
        super.releaseOutputBuffer(index, render);
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface input = new Surface();
        Device.encoders.put(input, this);
        return input;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(new byte[0], lastTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** Queues one frame drawn on the input surface. */
    void queueFrame(byte[] frame, long timeUs) {
        queue(frame, timeUs, everyFrameKey ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    private void queue(byte[] bytes, long timeUs, int flags) {
        int index = codec.dequeueInputBuffer(1000000);
        if (index < 0) {
            // The platform codec has no such one-second limit; this throws when no input buffer
            // frees up.
            throw new IllegalStateException("the encoder took no input for a second");
        }
        codec.getInputBuffer(index).put(bytes);
        codec.queueInputBuffer(index, 0, bytes.length, timeUs, flags);
        lastTimeUs = timeUs;
    }
}
