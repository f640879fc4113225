/*
 * Checks an update server for newer firmware for the connected camera or for devices stored in
 * VpaiDatabase. It downloads the firmware zip into Config.updateDir and then streams it to the
 * device over the websocket, passing progress to a UI handler. create() makes the single instance,
 * which starts two HandlerThreads and schedules the first server check on mHandler. Device reports
 * arrive through onDevicesInfo() and are matched against the database on the update thread, which
 * can lead to a confirmation dialog that opens UpgradeDeviceActivity. An upgrade uses
 * setUpgradeHandler(), then sendUpgradeDevice() to announce the file size, then
 * startUpgradeDevice() to send the data, with device replies handled in onUpgradeDeviceRespone().
 */
package com.pelvevan.vpai.update;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.pelvevan.vpai.Config;
import com.pelvevan.vpai.R;
import com.pelvevan.vpai.VpaiWebSocketClient;
import com.pelvevan.vpai.camera.CameraControlView;
import com.pelvevan.vpai.camera.RemoteCameraConnectManager;
import com.pelvevan.vpai.database.VpaiDatabase;
import com.pelvevan.vpai.util.HttpRequestManager;
import com.pelvevan.vpai.util.Util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with RemoteCameraConnectManager as the remote-update callback, so the device's
 * upgrade progress replies reach onUpgradeDeviceRespone().
 */
public class UpdateManager implements RemoteCameraConnectManager.OnRemoteUpdateCallback {

    private static final String TAG = "Vpai_UpdateManager";
    /**
     * What codes handled by mHandler: 11 checks every known device against the server, 12 rechecks
     * the device that is currently reporting, and 10 shows the firmware confirmation dialog.
     */
    private static final int MSG_START_CHECK_DEVICE_VPAISERVER = 11;
    private static final int MSG_CHECK_CUR_DEVICE_VPAISERVER = 12;
    private static final int MSG_SHOW_DOWNLOAD_DIALOG = 10;
    private static final String UPDATE_FILENAME = "/update_";
    /**
     * Devices reporting this version or lower are sent 61440 data bytes per packet instead of
     * WEBSOCKET_SENDBUF_LEN.
     */
    public final static int mOldVersion = 1766;

    private Context mContext;
    /**
     * mWorkHandler runs database matching and the upload loop, and mWorkWebHandler runs server
     * checks, firmware downloads and some database writes; being separate loopers, a running
     * download does not hold up an upload.
     */
    private HandlerThread mWorkThread;
    private Handler mWorkHandler;
    private HandlerThread mWorkWebThread;
    private Handler mWorkWebHandler;
    private VpaiDatabase mVpaiDb;
    /**
     * Set true once a firmware file is on disk, and set false when the device reports 100 percent.
     */
    private boolean mUpgradeFileHasReadied = false;
    /**
     * Checked by the download loop; when true the loop stops and the partial .tmp file is deleted
     * instead of renamed.
     */
    private boolean mCancel = false;
    /**
     * Changelog from the latest successful server reply, shared by all devices checked; accepting
     * the dialog passes this value to UpgradeDeviceActivity.
     */
    private String mChangelog;
    /**
     * Device that reported most recently, rebuilt by each onDevicesInfo(); sendUpgradeDevice() and
     * startUpgradeDevice() build the file name from its module, version and newversion, so a
     * device report must come first.
     */
    private DeviceInfo mDeviceInfo;
    private Dialog mDownloadFinishDlg;
    /**
     * Guards assignment of mDownloadFinishDlg between the dialog handler and close().
     */
    private Object mDownloadFinishDlgSyncLock = new Object();
    private static UpdateManager sIns;
    /**
     * Device timestamp and percent of the previous progress reply, used to estimate
     * mUploadInterval; startUpgradeDevice() resets both to zero.
     */
    private long mUploadStartTime = 0 ;
    /**
     * Estimated time per percent, sent as arg2 of 1004 messages; starts at 100, is set from the
     * file size when a non-USB upload begins, and is refined from device replies.
     */
    private int mUploadInterval = 100;
    private int mPercent = 0;
    private int mCookieNumber;
    /**
     * Send upgraded data cache size
     */
    public final static int WEBSOCKET_SENDBUF_LEN = (400 * 1024);

    /**
     * mHandler is created by its field initializer before this body runs, on the thread that calls
     * create(), so that thread needs a Looper. Both workers are started before anything posts to
     * them, and the first server check follows two seconds later.
     */
    private UpdateManager(Context context) {
        mContext = context;
        mWorkThread = new HandlerThread("Update Thread");
        mWorkThread.start();
        mWorkHandler = new Handler(mWorkThread.getLooper());

        mWorkWebThread = new HandlerThread("Web Thread");
        mWorkWebThread.start();
        mWorkWebHandler = new Handler(mWorkWebThread.getLooper());

        mVpaiDb = VpaiDatabase.getInstance(mContext);
        RemoteCameraConnectManager.instance().addOnRemoteUpdateCallback(this);
        mHandler.sendEmptyMessageDelayed(MSG_START_CHECK_DEVICE_VPAISERVER, 2000);
    }

    /**
     * Each call builds a new instance and overwrites sIns; an earlier instance's threads keep
     * running unless destory() was called first.
     */
    public static void create(Context context) {
        sIns = new UpdateManager(context);
    }

