/*
 * Wraps MediaExtractor, MediaMuxer and MediaMetadataRetriever behind a setter-driven object. A
 * caller creates it with a type and calls create, then sets the input, output, clip, audio or
 * thumbnail options. It then calls start, which blocks until done and reports through the
 * listener. convert copies compressed video samples straight into a new MP4, retimed to begin at
 * 0, then adds audio samples up to the last video time. thumbnails asks the retriever for sync
 * frames at evenly spaced times. stop sets a volatile flag that both loops check between samples
 * or frames.
 */
package com.pelvevan.vpailib.mediarecorder;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Video processing on MP4 files, run synchronously by {@link #start()}.
 * <ul>
 * <li>type 1 (convert): copies the clip [start, end] ms of the input's video into the output MP4
 * (from the key frame at or before start), with the input's own audio, another file's audio
 * track, or none; reports progress 0-100 as (1, progress, null).</li>
 * <li>type 2 (thumbnail): decodes nCount frames, nMilliSec apart from the clip start, scaled to
 * the output resolution when one is set; reports each as (2, index, bitmap).</li>
 * </ul>
 * The input is a file, or bytes handed in through {@link #writeInput} after {@link #create(int)}
 * with flag 1. Results: 0 done, -1 failed or stopped.
 */
public class MediaProcess {
    private static final String TAG = "Vpai_MediaProcess";
    public static final int TYPE_CONVERT = 1;
    public static final int TYPE_THUMBNAIL = 2;

    public interface MediaProcessListener {
        void MediaProcessCallback(int type, int progress, Bitmap bitmap);
    }

    private final int mType;
    private MediaProcessListener mListener;
    private String mInputPath;
    /**
     * Non-null only in byte-input mode, set by create(1). writeInput appends to it, and each
     * source setup copies its contents.
     */
    private ByteArrayOutputStream mInputBytes;
    private String mOutPath;
    private int mOutWidth;
    private int mOutHeight;
    /**
     * True by default, so without a call to setOutAudio the input's own audio is kept.
     */
    private boolean mKeepAudio = true;
    private String mAudioPath;
    private int mAudioTrack;
    private int mAudioBitRate;
    private long mStartMs;
    /**
     * Integer.MAX_VALUE means no requested end; convert also caps the copy at the track's duration
     * when that is known.
     */
    private long mEndMs = Integer.MAX_VALUE;
    private int mThumbCount = 1;
    private int mThumbIntervalMs;
    /**
     * Volatile because stop and destroy may run on another thread while start is looping.
     */
    private volatile boolean mStopped;

    public MediaProcess(int type) {
        mType = type;
    }

    public void setListener(MediaProcessListener listener) {
        mListener = listener;
    }

    /** flag 1: the input comes through {@link #writeInput}; 0: from {@link #setInputFile}. */
    public void create(int flag) {
        // Also clears any stop left from an earlier run, and in byte mode starts with an empty
        // buffer.
        mInputBytes = flag == 1 ? new ByteArrayOutputStream() : null;
        mStopped = false;
    }

    public void destroy() {
        // Makes a running start end at its next check, and drops the buffered input.
        mStopped = true;
        mInputBytes = null;
    }

    public int setInputFile(String inputPath) {
        mInputPath = inputPath;
        return 0;
    }

    public int writeInput(byte[] data, int pos, int size) {
        // Without create(1) there is no buffer, so the bytes are refused with -1.
        if (mInputBytes == null) {
            return -1;
        }
        mInputBytes.write(data, pos, size);
        return size;
    }

    public int setOutFile(String outPath) {
        mOutPath = outPath;
        return 0;
    }

    public int setOutResolution(int nWidth, int nHeight) {
        mOutWidth = nWidth;
        mOutHeight = nHeight;
        return 0;
    }

    /**
     * useOrigin keeps the input's audio; otherwise the audio track nTrackNumber (0 the first) of
     * audioPath is used, and no audio when it is null. nBitRate is written to the audio track's
     * format when positive.
     */
    public int setOutAudio(boolean useOrigin, String audioPath, int nTrackNumber, int nBitRate) {
        mKeepAudio = useOrigin;
        mAudioPath = audioPath;
        mAudioTrack = nTrackNumber;
        mAudioBitRate = nBitRate;
        return 0;
    }

    public int setOutClip(int nStartTime, int nEndTime) {
        mStartMs = Math.max(0, nStartTime);
        // An end at or before the start means no end. For example, setOutClip(5000, 3000) keeps
        // everything from 5 s on, and a negative start becomes 0.
        mEndMs = nEndTime > nStartTime ? nEndTime : Integer.MAX_VALUE;
        return 0;
    }

    public int setThumbnailInfo(int nCount, int nMilliSec) {
        // At least one thumbnail is made. An interval of 0 asks for the same time at every index.
        mThumbCount = Math.max(1, nCount);
        mThumbIntervalMs = Math.max(0, nMilliSec);
        return 0;
    }

    public int start() {
        // A stop issued before start is undone here, so only a stop during the run ends it.
        mStopped = false;
        try {
            return mType == TYPE_THUMBNAIL ? thumbnails() : convert();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "process failed", e);
            return -1;
        }
    }

    public int stop() {
        mStopped = true;
        return 0;
    }

    private void setSource(MediaExtractor extractor) throws IOException {
        // Each call copies the buffered bytes into a new array, so in convert the video and audio
        // extractors each read their own copy.
        if (mInputBytes != null) {
            extractor.setDataSource(new BytesSource(mInputBytes.toByteArray()));
        } else {
            extractor.setDataSource(mInputPath);
        }
    }

    /**
     * Returns the nth track whose MIME type starts with prefix, or the first match when there are
     * fewer, or -1 when none match. For example, with tracks video, audio, audio, nth 1 gives
     * index 2 and nth 5 gives index 1.
     */
    private static int findTrack(MediaExtractor extractor, String prefix, int nth) {
        int seen = 0;
        int first = -1;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) {
                if (first < 0) {
                    first = i;
                }
                if (seen++ == nth) {
                    return i;
                }
            }
        }
        return first;
    }

    private int convert() throws IOException {
        // With no output path set, it returns -1 before anything is opened.
        if (mOutPath == null) {
            return -1;
        }
        MediaExtractor video = new MediaExtractor();
        MediaExtractor audio = null;
        MediaMuxer muxer = null;
        boolean muxing = false;
        try {
            setSource(video);
            // Only the first video track is copied.
            int videoTrack = findTrack(video, "video/", 0);
            if (videoTrack < 0) {
                return -1;
            }
            video.selectTrack(videoTrack);
            MediaFormat videoFormat = video.getTrackFormat(videoTrack);
            // A missing duration becomes 0, meaning unknown, and then only the requested end
            // limits the copy.
            long durationUs = videoFormat.containsKey(MediaFormat.KEY_DURATION)
                    ? videoFormat.getLong(MediaFormat.KEY_DURATION) : 0;
            // Both values are in microseconds. For example, no end with a 10 s track gives
            // 10,000,000, and an end of 4000 ms gives 4,000,000.
            long endUs = Math.min(mEndMs * 1000, durationUs > 0 ? durationUs : Long.MAX_VALUE);
            int audioTrack = -1;
            // The input's own audio comes from a second extractor over the same input, using its
            // first audio track; otherwise the chosen track of audioPath is used. If neither finds
            // a track, audioTrack stays -1 and the output has video only.
            if (mKeepAudio) {
                audio = new MediaExtractor();
                setSource(audio);
                audioTrack = findTrack(audio, "audio/", 0);
            } else if (mAudioPath != null) {
                audio = new MediaExtractor();
                audio.setDataSource(mAudioPath);
                audioTrack = findTrack(audio, "audio/", mAudioTrack);
            }
            muxer = new MediaMuxer(mOutPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Tracks must be added before muxer.start. The input formats are reused because
            // samples are copied without re-encoding.
            int outVideo = muxer.addTrack(videoFormat);
            int outAudio = -1;
            if (audioTrack >= 0) {
                audio.selectTrack(audioTrack);
                MediaFormat audioFormat = audio.getTrackFormat(audioTrack);
                // Only the format written to the output changes; the audio samples themselves are
                // copied as they are.
                if (mAudioBitRate > 0) {
                    audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, mAudioBitRate);
                }
                outAudio = muxer.addTrack(audioFormat);
            }
            muxer.start();
            // Lets the finally block call muxer.stop, which throws on a muxer that never started.
            muxing = true;
            // Starts at the key frame at or before the clip start, so the output opens on a frame
            // that can be decoded. Frames before the start are included.
            video.seekTo(mStartMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long firstUs = -1;
            long lastOutUs = 0;
            // One 4 MiB buffer holds each sample in turn, first for video and then for audio.
            ByteBuffer buffer = ByteBuffer.allocate(4 * 1024 * 1024);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int lastProgress = -1;
            while (!mStopped) {
                int size = video.readSampleData(buffer, 0);
                long t = video.getSampleTime();
                // Stops at the end of the track, when size is negative, or at the first sample
                // past endUs.
                if (size < 0 || t > endUs) {
                    break;
                }
                // The first copied sample becomes time 0. For example, if it is at 1,500,000 µs, a
                // sample at 2,000,000 µs is written at 500,000.
                if (firstUs < 0) {
                    firstUs = t;
                }
                lastOutUs = t - firstUs;
                boolean key = (video.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                info.set(0, size, lastOutUs, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                muxer.writeSampleData(outVideo, buffer, info);
                video.advance();
                // Progress is output time over the span from the first sample to endUs. For
                // example, with the first sample at 2 s, the end at 12 s and the output at 5 s,
                // progress is 50. It is capped at 100, is 0 when the span is not positive, and is
                // reported only when it changes.
                long span = (endUs == Long.MAX_VALUE ? durationUs : endUs) - firstUs;
                int progress = span > 0 ? (int) Math.min(100, lastOutUs * 100 / span) : 0;
                if (progress != lastProgress && mListener != null) {
                    lastProgress = progress;
                    mListener.MediaProcessCallback(TYPE_CONVERT, progress, null);
                }
            }
            // Audio is written after all the video, and only when the run has not been stopped.
            if (outAudio >= 0 && !mStopped) {
                // the input's own audio is cut like the video; another file's starts at its beginning
                long from = mKeepAudio ? Math.max(firstUs, 0) : 0;
                audio.seekTo(from, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                while (!mStopped) {
                    int size = audio.readSampleData(buffer, 0);
                    // Audio is shifted by the same offset as the video. Samples before it, which
                    // come out negative, are skipped, and the loop ends after the last video time,
                    // so the audio never runs past the video.
                    long t = audio.getSampleTime() - from;
                    if (size < 0 || t > lastOutUs) {
                        break;
                    }
                    if (t >= 0) {
                        info.set(0, size, t, 0);
                        muxer.writeSampleData(outAudio, buffer, info);
                    }
                    audio.advance();
                }
            }
            if (!mStopped && mListener != null) {
                mListener.MediaProcessCallback(TYPE_CONVERT, 100, null);
            }
            // A stopped run returns -1 even though MediaMuxer has already created the output file.
            return mStopped ? -1 : 0;
        } finally {
            // Runs on every path, including early returns and exceptions. The muxer is stopped
            // only if it was started, and a failing stop is logged so that release still runs.
            video.release();
            if (audio != null) {
                audio.release();
            }
            if (muxer != null) {
                if (muxing) {
                    try {
                        muxer.stop();
                    } catch (RuntimeException e) {
                        Log.w(TAG, "muxer stop", e);
                    }
                }
                muxer.release();
            }
        }
    }

    private int thumbnails() throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (mInputBytes != null) {
                retriever.setDataSource(new BytesSource(mInputBytes.toByteArray()));
            } else {
                retriever.setDataSource(mInputPath);
            }
            int made = 0;
            for (int i = 0; i < mThumbCount && !mStopped; i++) {
                // Uses long arithmetic before multiplying by 1000. For example, a start of 1000
                // ms, an interval of 500 ms and index 2 give 2,000,000 µs.
                long timeUs = (mStartMs + (long) i * mThumbIntervalMs) * 1000;
                // Takes the nearest sync frame rather than the exact one. A null frame is skipped,
                // so the indices reported to the listener can have gaps.
                Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                if (frame == null) {
                    continue;
                }
                // Scales only when both output sizes are positive, and it stretches to exactly
                // that size without keeping the aspect ratio.
                if (mOutWidth > 0 && mOutHeight > 0) {
                    Bitmap scaled = Bitmap.createScaledBitmap(frame, mOutWidth, mOutHeight, true);
                    // createScaledBitmap may return the same bitmap when no scaling is needed, and
                    // recycling it then would destroy the result.
                    if (scaled != frame) {
                        frame.recycle();
                    }
                    frame = scaled;
                }
                made++;
                if (mListener != null) {
                    // This code keeps no reference to the bitmap after handing it to the listener.
                    mListener.MediaProcessCallback(TYPE_THUMBNAIL, i, frame);
                }
            }
            // Returns 0 only if at least one frame came back and the run was not stopped.
            return made > 0 && !mStopped ? 0 : -1;
        } finally {
            retriever.release();
        }
    }

    /** Input handed in through writeInput. */
    private static class BytesSource extends MediaDataSource {
        private final byte[] mData;

        BytesSource(byte[] data) {
            mData = data;
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) {
            // A position at or past the end returns -1, which MediaDataSource treats as end of
            // data.
            if (position >= mData.length) {
                return -1;
            }
            // Copies whatever is left, up to size. For example, with 100 bytes, position 90 and
            // size 32, it copies 10 bytes.
            int n = (int) Math.min(size, mData.length - position);
            System.arraycopy(mData, (int) position, buffer, offset, n);
            return n;
        }

        @Override
        public long getSize() {
            // Reports the full length of the buffered input up front.
            return mData.length;
        }

        @Override
        public void close() {
        }
    }
}
