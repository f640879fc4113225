package com.pelvevan.vpai;

import android.util.Log;

import com.pelvevan.vpai.camera.RemoteCameraConnectManager;
import com.pelvevan.vpai.gallery.FileInfo;
import com.pelvevan.vpai.gallery.FileScanner;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single shared client. Incoming messages go either to a one-shot callback matched by cookie, or
 * to every listener according to "action".
 */
public class VpaiWebSocketClient extends WebSocketClient {
    private static final String TAG = "Vpai_" + VpaiWebSocketClient.class.getSimpleName();

    private List<SocketListener> listeners = new ArrayList<SocketListener>();
    private HashMap<Integer, MessageCallback> callbacks = new HashMap<Integer, MessageCallback>();
    private static VpaiWebSocketClient instance;

    private VpaiWebSocketClient(URI url) {
        super(url);
    }

    /**
     * Listeners on the old instance are cleared before it closes, so they get no onClose from it.
     * This only builds the new client, and no listeners carry over.
     */
    public static void connect(URI url) {
        if (instance != null) {
            instance.clearListeners();
            instance.close();
        }
        instance = new VpaiWebSocketClient(url);
    }

    /**
     * getInstance() returns null after this until connect is called again.
     */
    public static void disconnect() {
        if (instance != null) {
            instance.close();
        }
        instance = null;
    }

    public static VpaiWebSocketClient getInstance() {
        return instance;
    }

    public void addListener(SocketListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(SocketListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void clearListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * A later callback with the same id replaces the earlier one.
     */
    public void addCallback(int id, MessageCallback callback) {
        synchronized (callbacks) {
            callbacks.put(id, callback);
        }
    }

    public void removeCallback(int id) {
        synchronized (callbacks) {
            callbacks.remove(id);
        }
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        Log.i(TAG, "onOpen");
        synchronized (listeners) {
            for (SocketListener listener : listeners) {
                listener.onOpen(serverHandshake);
            }
        }
    }

    @Override
    public void onMessage(String message) {
        Log.d(TAG, "onMessage:message = " + message);
        JSONObject jsonObject = null;
        List<FileInfo> fileInfoList = null;
        try {
            jsonObject = new JSONObject(message);
            // Messages without "action" are ignored, even when they carry a cookie.
            String action = jsonObject.optString("action", null);
            do {
                if (action == null)
                    break;
                // A cookie of -1 means no cookie. A cookie with no registered callback falls
                // through to the action dispatch below.
                int cookie = jsonObject.optInt("cookie", -1);

                if (cookie != -1) {
                    MessageCallback callback = callbacks.get(cookie);
                    if (callback != null) {
                        // The callback takes the raw message and is removed, so it fires at most
                        // once. Listeners do not see this message.
                        callback.onMessageResult(message);
                        synchronized (callbacks) {
                            removeCallback(cookie);
                        }

                        break;
                    }
                }

                if (action.equals("filelist")) {
                    Log.d(TAG, "onMessage: get filelist ");
                    int ret = jsonObject.optInt("ret", -1);
                    // The list is parsed only when ret is 0. Listeners are still told on failure,
                    // with a null list.
                    if (ret == 0) {
                        fileInfoList = FileScanner.readJSONArray(jsonObject.getJSONArray("list"), false);
                    }
                    if (fileInfoList != null) {
                        for (FileInfo fileInfo : fileInfoList) {
                            // Relative paths from the device are turned into download URLs on the
                            // connected server.
                            fileInfo.url = RemoteCameraConnectManager.instance().getServerDownloadUrl(fileInfo.url);
                            fileInfo.thunbnailUrl = RemoteCameraConnectManager.instance().getServerDownloadUrl(fileInfo.thunbnailUrl);
                        }
                    }
                    synchronized (listeners) {
                        for (SocketListener listener : listeners) {
                            listener.onFileList(ret, fileInfoList);
                        }
                    }
                } else if (action.equals("getdeviceinfo")) {
                    Log.d(TAG, "onMessage: get devices info ");
                    int ret = jsonObject.optInt("ret", -1);
                    // Device info with a non-zero or missing ret reaches no listener.
                    if (ret == 0) {
                        synchronized (listeners) {
                            for (SocketListener listener : listeners) {
                                listener.onDevicesInfo(message);
                            }
                        }
                    }
                } else if (action.equals("updatedevice_response")) {
                    Log.d(TAG, "onMessage: update device respond");
                    synchronized (listeners) {
                        for (SocketListener listener : listeners) {
                            listener.onUpgradeDeviceResponse(message);
                        }
                    }
                } else if (action.equals("synctime")) {
                    Log.d(TAG, "onMessage: update device time respond");
                    synchronized (listeners) {
                        int ret = jsonObject.optInt("ret", -1);
                        // Missing fields arrive as null, and a missing ret arrives as -1.
                        String date = jsonObject.optString("date", null);
                        String time = jsonObject.optString("time", null);
                        String timezone = jsonObject.optString("timezone", null);
                        for (SocketListener listener : listeners) {
                            listener.onSyncTime(ret, date, time, timezone);
                        }
                    }
                } else if (action.equals("deletefiles")) {
                    Log.d(TAG, "onMessage: delete file respond");
                    synchronized (listeners) {
                        int ret = jsonObject.optInt("ret", -1);
                        for (SocketListener listener : listeners) {
                            listener.onDeleteFileResponse(ret);
                        }
                    }
                }
            } while (false);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.i(TAG, "onClose");
        synchronized (listeners) {
            for (SocketListener listener : listeners) {
                listener.onClose(code, reason, remote);
            }
        }
    }

    @Override
    public void onError(Exception e) {
        Log.i(TAG, "onError");
        synchronized (listeners) {
            for (SocketListener listener : listeners) {
                listener.onError(e);
            }
        }
    }

    public interface SocketListener {
        void onOpen(ServerHandshake serverHandshake);

        void onFileList(int ret, List<FileInfo> list);

        void onDevicesInfo(String message);

        void onClose(int code, String reason, boolean remote);

        void onError(Exception e);

        void onUpgradeDeviceResponse(String message);

        void onSyncTime(int ret, String date, String time, String timezone);

        void onDeleteFileResponse(int ret);
    }

    public interface MessageCallback {
        void onMessageResult(String message);
    }

}
