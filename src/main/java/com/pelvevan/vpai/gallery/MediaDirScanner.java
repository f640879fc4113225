/*
 * Static front end to a native directory scanner. startMediaDirScanReq registers the caller's
 * callback and collects the primary external storage plus any SECONDARY_STORAGE directories. It
 * then queues a MediaScanReq, tagged with a new sequence id, on a work thread started on first
 * use. Native code reports folders and files through postEventFromNative, and callbacks are always
 * called over a copy taken under the list's lock. The sequence id marks stale scans: finish and
 * folder events fire only for the newest id, and file events pass the id on. onDestroy tears down
 * the thread and callbacks, so a later start creates a fresh thread.
 */
package com.pelvevan.vpai.gallery;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.pelvevan.common.util.WorkReq;
import com.pelvevan.common.util.WorkThread;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public final class MediaDirScanner {
    private static final String TAG = "MediaDirScan";
    private static final boolean DEBUG = false;
    private static final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";

    private static WorkThread sScanThread;

    private static final LinkedList<Callback> sCallbackList;
    /**
     * Incremented by each start request; compared with a request's own id to tell whether a newer
     * scan has been queued.
     */
    private static int sReqSequenceId;

    // Event types reported by native code through postEventFromNative
    static final int DIR_STRING = 1;
    static final int FILE_STRING = 2;

    private static ArrayList<User> userList = new ArrayList<User>();

    static {
        Log.v(TAG, "before  loadLibrary scanner");
        System.loadLibrary("vpaiscanner");
        Log.v(TAG, "loadLibrary ok");
        // Passes 500 << 10, that is 512000, to the native scanner when the class loads.
        nativeSetMinSize(500 << 10);
        sCallbackList = new LinkedList<Callback>();
    }

    private static class User {

        public User(String userName) {
            this.userName = userName;
        }

        private String userName;

        public String getUserName() {
            return userName;
        }
    }

    private static final class MediaScanReq implements WorkReq {
        private int mReqSeqId;
        ArrayList<User> mArgument;

        MediaScanReq(ArrayList<User> argument, int reqSeqId) {
            // The caller hands in a copy, so later clears of userList do not change a queued
            // request.
            mArgument = argument;
            mReqSeqId = reqSeqId;
        }

        @Override
        public void execute() {
            try {
                Log.d(TAG, "mReqSeqId:" + mReqSeqId);
                // Scan start is reported for every request, even one already superseded.
                for (Callback cb : snapshotCallbacks()) {
                    cb.onScanStart();
                }
                nativeScanDir(mArgument, mReqSeqId);
            } catch (Exception e) {
                Log.d(TAG, "scanDir error", e);
            } finally {
                // Finish is reported only if no newer request was started meanwhile, including
                // after an exception.
                if (sReqSequenceId == mReqSeqId) {
                    for (Callback cb : snapshotCallbacks()) {
                        cb.onScanFinished();
                    }
                }
            }
        }

        @Override
        public void cancel() {
            nativeCancelScanDir(0);
        }
    }

    public static void registerCallback(Callback cb) {
        synchronized (sCallbackList) {
            // A callback already registered is not added twice.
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

    private static ArrayList<Callback> snapshotCallbacks() {
        synchronized (sCallbackList) {
            // Iterating over a copy lets callbacks register or unregister while events are being
            // delivered.
            return new ArrayList<Callback>(sCallbackList);
        }
    }

    public static boolean checkFileExists(String path) {
        return new File(path).exists();
    }

    public static int startMediaDirScanReq(Callback cb) {
        registerCallback(cb);

        // Created lazily and again after onDestroy has set it to null.
        if (sScanThread == null) {
            sScanThread = new WorkThread("MediaDirScanner");
            sScanThread.start();
        }
        Log.d(TAG, "startMediaDirScanReq");

        File externalDir = Environment.getExternalStorageDirectory();
        // The path list is rebuilt on every request, with primary external storage first.
        userList.clear();
        userList.add(new User(externalDir.getAbsolutePath()));

        String secondaryDirsStr = System.getenv(ENV_SECONDARY_STORAGE);
        if (!TextUtils.isEmpty(secondaryDirsStr)) {           
            // SECONDARY_STORAGE holds colon-separated paths; each becomes its own scan root.
            String[] v = secondaryDirsStr.split(":");
            for (String sec : v) {
                User sdcard = new User(sec);
                userList.add(sdcard);
            }
        }
        
        Log.i(TAG,"MediaDirScanner will scan these path:");
        for(User i:userList)
        	Log.i(TAG, i.getUserName());
        Log.i(TAG,"End scan path");
        
        // Increments the id before queuing, so the returned value is the id of this request.
        sScanThread.addReq(new MediaScanReq(new ArrayList<User>(userList), ++sReqSequenceId));
        return sReqSequenceId;
    }

    public static void onDestroy() {
        if (sScanThread != null) {
            // Exits the thread and empties the callbacks before cancelling queued requests, so
            // none are notified during teardown.
            sScanThread.exit();
        }
        unregisterAllCallback();
        if (sScanThread != null) {
            sScanThread.cancelReqsList();
        }
        sScanThread = null;

        nativeCancelScanDir(sReqSequenceId);
    }

    public static native void nativeCancelScanDir(int reqSeqId);

    public static native void nativeScanDir(Object argument, int reqSeqId);

    public static native void nativeSetMinSize(int minSize);

    // Called from native code while scanning
    private static void postEventFromNative(int objtype, int dirOrFile, int reqSeqId, String path) {
        // Folder events are dropped for stale ids; file events go to every callback together with
        // their id.
        if (objtype == DIR_STRING) {
            if (reqSeqId == sReqSequenceId) {
                for (Callback cb : snapshotCallbacks()) {
                    cb.onNewMediaFolder();
                }
            }
        } else if (objtype == FILE_STRING) {
            for (Callback cb : snapshotCallbacks()) {
                cb.onNewMediaFile(path, reqSeqId);
            }
        }
    }

    public interface Callback {
        public void onScanStart();

        public void onScanFinished();
        public void onNewMediaFolder();
        public void onNewMediaFile(String name, int reqSeqId);
    }
}
