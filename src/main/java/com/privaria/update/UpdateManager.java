/*
 * Checks a connected device's firmware against an update server over Wi-Fi, downloads a newer
 * image into Config.updateDirectory, asks the user on the main screen, and then delivers the image
 * to the device. The constructor starts two HandlerThreads. Two seconds later, the main handler
 * starts a chain on the web thread: network check, server query, then download. The download posts
 * a dialog message back to the main handler. Accepting the dialog either hands a VTP device the
 * file path, or opens UpgradeDeviceActivity, whose upgrade handler gets numbered messages: from
 * the device replies in onMessageResult, and from the packet sender that startUpgradeDevice queues
 * on the work thread. destory is the shared teardown: it raises the cancel flag, closes the dialog
 * and quits both threads.
 */
package com.privaria.update;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.util.Log;

import com.pelvevan.vpai.MainActivity;
import com.pelvevan.vpai.R;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.device.DeviceInfo;
import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;
import com.privaria.util.HttpRequestManager;
import com.privaria.util.Util;
import com.privaria.widget.VPaiDialog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UpdateManager manager software version update.
 */
public class UpdateManager implements DeviceMessage.DeviceMessageCallback
{
    private static final String TAG = "Vpai_Upgrade";
    private Context mContext;

    // Firmware versions up to mOldVersion use a smaller send buffer.
    public static final int mOldVersion = 1766;
    /**
     * Chunk size in bytes read from the image for each packet when the firmware is newer than
     * mOldVersion; the packet buffer adds 16 header bytes on top of it.
     */
    public static final int WEBSOCKET_SENDBUF_LEN = 409600;

    private int mCookieNumber;
    private static final String UPDATE_FILENAME = "/update_";
    /**
     * Set true once the image file is on disk, whether freshly downloaded or already present, and
     * set false when the device reports 100%.
     */
    private boolean mUpgradeFileHasReadied = false;
    /**
     * Raised only by destory; the download loop checks it after every 1 KiB read, so a teardown
     * stops writing and the temporary file is deleted instead of renamed.
     */
    private boolean mCancel = false;
    private String mChangelog;
    /**
     * Full local path of the downloaded image, built from the last segment of the download URL;
     * the VTP path sends it to the device and deletes the file on completion or on reply -110.
     */
    private String mDownloadUpdateFwPath;
    /**
     * The one dialog currently on screen: the update prompt, or the VTP progress and completion
     * dialogs. Every assignment happens under mDownloadFinishDlgSyncLock, and showUpgradeDialog
     * returns early while it is showing, so prompts do not stack.
     */
    private Dialog mDownloadFinishDlg;
    /**
     * The work thread runs the packet sender; the web thread below runs the network check, posts
     * the server query and runs the download.
     */
    private HandlerThread mWorkThread;
    private Handler mWorkHandler;
    private HandlerThread mWorkWebThread;
    private Handler mWorkWebHandler;
    /**
     * Kept so later progress replies (ret 1) can move the progress bar of the dialog this builder
     * created for ret 0.
     */
    private VPaiDialog.Builder mUpdateDialogBuild;
    private DeviceInfo mDeviceInfo;
    private VPaiDevice mVPaiDevice;
    private Object mDownloadFinishDlgSyncLock = new Object();
    /**
     * Device timestamp in ms and percentage from the previous progress reply; the next reply is
     * measured against them. Both start at 0, so the first reply only records a baseline.
     */
    private long mUploadStartTime = 0;
    /**
     * Milliseconds per percent, passed to the upgrade handler as arg2 of 1004; stays 100 until a
     * size-based or measured value replaces it.
     */
    private int mUploadInterval = 100; 
    private int mPercent = 0; 
 
    private static final int MSG_SHOW_DOWNLOAD_DIALOG = 10;

    /**
     * Posted once from the constructor; handling it starts the network check.
     */
    private static final int MSG_START_CHECK_DEVICE_VPAISERVER = 11; 

