/*
 * Keeps one control WebSocket to a camera: outgoing requests are built as JSON, numbered with a
 * rising cookie and sent, and incoming replies are parsed and routed by action and cookie. Three
 * lists make up the shared state, each guarded by its own monitor: connection listeners, broadcast
 * response callbacks, and the map of pending one-shot callbacks keyed by cookie. mDeviceInfo stays
 * null until the first good getdeviceinfo reply, and that switch decides whether listeners hear a
 * connection or a change. The periodic refresh runs on the main looper's Handler, while replies
 * and the listener calls they cause run on the thread that delivers socket messages. onClose stops
 * the refresh and reports null to the listeners.
 */
package com.privaria.device;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privaria.device.DeviceMessage.DeviceMessageCallback;
import com.privaria.gallery.FileInfo;
import com.privaria.util.Util;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The control channel of a WiFi camera (ws://ip:ctrlport/req). Requests are JSON keyed by
 * "action" with an integer "cookie". Incoming messages go either to a one-shot callback matched
 * by cookie, or to every device response callback.
 * On open it asks for the device info (again every 10 s) and syncs the time; the first device
 * info reply makes the connection usable and is reported through onCtrlPortConnection.
 */
public class CtrlPortConn extends WebSocketClient {
    private static final String TAG = "Vpai_" + CtrlPortConn.class.getSimpleName();

    /**
     * Milliseconds, as postDelayed expects.
     */
    private static final int DEVICE_INFO_INTERVAL = 10 * 1000;

    private List<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
    /**
     * Every entry sees each message that no one-shot callback claims, except getdeviceinfo
     * replies.
     */
    private List<DeviceMessageCallback> responseCallbacks = new ArrayList<DeviceMessageCallback>();
    /**
     * Pending one-shot callbacks, keyed by the cookie of their request; an entry is removed when
     * its reply arrives or its send fails.
     */
    private HashMap<Integer, DeviceMessageCallback> callbacks = new HashMap<Integer, DeviceMessageCallback>();
    /**
     * Only read and incremented under synchronized(this) in request, so the first cookie is 1.
     */
    private int mCookieNumber = 0;
    /**
     * Null means no successful device info reply yet; onDeviceInfo uses that to tell a first reply
     * from a later one.
     */
    private DeviceInfo mDeviceInfo = null;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Set when the camera refuses the first getdeviceinfo: the device is not one this app drives.
     */
    public boolean bMismatchDevice = false;

    public interface ConnectionListener {
        /**
         * info is the device info once connected, null when the connection failed or was lost.
         */
        void onCtrlPortConnection(CtrlPortConn conn, DeviceInfo info);

        void onDeviceInfoChanged(DeviceInfo info);
    }

    /**
     * Reposts itself after each run, so a getdeviceinfo goes out every 10 s until onClose removes
     * it from the Handler.
     */
    private final Runnable mRefreshDeviceInfo = new Runnable() {
        @Override
        public void run() {
            getDeviceInfo(null);
            mHandler.postDelayed(this, DEVICE_INFO_INTERVAL);
        }
    };

    public CtrlPortConn(URI url) {
        super(url);
    }

    public void registerCallback(ConnectionListener listener) {
        synchronized (listeners) {
            // contains uses equals, so registering the same listener twice still notifies it once.
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void unregisterCallback(ConnectionListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Listeners are cleared before a close, so they get no onCtrlPortConnection from it.
     */
    public void clearCallback() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    public void registerDeviceResponseCallback(DeviceMessageCallback cb) {
        synchronized (responseCallbacks) {
            // Null is ignored here, so the broadcast loop in onMessage never meets a null entry.
            if (cb != null && !responseCallbacks.contains(cb))
                responseCallbacks.add(cb);
        }
    }

    public void unregisterDeviceResponseCallback(DeviceMessageCallback cb) {
        synchronized (responseCallbacks) {
            responseCallbacks.remove(cb);
        }
    }

    public void clearDeviceResponseCallback() {
        synchronized (responseCallbacks) {
            responseCallbacks.clear();
        }
        // Pending replies lose their one-shot callbacks too; those replies then fall through to
        // whatever response callbacks are registered later.
        synchronized (callbacks) {
            callbacks.clear();
        }
    }

    private void addCallback(int id, DeviceMessageCallback callback) {
        synchronized (callbacks) {
            // A second callback under the same cookie replaces the first; cookies only rise, so
            // this does not happen in normal use.
            callbacks.put(id, callback);
        }
    }

    private void removeCallback(int id) {
        synchronized (callbacks) {
            callbacks.remove(id);
        }
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        Log.i(TAG, "onOpen");
        // If nothing was requested before, getdeviceinfo gets cookie 1 and synctime cookie 2, so
        // the device info reply that connects usually comes first.
        getDeviceInfo(null);
        requestSyncDeviceTime(null);
        // The first refresh is delayed because the device info request was just sent.
        mHandler.postDelayed(mRefreshDeviceInfo, DEVICE_INFO_INTERVAL);
    }

    @Override
    public void onMessage(String message) {
        Log.d(TAG, "onMessage:message = " + message);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(message);
            String action = jsonObject.optString("action", null);
            do {
                // A message without an action reaches no callback at all.
                if (action == null)
                    break;
                if (action.equals("getdeviceinfo")) {
                    // Runs before any cookie callback, so a caller asking getDeviceInfo with a
                    // callback sees mDeviceInfo and the listeners already updated.
                    onDeviceInfo(jsonObject);
                }
                // A cookie of -1 means no cookie. A cookie with no registered callback falls
                // through to the device response callbacks below.
                int cookie = jsonObject.optInt("cookie", -1);

                if (cookie != -1) {
                    DeviceMessageCallback callback;
                    synchronized (callbacks) {
                        callback = callbacks.get(cookie);
                    }
                    if (callback != null) {
                        // The callback takes the raw message and is removed, so it fires at most
                        // once. Other callbacks do not see this message.
                        removeCallback(cookie);
                        callback.onMessageResult(message);
                        break;
                    }
                }
                // Device info replies without a one-shot callback, such as those of the periodic
                // refresh, go only to onDeviceInfo and are not broadcast.
                if (action.equals("getdeviceinfo")) {
                    break;
                }

                // The list is copied so a callback may register or unregister while the loop runs,
                // and the lock is not held while callbacks execute.
                List<DeviceMessageCallback> copy;
                synchronized (responseCallbacks) {
                    copy = new ArrayList<DeviceMessageCallback>(responseCallbacks);
                }
                for (DeviceMessageCallback cb : copy) {
                    cb.onMessageResult(message);
                }
            } while (false);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first successful reply connects; later ones report changes. A refused first reply
     * marks a mismatched device and closes.
     */
    private void onDeviceInfo(JSONObject jso) {
        // A reply with no "ret" counts as a failure, the same as a nonzero one.
        int result = jso.optInt("ret", -1);
        boolean first = (mDeviceInfo == null);
        if (result != 0) {
            if (first) {
                bMismatchDevice = true;
                // close leads to onClose, which reports null to the listeners; bMismatchDevice
                // lets them tell this case from a lost connection.
                close();
            }
            // A failed reply after the first is ignored and the last good info is kept.
            return;
        }
        DeviceInfo info = new DeviceInfo();
        info.version = jso.optInt("version");
        info.product = jso.optString("product");
        info.manufactory = jso.optString("manufactory");
        info.module = jso.optString("module");
        info.sdsize = jso.optLong("sdsize");
        info.remainbattery = jso.optInt("remainbattery");
        info.sdused = jso.optLong("sdused");
        info.devicestatus = jso.optInt("devicestatus");
        info.externalpower = jso.optInt("externalpower");
        info.deviceid = jso.optString("deviceid");
        info.mac = jso.optString("mac");
        info.stationenabled = jso.optInt("stationenabled");
        info.devcheck = jso.optString("devcheck");
        info.idletime = jso.optInt("idletime");
        mDeviceInfo = info;

        List<ConnectionListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<ConnectionListener>(listeners);
        }
        // Listeners are called on the thread that delivered the message, not posted to the main
        // looper.
        for (ConnectionListener listener : copy) {
            if (first) {
                listener.onCtrlPortConnection(this, info);
            } else {
                listener.onDeviceInfoChanged(info);
            }
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.i(TAG, "onClose " + code + " " + reason);
        // Without this the refresh would keep sending on a closed socket every 10 s.
        mHandler.removeCallbacks(mRefreshDeviceInfo);
        List<ConnectionListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<ConnectionListener>(listeners);
        }
        for (ConnectionListener listener : copy) {
            // Sent for every close, including a connection that never opened and the close after a
            // mismatched device.
            listener.onCtrlPortConnection(this, null);
        }
    }

    /**
     * A failed or broken connection is followed by onClose, which reports it.
     */
    @Override
    public void onError(Exception e) {
        Log.i(TAG, "onError " + e);
    }

    /**
     * Adds "cookie" to json, registers the callback under it and sends. A socket that is not
     * open drops the request and its callback.
     */
    private int request(JSONObject json, DeviceMessageCallback callback) throws JSONException {
        int cookie;
        synchronized (this) {
            cookie = ++mCookieNumber;
        }
        json.put("cookie", cookie);
        if (callback != null) {
            // Registered before sending so that a reply arriving at once on the socket thread
            // already finds its callback.
            addCallback(cookie, callback);
        }
        Log.i(TAG, "request " + json.optString("action") + " cookie " + cookie);
        try {
            send(json.toString());
        } catch (WebsocketNotConnectedException e) {
            Log.w(TAG, "not connected, dropped: " + json.optString("action") + " cookie " + cookie);
            // The callback is dropped and never called, so a caller gets no reply for a request
            // sent while disconnected.
            removeCallback(cookie);
        }
        // The cookie is returned and used up even when the send was dropped.
        return cookie;
    }

    private void request(String action, DeviceMessageCallback callback, Object... params) {
        try {
            JSONObject json = new JSONObject();
            json.put("action", action);
            // params are key and value pairs: ("ssid", s, "password", p) gives i = 0 and 2. Keys
            // must be Strings, and a last unpaired value is skipped. With org.json, putting a null
            // value leaves that key out of the request.
            for (int i = 0; i + 1 < params.length; i += 2) {
                json.put((String) params[i], params[i + 1]);
            }
            request(json, callback);
        } catch (JSONException e) {
            // On a JSON error nothing is sent and the callback is not registered.
            Log.e(TAG, action + ": " + e.getMessage());
        }
    }

    public void requestGetFileList(DeviceMessageCallback callback) {
        request("filelist", callback);
    }

    public void requestDeleteRemoteFiles(List<FileInfo> fileInfos, DeviceMessageCallback callback) {
        JSONArray jsonArray = new JSONArray();
        try {
            // An empty list sends "list" as an empty array.
            for (FileInfo fileInfo : fileInfos) {
                JSONObject item = new JSONObject();
                item.put("filename", fileInfo.name);
                jsonArray.put(item);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        request("deletefiles", callback, "list", jsonArray);
    }

    public void requestDeleteRemoteFile(String fileName, DeviceMessageCallback callback) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject params1 = new JSONObject();
            params1.put("filename", fileName);
            jsonArray.put(params1);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        request("deletefiles", callback, "list", jsonArray);
    }

    public void requestSyncDeviceTime(DeviceMessageCallback callback) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January becomes 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);

        // No zero padding: hour 9, minute 7, second 4 is sent as "9:7:4".
        String date = year + "/" + month + "/" + day;
        String time = hour + ":" + minute + ":" + second;
        // Style 0 is TimeZone.SHORT; daylight false gives the standard-time name.
        String timezone = TimeZone.getDefault().getDisplayName(false, 0);
        // The phone's local time from the default Calendar, with the zone named separately.
        request("synctime", callback, "date", date, "time", time, "timezone", timezone);
    }

    public void getDeviceInfo(DeviceMessageCallback callback) {
        // Each request carries a "random" field from Util.getRandom(14).
        request("getdeviceinfo", callback, "random", Util.getRandom(14));
    }

    public void setLanguage(String language, DeviceMessageCallback callback) {
        request("setlanguage", callback, "language", language);
    }

    public void setWifiApInfo(String password, DeviceMessageCallback callback) {
        request("setwifiapinfo", callback, "password", password);
    }

    public void setWiFiStationInfo(String ssid, String password, String security, DeviceMessageCallback callback) {
        request("setwifistationinfo", callback, "ssid", ssid, "password", password, "security", security);
    }

    public void forgetWifiApInfo(String ssid, DeviceMessageCallback callback) {
        request("forgetnetwork", callback, "ssid", ssid);
    }

    public void getWifiList(DeviceMessageCallback callback) {
        request("getwifilist", callback);
    }

    public void enableInternet(boolean enable, DeviceMessageCallback callback) {
        // The camera receives the flag as 1 or 0, not as a JSON boolean.
        request("enableinternet", callback, "status", enable ? 1 : 0);
    }

    /**
     * The size is sent as a JSON string, not a number. The firmware follows as binary frames
     * (send(byte[])) once the camera answers ret 0.
     */
    public void upgradeDevice(int filesize, DeviceMessageCallback callback) {
        request("updatedevice", callback, "filesize", String.valueOf(filesize));
    }

    public void setWifiScanInterval(int interval, DeviceMessageCallback callback) {
        request("setwifiscaninterval", callback, "interval", interval);
    }

    public void restartDevice(DeviceMessageCallback callback) {
        request("restartdevice", callback);
    }

    public void setDeviceShutdownTime(String time, DeviceMessageCallback callback) {
        // The action string comes from DeviceMessage, unlike the literals used by the other
        // requests.
        request(DeviceMessage.MSG_DEVICE_SHUTDOWN_TIME, callback, "time", time);
    }

    /**
     * Tells the camera that the phone records its stream (start/stop).
     */
    public void startRecord(DeviceMessageCallback callback) {
        request("startrecord", callback);
    }

    public void stopRecord(DeviceMessageCallback callback) {
        // Like startRecord, the reply goes to callback when given, otherwise to the response
        // callbacks.
        request("stoprecord", callback);
    }
}
