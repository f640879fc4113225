/*
 * Drives a media device over a WebSocket, sending commands as JSON text and receiving JSON
 * replies, events and binary media frames. Each public command method only posts a Message to
 * WebSocketHandler on a private HandlerThread. The handler gives it a fresh cookie, stores any
 * DeviceMessageCallback under that cookie, builds the JSON and sends it. Replies arrive on the
 * socket's delivery thread: a callback found by the reply's cookie is run on the main thread and
 * then removed, and some commands are also passed straight to the MediaPortListener. A closed
 * connection quits the worker thread, so commands posted after onClose are never sent.
 */
package com.privaria.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.privaria.device.DeviceMessage.DeviceMessageCallback;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaPortConn extends WebSocketClient {
    private static final String TAG = "Vpai_MediaPortConn";

    /**
     * Message.what codes that handleMessage switches on to choose the JSON "cmd"; a code it does
     * not know is sent as cmd "null".
     */
    private static final int MSG_START_PREVIEW_MSG = 0;
    private static final int MSG_STOP_PREVIEW_MSG = 1;
    private static final int MSG_START_RECORD_MSG = 2;
    private static final int MSG_STOP_RECORD_MSG = 3;
    private static final int MSG_TAKE_PICTURE_MSG = 4;
    private static final int MSG_SEEK_MSG = 5;
    private static final int MSG_VIDEO_INFO_MSG = 6;
    private static final int MSG_AUDIO_MSG = 7;
    private static final int MSG_TOGGLE_RECORD_MSG = 8;
    private static final int MSG_START_CONNECT = 10;
    private static final int MSG_SET_RESOLUTION = 11;
    private static final int MSG_START_LIVESTREAM = 12;
    private static final int MSG_STOP_LIVESTREAM = 13;
    private static final int MSG_GET_LIVESTREAM_STATUS = 14;
    private static final int MSG_SET_LOCATION_INFORMATION = 15;


    /**
     * Values of the JSON "cmd" field, written into requests and compared against the "cmd" of
     * incoming text messages.
     */
    private static final String START_PREVIEW = "startPrv";
    private static final String STOP_PREVIEW = "stopPrv";
    private static final String START_RECORD = "startRec";
    private static final String STOP_RECORD = "stopRec";
    private static final String TAKE_PICTURE = "takePic";
    private static final String SEEK = "seek";
    private static final String VIDEO_INFO = "videoInfo";
    private static final String AUDIO_ON = "audio";
    private static final String TOGGLE_RECORD = "toggleRec";
    private static final String SET_RESOLUTION = "setResolution";
    public static final String START_LIVESTREAM = "startLivestream";
    public static final String STOP_LIVESTREAM = "stopLivestream";
    public static final String LIVESTREAM_STATUS = "livestreamstatus";    //message livestreamstatus event.
    public static final String GET_LIVESTREAM_STATUS = "getLivestreamStatus";
    public static final String SET_LOCATION_INFORMATION = "setLocation";
    public static final String TAKING_PICTURE = "takingPic"; // message taking pic event.
    public static final String TOAST_CMD = "toastcommand";   //toastcommand message.
    public static final String KEY_ONWEBSOCKETMESSAGE_CALLBACK = "key_mOnWebsocketMessageCallbackList";
    /**
     * Bundle key that carries the stream id from stopLiveStream to the handler.
     */
    public static final String KEY_LIVESTREAM_STREAMID = "KEY_LIVESTREAM_STREAMID";
    /**
     * Used both as Bundle keys and as the JSON field names of the setLocation request.
     */
    public static final String KEY_LOCATION_LATITUDE = "latitude";
    public static final String KEY_LOCATION_LONGITUDE = "longitude";

    /**
     * Sent as the cmd for an unknown what code, and as the stream id when stopLiveStream is given
     * null.
     */
    private static final String NULL_CMD = "null";

    /**
     * Counters of parsed binary frames, split by the header's "audio" field; only the constructor
     * resets them.
     */
    public int mVideoFrames = 0;
    public int mAudioFrames = 0;

    /**
     * Gets connection events on the main thread but command results directly on the socket's
     * delivery thread.
     */
    private MediaPortListener mWebSocketListener = null;
    private ConnectionListener mConnectionListener = null;
    /**
     * Hosts WebSocketHandler; quit in onClose, after which the handler accepts no more messages.
     */
    private HandlerThread mWorkThread = null;
    private Handler mUiHandler;
    private WebSocketHandler mWebSocketHandler = null;

    /**
     * Next request id; read and incremented only by getCookie on the worker thread.
     */
    private int mCookie = 0;
    /**
     * Cookie-to-callback map shared by the worker thread (add), the delivery thread (lookup) and
     * the main thread (remove), so every access locks the map. An entry leaves only after a reply
     * carrying its cookie; a request that is never answered keeps its entry.
     */
    private HashMap<Integer, DeviceMessageCallback> mOnWebsocketMessageCallbackList = new HashMap();

    /**
     * Values of the "status" field of a livestreamstatus event; a missing status reads as
     * LIVESTREAM_STATUS_STOPED.
     */
    public static final int LIVESTREAM_STATUS_READY = 0;
    public static final int LIVESTREAM_STATUS_STARTED = 1;
    public static final int LIVESTREAM_STATUS_STOPED = 2;

    public static final int TAKEPIC_FLAG_NONE = -1;
    public static final int TAKEPIC_FLAG_NO_SDCARD = 1;

    /**
     * Result codes; replies' "ret" is compared with MR_NO_ERROR, and MR_UNKOWN_ERROR is the
     * default ret for takingPic and toastcommand events.
     */
    public static final int MR_NO_ERROR                 = 0;
    public static final int MR_STORAGE_ERROR            = -1;
    public static final int MR_ALREADY_START            = -2;
    public static final int MR_NOT_START                = -3;

    public static final int MR_VIDEO_SOURCE_ERROR       = -10;
    public static final int MR_VIDEO_ENCODER_ERROR      = -11;
    public static final int MR_AUDIO_SOURCE_ERROR       = -12;
    public static final int MR_AUDIO_ENCODER_ERROR      = -13;

    public static final int MR_FFMPEG_ERROR             = -20;

    //Unknown error when doing something.
    public static final int MR_UNKOWN_ERROR             = -100;

    /**
     * Told when the channel opens (true) or is lost or fails to open (false), before the
     * MediaPortListener.
     */
    public interface ConnectionListener {
        /**
         * Called directly on the socket's thread, not posted to the main thread.
         */
        void onMediaPortConnection(MediaPortConn conn, boolean success);
    }

    /**
     * Options of toggleRecord; the app sends none yet (null).
     */
    public static class RecordOption {
    }

    /**
     * The owner calls connect(). Cookie 0 is never sent, so a reply without a "cookie" field
     * (looked up as 0) finds no callback.
     */
    public MediaPortConn(URI serverURI, MediaPortListener listener, ConnectionListener connectionListener) {
        super(serverURI);

        mWebSocketListener = listener;
        mConnectionListener = connectionListener;
        // The worker thread and handler exist from construction, so commands can be queued before
        // the socket is open; one handled before onOpen fails to send and is dropped.
        mWorkThread = new HandlerThread("MediaPortConn");
        mWorkThread.start();
        mWebSocketHandler = new WebSocketHandler(mWorkThread.getLooper(), this);
        mUiHandler = new Handler(Looper.getMainLooper());
        mCookie = 1;

        Log.d(TAG, "MediaPortConn for :" + serverURI.toString());

        mVideoFrames = 0;
        mAudioFrames = 0;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        Log.d(TAG, "onOpen");
        // The connection listener runs at once on this thread, while the MediaPortListener call is
        // posted to the main thread and so always comes later.
        if(mConnectionListener != null)
            mConnectionListener.onMediaPortConnection(this, true);
        if(mWebSocketListener != null)
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mWebSocketListener.onMediaPortConnectted();
                }
            });
    }

    @Override
    public void onMessage(String message) {
        Log.d(TAG, "onMessage:" + message);
        // Text frames carry replies and device events.
        parseTextMessgae(message);
    }

    @Override
    public void onMessage(ByteBuffer buffer) {
        // Binary frames carry a JSON header followed by media bytes.
        parseBinaryMessgae(buffer);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.d(TAG, "onClose");
        // quitSafely still runs commands already due, but they fail to send on the closed socket;
        // later sendMessage calls to the handler are dropped.
        mWorkThread.quitSafely();
        if(mConnectionListener != null)
            mConnectionListener.onMediaPortConnection(this, false);
        if(mWebSocketListener != null)
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mWebSocketListener.onMediaPortDisconnected();
                }
            });
    }

    /**
     * A failed or broken connection is followed by onClose, which reports it.
     */
    @Override
    public void onError(Exception ex) {
        Log.e(TAG, "WebSocket onError: " + ex);
    }

    /**
     * Every command method only queues a message and returns MR_NO_ERROR. The device's result
     * arrives later through the callback and the MediaPortListener.
     */
    public int toggleRecord(DeviceMessageCallback callback, RecordOption option) {
        // option is not read; the callback rides in obj and is registered by the handler under the
        // request's cookie.
        Message message = mWebSocketHandler.obtainMessage(MSG_TOGGLE_RECORD_MSG, callback);
        mWebSocketHandler.sendMessage(message);
        return MR_NO_ERROR;
    }

    public int startRecord() {
        // No callback is registered, so the startRec reply reaches only the listener's
        // onStartRecordCallback.
        Message message = mWebSocketHandler.obtainMessage(MSG_START_RECORD_MSG);
        mWebSocketHandler.sendMessage(message);
        return MR_NO_ERROR;
    }

    public int stopRecord(DeviceMessageCallback callback) {
        Message message = mWebSocketHandler.obtainMessage(MSG_STOP_RECORD_MSG, callback);
        mWebSocketHandler.sendMessage(message);
        return MR_NO_ERROR;
    }

    public int startPreview(DeviceMessageCallback callback) {
        Message message = mWebSocketHandler.obtainMessage(MSG_START_PREVIEW_MSG, callback);
        mWebSocketHandler.sendMessage(message);
        return MR_NO_ERROR;
    }

    public int stopPreview(DeviceMessageCallback callback) {
        Message message = mWebSocketHandler.obtainMessage(MSG_STOP_PREVIEW_MSG, callback);
        mWebSocketHandler.sendMessage(message);
        return MR_NO_ERROR;
    }

    public int takePicture(DeviceMessageCallback callback) {
        Message message = mWebSocketHandler.obtainMessage(MSG_TAKE_PICTURE_MSG, callback);
        mWebSocketHandler.sendMessage(message);
        return MR_NO_ERROR;
    }

    public int seek(int time, int flags) {
        // time and flags travel in arg1 and arg2; no callback is taken, and parseTextMessgae does
        // nothing more with seek or videoInfo replies.
        Message message = mWebSocketHandler.obtainMessage(MSG_SEEK_MSG, time, flags);
        mWebSocketHandler.sendMessage(message);
        return MR_NO_ERROR;
    }

    public int getVideoInfo() {
        Message message = mWebSocketHandler.obtainMessage(MSG_VIDEO_INFO_MSG);
        mWebSocketHandler.sendMessage(message);
        return MR_NO_ERROR;
    }

    public int setAudioOn(int audioOn, DeviceMessageCallback callback) {
        // audioOn goes in arg1 and is sent as the "audio" field.
        Message message = mWebSocketHandler.obtainMessage(MSG_AUDIO_MSG, audioOn, 0, callback);
        mWebSocketHandler.sendMessage(message);
        return MR_NO_ERROR;
    }

    public int setResolution(int width, int height, DeviceMessageCallback callback){
        Message message = mWebSocketHandler.obtainMessage(MSG_SET_RESOLUTION, width, height, callback);
        mWebSocketHandler.sendMessage(message);
        return MR_NO_ERROR;
    }

    public int startLiveStream(String streamurl, String streamid, int width
            , int height, String title, long publishtime, DeviceMessageCallback callback) {
        // Six values do not fit in arg1, arg2 and obj, so they go in a Bundle while obj holds the
        // callback.
        Message message = mWebSocketHandler.obtainMessage(MSG_START_LIVESTREAM);
        Bundle bundle = new Bundle();
        bundle.putString("streamurl", streamurl);
        bundle.putString("streamid",streamid);
        bundle.putInt("width",width);
        bundle.putInt("height", height);
        bundle.putString("title", title);
        bundle.putLong("time", publishtime);
        message.obj = callback;
        message.setData(bundle);
        mWebSocketHandler.sendMessage(message);
        return MR_NO_ERROR;
    }

    public int stopLiveStream(String streamid, DeviceMessageCallback callback) {
        // The stream id also passed as obj here is replaced by the callback below, so the handler
        // reads it only from the Bundle.
        if(streamid == null)
            streamid = NULL_CMD;
        Message message = mWebSocketHandler.obtainMessage(MSG_STOP_LIVESTREAM, streamid);
        Bundle bundle = new Bundle();
        bundle.putString(KEY_LIVESTREAM_STREAMID, streamid);
        message.obj = callback;
        message.setData(bundle);
        mWebSocketHandler.sendMessage(message);
        return MR_NO_ERROR;
    }

    public int getLiveStreamStatus(DeviceMessageCallback callback) {
        Message message = mWebSocketHandler.obtainMessage(MSG_GET_LIVESTREAM_STATUS);
        Bundle bundle = new Bundle();
        message.obj = callback;
        message.setData(bundle);
        mWebSocketHandler.sendMessage(message);
        return MR_NO_ERROR;
    }

    public int updateLocation(double latitude, double longitude, DeviceMessageCallback callback) {
        // A NaN or infinite coordinate makes the JSON put throw in the handler, so the request is
        // not sent though its callback stays registered.
        Message message = mWebSocketHandler.obtainMessage(MSG_SET_LOCATION_INFORMATION, callback);
        Bundle bundle = new Bundle();
        bundle.putDouble(KEY_LOCATION_LATITUDE, latitude);
        bundle.putDouble(KEY_LOCATION_LONGITUDE, longitude);
        message.setData(bundle);
        mWebSocketHandler.sendMessage(message);
        Log.d(TAG, "updateLocation: latitude " + latitude + ", longitude " + longitude);
        return MR_NO_ERROR;
    }

    /**
     * Post-increment from 1, so cookies run 1, 2, 3 and so on, and turn negative after Integer.MAX_VALUE.
     */
    private int getCookie() {
        // Only called from handleMessage on the worker thread, so increments never race.
        return mCookie ++;
    }

    private void parseTextMessgae(final String message) {
        Log.i(TAG, "parseTextMessgae :" + message);
        JSONObject messageJson;
        try {
            // Text that is not a JSON object is logged and dropped.
            messageJson = new JSONObject(message);
        } catch (JSONException ex) {
            Log.w(TAG, "onMessage bad json: message = " + message);
            return;
        }

        try {
            // A missing "ret" reads as -1, not MR_NO_ERROR, so for example a stopRec reply without
            // ret yields no file name.
            int cookie = messageJson.optInt("cookie", 0);
            final String cmd = messageJson.optString("cmd", null);
            int ret = messageJson.optInt("ret", -1);
            final DeviceMessageCallback callback;
            synchronized (mOnWebsocketMessageCallbackList) {
                // The entry is removed only after the callback has run on the main thread, not
                // here.
                callback = mOnWebsocketMessageCallbackList.get(cookie);
            }
            final int finalCookie = cookie;
            // The callback gets the raw reply text. The listener dispatch below still runs, so a
            // stopRec reply can reach both the callback and onStopRecordCallback.
            if(callback != null){
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onMessageResult(message);
                        removeOnWebsocketMessageCallback(finalCookie);
                    }
                });
            }

            // Listener calls from here on run on the delivery thread, unlike the posted callbacks
            // above.
            if(mWebSocketListener == null || cmd == null){
                Log.e(TAG, "Ignore WebSocket Message ! listener: " + mWebSocketListener + ", cmd: " + cmd);
            } else if (cmd.equals(START_PREVIEW) || cmd.equals(STOP_PREVIEW)) {
                // answered through the request's callback
            } else if (cmd.equals(START_RECORD)) {
                Log.d(TAG, "START_RECORD");
                int recordTime  = messageJson.optInt("recordtime", 0);
                String postUrl = messageJson.optString("detail", null);
                mWebSocketListener.onStartRecordCallback(ret, recordTime, postUrl);
            } else if (cmd.equals(STOP_RECORD)) {
                String filename = null;
                if (ret == MR_NO_ERROR)
                    filename = messageJson.getString("filename");
                mWebSocketListener.onStopRecordCallback(ret, filename);
            } else if (cmd.equals(TAKE_PICTURE)) {
                // The listener reads ret, filename and flag from the reply itself. A reply to the
                // app's own request went to that request's callback; the listener hears the rest
                // (pictures the camera took by itself).
                if (callback == null)
                    mWebSocketListener.onTakePicture(message);
            } else if (cmd.equals(SEEK) || cmd.equals(VIDEO_INFO)) {
            } else if (cmd.equals(GET_LIVESTREAM_STATUS)){
            } else if (cmd.equals(LIVESTREAM_STATUS)){
                // A livestreamstatus event without "status" is reported as 2 (stopped), with a
                // null stream URL if "streamurl" is missing.
                int status = messageJson.optInt("status", LIVESTREAM_STATUS_STOPED);
                mWebSocketListener.onLivestreamStatusCallback(messageJson.optString("streamurl", null), status);
            } else if (cmd.equals(START_LIVESTREAM) || cmd.equals(STOP_LIVESTREAM)){
            } else if (cmd.equals(MediaPortConn.TAKING_PICTURE)){
                if(mWebSocketListener != null){
                    // Reread with MR_UNKOWN_ERROR (-100) as default instead of the -1 used above.
                    ret = messageJson.optInt("ret", MR_UNKOWN_ERROR);
                    mWebSocketListener.onTakingPicture(ret);
                }
            } else if (cmd.equals(MediaPortConn.TOAST_CMD)){
                if(mWebSocketListener != null){
                    ret = messageJson.optInt("ret", MR_UNKOWN_ERROR);
                    mWebSocketListener.onToastCommand(ret);
                }
            } else {
                Log.e(TAG, "Ignore WebSocket Message ! unknown command : " + cmd);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return;
    }

    private void parseBinaryMessgae(ByteBuffer buffer){
        // The whole backing array is decoded as text and parsed as the header; a frame whose text
        // does not parse as a JSON object is dropped in the catch.
        String message = new String(buffer.array());
        JSONObject messageJson = null;
        try {
            messageJson = new JSONObject(message);
            // Missing "time" and "audio" read as 0, so a frame without "audio" counts as video;
            // flag is always passed as 0.
            int time = messageJson.optInt("time");
            int flag = 0;
            int audio = messageJson.optInt("audio");
            if (audio == 1)
                mAudioFrames ++;
            else
                mVideoFrames++;
            // Rewinds to 0 and copies every byte up to the limit into headerBuf.
            buffer.position(0);
            byte[] headerBuf = new byte[buffer.remaining()];
            buffer.get(headerBuf);

            // Find the end of the JSON header; the payload starts two bytes after it.
            int start = 0, end = 0;
            int index = 0;
            for (; index < headerBuf.length; ++ index) {
                if (headerBuf[index] == '{')
                    start ++;
                if (headerBuf[index] == '}')
                    end ++;
                if (start != 0 && start == end){
                    break;
                }
            }
            // Unbalanced braces leave index at the length, so the frame is dropped; a header
            // ending exactly two bytes before the end yields an empty payload.
            if (index + 2 > headerBuf.length) {
                Log.w(TAG, "onMessage binary frame without payload, length = " + headerBuf.length);
                return;
            }
            // wrap shares headerBuf without copying and sets position to index+2 and limit to the
            // end, so readers must start from position, not from array offset 0.
            ByteBuffer realBuffer = ByteBuffer.wrap(headerBuf, index+2, headerBuf.length-index-2);
            // Runs on the delivery thread, with the audio field turned into a boolean.
            if (mWebSocketListener != null)
                mWebSocketListener.onVideoDataCallback(realBuffer, audio == 1, flag, time);
        } catch (JSONException ex) {
            Log.w(TAG, "onMessage bad json: message = " + message);
        }
    }

    /**
     * Runs on mWorkThread. Every message takes a cookie.
     */
    class WebSocketHandler extends Handler{
        private MediaPortConn mClient = null;

        public WebSocketHandler(Looper looper, MediaPortConn client){
            super(looper);
            mClient  = client;
        }

        @Override
        public void handleMessage(Message msg) {
            // A cookie is taken for every message, including MSG_START_CONNECT, which never sends
            // it.
            JSONObject messageject = new JSONObject();
            Bundle bundle =  msg.getData();
            int cookie = 0;
            try {
                cookie = mClient.getCookie();
                messageject.put("cookie", cookie);

                DeviceMessageCallback callback = null;
                // The callback is stored before the cmd is built. If a put below throws, the
                // method returns without sending and the entry stays.
                if(msg.obj != null && msg.obj instanceof DeviceMessageCallback){
                    callback = (DeviceMessageCallback)msg.obj;
                    addOnWebsocketMessageCallback(cookie, callback);
                }

                switch (msg.what){
                    case MSG_STOP_PREVIEW_MSG:
                        messageject.put("cmd", STOP_PREVIEW);
                        break;
                    case MSG_START_RECORD_MSG:
                        messageject.put("cmd", START_RECORD);
                        break;
                    case MSG_STOP_RECORD_MSG:
                        messageject.put("cmd", STOP_RECORD);
                        break;
                    case MSG_START_PREVIEW_MSG:
                        messageject.put("cmd", START_PREVIEW);
                        break;
                    case MSG_TAKE_PICTURE_MSG:
                        messageject.put("cmd", TAKE_PICTURE);
                        break;
                    case MSG_SEEK_MSG:
                        messageject.put("cmd", SEEK);
                        messageject.put("time", msg.arg1);
                        messageject.put("flags", msg.arg2);
                        break;
                    case MSG_VIDEO_INFO_MSG:
                        messageject.put("cmd", VIDEO_INFO);
                        break;
                    case MSG_AUDIO_MSG:
                        messageject.put("cmd", AUDIO_ON);
                        messageject.put("audio", msg.arg1);
                        break;
                    case MSG_TOGGLE_RECORD_MSG:
                        messageject.put("cmd", TOGGLE_RECORD);
                        break;
                    case MSG_SET_RESOLUTION:
                        messageject.put("cmd", SET_RESOLUTION);
                        messageject.put("width", msg.arg1);
                        messageject.put("height", msg.arg2);
                        break;
                    case MSG_START_LIVESTREAM:
                        if(null != bundle){
                            String streamurl = bundle.getString("streamurl");
                            int width = bundle.getInt("width", 0);
                            int height = bundle.getInt("height", 0);
                            String streamid = bundle.getString("streamid", null);
                            String title = bundle.getString("title", null);
                            long time = bundle.getLong("time", 0);
                            // org.json drops a key whose value is null, so a null streamid or
                            // title leaves that field out; publishtime goes as a decimal string,
                            // e.g. 1234 becomes "1234".
                            messageject.put("cmd", START_LIVESTREAM);
                            messageject.put("streamurl", streamurl);
                            messageject.put("streamid", streamid);
                            messageject.put("width", width);
                            messageject.put("height", height);
                            messageject.put("title", title);
                            messageject.put("publishtime", "" + time);
                        }
                        break;
                    case MSG_STOP_LIVESTREAM:
                        messageject.put("cmd", STOP_LIVESTREAM);
                        // Holds "null" when stopLiveStream was given a null stream id.
                        messageject.put("streamid", (String)bundle.get(KEY_LIVESTREAM_STREAMID));
                        break;
                    case MSG_GET_LIVESTREAM_STATUS:
                        messageject.put("cmd", GET_LIVESTREAM_STATUS);
                        break;
                    case MSG_START_CONNECT:
                        // Connects from the worker thread and returns before any send.
                        mClient.connect();
                        return;
                    case MSG_SET_LOCATION_INFORMATION:
                        Log.d(TAG, "bundle:" + bundle);
                        if(null != bundle){
                            messageject.put("cmd", SET_LOCATION_INFORMATION);
                            messageject.put(KEY_LOCATION_LATITUDE, bundle.getDouble(KEY_LOCATION_LATITUDE));
                            messageject.put(KEY_LOCATION_LONGITUDE, bundle.getDouble(KEY_LOCATION_LONGITUDE));
                        }
                        break;
                    default:
                        // The device receives just the cookie and cmd "null".
                        messageject.put("cmd", NULL_CMD);
                        break;
                }
            } catch (JSONException e){
                e.printStackTrace();
                return;
            }

            Log.d(TAG, "SendMessage to Device : " + messageject.toString());
            try {
                // send throws before the socket opens or after it closes; the command is then
                // dropped and its callback stays registered.
                mClient.send(messageject.toString());
            } catch (WebsocketNotConnectedException ex){
                ex.printStackTrace();
            }
            return;
        }
    }

    public int disconnect(){
        // close returns before the socket is closed; onClose then quits the worker thread and
        // notifies both listeners. Always returns 0.
        this.close();
        return 0;
    }

    private void addOnWebsocketMessageCallback(int cookie, DeviceMessageCallback callback){
        // Called from the worker thread while lookups run on the delivery thread, hence the lock.
        synchronized (mOnWebsocketMessageCallbackList){
            mOnWebsocketMessageCallbackList.put(cookie, callback);
        }
    }

    private void removeOnWebsocketMessageCallback(int cookie){
        // Runs on the main thread after the callback, under the same lock as lookups.
        synchronized (mOnWebsocketMessageCallbackList){
            mOnWebsocketMessageCallbackList.remove(cookie);
        }
    }
}
