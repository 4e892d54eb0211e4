/*
 * Edits and plays a video by keeping its samples outside the source: compressed video samples are
 * appended to one file and decoded PCM audio to another, each indexed by a list of FrameInfo
 * records holding offset, size, time and flags. Trim, reverse, loop cut, speed change, music
 * mixing and clip appending rewrite those lists or the PCM file. Playback runs a video thread that
 * decodes to the caller's Surface and paces output by the wall clock, and an audio thread that
 * writes PCM to an AudioTrack; they share pause, stop and release flags and one lock. parseSource
 * must run first, and export re-encodes both streams into an MP4.
 */
package com.lordavia.shortvideoeditor.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.lordavia.common.MyApp;
import com.lordavia.common.StorageUtils;
import com.lordavia.core.util.Logger;
import com.lordavia.shortvideoeditor.exception.EditException;
import com.lordavia.shortvideoeditor.audio.PcmUtils;
import com.lordavia.shortvideoeditor.audio.decoder.AudioProcessor;
import com.lordavia.shortvideoeditor.gles.InputSurface;
import com.lordavia.shortvideoeditor.gles.OutputSurface;
import com.lordavia.sonic.Sonic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.cyberagent.android.gpuimage.FilterTools;

/**
 * Video player
 */
public class VideoEditorPlayer implements VideoEditor, Player {

    // 总时长，单位微秒
    private long duration = 0;

    // video帧信息
    private List<FrameInfo> videoFrames = new ArrayList<>();

    // video帧信息 list of list
    private List<List<FrameInfo>> videoFrameGroups = new ArrayList<List<FrameInfo>>();

    private List<String> videoPaths = new ArrayList<>();

    // audio帧信息
    private List<FrameInfo> audioFrames = new ArrayList<>();

    // audio帧信息   list of list
    private List<List<FrameInfo>> audioFrameGroups = new ArrayList<List<FrameInfo>>();

    private List<String> audioPaths = new ArrayList<>();

    // 视频帧数据存放位置
    private String videoTempPath;

    // 音频帧数据存放位置
    private String audioPath;

    // 视频轨道格式
    private MediaFormat videoFormat;

    // 音频轨道格式
    private MediaFormat audioFormat;

    // 原始分辨率
    private int videoWidth;

    // 原始分辨率
    private int videoHeight;

    /**
     * Sample rate of the decoded PCM, filled in by decodeAudioFrames from the decoder's output
     * format; the AudioTrack, both Sonic instances, the AAC encoder and the AudioProcessor in
     * mergeAudio and mergeAudioFrames take it from here.
     */
    private int sampleRate;

    // 原始视频的 channel-count声道数  1单声道 2双声道
    private int channelCount;

    // 每个采样的字节数
    private int bytesPerSample;

    /**
     * AAC profile from the audio decoder's output format, or AAC LC when that format has none;
     * export puts it on the encoder format before applying the profile read from audioFormat.
     */
    private int aacProfile;

    /**
     * Byte length of one PCM frame, copied from the first audio frame in parseSource.
     * decodeAudioFrames gives every frame it records that length, and mergeAudio and
     * mergeAudioFrames read and write PCM in chunks of exactly this size so the frames they make
     * keep it.
     */
    private int audioBufferSize = 0;

    // 生成的完整中间文件
    private String sourcePath;

    // 视频播放速度 1为原始速度
    private float playbackSpeed = 1.0f;

