package com.pelvevan.vpailib.vpaiinterface;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * App scans specified path, and report to App. To Use: <br/>
 * 1. Implement {@link Callback}, and registerCallback<br/>
 * 2. startMediaDirScanReq after registerCallback, call {@link #unregisterCallback(Callback)} and
 * {@link #unregisterAllCallback()} when you need <br/>
 * 3. If you need cancel scan, call {@link #onDestroy()},it will cancel previous reqs
 *
 */
public final class MediaDirScanner {
    private static final String TAG = "MediaDirScan";
    private static final boolean DEBUG = false;

    static {
        Log.v(TAG, "before  loadLibrary scanner");
        System.loadLibrary("vpaiscanner");
        Log.v(TAG, "loadLibrary ok");
        // Native call, so it must follow loadLibrary. It runs once at class load, before any
        // request: 100 * 1024 = 102400 bytes.
        nativeSetMinSize(100 * 1024);// filter files less than 100KB.
    }

    static final int FILE_STRING = 2;

    static final int DIR_STRING = 1;
    /**
     * scan file type
     */
    public static final int IMAGE_JPEG_TYPE = 1 << 0;
    public static final int AUDIO_TYPE = 1 << 1;
    public static final int VIDEO_MP4_TYPE = 1 << 2;

    /**
     * app can set env: Vpai_MediaDirScanner == "path1:path2:path3" system path
     */
    private static final String ENV_SECONDARY_STORAGE = "Vpai_MediaDirScanner";

    private static ArrayList<User> userList = new ArrayList<User>();

    private static WorkThread sScanThread;

    /**
     * id of the latest request started by {@link #startMediaDirScanReq(Callback, int)}
     */
    private static int sReqSequenceId;

    private static final LinkedList<Callback> sCallbackList = new LinkedList<Callback>();

    /**
     * The Class User stores a path to scan.
     */
    private static class User {
        private String userName;

        public User(String pUserName) {
            userName = pUserName;
        }

        public String getUserName() {
            return userName;
        }
    }

    public static void registerCallback(Callback cb) {
        // Duplicate registration is ignored, so a callback receives each event once.
        synchronized (sCallbackList) {
            if (!sCallbackList.contains(cb)) {
                sCallbackList.add(cb);
                Log.d(TAG, "sCallbackList add" + cb);
            }
        }
    }

    public static void unregisterCallback(Callback cb) {
        synchronized (sCallbackList) {
            sCallbackList.remove(cb);
        }
    }

    public static void unregisterAllCallback() {
        synchronized (sCallbackList) {
            sCallbackList.clear();
        }
    }

    private static Callback[] snapshotCallbacks() {
        synchronized (sCallbackList) {
            return sCallbackList.toArray(new Callback[sCallbackList.size()]);
        }
    }

    public static boolean checkFileExists(String filePath) {
        return new File(filePath).exists();
    }

    /**
     * Start scanning the external storage directory and the paths listed in
     * {@link #ENV_SECONDARY_STORAGE} on the work thread. The registered callbacks receive
     * {@link Callback#onScanStart()}, {@link Callback#onNewMediaFolder()},
     * {@link Callback#onNewMediaFile(String, int)} and {@link Callback#onScanFinished()}.
     * param type current, it can be {@link #IMAGE_JPEG_TYPE},{@link #AUDIO_TYPE} or
     * {@link #VIDEO_MP4_TYPE}
     * 
     * @return req id
     */
    public static int startMediaDirScanReq(Callback cb, int type) {
        registerCallback(cb);
        if (sScanThread == null) {
            sScanThread = new WorkThread("MediaDirScanner");
            sScanThread.start();
        }
        Log.d(TAG, "startMediaDirScanReq");
        File file = Environment.getExternalStorageDirectory();
        // The same list instance is stored by every MediaScanReq, so clearing and refilling it
        // here also changes the paths a queued request scans once it runs.
        userList.clear();
        userList.add(new User(file.getAbsolutePath()));

        String modeStr = System.getenv(ENV_SECONDARY_STORAGE);
        if (!TextUtils.isEmpty(modeStr)) {
            // Segments are used as given. An empty segment such as in "a::b" adds an empty path,
            // while trailing colons are dropped by split.
            String[] pathArray = modeStr.split(":");
            for (String path : pathArray) {
                userList.add(new User(path));
            }
        }

        Log.i(TAG, "MediaDirScanner will scan these path:");
        for (User user : userList) {
            Log.i(TAG, user.getUserName());
        }
        Log.i(TAG, "End scan path");

        // Pre-increment makes ids start at 1. A newer request supersedes older ones: only the
        // latest id gets folder events and onScanFinished.
        sScanThread.addReq(new MediaScanReq(userList, ++sReqSequenceId, type));
        return sReqSequenceId;
    }

    public static void onDestroy() {

        if (sScanThread != null) {
            sScanThread.exit();
        }
        unregisterAllCallback();
        if (sScanThread != null) {
            sScanThread.cancelReqsList();
        }
        // Cleared so the next startMediaDirScanReq creates and starts a fresh WorkThread.
        sScanThread = null;
        // onDestroy cancels by the latest request id, while MediaScanReq.cancel passes 0.
        nativeCancelScanDir(sReqSequenceId);
    }

    /**
     * Callback when scan progress
     */
    public interface Callback {
        public void onScanStart();

        public void onScanFinished();

        public void onNewMediaFolder();

        public void onNewMediaFile(String filePath, int type);

    }

    private static final class MediaScanReq implements WorkReq {
        ArrayList<User> mArgument;
        private int mReqSeqId;
        private int type;

        MediaScanReq(ArrayList<User> argument, int reqSeqId, int type) {
            mArgument = argument;
            mReqSeqId = reqSeqId;
            this.type = type;
        }

        @Override
        public void execute() {
            try {
                Log.d(TAG, "mReqSeqId:" + mReqSeqId + "...type:" + type);
                for (Callback cb : snapshotCallbacks()) {
                    cb.onScanStart();
                }
                nativeScanDir(mArgument, mReqSeqId, type);
            } catch (Exception e) {
                Log.d(TAG, "scanDir error", e);
            } finally {
                // notify only for the latest request
                if (sReqSequenceId == mReqSeqId) {
                    for (Callback cb : snapshotCallbacks()) {
                        cb.onScanFinished();
                    }
                }
            }
        }

        @Override
        public void cancel() {
            // JNI function
            nativeCancelScanDir(0);
        }
    }

    /**
     * native func
     */
    public native static void nativeScanDir(Object path, int reqSeqId, int type);

    public native static void nativeCancelScanDir(int reqSeqId);

    public native static void nativeSetMinSize(int minSize);

    /**
     * C++ callback
     * 
     * @param msgType :
     *            <li>1 folder</li> <li>2 file</li>
     * @param msgID : request id
     * @param type : media type of the file
     * @param item : file path
     */
    private static void postEventFromNative(int msgType, int msgID, int type, String item) {

        // Folder events are filtered by request id. File events below are delivered whatever msgID
        // is, including for outdated requests.
        if (msgType == DIR_STRING) {
            // ignore folders reported for an outdated request
            if (msgID == sReqSequenceId) {
                for (Callback cb : snapshotCallbacks()) {
                    cb.onNewMediaFolder();
                }
            }
        } else if (msgType == FILE_STRING) {
            for (Callback cb : snapshotCallbacks()) {
                cb.onNewMediaFile(item, type);
            }
        }
    }
}
