/*
 * Declares the commands a device controller offers: recording, preview, pictures, seeking, audio,
 * resolution, location, live streaming and disconnect. Each returns an int. The three live-stream
 * methods also take a MediaWebSocketClient.OnWebsocketMessageCallback through which the device's
 * answer is delivered.
 */
package com.pelvevan.vpai.websocket;

public interface MyWebSockeController {
    public int toggleRecord();
    public int startRecord();
    public int stopRecord();
    public int startPreview();
    public int stopPreview();
    public int takePicture();
    public int seek(int time, int flags);
    public int getVideoInfo();
    public int setAudioOn(int audioOn);
    public int setResolution(int width, int height);
    public int startLiveStream(String streamurl, String streamid, int width
            , int height, String title, long publishtime, MediaWebSocketClient.OnWebsocketMessageCallback callback);
    public int stopLiveStream(String streamid, MediaWebSocketClient.OnWebsocketMessageCallback callback);
    public int getLiveStreamStatus(MediaWebSocketClient.OnWebsocketMessageCallback callback);
    public int updateLocation(double latitude, double longitude);
    public int disconnect();
}
