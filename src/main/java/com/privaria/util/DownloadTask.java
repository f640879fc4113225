package com.privaria.util;

import com.privaria.Config;

import java.io.File;

/**
 * One file to fetch over HTTP: its name, its URL, where it is written and how far it got.
 */
public class DownloadTask {
    private final String name;
    private final String url;
    private final HttpDownloadManager.OnDownloadListener listener;
    private String filePath;
    private volatile int progress;
    volatile boolean canceled;

    public DownloadTask(String name, String url, HttpDownloadManager.OnDownloadListener listener) {
        this(name, url, false, listener);
    }

    /** A stereo (VR180) file is stored under its name with "_V3D" before the extension. */
    public DownloadTask(String name, String url, boolean isV3D, HttpDownloadManager.OnDownloadListener listener) {
        this.name = name;
        this.url = url;
        this.listener = listener;
        String fileName = name;
        int dot = name.lastIndexOf('.');
        if (isV3D && !name.contains("_V3D") && dot > 0) {
            fileName = name.substring(0, dot) + "_V3D" + name.substring(dot);
        }
        this.filePath = new File(Config.cameraDirectory, fileName).getAbsolutePath();
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    void setFilePath(String path) {
        filePath = path;
    }

    /** Percent done, 0-100. */
    public int getProgress() {
        return progress;
    }

    void setProgress(int percent) {
        progress = percent;
    }

    HttpDownloadManager.OnDownloadListener getListener() {
        return listener;
    }
}
