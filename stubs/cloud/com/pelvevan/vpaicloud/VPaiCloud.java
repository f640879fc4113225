// Stand-in for the maker's cloud SDK entry class com.pelvevan.vpaicloud.VPaiCloud (the SDK is not served).
// The cloud is a local folder: <files dir>/vpaicloud/<domain>/<app key>; storage and users live under it.
package com.pelvevan.vpaicloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class VPaiCloud {

    private static File sBaseDir;
    private static String sDomain = "default";
    private static String sAppKey = "default";
    private static String sServer;

    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "VPaiCloud");
            thread.setDaemon(true);
            return thread;
        }
    });

    private VPaiCloud() {
    }

    public static synchronized void init(Context context) {
        sBaseDir = new File(context.getApplicationContext().getFilesDir(), "vpaicloud");
    }

    public static synchronized void setDomain(String domain, String appKey) {
        sDomain = domain;
        sAppKey = appKey;
    }

    public static synchronized void setServer(String server) {
        sServer = server;
    }

    public static synchronized String getServer() {
        return sServer;
    }

    public static synchronized String getAppKey() {
        return sAppKey;
    }

    /** The local folder that plays the cloud; init(Context) must have run. */
    public static synchronized File getRootDir() {
        if (sBaseDir == null) {
            throw new IllegalStateException("VPaiCloud.init has not been called");
        }
        File root = new File(new File(sBaseDir, sDomain), sAppKey);
        root.mkdirs();
        return root;
    }

    /** The folder holding the users' files, one sub-folder per user id. */
    public static File getStorageDir() {
        File dir = new File(getRootDir(), "storage");
        dir.mkdirs();
        return dir;
    }

    /** Cloud work runs off the main thread, one request at a time. */
    public static void execute(Runnable task) {
        sWorker.execute(task);
    }

    /** Callbacks reach the callers on the main thread, as their views expect. */
    public static void deliver(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