    /**
     * Returns null before create() and after destory().
     */
    public static UpdateManager instance() {
        return sIns;
    }

    /**
     * Closes the instance and clears sIns, so instance() returns null afterwards.
     */
    public static void destory() {
        if (sIns != null) {
            sIns.close();
            sIns = null;
        }
    }

    /**
     * Removes a queued download, unregisters the update callback, dismisses the dialog and then
     * quits both loopers.
     */
    private void close() {
        Log.d(TAG, "close()");
        if (mDownFirmwareThreadRunnable != null)
            mWorkHandler.removeCallbacks(mDownFirmwareThreadRunnable);
        mDownFirmwareThreadRunnable = null;

        if (RemoteCameraConnectManager.instance() != null)
            RemoteCameraConnectManager.instance().removeOnUpdateCallback(this);
        if (mDownloadFinishDlg != null) {
            if (mDownloadFinishDlg.isShowing()) {
                mDownloadFinishDlg.dismiss();
            }
            // Cleared under the same lock used when the dialog is created, so this does not
            // interleave with building a new dialog.
            synchronized(mDownloadFinishDlgSyncLock) {
                mDownloadFinishDlg = null;
            }
        }
        // quit() discards work still queued; a download or upload already inside run() continues
        // until it returns.
        mWorkThread.quit();
        mWorkWebThread.quit();
    }