    public void parseSource(String sourcePath, final DataSource listen) throws Exception {
        // The content hash names the parsed cache file, so parsing the same source again finds it
        // and skips SourceParser; the hash also seeds the names of the two sample files below.
        String sha1 = FileHasher.hash(new File(sourcePath));

        File cacheFile = new File(StorageUtils.getCacheDirectory(MyApp.getContext()), sha1 + ".parsed");
        final String parsePath = cacheFile.getAbsolutePath();

        // isExisted tells extractSamples and decodeAudioFrames which progress range to report in:
        // with a cached parse they report from 0, without one they carry on from where the parser
        // stopped at 80.
        boolean isExisted = true;
        if (!cacheFile.exists()) {
            isExisted = false;
            SourceParser parser = new SourceParser();
            parser.parse(sourcePath, parsePath, new DataSource() {
                @Override
                public void onProgress(int progress) {
                    // The parser's 0 to 100 is squeezed into 0 to 80, leaving the rest for sample
                    // extraction and audio decoding; for example 50 becomes 40.
                    listen.onProgress(80 * progress / 100);
                }
            });
        }

        // From here on the player works on the parsed file, not the file passed in, and
        // getSourcePath returns this cache path.
        this.sourcePath = parsePath;

        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(parsePath);

        // If no track of a kind is found its index stays 0, so that stream is read from track 0.
        int videoTrackIndex = 0;
        int audioTrackIndex = 0;

        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                videoTrackIndex = i;
                // Duration is kept in microseconds and divided by any speed already set; for
                // example 10,000,000 at speed 2 becomes 5,000,000. The frame times recorded below
                // are not scaled.
                this.duration = (int) (format.getLong(MediaFormat.KEY_DURATION) / playbackSpeed);
                this.videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                this.videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                videoFormat = format;
            } else if (mime.startsWith("audio/")) {
                audioTrackIndex = i;
                audioFormat = format;
            }
        }

        // 切换到视频流
        extractor.selectTrack(videoTrackIndex);
        // buildFileName adds a running counter, so each parse writes a fresh sample file even for
        // the same source; extractSamples appends to it and records offsets from its current end.
        videoTempPath = StorageUtils.getDataDirectory(MyApp.getContext()) + File.separator + buildFileName(sha1, "video_frame");

        // 取得视频信息
        videoFrames.addAll(extractSamples(this.videoTempPath, extractor, videoTrackIndex, listen, isExisted, true));

        // extractSamples unselected the video track when it finished, so selecting the audio track
        // next leaves the extractor reading audio alone. decodeAudioFrames also stores the PCM
        // format (sample rate, channel count, bytes per sample, AAC profile) on this player.
        audioPath = StorageUtils.getDataDirectory(MyApp.getContext()) + File.separator + buildFileName(sha1, "audio_frame");

        // 切换到音频流
        extractor.selectTrack(audioTrackIndex);
        // 取得音频信息
        audioFrames.addAll(decodeAudioFrames(this, this.audioPath, extractor, audioTrackIndex, listen, isExisted));

        // 计算视频帧间隔
        this.videoFrameTime = videoFrames.get(1).timeUs - videoFrames.get(0).timeUs;
        // 计算音频帧间隔
        this.audioFrameTime = audioFrames.get(1).timeUs - audioFrames.get(0).timeUs;

        // The intervals above are the gap between the first two frames of each list, so both lists
        // need at least two frames; positionToFrame and positionToAudioFrame divide by them,
        // treating frames as evenly spaced.
        this.audioBufferSize = audioFrames.get(0).size;

        Logger.log("mVideoFrameInfoList:" + videoFrames.size() + "  mAudioFrameInfoList:" + audioFrames.size() + "  videoFrameTime:" + this.videoFrameTime + "  audioFrameTime:" + this.audioFrameTime);
        // Reported last so the caller sees 100 only after both lists and the format fields are
        // set.
        listen.onProgress(100);

        extractor.release();
    }

    /**
     * 视频播放 GL_TEXTURE_2D
     */
    private MediaCodec videoDecoder;

    // 视频输出的Surface
    private Surface outputSurface;

    // 不需要, 为了兼容接口
    @Override
    public void onSurfaceReleased() {
    }

    // 为了兼容接口
    @Override
    public void onSurfaceDestroyed() {
    }

    /**
     * 当surfaceTexture 完成后再创建解码器
     */
    @Override
    public void setSurface(Surface select) {
        Logger.log("VideoEditorPlayer", "setSurface");
        this.outputSurface = select;
        // No decoder is made here; prepare only reports readiness once frames have been parsed,
        // and VideoDecodeTask creates the decoder on the surface stored above.
        if (videoFrames.size() > 0) {
            prepare();
        }
    }

    // 视频解码结束
    private boolean decodeFinished;

    /**
     * Only posts onPrepared to the UI thread. The video decoder is created later by
     * createVideoDecoder at the start of each play run, using outputSurface.
     */
    public void prepare() {
        Logger.log("prepare()");
        notifyPrepared();
    }

    // 视频播放
    private volatile boolean playing = false;
    // 中断线程锁
    private final Object pauseLock = new Object();
    // 暂停标志
    private AtomicBoolean paused = new AtomicBoolean();
    // 取消解码
    private AtomicBoolean stopped = new AtomicBoolean(false);
    // 释放资源
    private AtomicBoolean released = new AtomicBoolean(false);

    /**
     * 音频配置
     */
    private AudioTrack audioTrack;

    // 音频解码结束
    private boolean audioFinished;

    // 通过指定此弹性指数 为音频变速
    private Sonic sonic;

    // 音量
    private float volume = 1f;

    /**
     * 最大时长, 指定视频播放的最大时长，超出不播放.单位：毫秒
     */
    private int maxDuration = -1;

    private int reserved = 0;

    /**
     * 最后一次通报的位置
     */
    private int lastNotifiedPosition = 0;

    /**
     * 是否有倒放
     */
    private boolean reversed = false;

    /**
     * Either resumes a paused run or launches a new one. A new run starts two threads that read
     * the frame lists and sample files; they end on release, on stop, or at the end of their
     * streams, and notifyCompletion clears playing once both have ended.
     */
    public void start() {
        Logger.log("VideoEditorPlayer", "start()");
        // Cleared first so a run started after stop or release is not ended at once by the old
        // flags.
        stopped.set(false);
        released.set(false);
        // While playing is true the threads are still alive, so start only has work to do when
        // they are paused; calling it on a running, unpaused player changes nothing beyond the
        // flags above.
        if (playing) {
            if (paused.get()) {
                paused.set(false);
                if (audioTrack != null) {
                    // The track was paused by pause, so it is restarted together with the threads.
                    audioTrack.play();
                }
                synchronized (pauseLock) {
                    // Wakes both threads blocked in pauseLock.wait; they re-check paused and carry
                    // on.
                    pauseLock.notifyAll();
                }
            }
        } else {
            playing = true;
            paused.set(false);
            // Both finish flags are cleared before either thread runs, so that the thread that
            // ends first cannot take the other's flag left from the last run for its end.
            decodeFinished = false;
            audioFinished = false;
            Logger.log("VideoEditorPlayer", "开启播放线程");
            // Each run makes new threads; VideoDecodeTask makes and releases its own decoder, and
            // AudioDecodeTask creates the AudioTrack and Sonic when audioTrack is null and
            // releases them at its end.
            new Thread(new VideoDecodeTask()).start();
            new Thread(new AudioDecodeTask()).start();
            // The audio thread may not have created the track yet; initAudioTrack calls play
            // itself, so a track that is still null here is started there.
            if (audioTrack != null) {
                audioTrack.play();
            }
        }
    }

    /**
     * Pausing only sets the flag: the threads notice it on their next loop pass and wait on
     * pauseLock. The AudioTrack is paused at once so sound stops before the audio thread reaches
     * its wait.
     */
    public void pause() {
        paused.set(true);
        Logger.log("VideoEditorPlayer", "pause()");
        if (audioTrack != null) {
            audioTrack.pause();
        }
    }

    /**
     * Sets the flag both threads test at the end of each loop pass, and wakes any paused thread so
     * it can reach that test; playing stays true until both threads have finished and
     * notifyCompletion clears it.
     */
    public void stop() {
        Logger.log("VideoEditorPlayer", "stop()");
        stopped.set(true);
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    // 释放监听
    private Player.OnReleaseListener releaseListener;

    /**
     * When nothing is playing the listener runs at once on the calling thread, so it must not be
     * null then. Otherwise notifyCompletion calls it on the UI thread after both threads have
     * ended. Setting released ends both loops at their next check, and the notify wakes threads
     * blocked while paused.
     */
    public void release(Player.OnReleaseListener listener) {
        Logger.log("VideoEditorPlayer", "release()");
        releaseListener = listener;
        if (!playing) {
            releaseListener.onRelease();
            releaseListener = null;
        }
        released.set(true);
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
        // Cleared here; setSurface supplies the surface for the decoder of a later run.
        outputSurface = null;
    }

    /**
     * Reports microseconds as milliseconds, truncating; for example 5,040,000 gives 5040.
     */
    @Override
    public int getDuration() {
        return (int) (duration / 1000);
    }

    /**
     * Playback position in milliseconds, written by the video thread from the time of the frame
     * behind each rendered output and reset to 0 when a run completes.
     */
    private int currentPosition;

    public int getPosition() {
        return currentPosition;
    }

    /**
     * Pending seek targets in milliseconds, one per thread so each consumes its own; -1 means
     * none. Both threads act only on values above 0, so a seek to 0 is not applied by them.
     */
    private int videoSeekPosition = -1;
    private int audioSeekPosition = -1;

    public void seekTo(int position) {
        videoSeekPosition = position;
        audioSeekPosition = position;
        // Paused threads are woken for one pass of their loops: the audio thread reads the new
        // position at once and writes one frame from there before waiting again, while the video
        // thread applies its seek only when it next queues input, which happens after resume.
        if (paused.get()) {
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }
        Logger.log("VideoEditorPlayer", "SeekPosition:" + position);
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public boolean isPlaying() {
        // True from start until both threads have finished, unless paused.
        return playing && !paused.get();
    }

    @Override
    public boolean isStopped() {
        return stopped.get();
    }

    /**
     * The volume is also kept for the next AudioTrack made by initAudioTrack and for export, which
     * scales the PCM by it and leaves audio out entirely when it is 0.
     */
    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        if (audioTrack != null) {
            audioTrack.setStereoVolume(this.volume, this.volume);
        }
    }

    /**
     * These listeners are called on the UI thread, posted through MyApp.runOnUiThread by the
     * notify methods.
     */
    private Player.OnPreparedListener preparedListener;
    private Player.OnCompletionListener completionListener;
    private Player.OnErrorListener errorListener;
    private Player.ListenerAdapter stateListener;
    private Player.OnPositionListener positionListener;

    public void setOnPreparedListener(Player.OnPreparedListener listener) {
        this.preparedListener = listener;
    }

    public void setOnCompletionListener(Player.OnCompletionListener listener) {
        this.completionListener = listener;
    }

    public void setOnErrorListener(Player.OnErrorListener listener) {
        this.errorListener = listener;
    }

    public void setOnStateListener(Player.ListenerAdapter listener) {
        this.stateListener = listener;
    }

    public void setOnPositionListener(Player.OnPositionListener listener) {
        this.positionListener = listener;
    }

    /**
     * The speed takes effect during playback: the video thread reads it for each queued frame's
     * timestamp, the audio thread checks it per frame to choose between writing directly and going
     * through Sonic, and the live Sonic gets it here. applySpeed later writes it into the frame
     * lists and resets it to 1.
     */
    @Override
    public void setSpeed(float speed) {
        playbackSpeed = speed;
        if (sonic != null) {
            sonic.setSpeed(playbackSpeed);
        }
    }

    /**
     * Milliseconds; 0 or less means no limit. Both threads stop queuing at the first frame whose
     * time reaches ms × 1000 microseconds.
     */
    @Override
    public void setMaxDuration(int ms) {
        maxDuration = ms;
    }

    /**
     * Returns the parsed cache file set in parseSource, not the path that was passed in.
     */
    @Override
    public String getSourcePath() {
        return sourcePath;
    }

    /**
     * 视频剪辑, 单位是ms
     *
     * @param leftValue
     * @param rightValue
     */
    @Override
    public void trim(int leftValue, int rightValue) {
        // 视频裁剪

        int startPosition = 0;
        // Frame indexes to keep, both ends inclusive; by default the whole list. A bound of 0 or
        // less leaves that end alone.
        int endPositon = videoFrames.size() - 1;

        if (leftValue > 0) {
            // positionToFrame divides by the frame interval; for example 1,000 ms with a 40,000 µs
            // interval gives index 25.
            startPosition = positionToFrame(leftValue);
        }

        if (rightValue > 0) {
            // The range ends before the frame that starts at rightValue.
            endPositon = positionToFrame(rightValue) - 1;
        }
        // The tail is cut before the head so that endPositon, counted in the original list, still
        // points at the right frame.
        if (endPositon < videoFrames.size() - 1) {
            videoFrames.subList(endPositon + 1, videoFrames.size()).clear();
        }

        if (startPosition > 0) {
            videoFrames.subList(0, startPosition).clear();
        }

        // Times are shifted so the first kept frame is at 0; for example a range starting at
        // 1,000,000 µs has that frame moved to 0 and every later frame moved back by the same
        // amount. The list must not be empty here.
        long oldTime = videoFrames.get(0).timeUs;
        for (FrameInfo info : videoFrames) {
            info.timeUs -= oldTime;
        }

        // 音频裁剪

        startPosition = 0;
        // Audio is cut with the same millisecond bounds, converted with the audio interval, so the
        // two lists cover the same span of time.
        endPositon = audioFrames.size() - 1;

        if (leftValue > 0) {
            startPosition = positionToAudioFrame(leftValue);
        }
        if (rightValue > 0) {
            endPositon = positionToAudioFrame(rightValue) - 1;
        }

        if (endPositon < audioFrames.size() - 1) {
            audioFrames.subList(endPositon + 1, audioFrames.size()).clear();
        }
        if (startPosition > 0) {
            audioFrames.subList(0, startPosition).clear();
        }

        oldTime = audioFrames.get(0).timeUs;
        for (FrameInfo info : audioFrames) {
            info.timeUs -= oldTime;
        }

        // Duration is the last video frame's time plus one interval; for example a last frame at
        // 4,960,000 µs with a 40,000 µs interval gives 5,000,000.
        this.duration = videoFrames.get(videoFrames.size() - 1).timeUs + this.videoFrameTime;
    }

    /**
     * 设置是否倒放
     */
    @Override
    public void setReversed(boolean yes) {
        // Only records the choice. The playback threads read the flag to walk the lists from the
        // end, and applyReverse rewrites the lists and clears it.
        reversed = yes;
    }

    /**
     * 将是否倒放应用到视频
     */
    @Override
    public void applyReverse() {
        if (!reversed) {
            return;
        }
        List<FrameInfo> tmpFrames = new ArrayList<FrameInfo>();
        long lastTime = 0;
        // Walks from the last frame to the first. Each new time adds the gap between the original
        // frame and its successor, so gaps keep their sizes in mirror order; for example times 0,
        // 40,000 and 100,000 become 0, 60,000 and 100,000 for frames 2, 1 and 0.
        for (int i = videoFrames.size() - 1; i >= 0; i--) {
            FrameInfo f = videoFrames.get(i);
            FrameInfo newF = new FrameInfo();
            if (i == videoFrames.size() - 1) {
                newF.timeUs = 0;
            } else {
                newF.timeUs = lastTime + videoFrames.get(i + 1).timeUs - f.timeUs;
            }
            // Offset, size and flags are copied unchanged, so the new records still point at the
            // same bytes in the sample file; only order and time change.
            newF.size = f.size;
            newF.offset = f.offset;
            newF.flags = f.flags;
            lastTime = newF.timeUs;
            tmpFrames.add(newF);
        }
        videoFrames.clear();
        videoFrames.addAll(tmpFrames);
        // The scratch list is emptied to be reused for the audio pass.
        tmpFrames.clear();

        lastTime = 0;
        // Audio frames are reversed the same way, frame by frame; the PCM bytes inside each frame
        // keep their order.
        for (int i = audioFrames.size() - 1; i >= 0; i--) {
            FrameInfo f = audioFrames.get(i);
            FrameInfo newF = new FrameInfo();
            if (i == audioFrames.size() - 1) {
                newF.timeUs = 0;
            } else {
                newF.timeUs = lastTime + audioFrames.get(i + 1).timeUs - f.timeUs;
            }
            newF.size = f.size;
            newF.offset = f.offset;
            newF.flags = f.flags;
            lastTime = newF.timeUs;
            tmpFrames.add(newF);
        }
        audioFrames.clear();
        audioFrames.addAll(tmpFrames);

        // Cleared because the lists are now in reverse order; left set, the playback threads would
        // map indexes from the end again and play the lists forwards.
        reversed = false;
    }

    // 循环开始和结束位置。单位为毫秒。
    private int loopStart = -1;
    private int loopEnd = -1;

    /**
     * 设置视频循环播放开始和结束位置，这段位置将重复播放。
     */
    @Override
    public void setLoopRange(int start, int end) {
        // Both in milliseconds; -1 means no loop. After queuing a frame whose time reaches
        // loopEnd, each playback thread sets its seek target to loopStart, at most twice per run,
        // so the range plays up to three times.
        loopStart = start;
        loopEnd = end;
    }

    @Override
    public void cutLoopRange(int start, int end) {
        loopStart = start;
        loopEnd = end;

        // With no range both stay -1 and the lists are left as they are.
        if (loopStart == -1 && loopEnd == -1) {
            return;
        }

        List<FrameInfo> tmpFrames = new ArrayList<FrameInfo>();
        long lastTime = 0;
        int loopTimes = 0;
        // positionToFrame turns the millisecond bounds into indexes; with a 40,000 µs interval, 80
        // ms to 160 ms gives frames 2 to 4.
        int startF = positionToFrame(loopStart);
        // The range ends with the frame at loopEnd, as the preview plays it, or with the last frame.
        int endF = Math.min(positionToFrame(loopEnd), videoFrames.size() - 1);

        for (int i = 0; i < videoFrames.size(); i++) {
            FrameInfo f = videoFrames.get(i);
            FrameInfo newF = new FrameInfo();
            if (tmpFrames.isEmpty()) {
                newF.timeUs = 0;
            } else {
                // The time gap is always taken from the preceding original frame, so spacing stays
                // the same across the jump; a jump back to frame 0 takes one frame interval.
                newF.timeUs = lastTime + (i == 0 ? videoFrameTime : f.timeUs - videoFrames.get(i - 1).timeUs);
            }
            newF.size = f.size;
            newF.offset = f.offset;
            newF.flags = f.flags;
            lastTime = newF.timeUs;
            tmpFrames.add(newF);
            // After endF the index jumps back to startF, at most twice, so the range plays three
            // times, also when it ends with the clip. For example, frames 0 to 9 with a range of 2
            // to 4 give 0,1,2,3,4,2,3,4,2,3,4,5 and on to 9.
            if (i >= endF && loopTimes < 2) {
                loopTimes++;
                // Setting i one below startF makes the loop's increment land on startF.
                i = startF - 1;
            }
        }
        videoFrames.clear();
        videoFrames.addAll(tmpFrames);

        loopTimes = 0;
        lastTime = 0;
        // The audio list is expanded the same way using the audio interval, so both lists repeat
        // the same span of time.
        startF = positionToAudioFrame(loopStart);
        endF = Math.min(positionToAudioFrame(loopEnd), audioFrames.size() - 1);
        tmpFrames.clear();
        for (int i = 0; i < audioFrames.size(); i++) {
            FrameInfo f = audioFrames.get(i);
            FrameInfo newF = new FrameInfo();
            if (tmpFrames.isEmpty()) {
                newF.timeUs = 0;
            } else {
                newF.timeUs = lastTime + (i == 0 ? audioFrameTime : f.timeUs - audioFrames.get(i - 1).timeUs);
            }
            newF.size = f.size;
            newF.offset = f.offset;
            newF.flags = f.flags;
            lastTime = newF.timeUs;
            tmpFrames.add(newF);
            if (i >= endF && loopTimes < 2) {
                loopTimes++;
                i = startF - 1;
            }
        }
        audioFrames.clear();
        audioFrames.addAll(tmpFrames);

        // Reset so the playback threads do not loop over a range that is now written into the
        // lists.
        loopStart = -1;
        loopEnd = -1;
        // Duration grows with the repeats; for example 10 frames 40,000 µs apart with frames 2 to
        // 4 repeated twice more give 16 frames and 640,000 µs.
        this.duration = videoFrames.get(videoFrames.size() - 1).timeUs + this.videoFrameTime;
    }


    /**
     * 将保存好的视频速度变化，应用到视频frame info中去
     *
     * @throws IOException
     */
    @Override
    public void applySpeed(final DataSource listen) throws IOException {
        // Speed 1 leaves the lists and the PCM file untouched.
        if (playbackSpeed == 1) {
            return;
        }
        // Video is not re-encoded: dividing every timestamp compresses or stretches the schedule;
        // for example 40,000 µs at speed 2 becomes 20,000.
        for (FrameInfo info : videoFrames) {
            info.timeUs = (long) (info.timeUs / playbackSpeed);
        }

        // A Sonic of its own, separate from the one the audio thread uses, changes the tempo of
        // the whole PCM stream.
        Sonic sonic = new Sonic(this.sampleRate, this.channelCount);
        sonic.setSpeed(playbackSpeed);

        // The new PCM goes to a new file named after the current one; audioPath is pointed at it
        // only after it has been fully written.
        String targetFilePath = StorageUtils.getDataDirectory(MyApp.getContext()) + File.separator + buildFileName(this.audioPath, "speed");

        FileInputStream in = null;
        FileOutputStream out = null;

        FileChannel fcIn = null;
        FileChannel fcOut = null;

        // Output is cut into chunks of the first input frame's size, so the new frames keep the
        // size held in audioBufferSize.
        ByteBuffer resultByteBuffer = ByteBuffer.allocate(audioFrames.get(0).size);

        // New frames are spaced by the original interval, and the first lands at two intervals
        // because timeUS begins at one and each frame adds one; for example with 23,000 µs the
        // first new frame is at 46,000.
        long frameTime = audioFrames.get(1).timeUs - audioFrames.get(0).timeUs;
        long timeUS = frameTime;
        int offset = 0;

        List<FrameInfo> tmpFrames = new ArrayList<FrameInfo>();

        int progress = 0;

        try {
            in = new FileInputStream(audioPath);
            fcIn = in.getChannel();
            out = new FileOutputStream(targetFilePath);

            fcOut = out.getChannel();

            boolean isFinished = false;
            int i = 0;
            // Each pass feeds one input frame to Sonic, or flushes it once input is exhausted,
            // then drains whatever Sonic has ready into the output chunk.
            while (!isFinished) {
                // 按帧读取
                if (i < audioFrames.size()) {
                    FrameInfo info = audioFrames.get(i);
                    final int size = info.size;
                    final long fileOffset = info.offset;

                    ByteBuffer byteBuffer = ByteBuffer.allocate(size);
                    fcIn.position(fileOffset);
                    fcIn.read(byteBuffer);
                    byteBuffer.flip();
                    byte[] inputBytes = new byte[size];
                    byteBuffer.get(inputBytes);

                    sonic.putBytes(inputBytes, size);
                    i++;
                } else {
                    sonic.flush();
                    isFinished = true;
                }

                // Progress counts input frames consumed and is reported only when the whole number
                // changes; for example frame 250 of 1,000 gives 25.
                int nowProgress = 100 * i / audioFrames.size();
                Logger.log("progress:" + nowProgress + "  index:" + i);
                if (progress != nowProgress) {
                    if (listen != null) {
                        listen.onProgress(nowProgress);
                    }
                    progress = nowProgress;
                }

                int availableSize = sonic.availableBytes();
                if (availableSize > 0) {
                    byte[] buff = new byte[availableSize];
                    sonic.receiveBytes(buff, availableSize);

                    int remaining = resultByteBuffer.remaining();
                    // The output only fits without a write when it stays strictly below the free
                    // space. An exact fill goes to the branch below, which writes the full chunk, as
                    // does the last output, after which the partial chunk is written too.
                    if (remaining > availableSize && !isFinished) {
                        resultByteBuffer.put(buff);
                    } else {
                        // Splits the output across chunk boundaries. For example with 4,096-byte
                        // chunks, 1,000 bytes free and 3,000 bytes ready, 1,000 bytes complete a
                        // chunk that is written, then the other 2,000 start the next one.
                        int buffOffset = 0;

                        while (buffOffset < availableSize) {
                            int diff = availableSize - buffOffset;
                            if (remaining <= diff) {
                                resultByteBuffer.put(buff, buffOffset, remaining);
                                buffOffset += remaining;
                            } else {
                                resultByteBuffer.put(buff, buffOffset, diff);
                                buffOffset = availableSize;
                            }

                            if (resultByteBuffer.remaining() == 0) {
                                // Flip to write the full chunk; the flip after the write turns the
                                // drained buffer back into an empty one of full length for
                                // refilling.
                                resultByteBuffer.flip();
                                fcOut.write(resultByteBuffer);

                                FrameInfo newInfo = new FrameInfo();

                                // Each written chunk gets the next time step and an offset just
                                // after the previous chunk.
                                newInfo.timeUs = timeUS + frameTime;
                                timeUS = newInfo.timeUs;
                                newInfo.size = resultByteBuffer.limit();
                                newInfo.offset = offset;
                                tmpFrames.add(newInfo);
                                offset = offset + newInfo.size;

                                resultByteBuffer.flip();

                                Logger.log("VideoEditorPlayer", " newInfo.presentationTimeUs:" + newInfo.timeUs +
                                        " newInfo.size:" + newInfo.size +
                                        " newInfo.offset:" + newInfo.offset +
                                        "  fcOut.position()" + fcOut.position());

                                remaining = resultByteBuffer.remaining();
                            }
                        }

                        // 最后不足一帧的数据也写出
                        if (isFinished) {
                            int position = resultByteBuffer.position();
                            if (position > 0) {
                                resultByteBuffer.flip();
                                fcOut.write(resultByteBuffer);

                                FrameInfo newInfo = new FrameInfo();
                                newInfo.timeUs = timeUS + frameTime;
                                timeUS = newInfo.timeUs;
                                newInfo.size = position;
                                newInfo.offset = offset;
                                tmpFrames.add(newInfo);
                                offset = offset + newInfo.size;

                                resultByteBuffer.flip();

                                Logger.log("VideoEditorPlayer", " newInfo.presentationTimeUs:" + newInfo.timeUs +
                                        " newInfo.size:" + newInfo.size +
                                        " newInfo.offset:" + newInfo.offset +
                                        "  fcOut.position()" + fcOut.position());
                            }
                        }
                    }
                }
            }
        } finally {
            // 关闭流和管道
            try {
                if (in != null) {
                    in.close();
                }
                if (fcIn != null) {
                    fcIn.close();
                }
                if (out != null) {
                    out.close();
                }
                if (fcOut != null) {
                    fcOut.close();
                }
                if (sonic != null) {
                    sonic.close();
                }
            } catch (IOException e) {
                Logger.warn("VideoEditorPlayer", "saveSpeed warn  !" + e);
            }
        }

        // Swaps in the new PCM file and frames; the earlier PCM file stays on disk.
        this.audioPath = targetFilePath;
        audioFrames.clear();
        audioFrames.addAll(tmpFrames);
        // Duration is scaled as the video times were; for example 10,000,000 µs at speed 2 becomes
        // 5,000,000.
        this.duration = (long) (this.duration / playbackSpeed);
        Logger.log("VideoEditorPlayer", "saveSpeed() timeUS=" + timeUS + "  duration=" + this.duration);

        // Reset so playback does not apply the speed a second time and a repeat call does nothing.
        this.playbackSpeed = 1;

        // listen must not be null for this final report.
        listen.onProgress(100);
    }

    // 合成进度
    private int mergeProgress = 0;
    private float mergeProgressBase = 0;

    /**
     * 将音频文件混合到视频的音频中
     *
     * @param audioPath       音频文件
     * @param videoVolume     源视频中音频的音量
     * @param inputFileVolume 输入音频文件的音量
     * @throws IOException
     */
    @Override
    public void mergeAudio(String audioPath, float videoVolume, float inputFileVolume, final DataSource listen) throws EditException, IOException {

        Logger.log("mAudioFrameInfoList.size:" + audioFrames.size());

        if (audioPath == null || inputFileVolume == 0) {// 不需要合成音乐，直接返回
            return;
        }

        // Progress state is reset per call: decoding the file covers 0 to 90 and mixing covers 90
        // to 100.
        mergeProgress = 0;
        mergeProgressBase = 0;

        // Volumes line up by position with the byte arrays built for each chunk: the video's own
        // sound first when videoVolume is above 0, then the file.
        List<Float> volumes = new ArrayList<>();
        if (videoVolume > 0) {
            volumes.add(videoVolume);
        }
        volumes.add(inputFileVolume);

        String targetFilePath = null;

        if (audioPath != null && inputFileVolume > 0) {
            // The processor's 0 to 100 is mapped onto 0 to 90; for example 50 becomes 45.
            AudioProcessor processor = new AudioProcessor(new DataSource() {
                @Override
                public void onProgress(int progress) {
                    int p = (int) (mergeProgressBase + 90f * progress / 100f);
                    if (p != mergeProgress) {
                        mergeProgress = p;
                        if (listen != null) {
                            listen.onProgress(mergeProgress);
                        }
                    }
                }
            });
            processor.setBytesPerSample(this.bytesPerSample);
            processor.setChannelCount(channelCount);
            processor.setSampleRate(sampleRate);
            // The file is decoded to PCM with this player's sample rate, channel count and sample
            // size, so its bytes can be summed sample by sample with the video's PCM; 0 and
            // this.duration are passed as its range.
            targetFilePath = StorageUtils.getDataDirectory(MyApp.getContext()) + buildFileName(audioPath, "merge_audio_decode");
            processor.decode(audioPath, targetFilePath, 0, this.duration);

            mergeProgressBase += 90;
            // Makes sure 90 is reported even if the processor's last callback fell short of it.
            if ((int) mergeProgressBase != mergeProgress) {
                mergeProgress = (int) mergeProgressBase;
                if (listen != null) {
                    listen.onProgress(mergeProgress);
                }
            }
            mergeProgress = 90;
            if (listen != null) {
                listen.onProgress(mergeProgress);
            }
        }


        // The mixed PCM goes to a new file named after the parsed source.
        String outPath = StorageUtils.getDataDirectory(MyApp.getContext()) + buildFileName(sourcePath, "merge_audio_frame");

        // One chunk buffer per source and one for the result, each the length of one stored frame.
        ByteBuffer inBytBuffer = ByteBuffer.allocate(this.audioBufferSize);
        ByteBuffer insertBytBuffer = ByteBuffer.allocate(this.audioBufferSize);
        ByteBuffer resultByteBuffer = ByteBuffer.allocate(this.audioBufferSize);
        List<FrameInfo> tmpFrames = new ArrayList<FrameInfo>();

        FileInputStream in = null;
        FileChannel fcIn = null;

        FileInputStream min = null;
        FileChannel mfcIn = null;

        FileOutputStream out = null;
        FileChannel fcOut = null;

        IOException closeException = null;

        try {

            if (targetFilePath != null && inputFileVolume > 0) {
                min = new FileInputStream(targetFilePath);
                mfcIn = min.getChannel();
            }

            out = new FileOutputStream(outPath);
            fcOut = out.getChannel();

            if (videoVolume > 0) {
                in = new FileInputStream(this.audioPath);
                fcIn = in.getChannel();
            }

            // offset and timeUS build the new frame list from 0, spaced by audioFrameTime.
            int offset = 0;
            long timeUS = 0;
            int index = 0;

            while (true) {
                List<byte[]> inputBytes = new ArrayList<byte[]>();

                boolean hasNext = false;
                // The video's own sound is read through the frame list, so trim, loop, reverse and
                // speed edits already applied carry into the mix.
                if (videoVolume > 0 && index < audioFrames.size()) {
                    // 按帧读取原始视频的音频
                    inBytBuffer.clear();
                    fcIn.position(audioFrames.get(index).offset);
                    int count = fcIn.read(inBytBuffer);

                    // A short read counts as no frame, so only full chunks of the video's sound
                    // are mixed.
                    if (count == this.audioBufferSize) {
                        hasNext = true;

                        byte[] buff = new byte[this.audioBufferSize];
                        inBytBuffer.flip();
                        inBytBuffer.get(buff);

                        inputBytes.add(buff);
                    }
                }
                // Past the end of the video's own sound, an empty input keeps the file at its own
                // volume.
                if (videoVolume > 0 && inputBytes.isEmpty()) {
                    inputBytes.add(new byte[0]);
                }

                // 按帧读取target声音
                insertBytBuffer.clear();
                // The music is read sequentially from its current position, one full chunk at a
                // time; a short final chunk is not mixed.
                if (targetFilePath != null && inputFileVolume > 0 && mfcIn.read(insertBytBuffer) == this.audioBufferSize) {
                    hasNext = true;

                    byte[] buff = new byte[this.audioBufferSize];
                    insertBytBuffer.flip();
                    insertBytBuffer.get(buff);

                    inputBytes.add(buff);
                }

                resultByteBuffer.clear();

                // Ends when neither source gave a full chunk, so the output runs as long as the
                // longer of the two.
                if (!hasNext) {// 全部完成
                    this.audioFrames = tmpFrames;
                    this.audioPath = outPath;

                    // The chosen volumes are now inside the mixed bytes, so the playback volume is
                    // reset to 1.
                    this.volume = 1;

                    Logger.log("merged mAudioFrameInfoList.size:" + audioFrames.size());
                    mergeProgress = 100;
                    if (listen != null) {
                        listen.onProgress(mergeProgress);
                    }
                    break;
                }
                mixAudioSamples(inputBytes, volumes, resultByteBuffer);

                Logger.log("VideoEditorPlayer", "resultByteBuffer.position:" + resultByteBuffer.position());

                // Rewind rather than flip: the limit stays at capacity, so a full audioBufferSize
                // chunk is written whatever the mix put in.
                resultByteBuffer.rewind();
                fcOut.write(resultByteBuffer);

                // Records of the old list are reused in place while it has them, keeping their
                // flags; past its end new records are made.
                FrameInfo info;
                if (index < audioFrames.size()) {
                    info = audioFrames.get(index);
                    info.offset = offset;
                    info.timeUs = timeUS;
                } else {
                    info = new FrameInfo();
                    info.offset = offset;
                    info.timeUs = timeUS;
                }
                info.size = this.audioBufferSize;
                tmpFrames.add(info);

                offset = offset + this.audioBufferSize;
                timeUS = timeUS + this.audioFrameTime;

                // Mixing progress is mapped into 90 to 100 by time; for example a chunk at half
                // the duration gives 5, reported as 95.
                int p = (int) (10f * info.timeUs / this.duration);
                Logger.log("VideoEditorPlayer", "offset:" + offset + " p:" + p + "  mergeAudioCurrentProgress:" + mergeProgress + "  everyAudioProgress:" + 90f + "  info.presentationTimeUs:" + info.timeUs + "  duration:" + this.duration);

                p = (int) (p + 90f);
                if (p != mergeProgress) {
                    mergeProgress = p;
                    if (listen != null) {
                        listen.onProgress(mergeProgress);
                    }
                }

                index++;
            }
        } finally {
            // 关闭流和管道
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("VideoEditorPlayer", "error while close in", e);
                    closeException = e;
                }
            }
            if (fcIn != null) {
                try {
                    fcIn.close();
                } catch (IOException e) {
                    Log.e("VideoEditorPlayer", "error while close fcIn", e);
                    closeException = e;
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e("VideoEditorPlayer", "error while close out", e);
                    closeException = e;
                }
            }
            if (fcOut != null) {
                try {
                    fcOut.close();
                } catch (IOException e) {
                    Log.e("VideoEditorPlayer", "error while close fcOut", e);
                    closeException = e;
                }
            }
            if (min != null) {
                try {
                    min.close();
                } catch (IOException e) {
                    Log.e("VideoEditorPlayer", "error while close min", e);
                    closeException = e;
                }
            }
            if (mfcIn != null) {
                try {
                    mfcIn.close();
                } catch (IOException e) {
                    Log.e("VideoEditorPlayer", "error while close mfcIn", e);
                    closeException = e;
                }
            }
        }
        // Every stream and channel has been closed before the last close error, if any, is thrown.
        if (closeException != null) {
            throw closeException;
        }
    }

    /*
     * 将输入的多个PCM格式的数据，计算输出一个混合后的PCM数据
     * @inputBytes 代表多个不同声音的PCM数据
     * @volumns 代表每个PCM数据的计算比率
     * @outBuffer 输出PCM数据
     */
    private void mixAudioSamples(List<byte[]> inputBytes, List<Float> volumns, ByteBuffer outBuffer) {
        // The longest input sets the output length; shorter inputs, such as the empty array used
        // past the end of the video's sound, add nothing beyond their end.
        int maxLength = 0;
        for (byte[] buf : inputBytes) {
            if (buf.length > maxLength) {
                maxLength = buf.length;
            }
        }

        // Steps over 16-bit samples, two bytes each, in native byte order.
        for (int i = 0; 2 * i < maxLength; i++) {
            short mixNumber = 0;// 保存相加后的音频数据
            for (int j = 0; j < inputBytes.size(); j++) {
                byte[] audio = inputBytes.get(j);
                if (audio != null && 2 * i < audio.length) {
                    // Each sample is halved, scaled by its volume and added; the compound
                    // assignment narrows the float back to short. For example 1,000 at volume 1
                    // and 2,000 at volume 0.5 give 500 + 500 = 1,000.
                    mixNumber += (PcmUtils.readSample(audio[2 * i], audio[2 * i + 1],
                            ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN)
                            / 2 * volumns.get(j));
                }
            }
            byte[] sample = PcmUtils.writeSample(mixNumber,
                    ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN);
            // Two bytes go out per sample, so outBuffer needs room for maxLength bytes.
            outBuffer.put(sample);
        }
    }

    /**
     * 视频追加一个片段
     *
     * @param videoPath 追加的视频文件
     * @throws Exception
     */
    @Override
    public void appendClip(String videoPath, final DataSource listen) throws Exception {
        // Progress for this call is tracked in currentProgress, shared with the callbacks of the
        // parser and of mergeAudioFrames.
        currentProgress = 0;
        // 检测视频文件的宽高度是否负荷要求
        int width = 0;
        int height = 0;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoPath);
        // Container rotation as text; empty or missing means 0.
        String s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        retriever.release();
        int rotation = 0;
        if (!TextUtils.isEmpty(s)) {
            rotation = Integer.parseInt(s);
        }

        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(videoPath);

        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                int mediaRotation = 0;
                if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                    mediaRotation = format.getInteger(MediaFormat.KEY_ROTATION);
                }

                width = format.getInteger(MediaFormat.KEY_WIDTH);
                height = format.getInteger(MediaFormat.KEY_HEIGHT);
                // A track rotation of 90 or 270 (quotient 1 or 3), or a container rotation of 90,
                // swaps width and height so the check compares the clip as displayed.
                if ((mediaRotation / 90) == 1 || (mediaRotation / 90) == 3
                        || rotation == 90) {// 旋转了90或270度
                    width = format.getInteger(MediaFormat.KEY_HEIGHT);
                    height = format.getInteger(MediaFormat.KEY_WIDTH);
                }
                // The clip must have the same aspect ratio, compared exactly as floats, and be at
                // least as wide; for example after 720x1280, a 1080x1920 clip passes and a 720x960
                // clip is rejected.
                if (width / (float) height != this.videoWidth / (float) this.videoHeight || width < this.videoWidth) {
                    Logger.warn("unsuport vide Width:" + width + " need Width>=mVideoWidth  mVideoWidth:" + this.videoWidth);
                    throw new Exception("unsuport video");
                }
            }
        }

        extractor.release();

        String sha1 = FileHasher.hash(new File(videoPath));
        // The parsed cache for appended clips is kept in the data directory, keyed by the clip's
        // content hash.
        File cacheFile = new File(StorageUtils.getDataDirectory(MyApp.getContext()), sha1 + ".parsed");
        final String parsePath = cacheFile.getAbsolutePath();
        boolean isExisted = true;
        if (!cacheFile.exists()) {
            isExisted = false;
            SourceParser parser = new SourceParser();
            // 保证视频的分辨率和原来一致
            parser.parse(videoPath, parsePath, this.videoWidth / (float) width, new DataSource() {
                @Override
                public void onProgress(int progress) {
                    // The parser's 0 to 100 becomes 0 to 40, reported only when the whole number
                    // changes.
                    int p = (int) (40 * (progress / 100f));

                    if (currentProgress != p) {
                        currentProgress = p;
                        listen.onProgress(currentProgress);
                    }
                }
            });
        }

        extractor = new MediaExtractor();
        extractor.setDataSource(parsePath);
        // The parsed file is opened again to find its video track; this extractor replaces the one
        // released above.
        int videoTrackIndex = 0;

        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                videoTrackIndex = i;
            }
        }

        // 取得视频信息
        extractor.selectTrack(videoTrackIndex);
        // Samples are appended to the same sample file as the first clip, with offsets continuing
        // from its end, so one channel reads the whole timeline.
        List<FrameInfo> tmpFrames = extractSamples(videoTempPath, extractor, videoTrackIndex, listen, isExisted, false);
        // 追加的帧时间接在当前时长之后，单位是微秒
        for (FrameInfo info : tmpFrames) {
            info.timeUs = info.timeUs + this.duration;
        }

        // The group is remembered so cancelJoint can remove exactly these records until
        // commitJoint is called.
        this.videoFrameGroups.add(tmpFrames);

        // 添加新的视频帧到视频列表List中
        this.videoFrames.addAll(tmpFrames);

        // Sets where mergeAudioFrames' progress starts, matching the base it picks for the same
        // isExisted value.
        if (!isExisted) {
            this.currentProgress = 50;// 已经完成的
        } else {
            this.currentProgress = 10;// 已经完成
        }

        // The clip's audio is decoded and appended to the current PCM file, with times starting at
        // this.duration, which still holds the length before the clip.
        List<FrameInfo> tmpAudioFrames = mergeAudioFrames(this.audioPath, parsePath, listen, isExisted);

        this.audioFrameGroups.add(tmpAudioFrames);

        this.audioFrames.addAll(tmpAudioFrames);

        // Duration is updated last, after mergeAudioFrames has used the old value.
        this.duration = videoFrames.get(videoFrames.size() - 1).timeUs + this.videoFrameTime;
        Logger.log("mVideoFrameInfoList:" + videoFrames.size() + "  mAudioFrameInfoList:" + audioFrames.size() + "  videoFrameTime:" + this.videoFrameTime + "  audioFrameTime:" + this.audioFrameTime);
        listen.onProgress(100);

        extractor.release();
    }

    /**
     * Keeps the appended clips; only the record of what was appended goes.
     */
    @Override
    public void commitJoint() {
        videoFrameGroups.clear();
        audioFrameGroups.clear();
    }

    /**
     * Removes the clips appended since the last commit.
     */
    @Override
    public void cancelJoint() {
        // removeAll drops the records of each recorded group; the bytes appended to the sample
        // files stay on disk with nothing pointing at them.
        for (List<FrameInfo> group : videoFrameGroups) {
            videoFrames.removeAll(group);
        }
        for (List<FrameInfo> group : audioFrameGroups) {
            audioFrames.removeAll(group);
        }
        videoFrameGroups.clear();
        audioFrameGroups.clear();
        // Duration is recomputed from the last remaining video frame.
        this.duration = videoFrames.get(videoFrames.size() - 1).timeUs + this.videoFrameTime;
    }

    @Override
    public MediaFormat getVideoFormat() {
        return this.videoFormat;
    }

    /**
     * 视频中所有帧信息
     *
     * @return
     */
    @Override
    public List<FrameInfo> getVideoFrames() {
        // The live list, not a copy; changes made by a caller act on the player's own frames.
        return this.videoFrames;
    }

    @Override
    public String getVideoPath() {
        // The sample file the video frame offsets refer to.
        return this.videoTempPath;
    }

    /**
     * Filter drawn by OutputSurface during export; its name also goes into the temporary output
     * file's name.
     */
    private FilterTools.FilterType filterType = FilterTools.FilterType.NORMAL;

    /**
     * 合成输出
     *
     * @param listen
     * @throws Exception
     */
    @Override
    @SuppressWarnings("deprecation")
    public String export(DataSource listen, File filterOutputFile) throws Exception {
        /*
            检测编码器
         */
        MediaCodecInfo video = findCodec(MediaFormat.MIMETYPE_VIDEO_AVC);
        // Both encoders must exist before anything is allocated; a missing one fails the export at
        // once.
        MediaCodecInfo audio = findCodec(MediaFormat.MIMETYPE_AUDIO_AAC);
        if (video == null || audio == null) {
            throw new Exception("creat codec info error!");
        }

        // Every resource starts null so the finally block releases only what was made.
        MediaCodec videoEncoder = null;
        MediaCodec audioEncoder = null;
        InputSurface inputSurface = null;
        FileInputStream videoInputStream = null;
        FileInputStream audioInputStream = null;
        MediaMuxer muxer = null;

        FileChannel videoChannel = null;
        OutputSurface outputSurface = null;

        FileChannel audioChannel = null;

        MediaCodec videoDecoder = null;

        try {
            // The encoder takes frames from a Surface at the video's own size, with rotation 0.
            MediaFormat videoOutputFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.videoWidth, this.videoHeight);
            videoOutputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            videoOutputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 8000000);
            videoOutputFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
            videoOutputFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
            videoOutputFormat.setInteger(MediaFormat.KEY_ROTATION, 0);

            videoEncoder = MediaCodec.createByCodecName(video.getName());
            videoEncoder.configure(videoOutputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            // The input surface is created after configure and before start, as MediaCodec
            // requires.
            Surface inSurface = videoEncoder.createInputSurface();

            videoEncoder.start();

            inputSurface = new InputSurface(inSurface);
            // Making the encoder's surface current directs the GL drawing done by OutputSurface
            // into the encoder.
            inputSurface.makeCurrent();

            // OutputSurface receives the decoded frames and draws them with the filter and the
            // paster.
            outputSurface = new OutputSurface(MyApp.getContext(), this.filterType, this.videoWidth, this.videoHeight, this.paster);

            Surface videoDecodeOutputSurface = outputSurface.getSurface();

            // A decoder of its own for export, separate from the playback one, rendering into
            // OutputSurface's surface.
            videoDecoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
            videoDecoder.configure(videoFormat, videoDecodeOutputSurface, null, 0);
            videoDecoder.start();

            // Compressed samples are read from the sample file at the offsets in videoFrames.
            videoInputStream = new FileInputStream(this.videoTempPath);

            videoChannel = videoInputStream.getChannel();

            /*
             * audio
             */

            MediaFormat outputFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, this.sampleRate, this.channelCount);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128 * 1024);
            outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, this.aacProfile);

            // The profile used is the one in audioFormat, which decodeAudioFrames set to the
            // decoder's output format, with AAC LC when it has none.
            int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
            if (audioFormat.containsKey(MediaFormat.KEY_AAC_PROFILE)) {
                profile = audioFormat.getInteger(MediaFormat.KEY_AAC_PROFILE);
            }

            outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);

            audioEncoder = MediaCodec.createByCodecName(audio.getName());
            audioEncoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioEncoder.start();

            // PCM is read from the current audio file at the offsets in audioFrames.
            audioInputStream = new FileInputStream(this.audioPath);

            audioChannel = audioInputStream.getChannel();

            // Written first under a temporary name in the data directory, then renamed to the
            // caller's file.
            File outputFile = new File(StorageUtils.getDataDirectory(MyApp.getContext()), buildFileName(sourcePath, "save_" + this.filterType));

            muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            muxFrames(videoChannel, videoDecoder, videoEncoder, audioChannel, audioEncoder, muxer, inputSurface, outputSurface, listen);
            listen.onProgress(100);

            // If the rename fails the method returns null and the temporary file stays where it
            // is.
            if (!outputFile.renameTo(filterOutputFile)) {
                return null;
            }
            return filterOutputFile.getAbsolutePath();
        } finally {
            // Each resource is released in its own try so one failure does not skip the rest; the
            // first failure is kept and rethrown after all have been tried.
            Exception exception = null;

            if (videoDecoder != null) {
                try {
                    videoDecoder.stop();
                    videoDecoder.release();
                } catch (Exception e) {
                    exception = e;
                    Log.e("VideoEditorPlayer", "error while releasing videoDecoder", e);
                }
            }

            if (outputSurface != null) {
                try {
                    outputSurface.release();
                } catch (Exception e) {
                    Log.e("VideoEditorPlayer", "error while releasing outputSurface", e);
                    if (exception == null) {
                        exception = e;
                    }
                }
            }

            if (videoEncoder != null) {
                try {
                    videoEncoder.stop();

                    videoEncoder.release();
                } catch (Exception e) {
                    Log.e("VideoEditorPlayer", "error while releasing videoEncoder", e);
                    if (exception == null) {
                        exception = e;
                    }
                }
            }

            if (audioEncoder != null) {
                try {
                    audioEncoder.stop();

                    audioEncoder.release();
                } catch (Exception e) {
                    Log.e("VideoEditorPlayer", "error while releasing audioEncoder", e);
                    if (exception == null) {
                        exception = e;
                    }
                }
            }

            if (muxer != null) {
                try {
                    muxer.stop();
                    muxer.release();
                } catch (Exception e) {
                    Log.e("VideoEditorPlayer", "error while releasing muxer", e);
                    if (exception == null) {
                        exception = e;
                    }
                }
            }

            if (inputSurface != null) {
                try {
                    inputSurface.release();
                } catch (Exception e) {
                    Log.e("VideoEditorPlayer", "error while releasing inputSurface", e);
                    if (exception == null) {
                        exception = e;
                    }
                }
            }

            if (videoInputStream != null) {
                try {
                    videoInputStream.close();
                } catch (Exception e) {
                    Log.e("VideoEditorPlayer", "error while close videoInputStream", e);
                    if (exception == null) {
                        exception = e;
                    }
                }
            }

            if (videoChannel != null) {
                try {
                    videoChannel.close();
                } catch (Exception e) {
                    Log.e("VideoEditorPlayer", "error while close videoChannel", e);
                    if (exception == null) {
                        exception = e;
                    }
                }
            }

            if (audioInputStream != null) {
                try {
                    audioInputStream.close();
                } catch (Exception e) {
                    Log.e("VideoEditorPlayer", "error while close audioInputStream", e);
                    if (exception == null) {
                        exception = e;
                    }
                }
            }


            if (audioChannel != null) {
                try {
                    audioChannel.close();
                } catch (Exception e) {
                    Log.e("VideoEditorPlayer", "error while close audioChannel", e);
                    if (exception == null) {
                        exception = e;
                    }
                }
            }

            if (exception != null) {
                throw exception;
            }
        }
    }

    public void setFilterType(FilterTools.FilterType type) {
        this.filterType = type;
    }

    // The sticker drawn over every saved frame: a drawable's resource name, "" for none.
    private String paster = "";

    @Override
    public void setPaster(String paster) {
        this.paster = paster;
    }

    /**
     * Returns the first encoder in the codec list that names the MIME type, compared ignoring
     * case, or null when none does.
     */
    private static MediaCodecInfo findCodec(String encoderType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(encoderType)) {

                    return codecInfo;
                }
            }
        }

        return null;
    }


    /**
     * Drives four steps in one loop until both encoders report end of stream: feed compressed
     * samples to the decoder, feed PCM to the audio encoder, move decoded frames through the GL
     * surfaces into the video encoder, and write encoder output to the muxer. Output is held back
     * while a format is known but the muxer has not yet started.
     */
    @SuppressWarnings("deprecation")
    private void muxFrames(FileChannel videoChannel, MediaCodec videoDecoder, MediaCodec videoEncoder, FileChannel audioChannel, MediaCodec audioEncoder, MediaMuxer muxer, InputSurface inputSurface, OutputSurface outputSurface, DataSource dataSource) throws IOException {
        // Each dequeue waits at most 1 ms so one stalled codec does not hold up the others.
        final int TIMEOUT_USEC = 1000;

        ByteBuffer[] videoDecoderInputBuffers = videoDecoder.getInputBuffers();
        ByteBuffer[] videoDecoderOutputBuffers = videoDecoder.getOutputBuffers();
        ByteBuffer[] videoEncoderOutputBuffer = videoEncoder.getOutputBuffers();

        MediaCodec.BufferInfo videoDecoderInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo videoEncoderInfo = new MediaCodec.BufferInfo();

        ByteBuffer[] audioEncodeInputBuffers;
        ByteBuffer[] audioEncodeOutputBuffers;
        MediaCodec.BufferInfo audioEncoderInfo;

        boolean isNeedAudioExtracted;
        // Audio is left out when there are no frames or the volume is 0; the muxer then gets only
        // a video track.
        if (audioFrames.size() > 0 && volume > 0) {
            audioEncodeInputBuffers = audioEncoder.getInputBuffers();
            audioEncodeOutputBuffers = audioEncoder.getOutputBuffers();
            audioEncoderInfo = new MediaCodec.BufferInfo();
            isNeedAudioExtracted = true;
        } else {
            audioEncodeInputBuffers = null;
            audioEncodeOutputBuffers = null;
            isNeedAudioExtracted = false;
            audioEncoderInfo = null;
        }

        // With no audio, its side counts as done from the start so the loop ends on video alone.
        boolean audioEncoderDone = !isNeedAudioExtracted;

        int videoTrackIndex = -1;
        int audioTrackIndex = -1;
        int encodeProgress = 0;
        int audioEncoderInputIndex = 0;
        int videoDecoderInputBufferIndex = 0;
        boolean videoEncoderDone = false;
        boolean videoExtracted = false;
        boolean allAudioInputExtracted = false;
        MediaFormat newFormat = null;
        boolean videoDecoderDone = false;
        boolean muxing = false;
        MediaFormat audioOutputFormat = null;

        while (!videoEncoderDone || !audioEncoderDone) {

            // 读取视频帧数据送入视频解码器
            if (!videoExtracted) {
                int inputBufIndex = videoDecoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Logger.log("VideoEditorPlayer", "no video decoder input buffer");
                } else {

                    Logger.log("VideoEditorPlayer", "video decoder: returned input buffer: " + inputBufIndex);

                    ByteBuffer inputBuffer = videoDecoderInputBuffers[inputBufIndex];

                    // Past the last frame an empty buffer with end of stream is queued, once.
                    if (videoDecoderInputBufferIndex >= this.videoFrames.size()) {
                        Logger.log("VideoEditorPlayer", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                        videoDecoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        videoExtracted = true;
                    } else {
                        FrameInfo info = this.videoFrames.get(videoDecoderInputBufferIndex);
                        int dataSize = info.size;
                        long fileOffset = info.offset;
                        ByteBuffer byteBuffer = ByteBuffer.allocate(dataSize);
                        videoChannel.position(fileOffset);
                        videoChannel.read(byteBuffer);

                        byteBuffer.flip();

                        inputBuffer.put(byteBuffer);

                        videoDecoder.queueInputBuffer(inputBufIndex, 0, dataSize, info.timeUs, 0);
                    }
                    videoDecoderInputBufferIndex++;
                }
            }

            // 读取PCM数据送入音频编码器
            if (isNeedAudioExtracted && !allAudioInputExtracted && audioEncodeInputBuffers != null) {
                int inputBufIndex = audioEncoder.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Logger.log("VideoEditorPlayer", "no audio encoder input buffer");
                } else {
                    Logger.log("VideoEditorPlayer", "audio encoder: returned input buffer: " + inputBufIndex);

                    ByteBuffer inputBuffer = audioEncodeInputBuffers[inputBufIndex];

                    int flags;
                    // The last frame is queued with the end of stream flag and its data, so no
                    // separate empty buffer is needed.
                    if (audioEncoderInputIndex >= audioFrames.size() - 1) {
                        Logger.log("VideoEditorPlayer", "audio InputBuffer BUFFER_FLAG_END_OF_STREAM");
                        allAudioInputExtracted = true;
                        flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    } else {
                        flags = 0;
                    }

                    FrameInfo info = audioFrames.get(audioEncoderInputIndex);
                    int dataSize = info.size;
                    long fileOffset = info.offset;
                    ByteBuffer byteBuffer = ByteBuffer.allocate(dataSize);
                    audioChannel.position(fileOffset);
                    audioChannel.read(byteBuffer);
                    byteBuffer.flip();

                    if (volume != 1.0f) {
                        // 按音量缩放16位PCM采样
                        byte[] bytes = new byte[dataSize];
                        byteBuffer.get(bytes);
                        byteBuffer = ByteBuffer.allocate(dataSize);
                        // Scales each 16-bit native-order sample. For example, 1000 at volume 0.5
                        // becomes 500. The cast truncates toward zero.
                        for (int j = 0; 2 * j < dataSize; j++) {
                            byteBuffer.put(PcmUtils.writeSample((short) (PcmUtils.readSample(bytes[2 * j], bytes[2 * j + 1],
                                    ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) * volume),
                                    ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN));
                        }
                        byteBuffer.flip();
                    }

                    inputBuffer.position(0);
                    inputBuffer.put(byteBuffer);
                    audioEncoder.queueInputBuffer(inputBufIndex, 0, dataSize, info.timeUs, flags);
                    audioEncoderInputIndex++;
                }
            }

            // Decoder output is drained before the encoder's format is known and after muxing
            // starts, but not in between, so no new encoder output arrives before the muxer has
            // its tracks.
            if (!videoDecoderDone && (newFormat == null || muxing)) {
                int videoDecoderOutputBufferIndex = videoDecoder.dequeueOutputBuffer(videoDecoderInfo, TIMEOUT_USEC);
                if (videoDecoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Logger.log("VideoEditorPlayer", "no video decoder output buffer");
                } else if (videoDecoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Logger.log("VideoEditorPlayer", "video decoder: output buffers changed");
                    videoDecoderOutputBuffers = videoDecoder.getOutputBuffers();
                } else if (videoDecoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Logger.log("VideoEditorPlayer", "video decoder: output format changed: " + videoDecoder.getOutputFormat());
                } else {
                    Logger.log("VideoEditorPlayer", "video decoder: returned output buffer: " + videoDecoderOutputBufferIndex);
                    Logger.log("VideoEditorPlayer", "video decoder: returned buffer of size " + videoDecoderInfo.size);
                    ByteBuffer byteBuffer = videoDecoderOutputBuffers[videoDecoderOutputBufferIndex];
                    if ((videoDecoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Logger.log("VideoEditorPlayer", "video decoder: codec config buffer");
                        videoDecoder.releaseOutputBuffer(videoDecoderOutputBufferIndex, false);
                    } else {
                        Logger.log("VideoEditorPlayer", "video decoder: returned buffer for time " + videoDecoderInfo.presentationTimeUs);
                        // Empty buffers are released without rendering, so no frame is drawn for
                        // them.
                        boolean doRender = (videoDecoderInfo.size != 0);
                        // 释放到OutputSurface后，等待新帧到达再绘制到编码器的输入Surface
                        videoDecoder.releaseOutputBuffer(videoDecoderOutputBufferIndex, doRender);
                        if (doRender) {
                            Logger.log("VideoEditorPlayer", "output surface: await new image");
                            // awaitNewImage waits for the frame to reach OutputSurface's texture
                            // before drawImage draws it into the encoder's input surface.
                            outputSurface.awaitNewImage();

                            Logger.log("VideoEditorPlayer", "output surface: draw image");

                            outputSurface.drawImage();

                            // The encoder surface takes nanoseconds, so microseconds are
                            // multiplied by 1,000.
                            inputSurface.setPresentationTime(videoDecoderInfo.presentationTimeUs * 1000);

                            Logger.log("VideoEditorPlayer", "input surface: swap buffers");

                            inputSurface.swapBuffers();

                            Logger.log("VideoEditorPlayer", "video encoder: notified of new frame");
                        }
                        if ((videoDecoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Logger.log("VideoEditorPlayer", "video decoder: EOS");
                            // The decoder's end of stream becomes the encoder's, which later
                            // answers with its own end of stream flag.
                            videoEncoder.signalEndOfInputStream();
                            videoDecoderDone = true;
                        }
                    }
                }
            }

            if (!videoEncoderDone && (newFormat == null || muxing)) {
                int encoderOutputBufferIndex = videoEncoder.dequeueOutputBuffer(videoEncoderInfo, TIMEOUT_USEC);
                if (encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Logger.log("VideoEditorPlayer", "no video encoder output buffer");
                } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Logger.log("VideoEditorPlayer", "video encoder: output buffers changed");
                    videoEncoderOutputBuffer = videoEncoder.getOutputBuffers();
                } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Logger.log("VideoEditorPlayer", "video encoder: output format changed");
                    newFormat = videoEncoder.getOutputFormat();
                } else {
                    Logger.log("VideoEditorPlayer", "video encoder: returned output buffer: " + encoderOutputBufferIndex);
                    Logger.log("VideoEditorPlayer", "video encoder: returned buffer of size " + videoEncoderInfo.size);

                    ByteBuffer encoderOutputBuffer = videoEncoderOutputBuffer[encoderOutputBufferIndex];
                    if ((videoEncoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Logger.log("VideoEditorPlayer", "video encoder: codec config buffer");
                        videoEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                    } else {
                        Logger.log("VideoEditorPlayer", "video encoder: returned buffer for time " + videoEncoderInfo.presentationTimeUs);
                        if (videoEncoderInfo.size != 0) {
                            muxer.writeSampleData(videoTrackIndex, encoderOutputBuffer, videoEncoderInfo);

                            // Percent of the duration by time; for example 2,500,000 of 5,000,000
                            // µs gives 50.
                            int progress = (int) (videoEncoderInfo.presentationTimeUs * 100 / this.duration); // 编码进度

                            Logger.log("encodeCurrentTime:" + videoEncoderInfo.presentationTimeUs + "  prcessDuration:" + this.duration + " progress:" + progress);
                            // Reported only when not below the last value, so progress never goes
                            // backwards.
                            if (progress >= encodeProgress) {
                                if (dataSource != null) {
                                    dataSource.onProgress(progress);
                                }
                                encodeProgress = progress;
                            }
                        }
                        if ((videoEncoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Logger.log("VideoEditorPlayer", "video encoder: EOS");
                            videoEncoderDone = true;
                        }
                        videoEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                    }
                }
            }

            if (isNeedAudioExtracted && !audioEncoderDone && (audioOutputFormat == null || muxing)) {
                int encoderOutStatus = audioEncoder.dequeueOutputBuffer(audioEncoderInfo, TIMEOUT_USEC);

                if (encoderOutStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Logger.log("VideoEditorPlayer", "no audio encoder output buffer");
                } else if (encoderOutStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Logger.log("VideoEditorPlayer", "audio encoder: output buffers changed");
                    audioEncodeOutputBuffers = audioEncoder.getOutputBuffers();
                    // Input buffers are fetched again together with the output buffers.
                    audioEncodeInputBuffers = audioEncoder.getInputBuffers();
                } else if (encoderOutStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Logger.log("VideoEditorPlayer", "audio encoder: output format changed");
                    audioOutputFormat = audioEncoder.getOutputFormat();
                } else {
                    Logger.log("VideoEditorPlayer", "audio encoder: returned output buffer: " + encoderOutStatus);
                    Logger.log("VideoEditorPlayer", "audio encoder: returned buffer of size " + audioEncoderInfo.size + " flags:" + audioEncoderInfo
                            .flags);

                    ByteBuffer encodedBuffer = audioEncodeOutputBuffers[encoderOutStatus];
                    if ((audioEncoderInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Logger.log("VideoEditorPlayer", "audio encoder: codec config buffer");
                        audioEncoder.releaseOutputBuffer(encoderOutStatus, false);
                    } else {
                        Logger.log("VideoEditorPlayer", "audio encoder: returned buffer for time " + audioEncoderInfo.presentationTimeUs);
                        if (audioEncoderInfo.size != 0) {
                            muxer.writeSampleData(audioTrackIndex, encodedBuffer, audioEncoderInfo);
                        }
                        if ((audioEncoderInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Logger.log("VideoEditorPlayer", "audio encoder: EOS");
                            audioEncoderDone = true;
                        }
                        audioEncoder.releaseOutputBuffer(encoderOutStatus, false);
                    }
                }
            }

            // The muxer starts only after every track it will carry has a format. Video is always
            // added; audio only when isNeedAudioExtracted is set. No track can be added after
            // start.
            if (!muxing && (audioOutputFormat != null || !isNeedAudioExtracted) && newFormat != null) {
                Logger.log("VideoEditorPlayer", "muxer: adding video track.");
                // Track indexes come from addTrack in this order, video then audio, and are the
                // ones writeSampleData uses above.
                videoTrackIndex = muxer.addTrack(newFormat);
                if (isNeedAudioExtracted) {
                    Logger.log("VideoEditorPlayer", "muxer: adding audio track.");
                    audioTrackIndex = muxer.addTrack(audioOutputFormat);
                }

                Logger.log("VideoEditorPlayer", "muxer: starting");
                muxer.start();
                muxing = true;
            }
        }
    }

    /**
     * 创建视频解码器,必须在surfacetexture创建后才能创建。 post事件回调
     */
    private void createVideoDecoder() {
        // On success the decoder is started; on failure the error is posted and videoDecoder ends
        // up null, which VideoDecodeTask treats as the end of its run. outputSurface is the
        // decoder's render target.
        try {
            videoDecoder = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));
            Logger.log("VideoEditorPlayer", "createVideoDecoder");
            videoDecoder.configure(videoFormat, outputSurface, null, 0);
        } catch (IllegalStateException e) {
            Logger.error("VideoEditorPlayer", "codec  failed configuration. ", e);
            notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
            videoDecoder.release();
            videoDecoder = null;
            return;
        } catch (IOException e) {
            Logger.error("VideoEditorPlayer", "codec  failed configuration. ", e);
            notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        videoDecoder.start();
    }

    /**
     * 两个解码线程都结束后才通知播放完成
     */
    private synchronized void notifyCompletion() {
        // Each decode thread calls this. Listeners fire only after both have finished, and once:
        // playing becomes false, so the next start launches new threads.
        if (audioFinished && decodeFinished && playing) {
            // Cleared before the listeners are posted, so the second call, from the other thread,
            // finds playing false and does nothing.
            playing = false;
            currentPosition = 0;
            MyApp.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (completionListener != null) {
                        completionListener.onCompletion(VideoEditorPlayer.this);
                    }
                    // A listener left by release while playing runs here, after both threads are
                    // done.
                    if (releaseListener != null) {
                        releaseListener.onRelease();
                        releaseListener = null;
                    }
                }
            });
        }
    }

    /**
     * 仅在prepare后发送
     */
    private void notifyPrepared() {
        MyApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (preparedListener != null) {
                    preparedListener.onPrepared(VideoEditorPlayer.this);
                }
            }
        });
    }

    private void notifyError(final int what, final int extra) {
        MyApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errorListener != null) {
                    errorListener.onError(VideoEditorPlayer.this, what, extra);
                }
            }
        });
    }

    /**
     * Positions less than 100 ms from the last one sent are dropped, in either direction; for
     * example after 1,000, 1,050 is skipped and 1,100 is sent. The posted task reads
     * currentPosition when it runs, which may already be newer.
     */
    private void notifyPositionChanged() {
        Logger.log("VideoEditorPlayer", "mCurrentPosition:" + currentPosition + "  lastPosition:" + lastNotifiedPosition);
        if (Math.abs(currentPosition - lastNotifiedPosition) < 100) { // 间隔至少100毫秒才触发一次
            return;
        }
        lastNotifiedPosition = currentPosition;

        MyApp.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (positionListener != null) {
                    positionListener.onPosition(VideoEditorPlayer.this, currentPosition);
                }
            }
        });
    }

    /**
     * Builds a streaming track sized to the platform minimum for the PCM format, applies the
     * stored volume and starts it; also builds the Sonic used while speed is not 1.
     */
    private void initAudioTrack() {
        Logger.log("VideoEditorPlayer", "initAudioTracker sampleRate:" + sampleRate + " channelConfig:" + channelCount + " audioFormat:" + bytesPerSample + "  mCurrentVolume:" + volume);

        // Any channel count other than 1 is played as stereo.
        int channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        if (channelCount == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        }
        int min = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                bytesPerSample, min, AudioTrack.MODE_STREAM);

        audioTrack.setStereoVolume(volume, volume);
        audioTrack.play();

        sonic = new Sonic(sampleRate, channelCount);
        sonic.setSpeed(playbackSpeed);
    }

    /**
     * Shared across instances and incremented on every call, so names built in the same process
     * differ.
     */
    private static int fileCounter;

    /**
     * Takes the text from the last slash, kept, to the last dot, excluded, or to one before the
     * end when there is no dot, then appends the counter and tag. For example "/a/b.mp4" with
     * counter 3 and tag "speed" gives "/b.3_speed", which callers can join straight to a
     * directory; a name with neither slash nor dot loses its last character.
     */
    private static String buildFileName(String basePath, String tag) {
        int f = 0;
        int l = basePath.lastIndexOf("/");
        if (l < 0) {
            f = 0;
        } else {
            f = l;
        }
        l = basePath.lastIndexOf(".");
        if (l < 0) {
            l = basePath.length() - 1;
        }
        return basePath.substring(f, l) + "." + (fileCounter++) + "_" + tag;
    }

    /**
     * 读取视频轨道的所有sample，追加写入videoTempPath，并返回每帧的信息
     */
    private static List<FrameInfo> extractSamples(String videoTempPath, MediaExtractor extractor, int trackIndex, DataSource listener, boolean isExisted, boolean isFirst) throws IOException {
        // 进度区间: 已有中间文件时从0开始（第一次宽度50，追加宽度10）；否则第一次为80~90，追加为40~50
        int pWidth = 10;
        int existedWidth = !isFirst ? 10 : 50;
        int base = 40;
        int lastProgress = 80;
        if (!isExisted) {
            if (isFirst) {
                base = 80;
            } else {
                lastProgress = base;
            }
        } else {
            pWidth = existedWidth;
            base = 0;
            lastProgress = base;
        }

        List<FrameInfo> sampleList = new ArrayList<>();
        MediaFormat format = extractor.getTrackFormat(trackIndex);
        // Track duration in microseconds, the denominator for progress.
        long duration = format.getLong(MediaFormat.KEY_DURATION);
        // Every read buffer is allocated at this size from the track format.
        int maxBufSize = format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);// 从头读起

        // Opened for append, and the first offset is the file's current length, so a later clip's
        // samples follow the earlier ones in the same file.
        FileChannel fcOut = new FileOutputStream(videoTempPath, true).getChannel();
        FrameInfo newInfo = new FrameInfo();

        newInfo.timeUs = 0;
        fcOut.position(new File(videoTempPath).length());
        newInfo.offset = fcOut.position();

        int sampleSize;
        ByteBuffer byteBuffer;
        while ((sampleSize = extractor.readSampleData(byteBuffer = ByteBuffer.allocate(maxBufSize), 0)) >= 0) {
            long presentationTimeUS = extractor.getSampleTime();
            int sampleFlags = extractor.getSampleFlags();

            // Time and flags are read before advance moves to the next sample.
            extractor.advance();

            newInfo.size = sampleSize;
            newInfo.flags = sampleFlags;
            newInfo.timeUs = presentationTimeUS;

            // Setting the position to the sample size and flipping makes the write cover exactly
            // the sample's bytes.
            byteBuffer.position(sampleSize);
            byteBuffer.flip();
            fcOut.write(byteBuffer);

            sampleList.add(newInfo);

            // For example with width 10 and base 80, a sample halfway through gives 85.
            int p = (int) (presentationTimeUS * pWidth / duration) + base;

            if (p != lastProgress) {
                if (listener != null) {
                    listener.onProgress(p);
                }
                lastProgress = p;
            }

            // The next record's offset starts where this sample ends.
            long lastOffset = newInfo.offset;
            newInfo = new FrameInfo();
            newInfo.offset = lastOffset + sampleSize;
        }
        // Unselected so the same extractor can next read only the audio track.
        extractor.unselectTrack(trackIndex);

        fcOut.close();
        return sampleList;
    }


    /**
     * Decodes the whole audio track to PCM appended to audioTempPath and slices it into equal
     * frames; when the decoder reports its output format it also stores the PCM format on the
     * player.
     */
    @SuppressWarnings("deprecation")
    private static List<FrameInfo> decodeAudioFrames(VideoEditorPlayer player, String audioTempPath, MediaExtractor extractor, int trackIndex, DataSource listener, boolean isExisted) throws IOException {
        // 进度区间: 已有中间文件时为50~100，否则为90~100
        int base = 90;
        int pLen = 50;
        if (!isExisted) {
            pLen = 10;
        } else {
            base = 50;
        }
        List<FrameInfo> sampleList = new ArrayList<>();
        MediaFormat format = extractor.getTrackFormat(trackIndex);
        long duration = format.getLong(MediaFormat.KEY_DURATION);
        format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);// 从头读起

        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;

        FileChannel fcOut = new FileOutputStream(audioTempPath, true).getChannel();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.presentationTimeUs = 0;


        MediaCodec codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, 0);
        codec.start();

        ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

        int progress = base;
        int outputBufferSize = 0;

        long currentSize = 0;

        long offset = 0;

        while (!sawOutputEOS) {
            if (!sawInputEOS) {
                // Input waits up to 1 ms and output up to 10 ms, so each pass moves at most one
                // buffer each way.
                int inputBufIndex = codec.dequeueInputBuffer(1000);
                if (inputBufIndex >= 0) {
                    int sampleSize = extractor.readSampleData(codecInputBuffers[inputBufIndex], 0);

                    if (sampleSize < 0) {
                        extractor.unselectTrack(trackIndex);
                        Logger.log("VideoEditorPlayer", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                        // At the end of the track an empty buffer with end of stream is queued,
                        // once.
                        codec.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sawInputEOS = true;
                    } else {
                        codec.queueInputBuffer(inputBufIndex, 0, sampleSize, extractor.getSampleTime(), 0);

                        extractor.advance();
                    }
                }
            }

            int res = codec.dequeueOutputBuffer(info, 10000);

            if (res != MediaCodec.INFO_TRY_AGAIN_LATER) {
                switch (res) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        Logger.log("VideoEditorPlayer", "INFO_OUTPUT_BUFFERS_CHANGED");
                        codecOutputBuffers = codec.getOutputBuffers();
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        if (player != null) {
                            MediaFormat outputFormat = codec.getOutputFormat();
                            player.sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            // When the format lacks them, channel count defaults to 1 and bit
                            // width to 16, giving 2 bytes per sample.
                            player.channelCount = outputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                                    ? outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
                            player.bytesPerSample = (outputFormat.containsKey("bit-width")
                                    ? outputFormat.getInteger("bit-width") : 16) / 8;
                            player.aacProfile = outputFormat.containsKey(MediaFormat.KEY_AAC_PROFILE)
                                    ? outputFormat.getInteger(MediaFormat.KEY_AAC_PROFILE) : MediaCodecInfo.CodecProfileLevel.AACObjectLC;
                            // audioFormat now holds the decoded PCM format, which export reads for
                            // the AAC profile.
                            player.audioFormat = outputFormat;
                        }
                        Logger.log("VideoEditorPlayer", "INFO_OUTPUT_FORMAT_CHANGED format : " + codec.getOutputFormat());
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        Logger.log("VideoEditorPlayer", "INFO_TRY_AGAIN_LATER");
                        break;
                    default:
                        // A duplicate gives a separate position over the codec's buffer for
                        // copying.
                        ByteBuffer buff = codecOutputBuffers[res].duplicate();

                        if (info.size > 0) {
                            if (outputBufferSize == 0) {
                                outputBufferSize = info.size;
                            }

                            byte[] buf = new byte[info.size];
                            buff.get(buf);

                            ByteBuffer sampleBuffer = ByteBuffer.allocate(info.size);
                            sampleBuffer.put(buf);
                            sampleBuffer.flip();

                            fcOut.write(sampleBuffer);
                            codec.releaseOutputBuffer(res, true);
                            currentSize += info.size;

                            // 按第一次输出的大小把PCM数据切分为等长的帧
                            while (outputBufferSize <= currentSize) {
                                // Each finished frame takes the time of the output buffer that
                                // completed it. For example with a first output of 4,096 bytes, a
                                // next output of 4,000 makes no frame, and one more of 4,096 makes
                                // one frame and carries 4,000 over; bytes left at the end are
                                // written but get no frame.
                                FrameInfo newInfo = new FrameInfo();
                                newInfo.timeUs = info.presentationTimeUs;
                                newInfo.flags = info.flags;
                                newInfo.offset = offset;
                                newInfo.size = outputBufferSize;

                                sampleList.add(newInfo);

                                offset = newInfo.offset + outputBufferSize;
                                currentSize -= outputBufferSize; //剩下的

                                // Progress by time within the range; for example base 90, length
                                // 10, halfway gives 95.
                                int p = (int) (info.presentationTimeUs * pLen / duration) + base;

                                if (p != progress) {
                                    if (listener != null) {
                                        listener.onProgress(p);
                                    }
                                } else {
                                    p = progress;
                                }
                                progress = p;
                            }
                        }
                        break;
                }

                // End of stream is taken from the flags of the last dequeued buffer.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    sawOutputEOS = true;
                }
            }
        }

        fcOut.close();
        codec.release();

        return sampleList;
    }

    /**
     * Progress shared by appendClip and the callbacks of mergeAudioFrames, so a value already
     * reported is not sent again.
     */
    private int currentProgress = 0;

    private List<FrameInfo> mergeAudioFrames(String thisAudioPath, final String audioPath, final DataSource listener, boolean isExisted) throws EditException, IOException {
        // Decodes the clip's audio into PCM matching this player's format, then appends it in
        // audioBufferSize chunks to thisAudioPath and returns the new frame records, timed from
        // the current duration.
        if (isExisted) // 已经准备好了
        {
            this.audioProgressBase = 10;
            this.audioProgressWeight = 80;
        } else {
            this.audioProgressBase = 50;
            this.audioProgressWeight = 40;
        }

        AudioProcessor processor = new AudioProcessor(new DataSource() {
            @Override
            public void onProgress(int progress) {
                // For example with base 10 and weight 80, processor progress 50 gives 50.
                int p = VideoEditorPlayer.this.audioProgressBase + VideoEditorPlayer.this.audioProgressWeight * progress / 100;
                if (p != currentProgress) {
                    currentProgress = p;
                    if (listener != null) {
                        listener.onProgress(currentProgress);
                    }
                }
            }
        });

        processor.setBytesPerSample(this.bytesPerSample);
        processor.setChannelCount(this.channelCount);
        processor.setSampleRate(this.sampleRate);

        String targetFilePath = StorageUtils.getDataDirectory(MyApp.getContext()) + buildFileName(audioPath, "merge_audio_decode");
        processor.decode(audioPath, targetFilePath);

        // The base moves past the decode range so copy progress is added on top; for example 10 +
        // 80 gives 90.
        this.audioProgressBase += this.audioProgressWeight;
        if (this.audioProgressBase != mergeProgress) {
            currentProgress = this.audioProgressBase;
            if (listener != null) {
                listener.onProgress(currentProgress);
            }
        }

        File fileInsert = new File(targetFilePath);
        // Chunks match the existing frame size, so appended records have the same size as the
        // first clip's.
        int dataLength = this.audioBufferSize;

        ByteBuffer insertBytBuffer = ByteBuffer.allocate(dataLength);

        long fileLength = fileInsert.length();

        FileOutputStream out = null;
        FileChannel fcIn = null;
        FileChannel fcOut = null;

        List<FrameInfo> tmpFrames = new ArrayList<FrameInfo>();

        try {
            fcIn = new FileInputStream(fileInsert).getChannel();

            out = new FileOutputStream(thisAudioPath, true);
            fcOut = out.getChannel();

            // Appending at the file's end makes offsets continue from the first clip's PCM.
            fcOut.position(new File(thisAudioPath).length());
            long offset = fcOut.position();

            // Times start at the duration before the clip, the same shift the clip's video frames
            // received.
            long timeUS = this.duration;

            while (true) {
                insertBytBuffer.rewind();
                // A short final read ends the loop, so the last partial chunk is not appended.
                if (fcIn.read(insertBytBuffer) < dataLength) {
                    break;
                }

                FrameInfo newInfo = new FrameInfo();
                newInfo.offset = offset;
                newInfo.size = dataLength;
                newInfo.timeUs = timeUS;
                tmpFrames.add(newInfo);

                insertBytBuffer.flip();
                fcOut.write(insertBytBuffer);

                offset = offset + dataLength;
                timeUS = timeUS + this.audioFrameTime;

                // Copy progress runs 0 to 10 by bytes; for example half the file gives 5. The long
                // multiplication keeps the product in range for large files.
                int p = (int) (10L * tmpFrames.size() * dataLength / fileLength);

                if (this.audioProgressBase + p != currentProgress) {
                    currentProgress = this.audioProgressBase + p;
                    if (listener != null) {
                        listener.onProgress(currentProgress);
                    }
                }
            }

        } finally {
            // 关闭流和管道
            IOException closeException = null;
            if (fcIn != null) {
                try {
                    fcIn.close();
                } catch (IOException e) {
                    Logger.warn("getInsertVideoAudioFrameData", e);
                    closeException = e;
                }
            }
            if (fcOut != null) {
                try {
                    fcOut.close();
                } catch (IOException e) {
                    Logger.warn("getInsertVideoAudioFrameData", e);
                    closeException = e;
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.warn("getInsertVideoAudioFrameData", e);
                    closeException = e;
                }
            }
            // Close errors are thrown after every channel and stream has been closed.
            if (closeException != null) {
                throw closeException;
            }
        }

        return tmpFrames;
    }

    /**
     * 将position的位置转换为第几帧, param position是毫秒
     */
    private int positionToFrame(int position) {
        // Milliseconds become microseconds divided by the frame interval, truncating; for example
        // 2,000 ms at 40,000 µs gives 50. Negative positions give -1.
        if (position >= 0) {
            return (int) (position * 1000 / this.videoFrameTime);
        }
        return -1;
    }

    /**
     * 将position的位置转换为第几帧, param position 是毫秒
     */
    private int positionToAudioFrame(int position) {
        // Same as positionToFrame with the audio interval; for example 1,000 ms at 23,000 µs gives
        // 43.
        if (position >= 0) {
            return (int) (position * 1000 / this.audioFrameTime);
        }
        return -1;
    }


    /**
     * 追加片段时音频处理的进度
     */
    private int audioProgressWeight = 80;
    private int audioProgressBase = 10;

    // 视频帧间隔，单位是微秒
    private long videoFrameTime = 0;

    // 音频帧间隔，单位是微秒
    private long audioFrameTime = 0;


    /**
     * 视频的解码线程
     */
    private class VideoDecodeTask implements Runnable {

        /**
         * Feeds frames from the sample file to the decoder in list order, or from the end when
         * reversed is set, stamps each with a time built from frame gaps and speed, and renders
         * each output to the surface when the wall clock reaches it. It also applies seeks and
         * loop jumps, waits while paused, and ends on end of stream, stop or release.
         */
        @Override
        @SuppressWarnings("deprecation")
        public void run() {
            FileInputStream in = null;
            FileChannel fcIn = null;
            try {
                in = new FileInputStream(videoTempPath);
                fcIn = in.getChannel();
                Logger.log("VideoEditorPlayer", "VideoDecodeRunnable start");
                int videoIterations = 0;
                // The position starts at a pending seek target, or 0; the seek itself is applied
                // when the first input is queued.
                if (videoSeekPosition <= 0) {
                    currentPosition = 0;
                } else {
                    currentPosition = videoSeekPosition;
                }

                notifyPositionChanged();

                decodeFinished = false;

                // Created per run on the current outputSurface and released at the end of the run.
                if (videoDecoder == null) {
                    createVideoDecoder();
                }
                // A decoder that could not be set up has been reported; the thread ends as at the
                // end of the stream.
                if (videoDecoder == null) {
                    decodeFinished = true;
                    notifyCompletion();
                    return;
                }

                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                ByteBuffer[] codecInputBuffers = videoDecoder.getInputBuffers();

                // seek发生时已送入解码器的帧数
                List<Integer> seekPositions = new ArrayList<>();
                // seek后输出帧序号需要加上的偏移
                List<Integer> seekBase = new ArrayList<>();

                // renderedCount counts rendered outputs; with step and the seek lists it gives the
                // frame index behind each output for the reported position.
                int renderedCount = 0;
                int seekOffset = 0;
                int index = 0;
                boolean started = false;
                int loopCount = 0;
                // Total milliseconds spent waiting while paused, subtracted from the clock so
                // playback picks up where it stopped.
                long pausedTime = 0;
                boolean videoInputDone = false;
                long videoStartWhen = 0;
                long presentationTimeUs = 0;
                // The frames each queued frame stands for: from 4x on, frames are skipped.
                int step = 1;

                while (!released.get()) {
                    // While paused no input is queued, but outputs are still dequeued, and the
                    // wait happens when none is ready.
                    if (paused.get()) {
                        Logger.log("VideoEditorPlayer", "isPause.get(): " + paused.get());
                    } else if (!videoInputDone) {
                        int inputBufIndex = videoDecoder.dequeueInputBuffer(1000);
                        if (inputBufIndex >= 0) {
                            ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];

                            if (videoSeekPosition > 0) {
                                int readPos = positionToFrame(videoSeekPosition);
                                // seekOffset is the total jump, in frames, between the frames the
                                // rendered outputs stand for (step each) and the real frame index.
                                // For example, a seek from index 10 to frame 50 adds 40, so at
                                // step 1 the tenth rendered output maps to frame 50.
                                seekOffset = seekOffset + readPos - index;
                                // Records how many inputs were queued before this seek and the
                                // offset to use after it, both read back in the output branch.
                                seekPositions.add(videoIterations);
                                seekBase.add(seekOffset);
                                videoSeekPosition = -1;
                                index = readPos;
                            }

                            Logger.log("VideoEditorPlayer", "VideoDecodeRunnable videoframeIndex:" + index + "  videoSeekPosition:" + videoSeekPosition);

                            int nowIndex = index;
                            // 实际的index
                            if (reversed) {
                                // Reversed playback reads the list from the end without rewriting
                                // it.
                                nowIndex = videoFrames.size() - 1 - index;
                            }
                            // Input ends past the last index or at the first frame at or beyond
                            // maxDuration.
                            if (index < videoFrames.size() && (maxDuration <= 0 || (videoFrames.get(nowIndex).timeUs < maxDuration * 1000))) {

                                // presentationTimeUs stays 0 for the first queued frame. After
                                // that it grows by the gap to the neighbouring frame, times step,
                                // divided by the speed. For example, a 40,000 µs gap at speed 2
                                // adds 20,000, and at speed 4 (step 2) also 20,000.
                                long timeUs = videoFrameTime;
                                if (videoIterations > 0) { // 根据帧间隔和播放速度计算送入解码器的时间戳
                                    if (reversed) {
                                        if (nowIndex == 0) {
                                            timeUs = 0;
                                        } else {
                                            // In reverse the gap is to the next frame in the list,
                                            // which played just before this one.
                                            timeUs = (long) ((videoFrames.get(nowIndex + 1).timeUs - videoFrames.get(nowIndex).timeUs) * step / playbackSpeed);
                                        }
                                    } else {
                                        timeUs = (long) ((videoFrames.get(nowIndex).timeUs - videoFrames.get(nowIndex - 1).timeUs) * step / playbackSpeed);
                                    }
                                    presentationTimeUs = presentationTimeUs + timeUs;
                                }

                                FrameInfo frameInfo = videoFrames.get(nowIndex);
                                int length = frameInfo.size;
                                long offset = frameInfo.offset;

                                ByteBuffer buff = ByteBuffer.allocate(length);
                                fcIn.position(offset);
                                fcIn.read(buff);
                                buff.flip();

                                dstBuf.put(buff);

                                videoDecoder.queueInputBuffer(inputBufIndex, 0, length, presentationTimeUs, 0);
                            } else {
                                Logger.log("VideoEditorPlayer", "InputBuffer BUFFER_FLAG_END_OF_STREAM");
                                // The end of stream buffer carries the last timestamp and no data.
                                videoDecoder.queueInputBuffer(inputBufIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                videoInputDone = true;
                            }
                            videoIterations++;// 视频解码次数

                            // 加速
                            if (playbackSpeed >= 16) {
                                // Below 4x step keeps its value, so a run that stays under 4x
                                // decodes every frame and only the timestamps shrink.
                                step = 8;
                            } else if (playbackSpeed >= 8) {
                                step = 4;
                            } else if (playbackSpeed >= 4) {
                                step = 2;
                            }
                            index = index + step;

                            // 如果有循环 且实际时间
                            if (loopEnd > 0 && (loopCount < 2 && videoFrames.get(nowIndex).timeUs / 1000 >= loopEnd)) {
                                // The loop jump goes through the seek path and is applied on the
                                // next input.
                                videoSeekPosition = loopStart;
                                loopCount++;
                            }
                        }
                    }

                    Logger.log("VideoEditorPlayer", "VideoDecodeRunnable  dequeueOutputBuffer push");
                    // Output is polled for up to 10 ms each pass.
                    int outIndex = videoDecoder.dequeueOutputBuffer(info, 10000);

                    switch (outIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            Logger.log("VideoEditorPlayer", "INFO_OUTPUT_BUFFERS_CHANGED");
                            videoDecoder.getOutputBuffers();
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            Logger.log("VideoEditorPlayer", "INFO_OUTPUT_FORMAT_CHANGED format : " +
                                    videoDecoder.getOutputFormat());
                            break;
                        case MediaCodec.INFO_TRY_AGAIN_LATER:
                            // 暂停时在此等待，并累计暂停的时长
                            if (paused.get()) {
                                try {
                                    // The wait is timed so its length can be added to pausedTime.
                                    long pauseStartWhen = System.currentTimeMillis();
                                    synchronized (pauseLock) {
                                        Logger.log("VideoEditorPlayer", "VideoDecodeRunnable wait");
                                        // A release or resume that came during the dequeue has
                                        // already notified, so it is not waited for.
                                        if (paused.get() && !released.get()) {
                                            pauseLock.wait();
                                        }
                                    }
                                    pausedTime = pausedTime + System.currentTimeMillis() - pauseStartWhen;
                                } catch (InterruptedException e) {
                                    Logger.error("VideoEditorPlayer", "pauseSyncObject.wait() error:" + e);
                                }
                            }
                            break;
                        default:
                            // The clock starts at the first output of the run.
                            if (!started) {
                                videoStartWhen = System.currentTimeMillis();
                                started = true;
                            }

                            // Milliseconds until this output is due: its timestamp minus the time
                            // since the first output, less pauses. For example at 2,000,000 µs,
                            // with 1,900 ms since the first output and 100 ms paused, it sleeps
                            // 200 ms.
                            long sleepTime = (info.presentationTimeUs / 1000) - (System.currentTimeMillis() - videoStartWhen - pausedTime);
                            int nextIndex;
                            if (seekPositions.size() > 0) {
                                // After a seek, the first offset applies until rendered outputs
                                // pass the count recorded at the next seek; then the second is
                                // used and the first dropped.
                                int slot = 0;
                                // 已越过下一次seek点，取第二个偏移
                                if (seekPositions.size() > 1 && (renderedCount >= seekPositions.get(1))) {
                                    slot = 1;
                                }

                                nextIndex = seekBase.get(slot) + renderedCount * step;

                                if (slot > 0) { // 去掉最前面的seek点
                                    seekPositions.remove(0);
                                    seekBase.remove(0);
                                }
                            } else {
                                // With no seek the frame index is outputs times step; for example
                                // output number 20 at step 2 is frame 40.
                                nextIndex = renderedCount * step;
                            }
                            if (nextIndex >= videoFrames.size()) {// 如果最后，直接跳到最后结束
                                nextIndex = videoFrames.size() - 1;
                            }
                            // 当前位置
                            currentPosition = (int) (videoFrames.get(nextIndex).timeUs / 1000);
                            notifyPositionChanged();

                            try {
                                Logger.log("VideoEditorPlayer", "sleepTime:" + sleepTime + " videoInfo.presentationTimeUs:" + info.presentationTimeUs + " startWhen" + videoStartWhen + "  pausedTime:" + pausedTime + "  System.currentTimeMillis():" + System.currentTimeMillis() + "  videoFrameTime:" + videoFrameTime);
                                if (sleepTime > 0) { //必须大于0， 才可以sleep
                                    Thread.sleep(sleepTime);
                                }
                            } catch (InterruptedException | IllegalArgumentException e) {
                                Logger.warn("VideoEditorPlayer", e);
                            }

                            // Rendering after the sleep shows the frame at its due time.
                            videoDecoder.releaseOutputBuffer(outIndex, true);
                            renderedCount++;
                            break;
                    }

                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Logger.log("VideoEditorPlayer", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                        break;
                    }
                    // stop ends the loop after this pass; the decoder is still released and
                    // completion reported below.
                    if (stopped.get()) {
                        break;
                    }
                }

                // The decoder is released each run and set to null so the next run creates one on
                // the current surface.
                videoDecoder.release();
                videoDecoder = null;
                decodeFinished = true;
                notifyCompletion();
                Logger.log("VideoEditorPlayer", "VideoDecodeRunnable end");
            } catch (FileNotFoundException e) {
                Logger.error("VideoEditorPlayer", "VideoDecodeRunnable error ", e);
            } catch (IOException e) {
                Logger.error("VideoEditorPlayer", "VideoDecodeRunnable error ", e);
            } finally {
                // 关闭流和管道
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (fcIn != null) {
                        fcIn.close();
                    }
                } catch (IOException e) {
                    Logger.warn("VideoEditorPlayer", "VideoDecodeRunnable in.close error ", e);
                }
            }
        }
    }

    /**
     * 音频解码线程
     */
    private class AudioDecodeTask implements Runnable {

        /**
         * Reads PCM frames in list order, or from the end when reversed is set, and writes them to
         * the AudioTrack, going through Sonic when speed is not 1; the blocking write of a
         * streaming track sets the pace. It applies seeks and loop jumps, waits while paused, and
         * ends at the end of the list, on stop or on release.
         */
        @Override
        public void run() {
            FileInputStream in = null;
            FileChannel fcIn = null;
            try {
                // With no audio frames the thread ends at once, before opening anything.
                if (audioFrames.size() == 0) {
                    return;
                }

                in = new FileInputStream(audioPath);
                fcIn = in.getChannel();
                Logger.log("VideoEditorPlayer", "AudioDecodeRunnable start");
                audioFinished = false;
                if (audioTrack == null) {
                    // initAudioTrack creates and starts the track and the playback Sonic.
                    initAudioTrack();
                }

                boolean audioInputDone = false;
                int loopCount = 0;
                int index = 0;

                while (true) {
                    if (paused.get()) {
                        try {
                            // Blocks until start, stop, release or seekTo calls notifyAll.
                            synchronized (pauseLock) {
                                Logger.log("VideoEditorPlayer", "AudioDecodeRunnable wait");
                                // A release or resume that came during the write has already
                                // notified, so it is not waited for.
                                if (paused.get() && !released.get()) {
                                    pauseLock.wait();
                                }
                            }
                        } catch (InterruptedException ex) {
                            Logger.error("VideoEditorPlayer", "pauseSyncObject.wait() error:" + ex);
                        }
                    }

                    // Checked after any wait, so release ends the thread without writing more.
                    if (released.get()) {
                        break;
                    }

                    if (!audioInputDone) {
                        // A seek replaces the index outright; positionToAudioFrame divides by the
                        // audio interval.
                        if (audioSeekPosition > 0) {
                            index = positionToAudioFrame(audioSeekPosition);
                            audioSeekPosition = -1;
                        }
                        Logger.log("VideoEditorPlayer", "AudioDecodeRunnable audioframeIndex:" + index + "  audioSeekPosition:" + audioSeekPosition);

                        int nowIndex = index;
                        // 实际的index
                        if (reversed) {
                            nowIndex = audioFrames.size() - 1 - index;
                        }

                        // Input ends past the last index or at the first frame at or beyond
                        // maxDuration.
                        if (index < audioFrames.size() && (maxDuration <= 0 || (audioFrames.get(nowIndex).timeUs < maxDuration * 1000))) {

                            FrameInfo frameInfo = audioFrames.get(nowIndex);
                            int length = frameInfo.size;
                            long offset = frameInfo.offset;

                            ByteBuffer buff = ByteBuffer.allocate(length);
                            fcIn.position(offset);
                            fcIn.read(buff);
                            buff.flip();

                            byte[] bytes = new byte[length];
                            buff.get(bytes);

                            if (playbackSpeed == 1.0f) { //1是正常速度
                                audioTrack.write(bytes, 0, length);
                                Logger.log("VideoEditorPlayer", "AudioDecodeRunnable  audioTrack.write push");
                            } else {
                                // Sonic's output is drained further down, in the same pass.
                                sonic.putBytes(bytes, length);
                            }

                            // 如果有循环 且实际时间
                            if (loopEnd > 0 && (loopCount < 2 && audioFrames.get(nowIndex).timeUs / 1000 >= loopEnd)) {
                                audioSeekPosition = loopStart;
                                loopCount++;
                            }

                        } else {
                            Logger.log("VideoEditorPlayer", "InputBuffer END");
                            if (playbackSpeed != 1.0f) {
                                Logger.log("VideoEditorPlayer", "OutputBuffer END");
                                // Flushing makes Sonic hand out the samples it still holds.
                                sonic.flush();
                            }
                            audioInputDone = true;
                        }
                    }

                    // Whatever Sonic has ready is written each pass, including the flushed tail.
                    if (playbackSpeed != 1.0f) {
                        int availableSize = sonic.availableBytes();
                        if (availableSize > 0) {
                            byte[] buff = new byte[availableSize];
                            sonic.receiveBytes(buff, availableSize);
                            audioTrack.write(buff, 0, availableSize);
                            Logger.log("VideoEditorPlayer", "AudioDecodeRunnable  audioTrack.write push");
                        }
                    }

                    if (audioInputDone) {
                        break;
                    }
                    index++;
                    // stop is checked after the index moves on, so the frame just written is the
                    // last one played.
                    if (stopped.get()) {
                        break;
                    }
                }

                // 释放资源
                audioTrack.stop();
                // The track and Sonic are released each run; the next run makes new ones in
                // initAudioTrack.
                audioTrack.release();
                audioTrack = null;

                sonic.close();
                sonic = null;

                audioFinished = true;

                notifyCompletion();
                Logger.log("VideoEditorPlayer", "AudioDecodeRunnable end");
            } catch (FileNotFoundException e) {
                Logger.error("VideoEditorPlayer", "VideoDecodeRunnable error ", e);
            } catch (IOException e) {
                Logger.error("VideoEditorPlayer", "VideoDecodeRunnable error ", e);
            } finally {
                // 关闭流和管道
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Logger.warn("VideoEditorPlayer", "VideoDecodeRunnable in.close error ", e);
                    }
                }
                if (fcIn != null) {
                    try {
                        fcIn.close();
                    } catch (IOException e) {
                        Logger.warn("VideoEditorPlayer", "VideoDecodeRunnable fcIn.close error ", e);
                    }
                }
            }
        }
    }
}
