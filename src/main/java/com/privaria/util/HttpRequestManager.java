/*
 * Wraps a single-thread executor in a singleton that is made on first use, so each requestHttps
 * call queues one GET that runs after the earlier ones. get returns the whole body decoded as
 * UTF-8. It returns null on a non-200 answer or on any exception, and requestHttps passes either
 * result straight to the listener.
 */
package com.privaria.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * Asks the app's HTTPS servers (device and phone checks, the app update check) one request at a
 * time on its own thread. The listener hears the answer's body, or null when the request failed,
 * on that thread.
 */
public class HttpRequestManager {
    private static final String TAG = "Vpai_HttpRequestManager";
    /**
     * Used for both connecting and reading, so a stalled read fails after 10 seconds, just as a
     * slow connect does.
     */
    private static final int TIMEOUT_MS = 10000;

    private static HttpRequestManager sInstance;

    public interface OnHttpResponseListener {
        void onHttpResponse(String response);
    }

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    private HttpRequestManager() {
    }

    public static synchronized void create() {
        if (sInstance == null) {
            sInstance = new HttpRequestManager();
        }
    }

    /** The manager, created on first use (nothing else has to create it first). */
    public static synchronized HttpRequestManager instance() {
        create();
        return sInstance;
    }

    /**
     * shutdownNow interrupts the running request and drops queued ones, whose listeners are never
     * called. The next instance() builds a new manager.
     */
    public static synchronized void destory() {
        if (sInstance != null) {
            sInstance.mExecutor.shutdownNow();
            sInstance = null;
        }
    }

    public void requestHttps(final String url, final OnHttpResponseListener listener) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String response = get(url);
                if (listener != null) {
                    // Runs on the worker thread; a listener that touches views has to post to the
                    // main thread itself.
                    listener.onHttpResponse(response);
                }
            }
        });
    }

    private static String get(String url) {
        HttpsURLConnection conn = null;
        try {
            // The cast needs an https URL. A plain http URL throws ClassCastException, which the
            // catch below turns into null.
            conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            if (code != HttpsURLConnection.HTTP_OK) {
                Log.w(TAG, "GET " + url + " answered " + code);
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            Log.w(TAG, "GET " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
