/*
 * Keeps one app-wide WebSocket control session with a camera device: it opens the socket, tracks
 * whether the session counts as connected, and turns app requests into JSON commands. Commands go
 * out through HttpRequestManager, and most of them carry a rising cookie number. The socket
 * callbacks drive state through mHandler. onOpen starts a device-info poll every 10 s, sends
 * language and clock setup, and marks the session connected 2 s later. onClose clears cached files
 * and device info and retries the connection every 10 s while Wi-Fi is down. URL helpers build
 * media and control addresses, sending them through PortForwarder when the server entry names a
 * USB device.
 */
package com.pelvevan.vpai.camera;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.forward.PortForwarder;
import com.tencent.bugly.crashreport.CrashReport;
import com.pelvevan.vpai.VPaiMainView;
import com.pelvevan.vpai.VpaiWebSocketClient;
import com.pelvevan.vpai.gallery.FileInfo;
import com.pelvevan.vpai.update.DeviceInfo;
import com.pelvevan.vpai.update.UpdateManager;
import com.pelvevan.vpai.util.HttpRequestManager;
import com.pelvevan.vpai.util.NetworkListener;
import com.pelvevan.vpai.util.Util;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteCameraConnectManager implements VpaiWebSocketClient.SocketListener {
    private static final String TAG = "Vpai_RemoteCameraConnectManager";

    public static String HTTP_SERVER_IP = "";
    public static String HTTP_SERVER_PORT = "8080";
    public static String WEBSOCK_SERVER_PORT = "8721";

    /**
     * Connection states kept in mConntectStatus; isConnectWebServer() treats only STATUS_CONNECT
     * as connected, so a socket that is still opening counts as not connected.
     */
    private static final int STATUS_CONNECT = 1;
    private static final int STATUS_DISCONNECT = 2;
    private static final int STATUS_CONNECTTING = 3;

    /**
     * Message codes handled by mHandler; each handler case removes pending copies of its own code
     * first so repeated scheduling cannot stack duplicates.
     */
    private static final int MSG_RESTART_CONNECT = 1;
    private static final int MSG_CONNECT_SERVER = 2;
    private static final int MSG_DISCONNECT_SERVER = 3;
    private static final int MSG_CONNECT_TIMEOUT = 4;
    private static final int MSG_REFRESH_DEVICEINFO = 5;

    private static RemoteCameraConnectManager sIns = null;

    /**
     * Set to connecting by connectServer, to connected by the delayed MSG_CONNECT_SERVER or by
     * onSyncTime, and to disconnected on close.
     */
    private int mConntectStatus;
    private Context mContext;
    public CameraControlView mCameraControlView;
    /**
     * Starts at 0 and is pre-incremented per request, so the first cookie sent is 1; the same
     * number goes in the JSON and is passed to HttpRequestManager with the callback.
     */
    private int mCookieNumber;

    private DeviceInfo mDeviceInfo = null;
    private static final int GET_DEVICE_INFO_TIME = 20*1000;
    private boolean mUpgradeing = false;

    private Object mSyncLock =new Object();

    private HandlerThread mWorkThread;
    private Handler mWorkHandler;

    /**
     * Maps numeric crash-report scene tags to device module names; filled by create() and searched
     * by findBuglyCrashReportTag().
     */
    private static HashMap<Integer, String> mBuglyCrashReportTagList= new HashMap<>();

    private List<FileInfo> mFileList = new ArrayList<FileInfo>();
    private List<OnRemoteFileListChange> mRemoteFileListeners = new ArrayList<RemoteCameraConnectManager.OnRemoteFileListChange>();
    private List<OnRemoteUpdateCallback> mOnRemoteUpdateCallback = new ArrayList<>();

    public interface OnRemoteFileListChange{
        void onRemoteFileListChange(int ret, List<FileInfo> files);
        void onDeleteFileResponse(int ret);
    }

    public interface OnRemoteUpdateCallback{
        void onUpgradeDeviceRespone(String jsonObj);
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * constructs the manager; socket callbacks post here to change state off the socket thread.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            int msgId = msg.what;
            switch (msgId) {
                // Reconnects only when Wi-Fi is up and the main view still holds a server entry;
                // if Wi-Fi is down it tries again in 10 s, but if Wi-Fi is up with no server
                // entry, nothing is rescheduled.
                case MSG_RESTART_CONNECT: {
                    mHandler.removeMessages(MSG_RESTART_CONNECT);
                    if (mCameraControlView != null && mCameraControlView.isWifiNetworkConnected()) {
                        VPaiMainView mainView = mCameraControlView.getMainView();
                        if (mainView != null && mainView.mConnectedServerInfo != null) {
                            connectServer(mainView.mConnectedServerInfo.ipAddr, mainView.mConnectedServerInfo.ctrlPort);
                        }
                    } else {
                        mHandler.sendEmptyMessageDelayed(
                                MSG_RESTART_CONNECT, 10*1000);
                    }
                    break;
                }
                // Sent 2 s after onOpen; onClose removes it, so a socket that closes within those
                // 2 s is not marked connected this way.
                case MSG_CONNECT_SERVER:
                    mHandler.removeMessages(MSG_CONNECT_SERVER);
                    setConnectStatus(STATUS_CONNECT);
                    Log.i(TAG, "MSG_CONNECT_SERVER");
                    break;
                // Drops the cached file list and device info so callers never see data from the
                // closed session, then arms the 10 s reconnect loop.
                case MSG_DISCONNECT_SERVER:
                    Log.i(TAG, "MSG_DISCONNECT_SERVER");
                    setConnectStatus(STATUS_DISCONNECT);
                    mFileList.clear();
                    mDeviceInfo = null;
                    mHandler.removeMessages(MSG_RESTART_CONNECT);
                    mHandler.sendEmptyMessageDelayed(
                            MSG_RESTART_CONNECT, 10*1000);
                    break;
                // Each run reschedules itself, giving a device-info poll every 10 s until onClose
                // removes the message; unlike the first request in onOpen, these replies update
                // only the local DeviceInfo, not UpdateManager.
                case MSG_REFRESH_DEVICEINFO:
                    mHandler.removeMessages(MSG_REFRESH_DEVICEINFO);
                    getDeviceInfo(new VpaiWebSocketClient.MessageCallback() {
                        @Override
                        public void onMessageResult(String jsonObj) {
                            onDevicesInfo(jsonObj);
                        }
                    });
                    mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DEVICEINFO, 10*1000);
                    break;
            }
        }

    };

    /**
     * Starts a disconnected session with cookie 0; the HandlerThread started here is quit by
     * finish() or by a later create().
     */
    private RemoteCameraConnectManager(Context context, CameraControlView cameraControlView){
        mContext = context;
        mCameraControlView = cameraControlView;
        mCookieNumber = 0;
        mConntectStatus = STATUS_DISCONNECT;

        mWorkThread = new HandlerThread("Contrl Thread");
        mWorkThread.start();
    }

    /**
     * Calling this again replaces sIns and quits the previous instance's work thread. The tag
     * map is keyed by number, so repeated calls add no duplicates.
     */
    public static void create(Context context, CameraControlView cameraControlView){
        if (sIns != null) {
            sIns.mWorkThread.quit();
        }
        sIns = new RemoteCameraConnectManager(context, cameraControlView);

        mBuglyCrashReportTagList.put(35881, "VTS8641");
        mBuglyCrashReportTagList.put(35882, "VTS8641C");
        mBuglyCrashReportTagList.put(35883, "smalleye");
        mBuglyCrashReportTagList.put(40654, "V760");
    }

    /**
     * Case-insensitive match on the module name, so "vts8641c" returns 35882; a null or unknown
     * module matches nothing and reaches the fallback.
     */
    public static int findBuglyCrashReportTag(String module) {
        int tag = 0;
        for(Iterator<Map.Entry<Integer, String>> it = mBuglyCrashReportTagList.entrySet().iterator(); it.hasNext();){
            Map.Entry<Integer, String> entry = it.next();
            tag = entry.getKey();
            String value = entry.getValue();
            if (value !=null && value.equalsIgnoreCase(module)) {
                return tag;
            }
        }
        // no module matched: fall back to the first tag
        tag = 35881;
        return tag;
    }

    public static RemoteCameraConnectManager instance(){
        return sIns;
    }

    /**
     * Disconnects the socket even when no instance exists, then detaches the view before clearing
     * sIns.
     */
    public static void destory(){
        Log.d(TAG," destory()");
        VpaiWebSocketClient.disconnect();
        if(sIns != null){
            sIns.finish();
        }
        sIns = null;
    }

    public void finish(){
        // With the view gone, isUsbCamera() returns false and the URL getters return null, and
        // onDevicesInfo skips the battery refresh.
        mCameraControlView = null;
        mWorkThread.quit();
    }

    public void setUpgradeing(boolean upgradeing) {
        mUpgradeing = upgradeing;
    }

    /**
     * Has no port in the URI, so the ws scheme default applies; the other overload adds ":port".
     */
    public void connectServer(String serverIp){
        setConnectStatus(STATUS_CONNECTTING);
        String uri = "ws://" + serverIp + "/req";
        Log.d(TAG,  "connectServer uri = " + uri);
        try {
            // The manager is removed from the old client's listeners before that client is
            // disconnected; on the new client, addListener runs before connect() so that onOpen
            // can reach this manager.
            if (VpaiWebSocketClient.getInstance() != null) {
                VpaiWebSocketClient.getInstance().removeListener(this);
                VpaiWebSocketClient.disconnect();
            }
            VpaiWebSocketClient.connect(new URI(uri));
            VpaiWebSocketClient.getInstance().addListener(this);
            VpaiWebSocketClient.getInstance().connect();
        } catch (Exception e) {
            Log.d(TAG,  "Exception:"+e);
        }
    }

    public void connectServer(String serverIp, int port){
        setConnectStatus(STATUS_CONNECTTING);
        String uri = "ws://" + serverIp + ":" + port + "/req";
        Log.d(TAG,  "connectServer uri = " + uri);
        try {
            if (VpaiWebSocketClient.getInstance() != null) {
                VpaiWebSocketClient.getInstance().removeListener(this);
                VpaiWebSocketClient.disconnect();
            }
            VpaiWebSocketClient.connect(new URI(uri));
            VpaiWebSocketClient.getInstance().addListener(this);
            VpaiWebSocketClient.getInstance().connect();
        } catch (Exception e) {
            Log.d(TAG,  "Exception:"+e);
        }
    }

    public void connectWebServer(){
        // Uses a fixed host and port 8721; the port has the same number as WEBSOCK_SERVER_PORT but
        // is not read from it.
        connectServer("192.168.1.200",8721);
    }

    public boolean isConnectWebServer(){
        boolean isConnect = (mConntectStatus == STATUS_CONNECT) ;
        return isConnect ;
    }

    private void setConnectStatus(int status){
        mConntectStatus = status;
    }

    public void addOnRemoteFileListChange(OnRemoteFileListChange change){
        synchronized(mRemoteFileListeners) {
            // Skips duplicates, so one listener registered twice still gets one call per event.
            if(!mRemoteFileListeners.contains(change))
                mRemoteFileListeners.add(change);
        }
    }

    public void removeOnRemoteFileListChange(OnRemoteFileListChange change){
        synchronized(mRemoteFileListeners) {
            mRemoteFileListeners.remove(change);
        }
    }

    public void refreshDownloadingFileList() {
    }

    /**
     * Sent without a cookie or callback and without checking the connection state; the result
     * arrives through onFileList.
     */
    public void sendGetFileListCommand(){
        try {
            JSONObject jso = new JSONObject();
            jso.put("action", "filelist");
            String msg = jso.toString();
            Log.i(TAG, "sendGetFileListCommand() jso = " + jso.toString());
            HttpRequestManager.instance().requestWebSocket(jso.toString());
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Wraps the single name in a one-element "list" array; the reply arrives through
     * onDeleteFileResponse, which goes out to the file-list listeners.
     */
    public void requestDeleteRemoteFile(String fileName){
        try{
            JSONObject json = new JSONObject();
            json.put("action", "deletefiles");
            JSONArray jsonArray = new JSONArray();
            JSONObject params1 = new JSONObject();
            params1.put("filename", fileName);
            jsonArray.put(params1);
            json.put("list", jsonArray);
            if(HttpRequestManager.instance() != null){
                String msg = json.toString();
                Log.d(TAG, "requestDeleteRemoteFile() send "+ msg);
                HttpRequestManager.instance().requestWebSocket(json.toString());
            }
        } catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Called from onOpen before the status becomes connected, so it does not check
     * isConnectWebServer(); a successful reply goes to onSyncTime, which marks the session
     * connected.
     */
    private void requestSyncDeviceTime(){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to send a month from 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        TimeZone timeZone=TimeZone.getDefault();

        // The fields are not zero-padded: hour 9, minute 5, second 7 give "9:5:7".
        String date = String.format("%d/%d/%d", year, month, day);
        String time = String.format("%d:%d:%d", hour, minute, second);
        // The second argument 0 is TimeZone.SHORT and false skips daylight time, so this sends the
        // short standard-time name in the default locale.
        String timezone = timeZone.getDisplayName(false, 0);
        try
        {
            JSONObject json = new JSONObject();
            json.put("action", "synctime");
            json.put("date", date);
            json.put("time", time);
            json.put("timezone", timezone);

            Log.i(TAG, "requestSyncDeviceTime() jso = " + json.toString());
            HttpRequestManager.instance().requestWebSocket(json.toString());
        } catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Does not check the connection state, unlike the Wi-Fi AP commands below; the log line leaves
     * out the password.
     */
    public void setWiFiStationInfo(String ssid, String password, String security, VpaiWebSocketClient.MessageCallback messageCallback)
    {
        try {
            int cokkie = ++mCookieNumber;
            JSONObject jso = new JSONObject();
            jso.put("cookie", cokkie);
            jso.put("action", "setwifistationinfo");
            jso.put("ssid", ssid);
            jso.put("password", password);
            jso.put("security", security);

            Log.i(TAG, "setWiFiStationInfo() ssid = " + ssid + ", security = " + security);
            HttpRequestManager.instance().requestWebSocket(cokkie, messageCallback, jso.toString());
        }
        catch(JSONException e)
        {
            Log.e(TAG, e.getMessage());
        }
    }

    public DeviceInfo getRecDeviceInfo(){
        return mDeviceInfo;
    }

    /**
     * Locks on the manager during the increment and send; returns the counter after the send, or
     * -1 when building the JSON fails.
     */
    public int getDeviceInfo(VpaiWebSocketClient.MessageCallback messageCallback)
    {
        synchronized (this) {
            try {
                int cokkie = ++mCookieNumber;
                JSONObject jso = new JSONObject();
                jso.put("cookie", cokkie);
                jso.put("action", "getdeviceinfo");
                jso.put("random", Util.getRandom(14));

                Log.i(TAG, "getDeviceInfo() = " + jso.toString());
                HttpRequestManager.instance().requestWebSocket(cokkie, messageCallback, jso.toString());
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                return -1;
            }
            return mCookieNumber;
        }
    }

    public void setLanguage(){
        Log.d(TAG, "setLanguage");

        // Sends only the locale's language code, such as "de", and falls back to "en" when that
        // code is empty.
        String language = mContext.getResources().getConfiguration().locale.getLanguage();

        if(language.isEmpty()){
            language = "en";
            Log.d(TAG,"set defaute language "+ language);
        }

        try
        {

            // Takes a cookie but passes no callback, so no reply handler is registered for it.
            ++mCookieNumber;
            JSONObject jso = new JSONObject();
            jso.put("cookie", mCookieNumber);
            jso.put("action", "setlanguage");
            jso.put("language", language);

            Log.i(TAG, "setLanguage() = " + jso.toString());
            HttpRequestManager.instance().requestWebSocket(jso.toString());
        }
        catch(JSONException e)
        {
            Log.e(TAG, "setLanguage : " + e.getMessage());
        }
    }

    /**
     * When not connected, this and the commands below return at once and never call
     * messageCallback, so callers must not wait on it.
     */
    public void setWifiApInfo(String password, VpaiWebSocketClient.MessageCallback messageCallback) {
        if (isConnectWebServer()) {
            try {
                int cokkie = ++mCookieNumber;
                JSONObject jso = new JSONObject();
                jso.put("cookie", cokkie);
                jso.put("action", "setwifiapinfo");
                jso.put("password", password);
                Log.i(TAG, "setWifiApInfo() cookie = " + cokkie);
                HttpRequestManager.instance().requestWebSocket(cokkie, messageCallback, jso.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void forgetWifiApInfo(String ssid, VpaiWebSocketClient.MessageCallback messageCallback) {
        if (isConnectWebServer()) {
            try {
                int cokkie = ++mCookieNumber;
                JSONObject jso = new JSONObject();
                jso.put("cookie", cokkie);
                jso.put("action", "forgetnetwork");
                jso.put("ssid", ssid);
                Log.i(TAG, "forgetWifiApInfo() jsos = " + jso.toString());
                HttpRequestManager.instance().requestWebSocket(cokkie, messageCallback, jso.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void getWifiList(VpaiWebSocketClient.MessageCallback messageCallback) {
        if (isConnectWebServer()) {
            try {
                int cokkie = ++mCookieNumber;
                JSONObject jso = new JSONObject();
                jso.put("cookie", cokkie);
                jso.put("action", "getwifilist");
                Log.i(TAG, "getWifiList() jsos = " + jso.toString());
                HttpRequestManager.instance().requestWebSocket(cokkie, messageCallback, jso.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void enableInternet(boolean enable, VpaiWebSocketClient.MessageCallback messageCallback) {
        if (isConnectWebServer()) {
            // The device takes the flag as a number: true sends 1 and false sends 0.
            int status = 0;
            if (enable) {
                status = 1;
            }
            try {
                int cokkie = ++mCookieNumber;
                JSONObject jso = new JSONObject();
                jso.put("cookie", cokkie);
                jso.put("action", "enableinternet");
                jso.put("status", status);
                Log.i(TAG, "enableInternet() jsos = " + jso.toString());
                HttpRequestManager.instance().requestWebSocket(cokkie, messageCallback, jso.toString());
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    public void upgradeDevice(int filesize, VpaiWebSocketClient.MessageCallback messageCallback){
        if(isConnectWebServer()){
            try{
                Log.d(TAG,"sendUpgradeDevice() run");
                int cokkie = ++mCookieNumber;
                JSONObject jso = new JSONObject();
                jso.put("cookie", cokkie);
                jso.put("action", "updatedevice");
                // The size is sent as a JSON string, not a number.
                jso.put("filesize", String.valueOf(filesize));

                Log.i(TAG, "sendUpgradeDevice() jsos = " + jso.toString());
                HttpRequestManager.instance().requestWebSocket(cokkie, messageCallback, jso.toString());

            }catch(JSONException e){
                Log.d(TAG,e.getMessage());
            }
        }
    }

    public void setWifiScanInterval(int scanInterval, VpaiWebSocketClient.MessageCallback messageCallback){
        if(!isConnectWebServer()){
            Log.i(TAG, "not connect to server");
            return;
        }

        try{
            Log.d(TAG, "setWifiScanInterval() run");
            int cookie = ++mCookieNumber;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cookie", cookie);
            jsonObject.put("action", "setwifiscaninterval");
            jsonObject.put("interval", scanInterval);

            Log.i(TAG, "setWifiScanInterval() jsos = " + jsonObject.toString());
            HttpRequestManager.instance().requestWebSocket(cookie, messageCallback, jsonObject.toString());
        }catch(JSONException e){
            Log.d(TAG, e.getMessage());
        }

    }

    /**
     * Adds the "cookie" key to the caller's object in place; returns true once the request is
     * handed to HttpRequestManager, and false when disconnected or on a JSON error.
     */
    public boolean requestWebSocket(JSONObject json, VpaiWebSocketClient.MessageCallback messageCallback){
        if(!isConnectWebServer()){
            Log.i(TAG, "not connect to server");
            return false;
        }

        try{
            int cokkie = ++mCookieNumber;
            json.put("cookie", cokkie);

            Log.i(TAG, "saveAuthorization() jsos = " + json.toString());
            HttpRequestManager.instance().requestWebSocket(cokkie, messageCallback, json.toString());
            return true;
        }catch(JSONException e){
            Log.d(TAG, e.getMessage());
        }

        return false;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata){
        Log.i(TAG, "onOpen = " + handshakedata);

        getDeviceInfo(new VpaiWebSocketClient.MessageCallback() {
            @Override
            public void onMessageResult(String jsonObj) {
                onDevicesInfo(jsonObj);

                UpdateManager.instance().onDevicesInfo(jsonObj);
            }
        });

        // Starts the 10 s device-info poll; the handler case keeps it going until onClose removes
        // it.
        mHandler.sendEmptyMessageDelayed(MSG_REFRESH_DEVICEINFO, 10*1000);

        // A USB-connected device gets no language command; every other device gets one on each
        // open.
        if(!isUsbCamera()){
            setLanguage();
        }else{
            Log.i(TAG, "onOpen isUsbCamera() ");
        }

        requestSyncDeviceTime();
        mHandler.sendEmptyMessageDelayed(MSG_CONNECT_SERVER, 2*1000);
    }

    @Override
    public void onClose(int code, String reason, boolean remote){
        Log.i(TAG, "onClose");

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mHandler.removeMessages(MSG_CONNECT_SERVER);
                setConnectStatus(STATUS_DISCONNECT);
                mHandler.sendEmptyMessage(MSG_DISCONNECT_SERVER);
            }
        });

        final UpdateManager manager = UpdateManager.instance();
        if(manager != null) {
            manager.onSocketClose();
        }

        // Stops the device-info poll at once, before the posted runnable runs.
        mHandler.removeMessages(MSG_REFRESH_DEVICEINFO);
    }

    @Override
    public void onError(Exception ex){
        Log.i(TAG, "onError");
    }

    @Override
    public void onFileList(int ret, List<FileInfo> files) {
        // A non-zero ret or null files leaves the list empty, and listeners still get called with
        // that empty list.
        mFileList.clear();

        if(ret == 0 && files != null){
            mFileList.addAll(files);
        }

        Log.d(TAG, "onFileList() ret="+ret);
        for(OnRemoteFileListChange l : mRemoteFileListeners){
            // Listeners get the same list object that getRemoteFileList() returns, so a later
            // reply or a disconnect clears it in place under them.
            l.onRemoteFileListChange(ret, mFileList);
        }
    }

    public List<FileInfo> getRemoteFileList(){
        return mFileList;
    }

    /**
     * Unlike the file-list listeners, duplicates are kept, so a callback added twice fires twice
     * per response.
     */
    public void addOnRemoteUpdateCallback(OnRemoteUpdateCallback callback){
        synchronized (mOnRemoteUpdateCallback) {
            mOnRemoteUpdateCallback.add(callback);
        }
    }

    public void removeOnUpdateCallback(OnRemoteUpdateCallback callback){
        synchronized (mOnRemoteUpdateCallback) {
            mOnRemoteUpdateCallback.remove(callback);
        }
    }

    public boolean isUsbCamera(){
        synchronized (mSyncLock) {
            // A server entry whose ipAddr is "usbdevice" marks a USB connection, and its ports are
            // then reached through PortForwarder.
            return (mCameraControlView != null && mCameraControlView.getMainView().mConnectedServerInfo != null &&
                    mCameraControlView.getMainView().mConnectedServerInfo.ipAddr.equals("usbdevice"));
        }
    }

    public String getMediaServerUrl(){
        String serverUrl = null;
        if(mCameraControlView != null && mCameraControlView.getMainView().mConnectedServerInfo != null){
            NetworkListener.ServerInfo serverInfo = mCameraControlView.getMainView().mConnectedServerInfo;

            if(isUsbCamera()){
                serverUrl = "http://" + PortForwarder.getInstance().getForwardAddress(serverInfo.ipAddr,  serverInfo.mediaPort + "") + "/Vpaimedia";
            }else{
                serverUrl = "http://" + serverInfo.ipAddr + ":" + serverInfo.mediaPort + "/Vpaimedia";
            }
        }
        Log.d(TAG, "getMediaServerUrl() streamUrl="+serverUrl);
        return serverUrl;
    }

    /**
     * Returns only the forwarded host and port part, with no scheme or path, and returns null for
     * any device that is not USB.
     */
    public String getMediaServerUrlWithForward(){
        String serverUrl = null;
        if(mCameraControlView != null && mCameraControlView.getMainView().mConnectedServerInfo != null){
            NetworkListener.ServerInfo serverInfo = mCameraControlView.getMainView().mConnectedServerInfo;

            if(isUsbCamera()){
                serverUrl = PortForwarder.getInstance().getForwardAddress(serverInfo.ipAddr,  serverInfo.mediaPort + "");
            }
        }

        return serverUrl;
    }

    public String getCtrlServerUrl(){
        String serverUrl = null;
        if(mCameraControlView != null && mCameraControlView.getMainView().mConnectedServerInfo != null){
            NetworkListener.ServerInfo serverInfo = mCameraControlView.getMainView().mConnectedServerInfo;

            if(isUsbCamera()){
                serverUrl = String.format("http://%s/Vpaimedia",PortForwarder.getInstance().getForwardAddress(serverInfo.ipAddr,  serverInfo.ctrlPort + ""));
            }else{
                serverUrl = String.format("http://%s:%d/Vpaimedia", serverInfo.ipAddr, serverInfo.ctrlPort);
            }
        }
        return serverUrl;
    }

    public View getCameraControlView(){
        return mCameraControlView;
    }

    public String getServerDownloadUrl(String origUrl){
        if(origUrl != null){
            if(isUsbCamera()){
                return origUrl.replaceFirst("(//)(.*?)(/)", "//" + getCtrlServerUrlWithForward() + "/");
            }
        }

        return origUrl;
    }

    public String getCtrlServerUrlWithForward(){
        String serverUrl = null;
        if(mCameraControlView != null && mCameraControlView.getMainView().mConnectedServerInfo != null){
            NetworkListener.ServerInfo serverInfo = mCameraControlView.getMainView().mConnectedServerInfo;

            if(isUsbCamera()){
                serverUrl = PortForwarder.getInstance().getForwardAddress(serverInfo.ipAddr,  serverInfo.ctrlPort + "");
            }
        }
        return serverUrl;
    }

    @Override
    public void onDevicesInfo(String jsonObj) {
        try
        {
            JSONObject jso = new JSONObject(jsonObj);
            // A reply with no "ret" reads as -1 and is ignored, which keeps the previous
            // DeviceInfo.
            int result = jso.optInt("ret", -1);

            if(result == 0){
                // Reuses one DeviceInfo object across polls, so holders of getRecDeviceInfo() see
                // the updates; MSG_DISCONNECT_SERVER drops it.
                if(mDeviceInfo == null){
                    mDeviceInfo = new DeviceInfo();
                }
                // Keys missing from the reply become 0 or an empty string, not the earlier values.
                mDeviceInfo.version = jso.optInt("version");
                mDeviceInfo.product = jso.optString("product");
                mDeviceInfo.manufactory = jso.optString("manufactory");
                mDeviceInfo.module = jso.optString("module");
                mDeviceInfo.sdsize = jso.optLong("sdsize");
                mDeviceInfo.remainbattery = jso.optInt("remainbattery");
                mDeviceInfo.sdused = jso.optLong("sdused");
                mDeviceInfo.devicestatus = jso.optInt("devicestatus");
                mDeviceInfo.externalpower = jso.optInt("externalpower");
                mDeviceInfo.deviceid = jso.optString("deviceid");
                mDeviceInfo.mac = jso.optString("mac");
                mDeviceInfo.stationenabled = jso.optInt("stationenabled");
                mDeviceInfo.devcheck = jso.optString("devcheck");

                // Tags crash reports with the module's scene tag; for example, module "V760"
                // selects 40654.
                CrashReport.setUserSceneTag(mContext, findBuglyCrashReportTag(mDeviceInfo.module));

                Log.d(TAG,"onDevicesInfo() JSON info="+jsonObj);

                if(mCameraControlView != null){
                    mCameraControlView.refreshBattery();
                }
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgradeDeviceResponse(String jsonObj) {
        // Fires every registered callback in the order they were added, passing the raw JSON text
        // of the reply.
        for(OnRemoteUpdateCallback callback : mOnRemoteUpdateCallback){
            callback.onUpgradeDeviceRespone(jsonObj);
        }
    }

    @Override
    public void onSyncTime(int ret, String date, String time, String timezone) {
        // Marks the session connected whatever ret is, which can happen before the 2 s
        // MSG_CONNECT_SERVER fires.
        setConnectStatus(STATUS_CONNECT);
        Log.d(TAG, String.format("ret %d, date %s, time %s, timezone %s", ret, date, time, timezone));
    }

    @Override
    public void onDeleteFileResponse(int ret) {
        // Goes to the same listeners that receive file-list changes, passing the device's result
        // code unchanged.
        for(OnRemoteFileListChange l : mRemoteFileListeners){
            l.onDeleteFileResponse(ret);
        }
    }
}
