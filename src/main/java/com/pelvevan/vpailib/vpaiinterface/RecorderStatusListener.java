package com.pelvevan.vpailib.vpaiinterface;

/**
 * Progress of a {@link FlexibleRecorder}. autoMode is true for a time-lapse recording.
 */
public interface RecorderStatusListener {
    void onError(String errInfo, boolean autoMode);

    void onInfo(String info, boolean autoMode);

    /** status 0: recording started; negative: it could not start. */
    void onStart(int status, boolean autoMode);

    /** status 0: the file is complete; negative: nothing usable was written. */
    void onStop(int status, boolean autoMode);

    /** Length of the recorded video in milliseconds, reported once a second of it. */
    void onRecordingTime(long timeMs, boolean autoMode);
}
