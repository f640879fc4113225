/*
 * Declares the callbacks a client of the device connection receives. The three connection-state
 * methods return an int. The rest report a command's result, usually as an error code plus fields
 * such as a post URL, file name or flag. onVideoDataCallback hands over a media payload buffer
 * with its flag, audio marker and timestamp.
 */
package com.pelvevan.vpai.websocket;

import java.nio.ByteBuffer;

public interface MyWebSocketListener {
    public int onWebSocketConnectted();
    public int onWebSocketDisconnected();
    public int onWebSocketError();
    public void onStartPreviewCallback(int error, String postUrl);
    public void onStopPreviewCallback(int error);
    public void onStartRecordCallback(int error, int interval, String postUrl);
    public void onStopRecordCallback(int error, String filename);
    public void onTakePictureCallback(int error, String filename, int flag);
    public void onTakingPicture(int ret);
    public void onToastCommand(int ret);
    public void onSeekCallback(int error);
    public void onVideoInfoCallback(int error);
    public void onLiveStreamStatusChanged(int status);
    public void onVideoError(int error);
    public void onVideoDataCallback(ByteBuffer buffer, int flag, int isAudio, int timestamp);
}
