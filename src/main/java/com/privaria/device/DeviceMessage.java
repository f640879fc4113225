/*
 * Defines the command names, result codes and flags used in messages with a media device, and
 * parses the device's JSON replies into result objects. parse reads a general reply that must
 * carry "action" or "cmd". parseTakePictureResult reads a picture reply that must carry "cmd" and
 * also keeps the file name and flag. Both parsers return null and log under one tag when the input
 * is null, the required key is missing or the JSON is malformed, so callers must check for null.
 * Code groups reuse the same numbers with different meanings, so a code has to be read against the
 * group its command belongs to.
 */
package com.privaria.device;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceMessage {
    /**
     * Log tag that both parsers use for every failure they report.
     */
    private static final String TAG = "Vpai_DeviceMessage";
    
    // message definition
    /** get live video stream status */
    public static final String MSG_MEDIA_GET_LIVESTREAM_STATUS = "getLivestreamStatus";
    /** start live video stream */
    public static final String MSG_MEDIA_START_LIVESTREAM = "startLivestream";
    /** stop live video stream */
    public static final String MSG_MEDIA_STOP_LIVESTREAM = "stopLivestream";
    /** start camera preview */
    public static final String MSG_MEDIA_START_PREVIEW = "startPrv";
    /** stop camera preview */
    public static final String MSG_MEDIA_STOP_PREVIEW = "stopPrv";
    /** start recording */
    public static final String MSG_MEDIA_START_RECORD = "startRec";
    /** stop recording */
    public static final String MSG_MEDIA_STOP_RECORD = "stopRec";
    /** toggle recording */
    public static final String MSG_MEDIA_TOGGLE_RECORD = "toggleRec";
    /** get file video info */
    public static final String MSG_MEDIA_VIDEO_INFO = "videoInfo";
    /** seek */
    public static final String MSG_MEDIA_SEEK = "seek";
    /** take picture */
    public static final String MSG_MEDIA_TAKE_PICTURE = "takePic";
    /** taking picture */
    public static final String MSG_MEDIA_TAKING_PICTURE = "takingPic";
    /** set resolution */
    public static final String MSG_MEDIA_SET_RESOLUTION = "setResolution";
    /** set video config */
    public static final String MSG_MEDIA_SET_VIDEO_CONFIG = "setVideoConfig";
    public static final String MSG_MEDIA_SET_LOCATION_INFORMATION = "setLocation";
    public static final String MSG_MEDIA_TOAST_CMD = "toastcommand";
    /** live stream status command */
    public static final String MSG_MEDIA_LIVESTREAM_STATUS_CMD = "livestreamstatus";
    /** sync time command */
    public static final String MSG_CTRL_SYNC_TIME = "synctime";
    /** device update command */
    public static final String MSG_DEVICE_UPDATE = "update";
    /** enable/disable audio recording */
    public static final String MSG_MEDIA_AUDIO_ON = "audio";
    
    public static final String MSG_DEVICE_SHUTDOWN_TIME = "deviceShutdownTime";

    /**
     * Media codes use zero for success and negative numbers for failures: -1 to -3 for storage and
     * start state, -10 to -13 for sources and encoders, -20 for FFmpeg and -100 for unknown.
     */
    public static final int ERR_CODE_MEDIA_NO_ERROR = 0;
    /**
     * audio / video source and encoder errors
     */
    public static final int ERR_CODE_MEDIA_VIDEO_SOURCE_ERROR = -10;
    public static final int ERR_CODE_MEDIA_VIDEO_ENCODER_ERROR = -11;
    public static final int ERR_CODE_MEDIA_AUDIO_SOURCE_ERROR = -12;
    public static final int ERR_CODE_MEDIA_AUDIO_ENCODER_ERROR = -13;

    public static final int ERR_CODE_MEDIA_ALREADY_START = -2;
    public static final int ERR_CODE_MEDIA_NOT_START = -3;
    public static final int ERR_CODE_MEDIA_STORAGE_ERROR = -1;
    public static final int ERR_CODE_MEDIA_FFMPEG_ERROR = -20;
    public static final int ERR_CODE_MEDIA_UNKOWN_ERROR = -100;    

    /**
     * Control-point codes count upward from zero, unlike the media codes. The last one, 8, is also
     * the value both parsers store when a reply has no "ret", so a missing "ret" reads as a
     * failure rather than a success.
     */
    public static final int ERR_CODE_CTRLPOINT_NO_ERROR          = 0;
    public static final int ERR_CODE_CTRLPOINT_STORAGE_ERROR     = 1;
    public static final int ERR_CODE_CTRLPOINT_SYSTEM_ERROR      = 2;
    public static final int ERR_CODE_CTRLPOINT_MEMORY_ERROR      = 3;
    public static final int ERR_CODE_CTRLPOINT_MESSAGE_ERROR     = 4;
    public static final int ERR_CODE_CTRLPOINT_NETWORK_ERROR     = 5;    
    public static final int ERR_CODE_CTRLPOINT_SERVER_ERROR      = 6;
    public static final int ERR_CODE_CTRLPOINT_REGISTERED_BEFORE = 7;
    public static final int ERR_CODE_CTRLPOINT_UNKOWN_ERROR      = 8;
    
    /**
     * Update states are zero or positive, while the one update error, -110, is negative, so the
     * sign alone separates progress from failure.
     */
    public static final int DEVICE_UPDATE_NO_ERROR = 0;
    public static final int DEVICE_UPDATE_PROGRESS = 1;
    public static final int DEVICE_UPDATE_FINISH = 2;

    public static final int DEVICE_UPDATE_ERROR_NO_ADDR = -110;
    
    /**
     * -1 is the value parseTakePictureResult stores when a reply has no "flag", which keeps "not
     * reported" apart from a reported 1 (no SD card).
     */
    public static final int TAKEPIC_FLAG_NONE = -1;
    public static final int TAKEPIC_FLAG_NO_SDCARD = 1;
    
    // error code from device for recording
    /* not enough storage */
    public static final int MEDIA_RECORDER_ERROR_STORAGE_NOT_ENOUGH = -4;
    /**
     * The four encoder and source codes alias the media codes, so both groups agree on -10 to -13.
     * The other recorder codes do not line up: -1 here means already started, while in the media
     * group -1 is a storage error.
     */
    public static final int MEDIA_RECORDER_ERROR_AUDIO_ENCODER = ERR_CODE_MEDIA_AUDIO_ENCODER_ERROR;
    public static final int MEDIA_RECORDER_ERROR_VIDEO_ENCODER = ERR_CODE_MEDIA_VIDEO_ENCODER_ERROR;
    public static final int MEDIA_RECORDER_ERROR_AUDIO_SOURCE  = ERR_CODE_MEDIA_AUDIO_SOURCE_ERROR;
    public static final int MEDIA_RECORDER_ERROR_VIDEO_SOURCE  = ERR_CODE_MEDIA_VIDEO_SOURCE_ERROR;
    /* recording time is too short */
    public static final int MEDIA_RECORDER_ERROR_TOO_SHORT = -5;
    public static final int MEDIA_RECORDER_ERROR_STORAGE  = -3;
    public static final int MEDIA_RECORDER_LOW_BATTERY    = -40;
    public static final int MEDIA_RECORDER_ERROR_ALREADY_START  = -1;
    public static final int MEDIA_RECORDER_ERROR_NOT_START  = -2;
    public static final int MEDIA_RECORDER_ERROR_UNKNOWN = -100;
    public static final int MEDIA_RECORDER_ERROR_NO_ERROR = 0;
    public static final int MEDIA_RECORDER_ERROR_FFMPEG = -30;
    
    /**
     * The seek code -20 has the same value as ERR_CODE_MEDIA_FFMPEG_ERROR, so the command that
     * produced it decides which one is meant.
     */
    public static final int MEDIA_RECORDER_ERROR_SEEK = -20;
    public static final int MEDIA_RECORDER_ERROR_SEEK_MISS_FILE = -21;
    
    public static final int MEDIA_RECORDER_ERROR_NO_AUTHORIZATION = -101;
    
    /**
     * {
     *      "action": "takePic",
     *      "cookie": 3,
     *      "ret": 0,
     *      "progress": 0
     * }
     */
    public static class DeviceMessageResult {
        /**
         * After parse succeeds, at least one of action and cmd is non-null. parseTakePictureResult
         * sets only cmd, so action stays null there.
         */
        public String action;
        public String cmd;
        // error code
        public int ret = -1;
        /**
         * Set to -1 by both parsers when the reply has no "cookie".
         */
        public int cookie;
        /**
         * Only parse sets this, with 0 when the key is absent.
         */
        public int progress;
    }
    
    /**
     * {
     *      "cmd": "takePic",
     *      "cookie": 3,
     *      "ret": 0,
     *      "filename": "20120101_123456.jpg",
     *      "flag":0/1
     * }
     */
    public static class TakePictureResult extends DeviceMessageResult {
        /**
         * Holds the reply's "filename" value as sent, for example "20120101_123456.jpg", or null
         * when the key is missing.
         */
        public String url;
        public int flag;
    }

    /**
     * Receives a result as a raw string, which is the form that parse and parseTakePictureResult
     * accept.
     */
    public static interface DeviceMessageCallback {
        public void onMessageResult(String result);
    }

    /**
     * Builds the result in a local object and assigns it to result only after every check passes,
     * so any early exit or JSONException still returns null.
     */
    public static DeviceMessageResult parse(String msg) {
        DeviceMessageResult result = null;
        if (msg == null) {
            return result;
        }

        try {
            JSONObject jsonObj = new JSONObject(msg);
            if (jsonObj == null) {
                Log.e(TAG, "invalid message: " + msg);
                return result;
            }

            DeviceMessageResult dmr = new DeviceMessageResult();
            dmr.action = jsonObj.optString("action", null);
            dmr.cmd  = jsonObj.optString("cmd", null);
            // The reply is rejected only when both keys are missing. {"cmd":"startRec","ret":0}
            // passes with action null and cookie -1.
            if((dmr.action == null)&&(dmr.cmd == null)) {
                Log.e(TAG, "no action field: " + msg);
                return result;
            }

            dmr.cookie = jsonObj.optInt("cookie", -1);
            dmr.progress = jsonObj.optInt("progress", 0);
            dmr.ret = jsonObj.optInt("ret", ERR_CODE_CTRLPOINT_UNKOWN_ERROR);
            result = dmr;
        } catch (JSONException ex) {
            Log.e(TAG, "JSONException: " + ex.getMessage() + ", raw message: " + msg);
        }
        return result;
    }

    /**
     * Works like parse but fills TakePictureResult fields and does not read "progress".
     */
    public static TakePictureResult parseTakePictureResult(String msg) {
        TakePictureResult result = null;
        if (msg == null) {
            return result;
        }

        try {
            JSONObject jsonObj = new JSONObject(msg);
            if (jsonObj == null) {
                Log.e(TAG, "invalid message: " + msg);
                return result;
            }

            TakePictureResult dmr = new TakePictureResult();
            dmr.cmd  = jsonObj.optString("cmd", null);
            // Only "cmd" is accepted here, so a reply keyed by "action" alone returns null from
            // this parser, even though parse would accept it.
            if(dmr.cmd == null) {
                Log.e(TAG, "no action field: " + msg);
                return result;
            }

            dmr.cookie = jsonObj.optInt("cookie", -1);
            dmr.ret = jsonObj.optInt("ret", ERR_CODE_CTRLPOINT_UNKOWN_ERROR);
            dmr.url = jsonObj.optString("filename", null);
            dmr.flag = jsonObj.optInt("flag", TAKEPIC_FLAG_NONE);
            result = dmr;


        } catch (JSONException ex) {
            Log.e(TAG, "JSONException: " + ex.getMessage() + ", raw message: " + msg);
        }
        return result;
    }    
}