    /**
     * Runs on the looper of the thread that called create(); every dialog is created and shown
     * here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_CHECK_DEVICE_VPAISERVER:
                    // Drops any duplicate start messages, so one trigger leads to one sweep.
                    mHandler.removeMessages(MSG_START_CHECK_DEVICE_VPAISERVER);
                    startUpgradeCheckDeviceFromVpaiServer();
                    break;
                case MSG_CHECK_CUR_DEVICE_VPAISERVER:
                    // Does nothing until a device has reported; compareDeviceAndDataBase() posts
                    // this after storing a new device.
                    if (mDeviceInfo != null) {
                        mHandler.removeMessages(MSG_CHECK_CUR_DEVICE_VPAISERVER);
                        upgradeCheckDeviceFromVpaiServer(mDeviceInfo);
                    }
                    break;
                case MSG_SHOW_DOWNLOAD_DIALOG:
                    mHandler.removeMessages(MSG_SHOW_DOWNLOAD_DIALOG);
                    // No dialog unless the camera web server is connected and MainActivity is on
                    // top; the message is not posted again, so the prompt waits for the next
                    // trigger.
                    if (!RemoteCameraConnectManager.instance().isConnectWebServer() ||
                            !isTopActivity(mContext) )
                        break;
                    if (RemoteCameraConnectManager.instance().isUsbCamera()) {
                        CameraControlView cameraControlView = (CameraControlView)RemoteCameraConnectManager.instance().getCameraControlView();
                        if (cameraControlView != null) {
                            // While the battery level is still being read, a copy of the message
                            // is posted again each second; a copy is needed because the Looper
                            // recycles the original after handleMessage returns.
                            if (cameraControlView.isGetBatteryLevel()) {
                                Log.d(TAG, "Waiting to get battery level");
                                Message msgx = new Message();
                                msgx.copyFrom(msg);
                                mHandler.sendMessageDelayed(msgx, 1000);
                                break;
                            }else if (cameraControlView.isBatteryLow()) {
                                Log.d(TAG, "Phone battery  is too low, so stop upgrade!!!");
                                break;
                            }
                        }
                    } else {
                        /**
                         * Determine the remaining power of the phone, less than 60%, and no external power, will not do OTA upgrade
                         */
                        DeviceInfo cameraDeviceInfo = RemoteCameraConnectManager.instance().getRecDeviceInfo();
                        // Without a device report there is no dialog.
                        if (cameraDeviceInfo == null) break;
                        int battery = cameraDeviceInfo.remainbattery;
                        // Example: battery 45 with externalpower 0 stops here, while battery 45
                        // with external power, or battery 80 without it, goes on to the dialog.
                        if  (cameraDeviceInfo.externalpower == 0 && battery < 60) {
                            Log.d(TAG, "Phone battery is not externalpower and too low , so stop upgrade!!!");
                            break;
                        }
                    }

                    // Only one confirmation dialog is shown at a time.
                    if (mDownloadFinishDlg != null && mDownloadFinishDlg.isShowing())
                        break;

                    String log = (String)msg.obj;
                    // A null or empty changelog becomes a single space before it is added to the
                    // message.
                    if (log == null) {
                        log = " ";
                    } else if (log.isEmpty()) {
                        log = " ";
                    }

                    // arg1 holds the downloaded firmware version and arg2 the device's current
                    // version, as filled in by compareDeviceAndDataBase() and the download
                    // runnable.
                    final int newversion = msg.arg1;
                    final int curVersion = msg.arg2;
                    Log.d(TAG, "to show download dialog,newversion=" + newversion + ", changelog=" + log);

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK);
                    builder.setTitle(R.string.msg_update_dlg_title);
                    builder.setMessage(mContext.getString(R.string.msg_update_dlg_firmware) + "\n\n"
                            + "v" + newversion + mContext.getString(R.string.msg_upgrade_loginfo) + "\n" + log + "\n");

                    // Accepting opens UpgradeDeviceActivity with the shared mChangelog and the
                    // current version; cancelling only closes the dialog.
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(mContext, UpgradeDeviceActivity.class);
                            intent.putExtra("upgrade_change_log", mChangelog);
                            intent.putExtra("curent_version", curVersion);
                            mContext.startActivity(intent);
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    // Creation and show happen under the lock, so close() cannot clear the field
                    // between these steps.
                    synchronized(mDownloadFinishDlgSyncLock) {
                        mDownloadFinishDlg = builder.create();
                        mDownloadFinishDlg.setCanceledOnTouchOutside(false);
                        mDownloadFinishDlg.show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * On the web thread, and only when the active network is connected Wi-Fi, checks the reporting
     * device or, if none has reported yet, each stored device.
     */
    private void startUpgradeCheckDeviceFromVpaiServer() {
        mWorkWebHandler.post(new Runnable() {
            @Override
            public void run() {
                ConnectivityManager connectivityManager
                        = (ConnectivityManager) mContext.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    Log.d(TAG, "Error:  connectivity==null");
                } else {
                    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                    if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                            activeNetInfo.getState() == NetworkInfo.State.CONNECTED) {
                        if (mDeviceInfo != null) {
                            upgradeCheckDeviceFromVpaiServer(mDeviceInfo);
                        } else {
                            // A record is checked when its deviceid is non-null and differs from
                            // the last one checked. Example: ids A, A, B, A check A, skip the
                            // second A, then check B and A.
                            List<DeviceInfo> deviceinfos = mVpaiDb.getAllDeviceinfo();
                            if (!deviceinfos.isEmpty()) {
                                String oldDeviceId = null;
                                for (int index = 0; index < deviceinfos.size(); index++) {
                                    DeviceInfo deviceInfo = deviceinfos.get(index);
                                    if (deviceInfo.deviceid != null &&
                                        (deviceInfo.deviceid == null || oldDeviceId == null || !deviceInfo.deviceid.equals(oldDeviceId)))
                                    {
                                        oldDeviceId = deviceInfo.deviceid;
                                        Log.d(TAG, "get Database i=" + index + ", mac=" + deviceInfo.mac +
                                                        ",deviceid=" + deviceInfo.deviceid + ", newdeviceid=" + deviceInfo.newdeviceid +
                                                        ",isupdate=" + deviceInfo.isupdate + ",module=" + deviceInfo.module +
                                                        ",version=" + deviceInfo.version + ",newversion=" + deviceInfo.newversion);
                                        upgradeCheckDeviceFromVpaiServer( deviceInfo );
                                    }
                                }
                            }
                        }
                    }
                }
            }  // end of run()
        });
    }

    /**
     * Returns 0 when the package lookup throws, and that 0 is then sent as versioncode.
     */
    private int getVersionCode() {
        int vc = 0 ;
        try {
            vc = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vc;
    }
    /**
     * Builds the GET query from the device fields, the UI language (en when empty) and this app's
     * versionCode; the values are appended as they are.
     */
    private void upgradeCheckDeviceFromVpaiServer(final DeviceInfo devinfo) {
        String lang = mContext.getResources().getConfiguration().locale.getLanguage();
        if (lang.isEmpty())
            lang = "en";
        int versioncode = getVersionCode();
        final String server_url = "https://api.update-server.example" +
                "/upgrade/devicecheck?product=" + devinfo.product +
                "&manufactory=" + devinfo.manufactory +
                "&module=" + devinfo.module +
                "&version=" + devinfo.version + "&language=" + lang +
                "&mac=" + devinfo.mac +
                "&deviceid=" + devinfo.deviceid + "&versioncode=" + versioncode;
        Log.d(TAG, "Vpai check device upgrade server_url=" + server_url);
        HttpRequestManager.instance().requestHttps(server_url, new HttpRequestManager.OnHttpResponseListener() {
            @Override
            public void onHttpResponse(String response) {
                if (response != null) {
                    Log.d(TAG, "Vpai check device return =" + response);
                    try {
                        JSONObject object = new JSONObject(response);
                        // getString throws JSONException for a missing key, so a reply without
                        // url, changelog or deviceid is logged and dropped as a whole.
                        String retCode = object.getString("ret");
                        if ("0".equals(retCode)) {
                            String url = object.getString("url");
                            // Overwritten by each successful reply, so after several devices are
                            // checked the activity gets the changelog that arrived last.
                            mChangelog = object.getString("changelog");
                            String newId = object.getString("deviceid");
                            // A non-empty url starts a download on the web thread; otherwise a
                            // non-empty deviceid other than "0" that differs from the stored one
                            // is saved as newdeviceid.
                            if (!url.isEmpty()){
                                Log.d(TAG, "start down firmware thread...");
                                devinfo.changelog = mChangelog;
                                // Only the latest download is kept in this field, so close() can
                                // remove it while it is still queued.
                                mDownFirmwareThreadRunnable = new DownFirmwareThreadRunnable(url, devinfo);
                                mWorkWebHandler.post(mDownFirmwareThreadRunnable);
                            }else if(!newId.isEmpty() && !"0".equals(newId)) {
                                Log.d(TAG, "save deviceid="+newId);
                                if (!newId.equals(devinfo.deviceid)) {
                                    devinfo.newdeviceid = newId;
                                    updateDeviceIdToDB(devinfo);
                                } else {
                                    Log.d(TAG, "Error ?  " + devinfo.deviceid + " equals " + newId );
                                }
                            }
                        }
                    }catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        });
    }
    /**
     * Check the current deviceid new version exists, download or update device to new version
     */
    private DownFirmwareThreadRunnable mDownFirmwareThreadRunnable = null;
    /**
     * On the update thread, matches a new device report against its stored record. An unknown
     * device is stored and sent for a server check. A known device may get the upgrade prompt or
     * have its stored version refreshed.
     */
    private void compareDeviceAndDataBase(final DeviceInfo deviceInfo) {
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                DeviceInfo di = mVpaiDb.getDeviceinfoFromDeviceid(deviceInfo.deviceid);
                if (di == null) {
                    // A new record starts with newdeviceid equal to its own deviceid.
                    deviceInfo.newdeviceid = deviceInfo.deviceid;
                    mVpaiDb.insertDeviceinfo(deviceInfo);
                    // One second later, MSG_CHECK_CUR_DEVICE_VPAISERVER asks the server about the
                    // device just stored.
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_CUR_DEVICE_VPAISERVER, 1000);
                    Log.d(TAG, "DB insert new deviceid " + deviceInfo.deviceid);
                } else {
                    /**
                     * Without external power (and not a USB camera), do not push the upgrade to the device
                     */
                    if ((deviceInfo.externalpower == 0) && (!RemoteCameraConnectManager.instance().isUsbCamera())) {
                        // Returning here also skips the stored-version refresh below.
                        Log.d(TAG, "There is not externalpower, does not push to device");
                        return;
                    }
                    /**
                     * Check whether a newer firmware downloaded from the server is ready for this device
                     */
                    if (di.isupdate == 1 && (di.newversion > di.version)) {
                        if (deviceInfo.version == di.version && deviceInfo.version <= di.newversion) {
                        }else {
                            Log.d(TAG, "DB has happen same error!!");
                        }
                        // Built from the reported version and the stored newversion; e.g. module
                        // A1, version 1700, newversion 1800 gives
                        // Config.updateDir/A1-1700-1800.zip.
                        String filename = getFileName(deviceInfo.module, deviceInfo.version,  di.newversion);
                        Log.d(TAG, "compareDeviceAndDataBase() filename=" + filename);
                        File file = new File(filename);
                        // When the zip is gone, the record is reset to isupdate 0 with newversion
                        // equal to version, and execution falls through to the version check.
                        if(!file.exists()) {
                            Log.d(TAG, "file is not exists or version is not equals ");
                            deviceInfo.isupdate = 0;
                            deviceInfo.newversion = deviceInfo.version;
                            mVpaiDb.updateDBIsUpdate( deviceInfo );
                        } else {
                            Log.d(TAG, "Show download dialog,newversion=" + di.newversion + ", changelog=" + di.changelog);
                            // Sets newversion on mDeviceInfo because the upload methods build the
                            // file name from that object.
                            mDeviceInfo.newversion = di.newversion;
                            Message msg = new Message();
                            msg.what = MSG_SHOW_DOWNLOAD_DIALOG;
                            msg.obj = di.changelog;
                            msg.arg1 = di.newversion;
                            msg.arg2 = deviceInfo.version;
                            // Replacing any pending prompt and waiting five seconds means repeated
                            // reports within that window produce one dialog.
                            mHandler.removeMessages(MSG_SHOW_DOWNLOAD_DIALOG);
                            mHandler.sendMessageDelayed(msg, 5000);
                            return;
                        }
                    }
                    // Example: stored version 1700 with reported 1800 after a finished upgrade
                    // rewrites the stored version.
                    if (deviceInfo.version != di.version) {
                        Log.d(TAG, "compareDeviceAndDataBase()-updateDBVersion() deviceid="+deviceInfo.deviceid+",newversion="+deviceInfo.newversion+",version=" + deviceInfo.version + ",isupdate="+deviceInfo.isupdate);
                        mVpaiDb.updateDBVersion(deviceInfo);
                    }
                }
            }
        });
    }

    /**
     * A visible confirmation dialog is cancelled when the camera socket closes.
     */
    public void onSocketClose(){
        if (mDownloadFinishDlg != null && mDownloadFinishDlg.isShowing()){
            mDownloadFinishDlg.cancel();
        }
    }

    /**
     * optInt and optString return 0 and an empty string for missing keys, so only a ret other than
     * 0 (a missing ret reads as -1) stops processing. Each valid report replaces mDeviceInfo with
     * a new object.
     */
    public void onDevicesInfo(String response) {
        try {
            JSONObject object = new JSONObject(response);
            int retCode = object.optInt("ret", -1);
            if (retCode == 0) {
                Log.d(TAG, "onDevicesInfo() info = " + response);
                mDeviceInfo = new DeviceInfo();
                mDeviceInfo.version = object.optInt("version");
                mDeviceInfo.product = object.optString("product");
                mDeviceInfo.manufactory = object.optString("manufactory");
                mDeviceInfo.module = object.optString("module");
                mDeviceInfo.sdsize = object.optInt("sdsize");
                mDeviceInfo.remainbattery = object.optInt("remainbattery");
                mDeviceInfo.sdused = object.optInt("sdused");
                mDeviceInfo.devicestatus = object.optInt("devicestatus");
                mDeviceInfo.externalpower = object.optInt("externalpower");
                mDeviceInfo.deviceid = object.optString("deviceid");
                // Only mac is trimmed; the other strings are kept as received.
                mDeviceInfo.mac = object.optString("mac").trim();
                mDeviceInfo.newdeviceid = mDeviceInfo.deviceid;
                compareDeviceAndDataBase(mDeviceInfo);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Sends a restartdevice action through the websocket on the update thread; it is called after
     * a successful upgrade of older non-USB firmware.
     */
    private void reStartDevice() {
        mWorkHandler.post(new Runnable() {
            public void run() {
                try {
                    JSONObject object = new JSONObject();
                    object.put("action", "restartdevice");
                    Log.i(TAG, "reStartDevice() = " + object.toString());
                    HttpRequestManager.instance().requestWebSocket(object.toString());
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    /************Update************************/
    private Handler mUpgradeHandler  = null;
    /**
     * This handler receives codes 1001 to 1004 and 1009. Set it before startUpgradeDevice(),
     * because the upload runnable keeps the handler it was given when it was created.
     */
    public void setUpgradeHandler(Handler handler) {
        mUpgradeHandler = handler;
    }

    public Handler getUpgradeHandler(){
        return mUpgradeHandler;
    }

    /**
     * Announces the firmware size to the device and returns it; returns -1 when the file is
     * missing or cannot be opened and -2 on another IO error. A reply with ret 0 is passed on as
     * message 1001.
     */
    public int sendUpgradeDevice () {
        int len  = -1;
        try{
            Log.d(TAG, "sendUpgradeDevice() run");
            String filename = getFileName(mDeviceInfo.module, mDeviceInfo.version, mDeviceInfo.newversion);
            File file = new File(filename);
            if(!file.exists()){
                Log.d(TAG, "the update file is not exists. filename=" + filename);
                return len;
            }
            InputStream inputStream = new FileInputStream(file);
            // available() on a freshly opened FileInputStream is used as the file length.
            len = inputStream.available();
            inputStream.close();
            // Open websocket to send command
            RemoteCameraConnectManager.instance().upgradeDevice(len, new VpaiWebSocketClient.MessageCallback() {
                @Override
                public void onMessageResult(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int ret = jsonObject.getInt("ret");
                        if (ret == 0) {
                            onUpgradeDeviceReady(response);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage());
            return len;
        } catch (IOException e){
            Log.d(TAG, e.getMessage() );
            return -2;
        }
        return len;
    }

    /**
     * Sets the stop flag so a running upload exits before its next packet, removes the upload if
     * still queued, and drops the UI handler.
     */
    public void stopUpgradeDevice() {

        if ( mUpgradeDeviceThreadRunnable != null) {
            mUpgradeDeviceThreadRunnable.setStop();
            mWorkHandler.removeCallbacks(mUpgradeDeviceThreadRunnable);
        }
        mUpgradeDeviceThreadRunnable = null;
        mUpgradeHandler = null;
    }
    private UpgradeDeviceThreadRunnable mUpgradeDeviceThreadRunnable = null;

    /**
     * Resets progress tracking and posts a new upload on the update thread; returns false only
     * when the zip for mDeviceInfo's versions is missing.
     */
    public boolean startUpgradeDevice() {
        boolean isStart = false;
        String filename = getFileName(mDeviceInfo.module, mDeviceInfo.version,  mDeviceInfo.newversion);
        File file = new File(filename);
        if(!file.exists()){
            Log.d(TAG, "the update fine is not exists.");
            return isStart;
        }
        Log.d(TAG, "startUpgradeDevice()!");
        mPercent = 0;
        mUploadStartTime = 0;
        mUpgradeDeviceThreadRunnable = new UpgradeDeviceThreadRunnable(mUpgradeHandler);
        mWorkHandler.post(mUpgradeDeviceThreadRunnable);
        isStart = true;
        return isStart;
    }
    /**
     * Streams the firmware file to the device as framed binary websocket packets and reports the
     * start and any failure to its handler.
     */
    private final class UpgradeDeviceThreadRunnable implements Runnable {
        public boolean mIsSendStop = false;
        public Handler  mHandler = null;

        public UpgradeDeviceThreadRunnable(Handler handler){
            mHandler = handler;
        }

        public void setStop() {
            mIsSendStop = true;
            mHandler = null;
        }

        public void run() {
            Log.d(TAG, "UpgradeDeviceThreadRunnable() runing....");
            int lenth = 0;
            int count = 0;
            int perInterval = 0;
            int sendSize = 0;
            // Marks the connection as upgrading before any data is sent.
            RemoteCameraConnectManager.instance().setUpgradeing(true);
            // Example: device version 1766 or lower sends 61440 data bytes per packet; 1767 and
            // above sends 409600.
            if ( mDeviceInfo.version <= mOldVersion ){
                sendSize = 61440;
            }else {
                sendSize = WEBSOCKET_SENDBUF_LEN ;
            }
            // Packet layout: 4 bytes of 0xAA01, a 4-byte sequence id starting at 1, a 4-byte data
            // length, 4 bytes never written that stay zero, then the data. The whole array is sent
            // each time, so in a short final packet only the first count data bytes are new.
            byte[] sendByte = new byte[sendSize + 16];
            byte[] pt = Util.intToByte(0xAA01);
            byte[] cookie = new byte[sendSize];
            InputStream inputStream = null;
            try {
                //open file
                String filename = getFileName(mDeviceInfo.module, mDeviceInfo.version,  mDeviceInfo.newversion);
                File file = new File(filename);
                inputStream = new FileInputStream(file);
                lenth = inputStream.available();
                int protalSize = lenth/97;

                if (mHandler != null) {
                    // Non-USB uploads estimate the interval from the size, e.g. a 14,000,000-byte
                    // file gives 1000; USB uploads keep the current value.
                    if (!RemoteCameraConnectManager.instance().isUsbCamera())
                        mUploadInterval = lenth / 14000;
                    // 1004: upgrade progress
                    mHandler.removeMessages(1004);
                    // The first 1004 message carries 0 percent; it is delayed 80 ms for device
                    // versions up to 1684 and 500 ms otherwise.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage( 1004, 0, mUploadInterval, null),
                            mDeviceInfo.version <= 1684 ? 80 : 500);
                }

                //update
                count = 0;
                int send_id = 0;
                int i = 0;
                int datalen = 0;
                // Ends at end of file, when read returns -1, and also on a 0 return; the stop flag
                // is checked after each read and before sending.
                while((count = inputStream.read(cookie)) > 0){
                    if (mIsSendStop)
                        break;
                    //encapsulation a packet
                    datalen += count;
                    send_id++;
                    byte[] id = Util.intToByte(send_id);
                    byte[] data_len = Util.intToByte(count);
                    System.arraycopy(pt, 0, sendByte, 0, 4);
                    System.arraycopy(id, 0, sendByte, 4, 4);
                    System.arraycopy(data_len, 0, sendByte, 8, 4);
                    System.arraycopy(cookie, 0, sendByte, 16, count);
                    //write data to server
                    if (VpaiWebSocketClient.getInstance()!= null)
                        VpaiWebSocketClient.getInstance().send(sendByte);
                    Log.d(TAG, "UpgradeDeviceThreadRunnable() id=" + send_id);
                    try {
                        // A 10 ms pause follows each packet.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    perInterval += count;
                    if (perInterval > protalSize * i) {
                        i++;
                    }
                }// end while
                inputStream.close();
                Log.d(TAG, "UpgradeDeviceThreadRunnable() send data finish..");
            } catch (Exception e) {
                // 1003: upgrade failed
                if (mHandler != null)
                    mHandler.sendEmptyMessage(1003);
                e.printStackTrace();
            } finally {
                // Covers exceptions thrown before the explicit close; a second close on a
                // FileInputStream has no effect.
                closeQuietly(inputStream);
            }
        } // end of run()

    }// end of Runnable

    /**
     * Replaces any pending 1001 with a fresh one, so the UI sees a single ready signal.
     */
    public void onUpgradeDeviceReady(String response) {
        Log.d(TAG, "onUpgradeDeviceReady()");
        if (mUpgradeHandler != null) {
            // 1001: device ready to receive the upgrade
            mUpgradeHandler.removeMessages(1001);
            mUpgradeHandler.sendEmptyMessage(1001);
        }
    }

    @Override
    public void onUpgradeDeviceRespone(String response) {
        Log.d(TAG, "onUpgradeDeviceResponse() message=" + response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString("action").equals("updatedevice_response")) {
                String finishedStr = jsonObject.getString("finished");
                if ("0".equals(finishedStr)) {
                    Log.d(TAG, "UpgradeD Device fail ..");
                    if (mUpgradeHandler != null) {
                        mUpgradeHandler.removeMessages(1003);
                        mUpgradeHandler.sendEmptyMessage(1003);
                    }
                    stopUpgradeDevice();
                    return;
                }
                int finished = Integer.valueOf(finishedStr);
                Log.d(TAG, "UpgradeD Device percent=" + finished);
                if (finished < 100
                        && mUpgradeHandler != null) {
                    long percentAddStartTime = Long.valueOf(jsonObject.optString("time", "0"));
                    // Worked example: previous 20 percent at time 5000, now 25 at 7500, gives
                    // (7500-5000)/(25-20)-10 = 490; no estimate is made on the first reply, while
                    // mUploadStartTime is still 0.
                    if (finished != mPercent && mUploadStartTime != 0) {
                        mUploadInterval =  (int)((percentAddStartTime -mUploadStartTime) /(finished -mPercent) -10) ;
                    }
                    Log.d(TAG, mPercent + "@" + mUploadStartTime + " >> " + finished + "@" + percentAddStartTime + " >> mUploadInterval adjust to " + mUploadInterval);
                    mPercent = finished;
                    mUploadStartTime = percentAddStartTime;

                    if (mUpgradeHandler != null) {
                        mUpgradeHandler.removeMessages(1004);
                        // arg1 is the percent and arg2 the estimated interval.
                        mUpgradeHandler.sendMessage(
                                mHandler.obtainMessage(1004, mPercent, mUploadInterval, null));
                    }

                } else if (finished == 100) {
                    Log.d(TAG, "UpgradeD Device successful ..");
                    mUpgradeFileHasReadied = false;
                    if (mUpgradeHandler != null) {
                        // At 100 percent the UI gets a final 1004 with arg2 -1, then 1002 one
                        // second later.
                        mUpgradeHandler.sendMessage(
                                mUpgradeHandler.obtainMessage(1004, 100, -1, null));
                        // 1002: upgrade succeeded
                        mUpgradeHandler.removeMessages(1002);
                        mUpgradeHandler.sendEmptyMessageDelayed(1002, 1000);
                    }
                    // Example: a non-USB device at version 1684 or lower is also told to restart;
                    // version 1685 and above, or any USB camera, is not.
                    if (mDeviceInfo.version <= 1684
                            && (!RemoteCameraConnectManager.instance().isUsbCamera())) {
                        Log.d(TAG, "UpgradeD Device to restart decie as version = " + mDeviceInfo.version);
                        reStartDevice();
                    }
                    // isupdate is cleared in memory and then, on the web thread, in the database.
                    mDeviceInfo.isupdate = 0;
                    updateDBIsUpdate(mDeviceInfo);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Database writes are posted to the web thread, the same thread that runs server checks and
     * downloads.
     */
    private void updateDeviceIdToDB(final DeviceInfo deviceInfo) {
        mWorkWebHandler.post(new Runnable() {
            public void run() {
                long id = mVpaiDb.updateDeviceId(deviceInfo);
                Log.d(TAG, "update new deviceid return " + id);
            }
        });
    }

    private void updateDBIsUpdate(final DeviceInfo deviceInfo) {
        mWorkWebHandler.post(new Runnable() {
            public void run() {
                long id = mVpaiDb.updateDBIsUpdate(deviceInfo);
                Log.d(TAG, "update new deviceid return " + id);
            }
        });
    }

    /**
     * True only when the first running task's top activity has the class name of MainActivity; a
     * null top activity gives false.
     */
    public static boolean isTopActivity(Context context){
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(2);
        ComponentName cn = list.get(0).topActivity;
        if (cn == null) return false;
        if ("com.pelvevan.vpai.MainActivity".equals(cn.getClassName()))
            return true;
        else
            return false;
    }

    /**
     * Example: module A1, version 1700, newversion 1800 gives Config.updateDir/A1-1700-1800.zip;
     * deleteOldFiles() and the download runnable parse names in this same
     * module-version-newversion form.
     */
    public String getFileName(String module,int version, int newversion) {
        String filename = Config.updateDir + "/" + module +
                "-" + version + "-" +  newversion + ".zip";
        return filename;
    }

    /**
     * Null is ignored and close failures are only logged.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            Log.e(TAG, "close failed: " + e.getMessage());
        }
    }

    /**
     * Downloads one firmware zip on the web thread, records it in the database, and queues the
     * prompt when it belongs to the device that is currently reporting.
     */
    private final class DownFirmwareThreadRunnable implements Runnable {
        private DeviceInfo mDevInfo;
        private String mUrl;
        public DownFirmwareThreadRunnable(String src_url, DeviceInfo deviceInfo) {
            mUrl = src_url;
            mDevInfo = deviceInfo;
            Log.d(TAG, "DownFirmwareThreadRunnable() mUrl=" + mUrl);
        }

        public void run() {
            // Needs at least 300,000,000 bytes free in Config.updateDir; otherwise nothing is
            // downloaded or recorded.
            long available = Util.getAvailableSpace(Config.updateDir);
            if (available < 300 * 1000 * 1000) {
                Log.d(TAG, "update firmware error reason: low storage");
                return;
            }
            int count = 0;
            OutputStream outputStream = null;
            InputStream inputStream = null;
            URL url = null;
            HttpURLConnection connection = null;
            int progress = 0;
            int lastPercent = 0;
            try {
                url= new URL(mUrl);
                connection = (HttpURLConnection)url.openConnection();
                // The saved name is the URL's last path segment, and the text between its last '-'
                // and last '.' is the new version, e.g. .../A1-1700-1800.zip gives 1800.
                int index = mUrl.lastIndexOf("/");
                String pathName = Config.updateDir + "/" + mUrl.substring(index+1);
                String newversion = "0";
                index = pathName.lastIndexOf("-");
                newversion = pathName.substring( index+1 , pathName.lastIndexOf("."));
                Log.d(TAG, "DownFirmwareThreadRunnable runing pathName=" + pathName +", newversion=" + newversion);
                String pathtmp = pathName + ".tmp";
                File savedFile = new File(pathName);
                File savedFileTmp = new File(pathtmp);
                // An existing final file is reused without downloading; otherwise the data goes to
                // a .tmp file that is renamed only when the loop was not cancelled.
                if (!savedFile.exists()) {
                    //First you need to delete the old version
                    deleteOldFiles(mDevInfo.module, mDevInfo.version,
                            Integer.valueOf(newversion));
                    if (savedFileTmp.exists())
                        savedFileTmp.delete();
                    inputStream = connection.getInputStream();
                    savedFileTmp.createNewFile();
                    outputStream = new FileOutputStream(savedFileTmp);
                    byte[] byteMsg = new byte[1024];
                    // progress only feeds the log; e.g. total 250 of max 1000 logs 25.
                    int max =  connection.getContentLength();
                    count = inputStream.read(byteMsg);
                    int total = 0;
                    while (count != -1 && !mCancel) {
                        total = total + count;
                        outputStream.write(byteMsg, 0, count);
                        progress = (int)((total*1.0F) / max * 100.0F);
                        if (progress > lastPercent) {
                            lastPercent = progress;
                            Log.d(TAG, "upgrade donwloading percent=" + progress);

                        }
                        count = inputStream.read(byteMsg);//Read again
                    }
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                    if (!mCancel)
                        savedFileTmp.renameTo(savedFile);
                    if (savedFileTmp.exists())
                        savedFileTmp.delete();
                } else {
                    Log.i(TAG, "file exists, download return");
                }
                // Reached both after a fresh download and when the file already existed, so the
                // record is marked isupdate 1 in either case.
                mUpgradeFileHasReadied = true;
                mDevInfo.isupdate = 1 ;
                mDevInfo.newversion = Integer.valueOf(newversion);
                Log.d(TAG, "updateDeviceDB isupdate = 1, deviceid=" + mDevInfo.deviceid + ",newdeviceid=" + mDevInfo.newdeviceid
                        + ",newversion="+ newversion);
                mVpaiDb.updateDeviceDB(mDevInfo);
                mVpaiDb.updateDeviceUpgrade(mDevInfo.module, mDevInfo.changelog, mDevInfo.version,
                        mDevInfo.newversion,
                        mDevInfo.isupdate);
                // A dialog is queued only when the download belongs to the reporting device,
                // matched by a non-empty deviceid and the same version; other stored devices only
                // get their records updated.
                if ( mDeviceInfo != null && mDeviceInfo.deviceid != null && !mDeviceInfo.deviceid.isEmpty()
                        && mDeviceInfo.deviceid.equals(mDevInfo.deviceid)
                        && mDevInfo.version == mDeviceInfo.version
                        ) {
                    Message msg = new Message();
                    msg.what = MSG_SHOW_DOWNLOAD_DIALOG;
                    msg.obj = mDevInfo.changelog;
                    msg.arg1 = mDevInfo.newversion;
                    msg.arg2 = mDeviceInfo.version;
                    Log.d(TAG, "upgrade donwloading finish to show dialog,newversion=" + newversion + ", log=" + mDevInfo.changelog);
                    mHandler.removeMessages(MSG_SHOW_DOWNLOAD_DIALOG);
                    mHandler.sendMessageDelayed(msg, 1000);
                }
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                closeQuietly(inputStream);
                closeQuietly(outputStream);
                // disconnect runs on every path; the streams may already be closed by the normal
                // path, and closing them again is harmless.
                if (connection != null)
                    connection.disconnect();
            }
        }// end of run
    }

    /**
     * Deletes files named module-version-N.ext with N below newversion, skipping directories and
     * names starting with a dot. With newversion 1800, A1-1700-1750.zip is deleted, while
     * A1-1700-1800.zip and A1-1600-1750.zip stay. The try surrounds the whole loop, so one name
     * whose tail does not parse as a number ends the scan.
     */
    private void deleteOldFiles(final String module, final int version, final int newversion){
        File pathDir = new File(Config.updateDir);
        if (!pathDir.isDirectory() || !pathDir.exists()) {
            return;
        }
        File[] listFiles = pathDir.listFiles();
        if (listFiles != null) {
            try {
                for (int i = 0; i < listFiles.length; i++) {
                    File file = listFiles[i];
                    if (file.isDirectory()) {
                        continue;
                    }
                    String filename = file.getName();
                    if( filename.length() > 0 && filename.startsWith(".") ){
                        continue;
                    }
                    if (filename.length() > 0 && filename.startsWith(module+"-"+version+"-")){
                        int pos = filename.lastIndexOf("-");
                        int newvers =Integer.valueOf(filename.substring(pos + 1, filename.lastIndexOf(".")));
                        if (newvers < newversion){
                            Log.d(TAG, "deleteOldFiles() delete :" + filename);
                            file.delete();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the upgrade screen, through its handler, to close with code 1009; nothing happens when
     * no handler is set.
     */
    public void closeUpgradeDeviceActivity() {
        Log.d(TAG, "closeUpgradeDeviceActivity()");
        if (mUpgradeHandler != null) {
            // 1009: close the upgrade activity
            mUpgradeHandler.removeMessages(1009);
            mUpgradeHandler.sendEmptyMessage(1009);
        }
    }
    /**
     * Logs every stored device record, reading the database on the calling thread.
     */
    public void dump() {
        Log.d(TAG, "dump:");
        List<DeviceInfo> deviceinfos = mVpaiDb.getAllDeviceinfo();
        if (!deviceinfos.isEmpty()) {
            for (int index = 0; index < deviceinfos.size(); index++) {
                DeviceInfo deviceInfo = deviceinfos.get(index);
                Log.d(TAG, "   deviceInfo deviceid=" + deviceInfo.deviceid + ", newdeviceid=" + deviceInfo.newdeviceid
                        + ",isupdate=" + deviceInfo.isupdate + ",version=" + deviceInfo.version + ",newversion=" + deviceInfo.newversion
                        + ",module=" + deviceInfo.module + ",mac=" + deviceInfo.mac);
            }
        }
    }
}
