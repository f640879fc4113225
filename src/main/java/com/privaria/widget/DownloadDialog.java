/*
 * Runs one download at a time: startDownload builds a VPaiDialog with a progress bar and a cancel
 * button, then a worker thread runs download(), which streams the body into a .tmp file beside the
 * target and renames it when complete. The cancel button and the worker share an AtomicBoolean
 * that the worker checks after each read. The result is posted back to the main looper, where the
 * dialog is dismissed, a toast is shown unless the user cancelled, and the listener is called.
 */
package com.privaria.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.pelvevan.vpai.R;
import com.privaria.Config;
import com.privaria.gallery.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads a camera file (FileInfo.url) into Config.cameraDirectory under its name on a worker
 * thread, behind a dialog with its progress and a cancel button. The listener gets the saved
 * path, or null when the download failed or was cancelled.
 */
public class DownloadDialog implements IDownload {

    public interface DownloadDialogListener {
        void onDownloadEnd(String result);
    }

    private static final String TAG = "Vpai_DownloadDialog";

    private final Context mContext;
    /**
     * Bound to the main looper so the worker's result is handled on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private DownloadDialogListener mListener;
    /**
     * The last dialog shown, kept only to refuse a new download while it is still on screen.
     */
    private AlertDialog mDialog;

    public DownloadDialog(Context context) {
        mContext = context;
    }

    public void setDownloadDialogListener(DownloadDialogListener listener) {
        mListener = listener;
    }

    /** Starts the download unless one is still showing. */
    @Override
    public void startDownload(FileInfo fileInfo) {
        if (mDialog != null && mDialog.isShowing()) {
            return;
        }
        final String url = fileInfo.url;
        // A file of the same name is replaced, but only once the new one is complete.
        final File dest = new File(Config.cameraDirectory, fileInfo.name);
        // Set on the main thread by the cancel button and read by the worker thread, hence atomic.
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final VPaiDialog.Builder builder = new VPaiDialog.Builder(mContext);
        builder.setTitle(R.string.widget_download_title);
        builder.setMessage(fileInfo.name);
        builder.setProgressVisible(true);
        // The back key cannot close the dialog, so leaving it goes through the cancel button,
        // which sets the flag.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.widget_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelled.set(true);
            }
        });
        final AlertDialog dialog = builder.create();
        mDialog = dialog;
        dialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = download(url, dest, builder, cancelled);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // A cancel shows no toast, but the listener is still called with null.
                        if (!cancelled.get()) {
                            String text = result != null
                                    ? mContext.getString(R.string.widget_download_done, result)
                                    : mContext.getString(R.string.widget_download_failed);
                            Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
                        }
                        if (mListener != null) {
                            mListener.onDownloadEnd(result);
                        }
                    }
                });
            }
        }, "DownloadDialog").start();
    }

    /** Writes through a .tmp file renamed at the end; returns the saved path or null. */
    private static String download(String url, File dest, VPaiDialog.Builder progress,
                                   AtomicBoolean cancelled) {
        File tmp = new File(dest.getPath() + ".tmp");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "download " + url + " answered " + conn.getResponseCode());
                return null;
            }
            // getContentLength gives -1 when the length is unknown; then no progress is shown and
            // no length check is made.
            long total = conn.getContentLength();
            long done = 0;
            int shown = -1;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The flag is checked after each read, so a chunk read after cancel is never
                    // written.
                    if (cancelled.get()) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress is sent only when the whole percent changes: with 1,000,000 bytes
                    // in total, the first 65,536-byte chunk gives 6 %.
                    if (total > 0 && (int) (done * 100 / total) != shown) {
                        shown = (int) (done * 100 / total);
                        progress.setProgress(shown);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A body shorter than the announced length counts as failure, as does a cancel; either
            // way the .tmp file is removed.
            if (cancelled.get() || (total > 0 && done != total)) {
                tmp.delete();
                return null;
            }
            // The old file is deleted first because File.renameTo may fail when the target exists.
            if (dest.exists()) {
                dest.delete();
            }
            // When the rename fails the download is dropped and no stray .tmp file stays behind.
            if (!tmp.renameTo(dest)) {
                tmp.delete();
                return null;
            }
            return dest.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "download " + url + " failed", e);
            // Network, I/O and URL errors all end here, and the partial .tmp file is removed.
            tmp.delete();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
