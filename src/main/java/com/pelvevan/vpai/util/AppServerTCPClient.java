package com.pelvevan.vpai.util;

import android.util.Log;

import com.privaria.FeatureFlags;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in to the app server over TCP with a sign-in service's user id and keeps the link open.
 * Lines of JSON both ways: the client sends {"token": id, "type": "FB"|"WX"|"LINE"}; the server
 * answers {"ret": 0, "username": cloud user id} (or a non-zero ret) and may then send further
 * lines, each handed to onMessage. The server address is the system property
 * vpai.appserver.address (host:port), by default the cloud domain on port 8700.
 */
public class AppServerTCPClient {
    private static final String TAG = "Vpai_AppServerTCPClient";
    private static final int CONNECT_TIMEOUT = 10 * 1000;

    public enum TokenType {
        FB_TOKEN("FB"), WX_TOKEN("WX"), LINE_TOKEN("LINE");

        final String name;

        TokenType(String name) {
            this.name = name;
        }
    }

    public interface Listener {
        void onConnect(String username);

        void onMessage(String s);

        void onDisconnect(int errno, String reason);

        void onError(Exception e);
    }

    private final Listener mListener;
    private Socket mSocket;

    public AppServerTCPClient(Listener listener) {
        mListener = listener;
    }

    /**
     * Connects on a thread of its own; the result comes through the listener.
     */
    public void connect(final String id, final TokenType type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                login(id, type);
            }
        }, "AppServerTCPClient").start();
    }

    public synchronized void disconnect() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.w(TAG, "close: " + e);
            }
            mSocket = null;
        }
    }

    private void login(String id, TokenType type) {
        String address = System.getProperty("vpai.appserver.address", FeatureFlags.cloudDomain + ":8700");
        int colon = address.lastIndexOf(':');
        Socket socket = new Socket();
        try {
            synchronized (this) {
                disconnect();
                mSocket = socket;
            }
            socket.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), CONNECT_TIMEOUT);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            JSONObject login = new JSONObject();
            login.put("token", id);
            login.put("type", type.name);
            out.write(login.toString() + "\n");
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line = in.readLine();
            if (line == null) {
                mListener.onDisconnect(-1, "closed before login");
                return;
            }
            JSONObject reply = new JSONObject(line);
            int ret = reply.optInt("ret", -1);
            if (ret != 0) {
                socket.close();
                mListener.onDisconnect(ret, reply.optString("reason", "login refused"));
                return;
            }
            mListener.onConnect(reply.optString("username"));
            while ((line = in.readLine()) != null) {
                mListener.onMessage(line);
            }
            mListener.onDisconnect(0, "closed");
        } catch (IOException e) {
            mListener.onError(e);
        } catch (JSONException | RuntimeException e) {
            mListener.onError(e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, "close: " + e);
            }
        }
    }
}
