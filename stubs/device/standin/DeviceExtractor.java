// Stand-in for the device's media extractor: serves the sample file that DeviceMuxer writes.
package standin;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Implements(MediaExtractor.class)
public class DeviceExtractor {

    static class Sample {
        final int track;
        final long timeUs;
        final int flags;
        final byte[] bytes;

        Sample(int track, long timeUs, int flags, byte[] bytes) {
            this.track = track;
            this.timeUs = timeUs;
            this.flags = flags;
            this.bytes = bytes;
        }
    }

    private final List<MediaFormat> formats = new ArrayList<>();
    private final List<Sample> samples = new ArrayList<>();
    private final Set<Integer> selected = new HashSet<>();
    private int position;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            // Only the sample file DeviceMuxer writes is read, and anything else throws
            // IOException, where the platform extractor parses real containers such as MP4.
            if (!DeviceMuxer.MAGIC.equals(in.readUTF())) {
                throw new IOException("not a media file: " + path);
            }
            for (int track = in.readInt(); track > 0; track--) {
                MediaFormat format = new MediaFormat();
                for (int keys = in.readInt(); keys > 0; keys--) {
                    String key = in.readUTF();
                    int type = in.readByte();
                    if (type == MediaFormat.TYPE_INTEGER) {
                        format.setInteger(key, in.readInt());
                    } else if (type == MediaFormat.TYPE_LONG) {
                        format.setLong(key, in.readLong());
                    } else if (type == MediaFormat.TYPE_FLOAT) {
                        format.setFloat(key, in.readFloat());
                    } else if (type == MediaFormat.TYPE_STRING) {
                        format.setString(key, in.readUTF());
                    } else {
                        byte[] bytes = new byte[in.readInt()];
                        in.readFully(bytes);
                        format.setByteBuffer(key, ByteBuffer.wrap(bytes));
                    }
                }
                formats.add(format);
            }
            for (int count = in.readInt(); count > 0; count--) {
                int track = in.readInt();
                long timeUs = in.readLong();
                int flags = in.readInt();
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                samples.add(new Sample(track, timeUs, flags, bytes));
            }
        } catch (java.io.EOFException e) {
            throw new IOException("not a media file: " + path, e);
        }
    }

    @Implementation
    protected int getTrackCount() {
        return formats.size();
    }

    /**
     * The stored format, with the duration and the largest sample size added where it lacks them.
     */
    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        MediaFormat format = new MediaFormat(formats.get(index));
        long first = -1;
        long last = 0;
        int count = 0;
        int largest = 0;
        for (Sample sample : samples) {
            if (sample.track == index && (sample.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                first = first < 0 ? sample.timeUs : first;
                last = sample.timeUs;
                count++;
                largest = Math.max(largest, sample.bytes.length);
            }
        }
        // The platform reads the duration and the largest sample size from the container; here
        // they are derived from the samples. For example, samples at 0, 100000 and 200000 µs give
        // a duration of 300000.
        if (!format.containsKey(MediaFormat.KEY_DURATION)) {
            // The last sample lasts as long as the mean gap between samples.
            format.setLong(MediaFormat.KEY_DURATION, count > 1 ? last + (last - first) / (count - 1) : last);
        }
        if (!format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, largest);
        }
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected.add(index);
        skipUnselected();
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected.remove(index);
        skipUnselected();
    }

    /** Every sample is a sync sample here: goes to the last one at or before timeUs. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // The seek mode is ignored: this always lands on the last sample at or before timeUs,
        // where the platform also honours next-sync and closest-sync seeks.
        position = 0;
        skipUnselected();
        int found = position;
        while (current() != null && current().timeUs <= timeUs) {
            found = position;
            advance();
        }
        position = found;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        Sample sample = current();
        if (sample == null) {
            return -1;
        }
        ByteBuffer target = buffer.duplicate();
        target.clear();
        target.position(offset);
        target.put(sample.bytes);
        buffer.limit(offset + sample.bytes.length);
        buffer.position(offset);
        return sample.bytes.length;
    }

    @Implementation
    protected long getSampleTime() {
        Sample sample = current();
        return sample == null ? -1 : sample.timeUs;
    }

    @Implementation
    protected int getSampleFlags() {
        Sample sample = current();
        return sample == null ? -1 : sample.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        Sample sample = current();
        return sample == null ? -1 : sample.track;
    }

    @Implementation
    protected boolean advance() {
        if (position < samples.size()) {
            position++;
        }
        skipUnselected();
        return current() != null;
    }

    @Implementation
    protected void release() {
    }

    private Sample current() {
        return position < samples.size() ? samples.get(position) : null;
    }

    private void skipUnselected() {
        while (position < samples.size() && !selected.contains(samples.get(position).track)) {
            position++;
        }
    }
}
