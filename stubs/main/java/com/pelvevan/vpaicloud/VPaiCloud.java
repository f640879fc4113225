package com.pelvevan.vpaicloud;

import android.content.Context;

import java.io.File;

/**
 * Stands in for the maker's cloud SDK (com.pelvevan.vpaicloud.VPaiCloud), which is not served.
 * The cloud is a local folder: <files dir>/vpaicloud/<domain>/<app key>, or the folder named by
 * the system property vpai.cloud.dir. Only the set-up calls are here so far.
 */
public class VPaiCloud {
    private static File sBaseDir;
    private static File sDir;
    private static String sServer;

    public static void init(Context context) {
        String dir = System.getProperty("vpai.cloud.dir");
        sBaseDir = dir != null ? new File(dir) : new File(context.getFilesDir(), "vpaicloud");
        sDir = sBaseDir;
        sDir.mkdirs();
    }

    /** Each domain and app key keeps its own folder. */
    public static void setDomain(String domain, String appKey) {
        sDir = new File(new File(sBaseDir, domain), appKey);
        sDir.mkdirs();
    }

    /** The server the real SDK talks to; the stand-in only keeps it. */
    public static void setServer(String server) {
        sServer = server;
    }
}
