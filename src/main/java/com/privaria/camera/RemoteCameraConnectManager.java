/*
 * Keeps one process-wide manager that owns the current camera device, reconnects it after a loss
 * and ties an update manager to each live connection. Callers build it with create, then pass a
 * device to connectCurDevice, and the manager registers itself as that device's connection
 * listener. onDeviceConnectionChanged then drives the rest: a connect builds a fresh UpdateManager
 * and, for non-USB devices, sends the UI language and sets a crash-report scene tag from the
 * module name; a disconnect schedules a retry through mHandler. Custom device commands go to the
 * update manager's handler, and destory tears everything down.
 */
package com.privaria.camera;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;
import com.privaria.device.DeviceInfo;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.device.VPaiDeviceConnectionListener;
import com.privaria.gallery.FileInfo;
import com.privaria.update.UpdateManager;
import com.privaria.util.Util;
import com.privaria.util.WifiHideAPI;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RemoteCameraConnectManager implements
        VPaiDeviceConnectionListener {


    public interface OnRemoteFileListChange {
        public void onRemoteFileListChange(int folder, List<FileInfo> files);

        public void onDeleteFileResponse(int handle);
    }

    public interface OnRemoteUpdateCallback {
        public void onUpgradeDeviceRespone(String respone);

    }

    private static final String TAG = "VPaiDeviceManager";

    /**
     * Held for the manager's whole lifetime and used for Wi-Fi checks, resources and the update
     * manager.
     */
    private Context mContext;
    private UpdateManager mUpdateManager;

    // connect to vpai devices
    private VPaiDevice mCurDevice; // current device;
    /**
     * Kept from the last connect call so a scheduled retry reconnects with the same media
     * listener.
     */
    private MediaPortListener mMediaListener;

    /**
     * Replaced by each create call and set to null by destory.
     */
    private static RemoteCameraConnectManager sIns;

    private static final int MSG_RESTART_CONNECT = 1;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the manager, so
     * retries run on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_RESTART_CONNECT: {
                    // Drops any other queued retry so at most one stays pending.
                    mHandler.removeMessages(MSG_RESTART_CONNECT);
                    // Reconnects only once Wi-Fi is up; otherwise it re-arms itself every 10000
                    // ms, polling until the network returns.
                    if (WifiHideAPI.isWifiNetworkConnected(mContext)) {
                        if (mCurDevice != null
                                && mMediaListener != null) {
                            // Retries pass listenConnect as false, unlike the caller's first
                            // connect, which may pass true.
                            connectCurDevice(mCurDevice, false, mMediaListener);
                        }
                    } else {
                        mHandler.sendEmptyMessageDelayed(MSG_RESTART_CONNECT,
                                10000);
                    }
                }
                break;
            }
        }
    };

    /**
     * Static and shared by all instances; filled by create.
     */
    private static HashMap<Integer, String> mBuglyCrashReportTagList = new HashMap<Integer, String>();

    public static VPaiDevice curDevice() {
        return sIns != null ? sIns.mCurDevice : null;
    }

    public static void create(Context ctx) {
        sIns = new RemoteCameraConnectManager(ctx);

        // Repeated create calls put the same keys again, so the map keeps the same four entries.
        mBuglyCrashReportTagList.put(35881, "VTS8641");
        mBuglyCrashReportTagList.put(35882, "VTS8641C");
        mBuglyCrashReportTagList.put(35883, "smalleye");
        mBuglyCrashReportTagList.put(40654, "V760");

    }

    /**
     * Matches the product name case-insensitively against the values; for example "v760" returns
     * 40654, while an unknown or null name falls through to 35881.
     */
    public static int findBuglyCrashReportTag(String prodName) {
        Iterator iter = mBuglyCrashReportTagList.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            int key = (Integer) entry.getKey();
            String val = (String) entry.getValue();
            if (val != null && val.equalsIgnoreCase(prodName)) {
                return key;
            }
        }
        return 35881;
    }

    public static RemoteCameraConnectManager instance() {
        return sIns;
    }

    /**
     * Clears the instance even when it was already null, so curDevice() returns null afterwards.
     */
    public static void destory() {
        Log.d(TAG, " destory()");
        if (sIns != null)
            sIns.finish();
        sIns = null;
    }

    private RemoteCameraConnectManager(Context context) {
        this.mContext = context;
    }

    public void finish() {
        // Pending retries are cancelled first so the handler cannot reconnect a device being
        // closed; mCurDevice itself is left set.
        mHandler.removeMessages(MSG_RESTART_CONNECT);
        if (mUpdateManager != null) {
            mUpdateManager.destory();
            mUpdateManager = null;
        }
        if (mCurDevice != null) {
            mCurDevice.close();
        }
    }

    /**
     * connListener is registered only if the control link is already up right after the connect
     * call; otherwise it is never registered.
     */
    public void connectCurDevice(final VPaiDevice device, boolean listenConnect, final MediaPortListener mediaListener,
            VPaiDeviceConnectionListener connListener) {
        connectCurDevice(device, listenConnect, mediaListener);
        if (connListener != null) {
            if (mCurDevice != null && mCurDevice.isCtrlConnect()) {
                Log.d(TAG, "registerConnCallback");
                mCurDevice.registerConnCallback(connListener);
            }
        }
    }

    /**
     * The previous device is closed only when switching to a different object, so reconnecting the
     * same device does not close it. Any exception is logged and swallowed, and mCurDevice may
     * already point to the new device by then.
     */
    public void connectCurDevice(final VPaiDevice device, boolean listenConnect, final MediaPortListener mediaListener) {
        try {
            mMediaListener = mediaListener;
            /**
             * connect to new device
             */
            if (mCurDevice != null && mCurDevice != device) {
                mCurDevice.close();
            }

            mCurDevice = device;
            if (mCurDevice != null) {
                mCurDevice.connectDevice(this, mediaListener, listenConnect);
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception:" + e);
        }
    }


    @Override
    public void onDeviceConnectionChanged(VPaiDevice device, DeviceInfo info) {
        Log.i(TAG, "onDeviceConnectionChanged " + device + ",ok=" + (info != null));
        // Events from any device other than the current one, such as one replaced earlier, are
        // ignored.
        if (mCurDevice != null && mCurDevice == device) {
			 /*
			  * release the previous update manager on every connection change
			  */
            if (mUpdateManager != null) {
                mUpdateManager.destory();
                mUpdateManager = null;
            }
            // Non-null info marks a completed connection; null marks a loss.
            if (info != null) {
                mUpdateManager = new UpdateManager(mContext, mCurDevice);
                if (!mCurDevice.isUSBDevice()) {
                    String lang = mContext.getResources().getConfiguration().locale.getLanguage();
                    // An empty locale language falls back to "en" before it is sent to the device.
                    if (lang.isEmpty()) {
                        lang = "en";
                        Log.d(TAG, "set defaute language en");
                    }
                    mCurDevice.setLanguage(lang, null);

                    // The crash-report scene tag follows the connected module; unknown modules get
                    // the default tag.
                    int tag = findBuglyCrashReportTag(info.module);
                    CrashReport.setUserSceneTag(mContext, tag);
                }
            } else {
                // device disconnect, try reconnet
                mHandler.removeMessages(MSG_RESTART_CONNECT);
                // Schedules the first retry 10000 ms after the loss; the handler keeps polling
                // from there.
                mHandler.sendEmptyMessageDelayed(MSG_RESTART_CONNECT, 10000);
            }

        } else
            Log.i(TAG, "onCtrlConnection ignore:" + mCurDevice);
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo devInfo) {
    }

    public void refreshDownloadingFileList() {
    }

    /**
     * The first payload int is logged only when at least 4 bytes arrive; forwarding needs an
     * update manager and at least 8 bytes.
     */
    public void onDeviceCustomCommand(byte cmdId, byte[] param) {
        String debugMsg = String.format(
                "onCustomCommand cmd %d, payload[0]= %d", cmdId,
                param.length >= 4 ? Util.bytes2Int(param, 0) : 0);

        if (mUpdateManager != null && param.length >= 8) {
            //debug
            debugMsg += String.format(", payload[1]=%d",
                    Util.bytes2Int(param, 4));
            Log.d(TAG, debugMsg);

            Handler handler = mUpdateManager.getUpgradeHandler();

            if (handler != null) {

                switch (cmdId) {
                    // Only command id 80 is forwarded, sent as message what 1006 with the command
                    // id in arg1 and the raw bytes under "payload".
                    case 80:
                        Message msg = new Message();
                        msg.what = 1006;
                        msg.arg1 = cmdId;
                        Bundle data = new Bundle();
                        data.putByteArray("payload", param);
                        msg.setData(data);

                        handler.sendMessage(msg);
                        break;
                }


            }
        }
    }

}
