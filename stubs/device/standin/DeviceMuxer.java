// Stand-in for the device's MP4 muxer: writes the plain sample file that DeviceExtractor reads.
package standin;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The file: the track count, each track's MediaFormat (every key with its type), then each
 * sample as track, time, flags and bytes.
 */
@Implements(MediaMuxer.class)
public class DeviceMuxer {

    static final String MAGIC = "device-samples-1";

    private DataOutputStream out;
    private final List<MediaFormat> tracks = new ArrayList<>();
    private final List<DeviceExtractor.Sample> samples = new ArrayList<>();

    /** Opens the file at once, as a device does, so it may be renamed before stop writes it. */
    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        // The output format argument is ignored, and the file written is the sample file
        // DeviceExtractor reads, not MP4.
        out = new DataOutputStream(new FileOutputStream(path));
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        // Tracks and samples are accepted in any state here, whereas the platform muxer throws
        // IllegalStateException for addTrack after start or for writeSampleData before start.
        tracks.add(format);
        return tracks.size() - 1;
    }

    @Implementation
    protected void start() {
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        byte[] bytes = new byte[info.size];
        ByteBuffer data = buffer.duplicate();
        data.limit(info.offset + info.size).position(info.offset);
        data.get(bytes);
        samples.add(new DeviceExtractor.Sample(track, info.presentationTimeUs, info.flags, bytes));
    }

    @Implementation
    protected void stop() {
        // Nothing reaches the file before stop; all samples are held in memory until then.
        try (DataOutputStream out = this.out) {
            out.writeUTF(MAGIC);
            out.writeInt(tracks.size());
            for (MediaFormat format : tracks) {
                out.writeInt(format.getKeys().size());
                for (String key : format.getKeys()) {
                    int type = format.getValueTypeForKey(key);
                    out.writeUTF(key);
                    out.writeByte(type);
                    if (type == MediaFormat.TYPE_INTEGER) {
                        out.writeInt(format.getInteger(key));
                    } else if (type == MediaFormat.TYPE_LONG) {
                        out.writeLong(format.getLong(key));
                    } else if (type == MediaFormat.TYPE_FLOAT) {
                        out.writeFloat(format.getFloat(key));
                    } else if (type == MediaFormat.TYPE_STRING) {
                        out.writeUTF(format.getString(key));
                    } else {
                        ByteBuffer value = format.getByteBuffer(key).duplicate();
                        byte[] bytes = new byte[value.remaining()];
                        value.get(bytes);
                        out.writeInt(bytes.length);
                        out.write(bytes);
                    }
                }
            }
            out.writeInt(samples.size());
            for (DeviceExtractor.Sample sample : samples) {
                out.writeInt(sample.track);
                out.writeLong(sample.timeUs);
                out.writeInt(sample.flags);
                out.writeInt(sample.bytes.length);
                out.write(sample.bytes);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void release() {
    }
}
