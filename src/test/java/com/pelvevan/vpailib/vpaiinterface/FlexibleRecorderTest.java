/*
 * Feeds hand-made H.264 and AAC samples into FlexibleRecorder and compares the output file with
 * the samples expected in it. It checks that recording starts at the first key frame and that a
 * time lapse keeps only key frames. It also checks that audio configured on a recorder still goes
 * into a later recording made after a time lapse. The listener logs start, stop and error events
 * in order, so each test compares them as one string.
 */
package com.pelvevan.vpailib.vpaiinterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's MediaMuxer writes the samples it is given one after another instead of an MP4
 * box structure, so this checks which samples the recorder writes, in which file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FlexibleRecorderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, (byte) 0xab, 0x40, 0x50, 0x1e, (byte) 0xc8};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x06, (byte) 0xe2};
    private static final byte[] IDR = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0, 0x33, (byte) 0xff};
    private static final byte[] P = {0, 0, 1, 0x41, (byte) 0x9a, 0x02, 0x03};

    private static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p);
        }
        return out.toByteArray();
    }

    /**
     * JUnit makes a new instance for each test, so each test sees only its own events.
     */
    private final List<String> events = new ArrayList<>();

    private FlexibleRecorder start(String path, int timeScale) {
        return start(new FlexibleRecorder(), path, timeScale);
    }

    private FlexibleRecorder start(FlexibleRecorder recorder, String path, int timeScale) {
        recorder.setOutput(path, FlexibleRecorder.OUTPUT_MP4);
        // 0 is an ordinary recording and 1 a time lapse, which onStart reports with autoMode true.
        recorder.setTimeScale(timeScale);
        recorder.configureVideo(1920, 960, 25, 4 << 20, MediaFormat.MIMETYPE_VIDEO_AVC, true);
        // Errors would be logged in events, so the exact event strings asserted below also prove
        // that none occurred.
        recorder.startRecording(new RecorderStatusListener() {
            @Override public void onError(String errInfo, boolean autoMode) { events.add("error " + errInfo); }
            @Override public void onInfo(String info, boolean autoMode) { }
            @Override public void onStart(int status, boolean autoMode) { events.add("start " + status + " " + autoMode); }
            @Override public void onStop(int status, boolean autoMode) { events.add("stop " + status); }
            @Override public void onRecordingTime(long timeMs, boolean autoMode) { }
        });
        return recorder;
    }

    @Test
    public void h264StreamIsRecordedFromTheFirstKeyFrame() throws Exception {
        String path = new File(folder.getRoot(), "V1.mp4").getPath();
        FlexibleRecorder recorder = start(path, 0);
        // A sample that arrives before any SPS, PPS or key frame; it must not reach the file.
        byte[] early = concat(new byte[] {0, 0, 0, 1}, new byte[] {0x41, 1, 2});
        recorder.feedPesData(early, early.length, true, 0);
        byte[] first = concat(SPS, PPS, IDR);
        // SPS, PPS and IDR arrive as one buffer, but only the IDR part is expected in the file.
        recorder.feedPesData(first, first.length, true, 40);
        recorder.feedPesData(P, P.length, true, 80);
        recorder.stopRecording();

        assertEquals("[start 0 false, stop 0]", events.toString());
        // No file named path + ".tmp" may remain once recording has stopped.
        assertFalse(new File(path + ".tmp").exists());
        byte[] written = Files.readAllBytes(new File(path).toPath());
        // The expected second sample is P with one extra leading zero byte.
        assertArrayEquals(concat(IDR, new byte[] {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x02, 0x03}), written);
    }

    @Test
    public void timeLapseKeepsOnlyKeyFrames() throws Exception {
        String path = new File(folder.getRoot(), "L1.mp4").getPath();
        FlexibleRecorder recorder = start(path, 1);
        byte[] first = concat(SPS, PPS, IDR);
        recorder.feedPesData(first, first.length, true, 0);
        recorder.feedPesData(P, P.length, true, 40);
        // In a time lapse, the P frame between the two IDR frames is dropped.
        recorder.feedPesData(IDR, IDR.length, true, 80);
        recorder.stopRecording();

        assertEquals("[start 0 true, stop 0]", events.toString());
        assertArrayEquals(concat(IDR, IDR), Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void aRecordingAfterATimeLapseKeepsTheStreamsAudio() throws Exception {
        FlexibleRecorder recorder = new FlexibleRecorder();
        // Audio is configured once, before the time lapse. The later recording must still include
        // the audio sample without the audio being configured again.
        recorder.configureAudio(MediaCodecInfo.CodecProfileLevel.AACObjectLC, 44100, 64000, 1, MediaFormat.MIMETYPE_AUDIO_AAC, true);
        // A time lapse that is started and stopped at once, with no samples.
        start(recorder, new File(folder.getRoot(), "L2.mp4").getPath(), 1).stopRecording();
        String path = new File(folder.getRoot(), "V2.mp4").getPath();
        start(recorder, path, 0);
        byte[] first = concat(SPS, PPS, IDR);
        recorder.feedPesData(first, first.length, true, 0);
        byte[] aac = {0x21, 0x10, 0x04, 0x60};
        // false feeds this buffer as a sample of the audio stream.
        recorder.feedPesData(aac, aac.length, false, 0);
        recorder.stopRecording();

        assertArrayEquals(concat(IDR, aac), Files.readAllBytes(new File(path).toPath()));
    }
}
