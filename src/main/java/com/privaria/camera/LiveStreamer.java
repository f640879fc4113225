/*
 * Turns recorder start, stop and status requests into JSON replies for a device message channel,
 * and tracks a three-state live status. Each public command first stores its DeviceMessageCallback
 * under a command code, then asks the recorder to act. MyListener, passed to startRecording, later
 * reports results, and feedbackRecorderInfo builds the JSON and finds the stored callback by that
 * code. mStatus is moved by the listener and read by the status query, and each change also goes
 * to the optional StreamerStatusCb.
 */
package com.privaria.camera;

import android.util.Log;

import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.RecorderStatusListener;
import com.privaria.device.DeviceMessage.DeviceMessageCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records through FlexibleRecorder and reports it as a live stream: the result of each command
 * goes back as JSON to the device message callback stored for it, and status changes go to
 * StreamerStatusCb.
 */
public class LiveStreamer extends FlexibleRecorder {
    private final String TAG = "LiveStreamer";
    /**
     * Recording time, in milliseconds, that must be strictly exceeded before the status moves from
     * 0 to 1.
     */
    private final int RTMP_LIVE_MESSAGE_DELAY_TIME_MS = 5000;
    /**
     * These command codes are the keys into mDeviceMessageCallbackList and also pick the cmd name
     * in feedbackRecorderInfo.
     */
    private final int MSG_START_LIVESTREAM       = 0;
    private final int MSG_STOP_LIVESTREAM        = 1;
    private final int MSG_GET_LIVESTREAM_STATUS  = 2;

    private String mStreamId = null;
    private String mStreamTitle = null;
    private String mStreamPublishTime = null;

    // 2: stopped, 0: recording started, 1: live
    private int mStatus = 2;
    private StreamerStatusCb mStatusCallback = null;
    /**
     * Holds one callback per command code, so a second request for the same command replaces the
     * first and only the latest caller gets the reply.
     */
    private HashMap<Integer, DeviceMessageCallback> mDeviceMessageCallbackList = new HashMap<>();

    public interface StreamerStatusCb {
        void onLiveStreamStatusChanged(int status);
    }
    public void setStreamerStatusCb(StreamerStatusCb callback) {
        mStatusCallback = callback;
    }

    public void startStreaming(DeviceMessageCallback callback) {
        addDeviceMessageCallback(MSG_START_LIVESTREAM, callback);
        // The start reply is not sent here; it is sent when the listener's onStart fires with its
        // result.
        startRecording(new MyListener());
    }

    public void stopStreaming(DeviceMessageCallback callback) {
        addDeviceMessageCallback(MSG_STOP_LIVESTREAM, callback);
        // The stop reply is sent from MyListener.onStop, which carries the recorder's result as
        // ret.
        stopRecording();
    }

    public void getLivestreamStatus(DeviceMessageCallback callback) {
        addDeviceMessageCallback(MSG_GET_LIVESTREAM_STATUS, callback);
        // Replies at once with ret 0 and the current mStatus, calling the callback before this
        // method returns.
        feedbackRecorderInfo(MSG_GET_LIVESTREAM_STATUS, 0);
    }

    /**
     * These values go into every later reply; while they are null, org.json's put leaves the
     * streamid, title and publishtime keys out.
     */
    public void setLiveStreamingInfo(String streamId, String streamTitle, String streamPublishTime) {
        mStreamId = streamId;
        mStreamTitle = streamTitle;
        mStreamPublishTime = streamPublishTime;
        Log.d(TAG, "mStreamId:" + mStreamId
                + ",mStreamTitle:" + mStreamTitle
                + ",mStreamPublishTime:" + mStreamPublishTime);
    }

    private void feedbackRecorderInfo(int cmd, int ret) {
        JSONObject obj = new JSONObject();
        try {
            switch (cmd) {
                case MSG_START_LIVESTREAM:
                    obj.put("cmd", "startLivestream");
                    break;
                case MSG_STOP_LIVESTREAM:
                    obj.put("cmd", "stopLivestream");
                    break;
                case MSG_GET_LIVESTREAM_STATUS:
                    obj.put("cmd", "getLivestreamStatus");
                    obj.put("status", mStatus);
                    break;
                // An unknown code returns before anything is built or sent.
                default:
                    return;
            }
            obj.put("ret", ret);
            obj.put("streamid", mStreamId);
            obj.put("title", mStreamTitle);
            obj.put("publishtime", mStreamPublishTime);

            // If no callback is stored, the reply is dropped. A callback stays stored after use
            // and is called again by the next result for that command.
            DeviceMessageCallback cb = mDeviceMessageCallbackList.get(cmd);
            if(cb != null) {
                cb.onMessageResult(obj.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addDeviceMessageCallback(int cmd, DeviceMessageCallback callback) {
        synchronized (mDeviceMessageCallbackList) {
            mDeviceMessageCallbackList.put(cmd, callback);
        }
    }

    private void removeDeviceMessageCallback(int cmd) {
        synchronized (mDeviceMessageCallbackList) {
            mDeviceMessageCallbackList.remove(cmd);
        }
    }

    private class MyListener implements RecorderStatusListener {
        @Override
        public void onStart(int result, boolean autoMode) {
            Log.d(TAG, "Streamer onStart status = " + result);
            feedbackRecorderInfo(MSG_START_LIVESTREAM, result);
        }

        @Override
        public void onStop(int result, boolean autoMode) {
            Log.d(TAG, "Streamer onStop status = " + result);
            feedbackRecorderInfo(MSG_STOP_LIVESTREAM, result);
            // Only a real change is reported, so repeated stops notify the status callback once.
            if (mStatus != 2) {
                mStatus = 2;
                if (mStatusCallback != null)
                    mStatusCallback.onLiveStreamStatusChanged(mStatus);
            }
        }

        @Override
        public void onRecordingTime(long timeMs, boolean autoMode) {
            // The first time tick after a stop moves the status to 0, recording started.
            if(mStatus == 2) {
                mStatus = 0;
                if(mStatusCallback != null)
                    mStatusCallback.onLiveStreamStatusChanged(mStatus);
            }
            // Both steps can fire in one call: a first tick at 6000 ms reports 0 and then 1. A
            // first tick at 3000 ms reports only 0, and 1 follows when a later tick passes 5000.
            if (timeMs > RTMP_LIVE_MESSAGE_DELAY_TIME_MS
                    && mStatus == 0) {
                // report live only after 5s of recording
                mStatus = 1;
                if(mStatusCallback != null)
                    mStatusCallback.onLiveStreamStatusChanged(mStatus);
            }
        }

        /**
         * Info and errors are only logged; they neither change mStatus nor send a reply to any
         * callback.
         */
        @Override
        public void onInfo(String info, boolean autoMode) {
            Log.d(TAG, "Streamer onInfo " + info);
        }

        @Override
        public void onError(String errInfo, boolean autoMode) {
            Log.e(TAG, "Streamer onError " + errInfo);
        }
    }
}
