package com.privaria.device;

import java.nio.ByteBuffer;

/**
 * Receives the media channel's events: connection, preview frames, and the results and pushed
 * events of recording, pictures, toasts and live streams.
 */
public interface MediaPortListener {
    int onMediaPortConnectted();

    int onMediaPortDisconnected();

    /**
     * data holds the payload from its position on; isAudio is false for video frames; time is
     * the frame's time stamp.
     */
    void onVideoDataCallback(ByteBuffer data, boolean isAudio, int dataType, int time);

    void onStartRecordCallback(int status, int recordTime, String path);

    void onStopRecordCallback(int status, String path);

    /** The whole takePic reply, as read by DeviceMessage.parseTakePictureResult. */
    void onTakePicture(String takePicJson);

    void onTakingPicture(int result);

    void onToastCommand(int command);

    void onLivestreamStatusCallback(String url, int status);
}