    // The connection callbacks that create this manager arrive on the control socket's thread; the
    // dialog belongs to the main thread.
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Each case first drops queued copies of its own code, so only one check or one dialog
            // attempt is pending at a time.
            switch (msg.what) {
                case MSG_START_CHECK_DEVICE_VPAISERVER:
                    mHandler.removeMessages(MSG_START_CHECK_DEVICE_VPAISERVER);
                    upgradeCheckNetwork();
                    break;
                case MSG_SHOW_DOWNLOAD_DIALOG:
                    mHandler.removeMessages(MSG_SHOW_DOWNLOAD_DIALOG);
                    int ret = showUpgradeDialog(msg);
                    Log.d(TAG, "## MSG_SHOW_DOWNLOAD_DIALOG, ret = " + ret);
                    // -2 (main screen not in front) and -3 (USB battery level not read yet) are
                    // treated as temporary, so the same message is re-sent every 2 s until the
                    // dialog can show; -1 (control link not at status 2) ends the manager.
                    if (ret == -3 || ret == -2) {
                        // A copy is posted because the Looper recycles msg once handleMessage
                        // returns, so msg itself cannot be queued again.
                        Message mMsg = new Message();
                        mMsg.copyFrom(msg);
                        sendMessageDelayed(mMsg, 2000);
                        break;
                    }
                    else if (ret != 0) {  // 0->成功显示了升级弹出框, do nothing.
                        destory();
                    }
                    break;
                default:
                    break;
                }
            }
        };
    
        /**
         * Set when the server reports a download URL; destory clears it.
         */
        private DownFirmwareThreadRunnable mDownFirmwareThreadRunnable = null;
        /**
         * The packet sender; stopUpgradeDevice uses this reference to raise its stop flag.
         */
        private UpgradeDeviceThreadRunnable mUpgradeDeviceThreadRunnable = null;
        /**
         * Listener set through setUpgradeHandler that receives codes 1001, 1002, 1003, 1004 and
         * 1009; every send here checks it for null first, so without a listener those sends are
         * skipped.
         */
        private Handler mUpgradeHandler = null;
    
        /**
         * Both worker threads are started before anything can post to them. The device must be
         * non-null, because its mDeviceInfo is read at once.
         */
        public UpdateManager(Context context, VPaiDevice device) {
            Log.d(TAG, "UpdateManager()");
            mContext = context;
            // 创建一个升级检测队列的handler线程
            mWorkThread = new HandlerThread("Update Thread");
            mWorkThread.start();
            mWorkHandler = new Handler(mWorkThread.getLooper());
    
            // 创建一个线程，用来做联网
            mWorkWebThread = new HandlerThread("Web Thread");
            mWorkWebThread.start();
            mWorkWebHandler = new Handler(mWorkWebThread.getLooper());
            mVPaiDevice = device;
            // A shared reference, not a copy, so the download runnable's writes to newversion and
            // isupdate land in the device's own info object.
            mDeviceInfo = mVPaiDevice.mDeviceInfo;
    
            // Registration routes device replies into onMessageResult; destory removes it again,
            // but only while the control link is connected.
            mVPaiDevice.registerDeviceResponseCallback(this); 
    
            mHandler.sendEmptyMessageDelayed(MSG_START_CHECK_DEVICE_VPAISERVER, 2000);
            Util.getBatteryLevel(context);
        }
    
        /**
         * Several paths call it: every failure, the cancel button, a failed length announcement,
         * stopUpgradeDevice and the old-firmware restart. Quitting the loopers discards their
         * queued work, so nothing posted afterwards to the work or web handler runs.
         */
        public void destory() {
            Log.d(TAG, "destory()");
            mCancel = true;
    
            if (mVPaiDevice!= null && mVPaiDevice.isCtrlConnect()) {
               mVPaiDevice.unregisterDeviceResponseCallback(this);
            }
    
            if (mDownloadFinishDlg != null && mDownloadFinishDlg.isShowing()) {
                mDownloadFinishDlg.cancel();
            }
            if (mDownFirmwareThreadRunnable != null) {
                mWorkHandler.removeCallbacks(mDownFirmwareThreadRunnable);
            }
            mDownFirmwareThreadRunnable = null; // 尽快回收
    
            if (mDownloadFinishDlg != null) {
                if (mDownloadFinishDlg.isShowing()) {
                    mDownloadFinishDlg.dismiss();
                }
                // The null assignment uses the same lock as every other assignment of the dialog.
                synchronized (mDownloadFinishDlgSyncLock) {
                    mDownloadFinishDlg = null;
                }
            }
    
            mWorkThread.quit(); // Quits the handler thread's looper.
            mWorkWebThread.quit();
        }
    
        /**
         * 检测网络是否能连接，能则继续
         */
        private void upgradeCheckNetwork() {
            // Runs on the web thread, which the server query and the download then also use. Only
            // an active network of type Wi-Fi in state CONNECTED continues; mobile data, no
            // network or a missing ConnectivityManager all end the manager.
            mWorkWebHandler.post(new Runnable() {
                @Override
                public void run() {
                    ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (connectivityManager != null) {
                        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
                        if (network != null) {
                            if (network.getType() == ConnectivityManager.TYPE_WIFI
                                    && network.getState() == NetworkInfo.State.CONNECTED) {
                                upgradeCheckFromVpaiServer(mDeviceInfo);
                                return;
                            }
                        }
                        destory();
                    } else {
                        Log.d(TAG, "Error:  connectivity");
                        destory();
                    }
                }
            });
        }
    
        /**
         * Builds the query from the device fields, the app's versionCode and a language tag, and
         * sends it through HttpRequestManager. Only a reply whose ret is "0" and whose url is
         * non-empty starts a download. Every other outcome calls destory: a null reply, another
         * ret, an empty url, or a JSON error such as a missing changelog key.
         */
        private void upgradeCheckFromVpaiServer(final DeviceInfo deviceInfo) {
            String server_url;
    
            Locale locale = mContext.getResources().getConfiguration().locale;
            String lang = locale.getLanguage();
            if (lang.isEmpty()) {
                lang = "en";
            }
            String country = locale.getCountry();
            // Locales with language en, or with country CN, keep the bare language; all others
            // gain the lowercase country. So fr-FR gives "fr_fr", zh-TW gives "zh_tw", zh-CN gives
            // "zh" and en-GB gives "en".
            if (!lang.equalsIgnoreCase("en") && !country.equalsIgnoreCase("cn")) 
                lang += "_" + country.toLowerCase();
    
            // Stays 0 if the package lookup fails, and 0 is then sent as versioncode.
            int versioncode = 0;
            try {
                PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                versioncode = pi.versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }

            server_url = "https://api.firmware-update.example/upgrade/devicecheck?";
            server_url += "product=" + deviceInfo.product + "&manufactory=" + deviceInfo.manufactory
                    + "&module=" + deviceInfo.module + "&version=" + deviceInfo.version + "&language=" + lang
                    + "&mac=" + deviceInfo.mac + "&deviceid=" + deviceInfo.deviceid 
                    + "&versioncode=" + versioncode;

            // Only for VTP devices is a full image requested and every space removed from the
            // finished query string.
            if(mVPaiDevice.isVTPDevice()) {
                server_url += "&fullupgrade=1";
                if(server_url.contains(" ")) {
                    server_url = server_url.replace(" ", "");
                }
            }
            Log.d(TAG, "Vpai check device upgrade server_url=" + server_url);

            HttpRequestManager.instance().requestHttps(server_url, new HttpRequestManager.OnHttpResponseListener() {
                @Override
                public void onHttpResponse(String response) {
                    if (response != null) {
                        Log.d(TAG, "Vpai check device return =" + response);

                        try {
                            JSONObject json = new JSONObject(response);
                            String ret = json.getString("ret");
                            if ("0".equals(ret)) {
                                String url = json.getString("url");
                                if (!url.isEmpty()) {
                                    // 开始下载
                                    {
                                        Log.d(TAG, "start down firmware thread...");
                                        mChangelog = json.getString("changelog");
                                        deviceInfo.changelog = mChangelog;
                                        // Posted to the web handler, so the download starts after
                                        // this callback returns and runs on the same thread as the
                                        // network check.
                                        mDownFirmwareThreadRunnable = new DownFirmwareThreadRunnable(url, deviceInfo);
                                        mWorkWebHandler.post(mDownFirmwareThreadRunnable);
                                        return;// ok
                                    }
                                }
                            }
    
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                    destory();
                }
            });
        }

       /**
        * USB devices are judged by VPaiApplication.threshold, where below 15 counts as low. Other
        * devices count as fine when they report external power or at least 40 remaining, and as
        * low when their info is missing. Example: remainbattery 39 with externalpower 0 is low;
        * the same 39 with externalpower 1 is not.
        */
       private boolean bBatteryLow() {
            boolean bLow = true;
    
            if (mVPaiDevice.isUSBDevice()) {
                bLow = VPaiApplication.threshold < 15;
            } else {
                DeviceInfo info = mVPaiDevice.mDeviceInfo;
                if (info != null) {
                    if (info.externalpower != 0 || info.remainbattery >= 40) {
                        bLow = false;
                    }
                }
            }
    
            return bLow;
        }

        /**
         *  显示更新弹出框. 返回值定义，根据返回值决定是否需要重试
         *     0: 成功
         *     -1: 不需要显示
         *     -2: 当前没显示Activity
         *     -3: battery threshold is 0
         */
        private int showUpgradeDialog(Message msg) {
            int ret = 0;
    
            // Checked in this order, so a dropped control link ends the manager even while the
            // main screen is hidden.
            if (mVPaiDevice.ctrlStatus != 2) {
                return -1;
            }
            if (isTopActivity(mContext) == false) {
                return -2;
            }
    
            // A zero threshold is read as "not yet known", not as empty, so the caller retries
            // instead of showing a low-battery warning.
            if (mVPaiDevice.isUSBDevice() && VPaiApplication.threshold == 0) {
                    Log.w(TAG, "NOT get battery level. Will try again next 1 second.");
                    return -3;
            }
        
            // Low battery does not block the prompt. It only adds a red line of text, and the
            // check is repeated when OK is pressed.
            boolean bLowBattery = bBatteryLow();
            String lowBattMsg = null;
            if (bLowBattery) {
                Log.d(TAG, "Battery too low , upgrade???");
                int id = mVPaiDevice.isUSBDevice() ? R.string.upgrade_battery_low_usb : R.string.upgrade_battery_low;
                lowBattMsg = mContext.getString(id);
            }
            // Returning 0 here also counts as success, so the caller neither retries nor tears
            // down while a prompt is already up.
            if (mDownloadFinishDlg != null && mDownloadFinishDlg.isShowing()) {
                return 0;
            }
    
            // obj, arg1 and arg2 hold the changelog, the new version and the current version,
            // filled in by the download runnable.
            String changeloginfo = (String) msg.obj;
            if (changeloginfo == null) {
            	changeloginfo = " ";
            	
            } else if (changeloginfo.isEmpty()) {
            	changeloginfo = " ";            	
            }
            int newversion = msg.arg1;  
            int curVersion = msg.arg2;
    
            Log.d(TAG, "to show download dialog,newversion=" + newversion + ", changelog=" + changeloginfo);
            final VPaiDialog.Builder builder = new VPaiDialog.Builder(mContext);
            builder.setTitle(R.string.msg_update_dlg_title);
            // The text is parsed as HTML: the fixed text, an optional red low-battery line, a "v"
            // plus newversion heading, then the changelog. Markup in the server's changelog is
            // therefore rendered, not shown literally.
            builder.setMessage(Html.fromHtml(
                                mContext.getString(R.string.msg_update_dlg_firmware)
                                + (bLowBattery? "<br/><font color=#ff0000>" + lowBattMsg + "</font>":"")
                                + "<br/><br/>v" + newversion + mContext.getString(R.string.msg_upgrade_loginfo)
                                + "<br/>" + changeloginfo + "<br/>"));
    
            // 通过反射修改mShowing标志，控制点击后弹出框是否关闭
            builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                    // The battery is checked again when OK is pressed. A low reading dismisses the
                    // prompt and writes false into the dialog's private mShowing field; otherwise
                    // true is written. The field is looked up on the dialog class's direct
                    // superclass, and any failure to find or set it is only printed.
                    if (bBatteryLow()) {
                        try {
                            mDownloadFinishDlg.dismiss();
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, false);
                       } catch (Exception e) {
                            e.printStackTrace();
                       } 
                    } else {
                        try {
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // VTP devices receive the file path directly and report back through this
                        // callback; other devices go through UpgradeDeviceActivity and the packet
                        // sender.
                        if(mVPaiDevice.isVTPDevice()) {//vtpbox
                            mVPaiDevice.upgradeVtpDevice(mDownloadUpdateFwPath, new DeviceMessage.DeviceMessageCallback() {
                                @Override
                                public void onMessageResult(String message) {
                                    Log.d(TAG, "upgradeVtpDevice:" + message);
                                    DeviceMessage.DeviceMessageResult array = DeviceMessage.parse(message);
                                    // Reply codes: 0 opens a non-cancellable progress dialog; -110
                                    // shows an error toast and deletes the image; 1 moves the
                                    // progress bar when the value lies in 0..100; 2 replaces the
                                    // progress dialog with a completion dialog and deletes the
                                    // image. Other codes are ignored.
                                    if (array.ret == 0) {
                                         mUpdateDialogBuild = new VPaiDialog.Builder(mContext);
                                         mUpdateDialogBuild.setTitle(R.string.msg_update_dlg_title);
                                         mUpdateDialogBuild.setMessage(R.string.update_vtp_notice_msg);
                                         mUpdateDialogBuild.setProgressVisible(true);
                                         
                                         synchronized (mDownloadFinishDlgSyncLock) {
                                             mDownloadFinishDlg = mUpdateDialogBuild.create();
                                             mDownloadFinishDlg.setCanceledOnTouchOutside(false);
                                             mDownloadFinishDlg.show();
                                         }
                                         
                                    } else if(array.ret == -110) {
                                        VPaiApplication.showToast(R.string.update_vtp_error_msg);
                                        File file = new File(mDownloadUpdateFwPath);
                                        if(file != null && file.exists())
                                            file.delete();
                                    } else if(array.ret == 1) {
                                        if (array.progress <= 100 && array.progress >= 0)
                                            mUpdateDialogBuild.setProgress(array.progress);
                                    } else if(array.ret == 2) {
                                        if(mDownloadFinishDlg != null && mDownloadFinishDlg.isShowing()) {
                                            mDownloadFinishDlg.dismiss();
                                        }
                                        mUpdateDialogBuild = new VPaiDialog.Builder(mContext);
                                        mUpdateDialogBuild.setTitle(R.string.msg_update_dlg_title);
                                        mUpdateDialogBuild.setMessage(R.string.update_vtp_complete_msg);
                                        mUpdateDialogBuild.setProgressVisible(false);
                                        synchronized (mDownloadFinishDlgSyncLock) {
                                            mDownloadFinishDlg = mUpdateDialogBuild.create();
                                            mDownloadFinishDlg.setCanceledOnTouchOutside(false);
                                            mDownloadFinishDlg.show();
                                        }
                                        File file = new File(mDownloadUpdateFwPath);
                                        if(file != null && file.exists())
                                            file.delete();
                                    }
                                    
                                }
                            });
                            // The prompt closes right after the request is sent, without waiting
                            // for the first reply.
                            mDownloadFinishDlg.dismiss();
                        }else {
                            // The activity reaches this manager through this static field, which
                            // is set before the activity starts. curVersion is the device version
                            // recorded when the download finished.
                            UpgradeDeviceActivity.sUpdateManager = UpdateManager.this;
                            Intent intent = new Intent(mContext, UpgradeDeviceActivity.class);
                            intent.putExtra("upgrade_change_log", mChangelog);
                            intent.putExtra("curent_version", curVersion);
                            mContext.startActivity(intent);
                        }
                    }
                }
            });
            // Cancel ends the manager but leaves the downloaded image on disk. The next check
            // therefore finds the file, skips the download and prompts again.
            builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDownloadFinishDlg.dismiss();
                    destory();
                }
            });
    
            synchronized (mDownloadFinishDlgSyncLock) {
                mDownloadFinishDlg = builder.create();
                mDownloadFinishDlg.setCanceledOnTouchOutside(false);
                mDownloadFinishDlg.show();
            }
            
            // Always 0 when reached.
            return ret;
        }
    
        /**
         * Must be called before startUpgradeDevice, because the sending runnable copies the
         * handler when it is built; stopUpgradeDevice resets it to null.
         */
        public void setUpgradeHandler(Handler handler) {
            mUpgradeHandler = handler;
        }
    
        public Handler getUpgradeHandler() {
            return mUpgradeHandler;
        }
    
        /**
         * 发送升级固件的长度给device
         * @return 返回升级固件的长度，小于0表示失败
         */
        public int sendFirmeareLength() {
            // Reads the image size from the file named by getFileName and announces it to the
            // device. The device answers later in the callback: ret 0 posts 1001 to the upgrade
            // handler, and anything else, including an unparsable answer, calls destory. The
            // return value reports only the local step: the length, -1 for a missing or unopenable
            // file, -2 for another I/O error, -3 for any other exception.
            int firmwareLen = -1;
            try {
                Log.d(TAG, "sendFirmeareLength() run");
    
                String filename = getFileName(mDeviceInfo.module, mDeviceInfo.version, mDeviceInfo.newversion);
                File upgradeFile = new File(filename);
                if (!upgradeFile.exists()) {
                    Log.d(TAG, "the update file is not exists. filename=" + filename);
                    return firmwareLen;
                } else {
                    InputStream is = null;
                    is = new FileInputStream(upgradeFile);
    
                    // On a freshly opened FileInputStream, available() gives the file's byte
                    // count, so the stream is opened only to measure it and is then closed.
                    firmwareLen = is.available();
                    is.close();
                    mVPaiDevice.upgradeDevice(firmwareLen, new DeviceMessage.DeviceMessageCallback() {
                        @Override
                        public void onMessageResult(String message) {
                            DeviceMessage.DeviceMessageResult array = DeviceMessage.parse(message);
                            if (array != null && array.ret == 0) {
                                Log.d(TAG, "onUpgradeDeviceReady()");
                                if (mUpgradeHandler != null) {
                                    mUpgradeHandler.removeMessages(1001);
                                    mUpgradeHandler.sendEmptyMessage(1001);
                                }
                            } else {
                                destory();
                            }
                        }
                    });
                }
            } catch (FileNotFoundException e) {
                Log.d(TAG, e.getMessage());
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
                firmwareLen = -2;
            } catch (Exception e) {
                // catch everything and return failed; 
                firmwareLen = -3; 
            }
    
            return firmwareLen;
        }
    
        /**
         * 开始发送升级数据至device
         * @return true 升级开始，false 升级失败
         */
        public boolean startUpgradeDevice() {
            // Checks only that the control link is at status 2 and the image exists, then queues
            // the sender on the work thread; true means queued, not delivered.
            boolean returnRet = false;
    
            if (mVPaiDevice.ctrlStatus != 2) {
                Log.d(TAG, "ctrl port is not connected");
            } else {
                String filename = getFileName(mDeviceInfo.module, mDeviceInfo.version, mDeviceInfo.newversion);
                File upgradeFile = new File(filename);
                if (!upgradeFile.exists()) {
                    Log.d(TAG, "the update fine is not exists.");
                } else {
                    Log.d(TAG, "startUpgradeDevice()!");
                    mUpgradeDeviceThreadRunnable = new UpgradeDeviceThreadRunnable(mUpgradeHandler);
                    mWorkHandler.post(mUpgradeDeviceThreadRunnable);
                    returnRet = true;
                }
            }
            return returnRet;
        }
    
        /**
         * Raises the sender's stop flag, which it checks once per packet, drops the sender if it
         * has not started, forgets the upgrade handler and tears the manager down.
         */
        public void stopUpgradeDevice() {
            if (mUpgradeDeviceThreadRunnable != null) {
                mUpgradeDeviceThreadRunnable.setStop();
                mWorkHandler.removeCallbacks(mUpgradeDeviceThreadRunnable);
            }
            mUpgradeDeviceThreadRunnable = null;
            mUpgradeHandler = null;
    
            destory();
        }
    
        @Override
        public void onMessageResult(String message) {
            // Receives every device reply through the callback registered in the constructor and
            // ignores all but updatedevice_response. finished is a percentage string and time is
            // the device's timestamp in ms.
            try {
                JSONObject response = new JSONObject(message);
                String action = response.getString("action");
                if (!action.equals("updatedevice_response")) {
                    return;
                }
                Log.d(TAG, "onUpgradeDeviceResponse() message=" + message);
                String finished = response.getString("finished");
                String startTime = response.optString("time", "0"); //ms
                // A missing time key reads as "0", so at 0% only an explicitly empty time counts
                // as failure; "-1" always does. Failure sends 1003 and stops the upgrade.
                if ("-1".equals(finished) || ("0".equals(finished) && (startTime == null || startTime.length() < 1))) {
                    // 升级失败
                    Log.d(TAG, "UpgradeD Device fail ..");
                    if (mUpgradeHandler != null) {
                        mUpgradeHandler.removeMessages(1003);
                        mUpgradeHandler.sendEmptyMessage(1003);
                    }
                    stopUpgradeDevice();
                    return;
                }
                int percent = Integer.valueOf(finished);
                Log.d(TAG, "UpgradeD Device percent=" + percent);
                if (percent < 100 && mUpgradeHandler != null) {
                    
                    long stickTime = Long.valueOf(startTime);
                    if (percent != mPercent && mUploadStartTime != 0) {
                        // Time per percent between consecutive replies, minus 10 ms. Example: 20%
                        // at 10000 ms, then 25% at 12000 ms, gives (2000 / 5) - 10 = 390. Nothing
                        // is measured for a repeated percentage or for the first reply.
                        mUploadInterval = (int)((stickTime - mUploadStartTime) / (percent - mPercent) - 10);//默认减去10个ms
                    }
                    Log.d(TAG, mPercent + "@" + mUploadStartTime + " >> " + percent + "@" + stickTime + " >> mUploadInterval adjust to " + mUploadInterval);
                    mPercent = percent;
                    mUploadStartTime = stickTime;

                    if (mUpgradeHandler != null)
                    {
                        mUpgradeHandler.removeMessages(1004);    
                        // 1004 carries the percentage in arg1 and the interval in arg2; queued
                        // 1004s are dropped first, so the listener sees only the latest.
                        mUpgradeHandler.sendMessage(mUpgradeHandler.obtainMessage(1004, mPercent, mUploadInterval, null));     
                    }
                } else if (percent == 100) {
                    Log.d(TAG, "Upgrade Device successful ..");
                    mUpgradeFileHasReadied = false;
                    
                    if (mUpgradeHandler != null) {
                        mUpgradeHandler.sendMessage(mUpgradeHandler.obtainMessage(1004, 100, -1, null));  
                        mUpgradeHandler.removeMessages(1002);
                        mUpgradeHandler.sendEmptyMessageDelayed(1002, 1000);
                    }
    
                    // Only USB devices on firmware 1684 or older are restarted from here; their
                    // manager is torn down when the restart request answers.
                    if (mDeviceInfo.version <= 1684 && mVPaiDevice.isUSBDevice()) {
                        Log.d(TAG, "UpgradeD Device to restart decie as version = " + mDeviceInfo.version);
                        mVPaiDevice.restartDevice(new DeviceMessage.DeviceMessageCallback() {
                            @Override
                            public void onMessageResult(String message) {
                                destory();
                            }
                        });
                    }
                    // Clears the flag that the download set to 1.
                    mDeviceInfo.isupdate = 0;
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    
        /**
         * Only forwards code 1009 to the upgrade handler; nothing happens when none is set.
         */
        public void closeUpgradeDeviceActivity() {
            Log.d(TAG, "closeUpgradeDeviceActivity()");
            if (mUpgradeHandler != null) {
                mUpgradeHandler.removeMessages(1009);
                mUpgradeHandler.sendEmptyMessage(1009);
            }
        }
    
        private final class DownFirmwareThreadRunnable implements Runnable {
            private String mUrl;
            private DeviceInfo mDevInfo;
    
            public DownFirmwareThreadRunnable(String url, DeviceInfo info) {
                mUrl = url;
                mDevInfo = info;
                Log.d(TAG, "DownFirmwareThreadRunnable() mUrl=" + mUrl);
            }
    
            @Override
            public void run() {
                // The download needs at least 300 * 1000 * 1000 free in the update directory, as
                // reported by Util.getAvailableSpace; otherwise the manager ends.
                if (Util.getAvailableSpace(Config.updateDirectory) < (300 * 1000 * 1000)) {
                    Log.d(TAG, "update firmware error reason: low storage");
                    destory();
                    return;
                }

                HttpURLConnection urlConn = null;
                boolean downloadFailed = false;
                InputStream is = null;
                OutputStream os = null;
                try {
    
                    URL url = new URL(mUrl);
                    urlConn = (HttpURLConnection) url.openConnection();
    
                    // The local name is the URL's last path segment, and the new version is the
                    // text between its last '-' and its last '.'. Example: a URL ending in
                    // /M1-1700-1766.zip gives <updateDirectory>/M1-1700-1766.zip and newversion
                    // 1766. Later steps rebuild the name with getFileName from the device fields,
                    // so they find the file only when the server uses that pattern.
                    mDownloadUpdateFwPath = Config.updateDirectory + "/" + mUrl.substring(mUrl.lastIndexOf("/") + 1);
                    String newversion = mDownloadUpdateFwPath.substring(mDownloadUpdateFwPath.lastIndexOf("-") + 1,
                            mDownloadUpdateFwPath.lastIndexOf("."));
                    Log.d(TAG, "DownFirmwareThreadRunnable runing mDownloadUpdateFwPath=" + mDownloadUpdateFwPath + ", newversion=" + newversion);
                    String fnTemp = mDownloadUpdateFwPath + ".tmp";
                    File file = new File(mDownloadUpdateFwPath);
                    File tempFile = new File(fnTemp);
                    // An existing final file is reused as it is. A download writes only the .tmp
                    // name and renames it once complete, so a partial download never occupies the
                    // final name.
                    if (!file.exists()) {
                        // Older images for the same module and current version are removed before
                        // a new one is fetched; a version part that does not parse throws here and
                        // ends the manager through downloadFailed.
                        deleteOldFiles(mDevInfo.module, mDevInfo.version, Integer.valueOf(newversion));
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                        is = urlConn.getInputStream();
                        tempFile.createNewFile();
                        os = new FileOutputStream(tempFile);
                        byte[] buffer = new byte[1024];
    
                        // 计算下载进度
                        int totalLength = urlConn.getContentLength();
                        int currentLength = 0;
                        int len = is.read(buffer);
                        int lastPercent = 0;
                        while (len != -1 && !mCancel) {
                            os.write(buffer, 0, len);
    
                            // 计算下载进度
                            currentLength += len;
                            // getContentLength gives -1 when the server sends no length; the
                            // percentage is then negative and nothing is logged, but the download
                            // continues. Example: 512000 of 1024000 bytes gives 50.
                            int percent = (int) ((1.0f * currentLength / totalLength) * 100);
                            if (percent > lastPercent) { // 每更新一个百分点打印一次
                                lastPercent = percent; 
                                Log.d(TAG, "upgrade donwloading percent=" + percent);
                            }
                            len = is.read(buffer);
    
                        }
                        os.flush();
                        os.close();
                        is.close();
                        // A cancelled download is never renamed; the temporary file is deleted
                        // either way, and the method returns before marking anything ready.
                        if (!mCancel) {
                            tempFile.renameTo(file);
                        }
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                        if (mCancel) {
                            return;
                        }
    
                    } else {
                        Log.i(TAG, "file exists, download return");
                    }
    
                    // Reached both after a fresh download and when the file was already present.
                    mUpgradeFileHasReadied = true;
    
                    // 更新升级标志值
                    mDevInfo.isupdate = 1;
                    mDevInfo.newversion = Integer.valueOf(newversion);
                    Log.d(TAG, "updateDeviceDB isupdate = 1, deviceid=" + mDevInfo.deviceid + ",newdeviceid=" + mDevInfo.newdeviceid + ",newversion=" + newversion);
    
                    // 通知主界面显示升级提示
                    if (mDeviceInfo != null && mDeviceInfo.deviceid != null &&
                            !mDeviceInfo.deviceid.isEmpty() &&
                            mDeviceInfo.deviceid.equals(mDevInfo.deviceid) &&
                            mDevInfo.version == mDeviceInfo.version ) 
                    {
                        Message msg = new Message();
                        msg.what = MSG_SHOW_DOWNLOAD_DIALOG;
                        msg.obj = mDevInfo.changelog;
                        msg.arg1 = mDevInfo.newversion;
                        msg.arg2 = mDeviceInfo.version;  //current version
                        Log.d(TAG, "upgrade donwloading finish to show dialog,newversion=" + newversion + ", log=" + mDevInfo.changelog);
                        mHandler.removeMessages(MSG_SHOW_DOWNLOAD_DIALOG);
                        // Goes to the main handler after 1 s, replacing any queued prompt;
                        // showUpgradeDialog then retries from there until it can show.
                        mHandler.sendMessageDelayed(msg, 1000); //延迟显示
                        
                    } 
                } catch (Exception e) {
                    e.printStackTrace();
                    downloadFailed = true;
                } finally {
                    closeQuietly(os);
                    closeQuietly(is);
                    if (urlConn != null) {
                        urlConn.disconnect();
                    }
    
                }

                // Only an exception ends the manager here; a normal finish keeps it alive so the
                // prompt can appear.
                if (downloadFailed) {
                    destory();
                }
    
            }
        }
    
        private final class UpgradeDeviceThreadRunnable implements Runnable {
            /**
             * Copy of the upgrade handler taken at construction; setStop clears it from another
             * thread.
             */
            public Handler mHandler;
            public boolean mIsSendStop = false;
    
            public void setStop() {
                mIsSendStop = true;
                mHandler = null; // 没有必要了，及时回收
            }
    
            public UpgradeDeviceThreadRunnable(Handler handler) {
                this.mHandler = handler;
            }
    
            @Override
            public void run() {
                Log.d(TAG, "UpgradeDeviceThreadRunnable() runing....");
                // Firmware up to mOldVersion gets 60 KiB chunks; newer firmware gets 409600-byte
                // chunks.
                int bufferSize = (mDeviceInfo.version <= mOldVersion ? 1024 * 60 : UpdateManager.WEBSOCKET_SENDBUF_LEN);
                // Packet layout: bytes 0-3 hold the type code, 4-7 the packet id counted from 1,
                // 8-11 the payload length, and 12-15 are never written so they stay zero; the
                // payload starts at 16. The whole buffer is sent every time, so for the last,
                // shorter chunk the length field marks how much payload is valid.
                byte[] sendBuf = new byte[bufferSize + 16];
                byte[] buffer = new byte[bufferSize];
                byte[] bCode = Util.intToByte(43521); // packet type code
                InputStream is = null;
    
                try {
                    String filename = getFileName(mDeviceInfo.module, mDeviceInfo.version, mDeviceInfo.newversion);
                    File f = new File(filename);
                    is = new FileInputStream(f);
                    int len = -1;
    
                    int id = 0;
                    int uploadSize = 0;
                    int uploadProgress = is.available() / 97;
                    int progress = 0;
                    
                    if (mHandler != null) {
                        // For non-USB devices the starting interval is file size / 14000; for
                        // example, 7,000,000 bytes gives 500. USB devices keep the current value.
                        // The first 1004 (0%) is delayed 80 ms for firmware 1684 or older and 500
                        // ms otherwise.
                        if (!mVPaiDevice.isUSBDevice()) 
                            mUploadInterval = is.available() / 14000;
                        mHandler.removeMessages(1004);
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(1004, 0, mUploadInterval, null), mDeviceInfo.version <= 1684 ? 80 : 500);
                    }
    
                    // The stop flag is checked after each read, so a stop takes effect before the
                    // next packet. When the control link is down, a packet is skipped rather than
                    // retried.
                    while ((len = is.read(buffer)) > 0) {
                        if (mIsSendStop) {
                            break;
                        }
                        System.arraycopy(bCode, 0, sendBuf, 0, 4);
                        id = id + 1;
                        byte[] bId = Util.intToByte(id);
                        System.arraycopy(bId, 0, sendBuf, 4, 4);
                        byte[] bLen = Util.intToByte(len);
                        System.arraycopy(bLen, 0, sendBuf, 8, 4);// only total len
                        System.arraycopy(buffer, 0, sendBuf, 16, len);
                        if (mVPaiDevice.isCtrlConnect()) {
                            mVPaiDevice.send(sendBuf);
                        }
                        Log.d(TAG, "UpgradeDeviceThreadRunnable() id=" + id);
    
                        //分段进度
                        try {
                            // Pauses 10 ms between packets.
                            Thread.sleep(10);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        uploadSize += len;
                        if(uploadSize > uploadProgress * progress) {
                            progress++;
                        }
                    }
                    is.close();
                    Log.d(TAG, "UpgradeDeviceThreadRunnable() send data finish..");
                } catch (Exception e) {
                    // Read once into a local, so a concurrent setStop cannot null it between the
                    // check and the send; any exception, including a missing file, reports 1003.
                    Handler handler = mHandler;
                    if (handler != null) {
                        handler.sendEmptyMessage(1003);
                    }
                    e.printStackTrace();
                } finally {
                    closeQuietly(is);
                }
    
            }
        }
    
        /**
         * Asks for the two most recent tasks and returns true only when the first one's top
         * activity is MainActivity; showUpgradeDialog uses it so the prompt appears only over that
         * screen.
         */
        public static boolean isTopActivity(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(2);

            ComponentName topActivity = runningTaskInfos.get(0).topActivity;
            if (topActivity != null && MainActivity.class.getName().equals(topActivity.getClassName())) {
                return true;
            }

            return false;
        }
    
        /**
         * Used in finally blocks where a stream may be null or already closed; close errors are
         * printed, not thrown.
         */
        private static void closeQuietly(Closeable c) {
            if (c == null) {
                return;
            }
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    
        /**
         * Example: module M1, version 1700 and newversion 1766 give
         * <updateDirectory>/M1-1700-1766.zip. sendFirmeareLength, startUpgradeDevice and the
         * sender all find the image through this name.
         */
        public String getFileName(String module, int version, int newversion) {
            return Config.updateDirectory + "/" + module + "-" + version + "-" + newversion + ".zip";
        }
    
        /**
         * 如果存在小于newversion的旧升级文件，则删除
         */
        private void deleteOldFiles(final String module, final int version, final int newversion) {
            // Deletes regular, non-hidden files whose names start with module-version- and whose
            // trailing version, between the last '-' and last '.', is lower than newversion.
            // Example with M1, 1700, 1766: M1-1700-1750.zip is deleted; M1-1700-1766.zip and
            // M1-1699-1750.zip are kept. The try wraps the whole loop, so a name that does not
            // parse stops the rest of the scan.
            File dirFile = new File(Config.updateDirectory);
            if(dirFile.isDirectory() && dirFile.exists()) {
                File[] files = dirFile.listFiles();
                if(files != null) {
                    try{
                        for (int i = 0; i < files.length; i++) {
                            File file = files[i];
                            if (!file.isDirectory()) { // skip directories
                                String filename = file.getName();
                                if (filename.length() > 0 && !filename.startsWith(".")) {  // file name length > 0, NOT hidden file
                                    if (filename.startsWith(module + "-" + version + "-")) {     // file name start with module + version
                                        int end = filename.lastIndexOf(".");
                                        int start = filename.lastIndexOf("-");
                                        int oldversion = Integer.valueOf(filename.substring(start + 1, end));
                                        if (oldversion < newversion) {
                                            Log.d(TAG, "deleteOldFiles() delete :" + filename);
                                            file.delete();
                                        } 
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    
        public VPaiDevice getVpaiDevice() {
            return mVPaiDevice;
        }


}
