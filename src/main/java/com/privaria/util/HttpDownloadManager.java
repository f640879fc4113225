/*
 * Queues DownloadTask objects on one worker thread, so downloads run strictly one after another.
 * requestDownload puts the task both in the tasks list and on the executor. The worker streams the
 * body into a ".part" file beside the destination, reports start and progress, and renames the
 * file into place only when the byte count checks out. cancelDownload and destory act through each
 * task's canceled flag, which the worker tests before starting and after every read. Every
 * listener call happens on the worker thread.
 */
package com.privaria.util;

import android.util.Log;

import com.privaria.gallery.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches files over HTTP one at a time on a worker thread. A task registered in
 * getDownloadInfos() with a FileInfo that names a folder is written to its full path, any other
 * under Config.cameraDirectory.
 */
public class HttpDownloadManager {
    private static final String TAG = "Vpai_HttpDownloadManager";

    public interface OnDownloadListener {
        void onDownloadStart(DownloadTask task);

        void onDownloadEnd(DownloadTask task, boolean success);

        void onDownloadProgress(DownloadTask task, int progress);
    }

    private static HttpDownloadManager sInstance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Tasks requested but not yet finished. Guarded by synchronizing on the list itself, because
     * callers and the worker both change it.
     */
    private final List<DownloadTask> tasks = new ArrayList<DownloadTask>();
    /**
     * Callers fill this before requestDownload. It is read once there to choose the destination,
     * then the entry is removed when the task ends or is canceled.
     */
    private final Map<DownloadTask, FileInfo> downloadInfos =
            Collections.synchronizedMap(new HashMap<DownloadTask, FileInfo>());

    public static synchronized HttpDownloadManager instance() {
        if (sInstance == null) {
            sInstance = new HttpDownloadManager();
        }
        return sInstance;
    }

    /** Cancels what is queued or running and drops the manager. */
    public static synchronized void destory() {
        // Queued runnables still run after shutdown. They find canceled set, so they skip the
        // download and do not call the listener.
        if (sInstance != null) {
            synchronized (sInstance.tasks) {
                for (DownloadTask task : sInstance.tasks) {
                    task.canceled = true;
                }
                sInstance.tasks.clear();
            }
            sInstance.executor.shutdown();
            sInstance = null;
        }
    }

    public Map<DownloadTask, FileInfo> getDownloadInfos() {
        return downloadInfos;
    }

    /**
     * Linear search by URL. Returns the first pending match, or null once that URL has finished or
     * was never queued.
     */
    public DownloadTask getDownloadTask(String url) {
        synchronized (tasks) {
            for (DownloadTask task : tasks) {
                if (task.getUrl() != null && task.getUrl().equals(url)) {
                    return task;
                }
            }
        }
        return null;
    }

    public void cancelDownload(DownloadTask task) {
        // The flag makes a running download stop after its next read and keeps the worker from
        // sending onDownloadEnd.
        task.canceled = true;
        synchronized (tasks) {
            tasks.remove(task);
        }
        downloadInfos.remove(task);
    }

    public void requestDownload(final DownloadTask task) {
        FileInfo info = downloadInfos.get(task);
        // Only a FileInfo with a path replaces the path DownloadTask built under
        // Config.cameraDirectory.
        if (info != null && info.path != null) {
            task.setFilePath(info.getFullPath());
        }
        synchronized (tasks) {
            tasks.add(task);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // A task canceled while still queued never touches the network.
                boolean ok = !task.canceled && download(task);
                synchronized (tasks) {
                    tasks.remove(task);
                }
                downloadInfos.remove(task);
                // Canceled tasks end silently: their listener hears no onDownloadEnd.
                if (!task.canceled && task.getListener() != null) {
                    task.getListener().onDownloadEnd(task, ok);
                }
            }
        });
    }

    private boolean download(DownloadTask task) {
        OnDownloadListener listener = task.getListener();
        File dest = new File(task.getFilePath());
        // Bytes go to "<dest>.part". The finally block deletes it, so a failed or canceled
        // download leaves no partial file; after a successful rename there is nothing left to
        // delete.
        File part = new File(dest.getPath() + ".part");
        HttpURLConnection conn = null;
        try {
            dest.getParentFile().mkdirs();
            if (listener != null) {
                listener.onDownloadStart(task);
            }
            conn = (HttpURLConnection) new URL(task.getUrl()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // getContentLength gives -1 when the server sends no length. Then no progress is
            // reported and the size check below is skipped.
            long total = conn.getContentLength();
            long done = 0;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buf = new byte[32768];
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (task.canceled) {
                        return false;
                    }
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        // For example, 16384 of 65536 bytes gives 25. The listener hears only when
                        // the whole percent changes, not after every buffer.
                        int percent = (int) (done * 100 / total);
                        if (percent != task.getProgress()) {
                            task.setProgress(percent);
                            if (listener != null) {
                                listener.onDownloadProgress(task, percent);
                            }
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A body shorter than the stated length counts as a failure, and dest is left as it
            // was.
            if (total > 0 && done != total) {
                return false;
            }
            task.setProgress(100);
            return part.renameTo(dest);
        } catch (Exception e) {
            Log.e(TAG, "download " + task.getUrl(), e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            part.delete();
        }
    }
}
