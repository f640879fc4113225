// Stand-in for com.pelvevan.vpaicloud.storage.Upload of the maker's cloud SDK (not served).
// Copies a local file into the user's folder of the local cloud (VPaiCloud.getStorageDir()), reporting
// progress; callbacks arrive on the main thread.
package com.pelvevan.vpaicloud.storage;

import android.content.Context;
import android.util.Log;

import com.pelvevan.vpaicloud.VPaiCloud;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Upload {

    private static final String TAG = "VPaiCloud_Upload";
    static final String PART_SUFFIX = ".part";

    public static class UploadOption {
        public String userId;
        /** The file's name in the cloud. */
        public String fileName;
        /** The local file to upload. */
        public String filePath;
        public String endpoint;
        public String bucket;
    }

    public interface UploadCallback {
        /** ossFile is the URL of the uploaded file. */
        void onSuccess(String filePath, String ossFile, String endpoint, String bucket);

        void onFailure(String filePath);

        void onProgress(long currentSize, long totalSize);
    }

    private final UploadOption mOption;
    private volatile boolean mCancelled;

    public Upload(Context context, UploadOption option) {
        mOption = option;
    }

    public void start(final UploadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(callback);
            }
        }, "VPaiCloud-Upload").start();
    }

    /** Stops the copy and drops what was copied; no callback follows. */
    public void cancel() {
        mCancelled = true;
    }

    private void upload(final UploadCallback callback) {
        final String filePath = mOption.filePath;
        if (isEmpty(mOption.userId) || isEmpty(mOption.fileName) || isEmpty(filePath)
                || !new File(filePath).isFile()) {
            Log.w(TAG, "cannot upload " + filePath + " as " + mOption.userId + "/" + mOption.fileName);
            deliverFailure(callback, filePath);
            return;
        }
        File source = new File(filePath);
        File dest = new File(VPaiCloud.getStorageDir(), mOption.userId + "/" + mOption.fileName);
        if (!CloudStorageManager.isInStorage(dest)) {
            deliverFailure(callback, filePath);
            return;
        }
        dest.getParentFile().mkdirs();
        File part = new File(dest.getPath() + PART_SUFFIX);
        final long total = source.length();
        long done = 0;
        int lastPercent = -1;
        boolean failed = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(part);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while (!mCancelled && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                int percent = (int) (100 * done / total);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    final long current = done;
                    VPaiCloud.deliver(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(current, total);
                        }
                    });
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "upload of " + filePath + " failed", e);
            failed = true;
        } finally {
            close(in);
            close(out);
        }
        if (failed) {
            part.delete();
            deliverFailure(callback, filePath);
            return;
        }
        if (mCancelled) {
            part.delete();
            return;
        }
        if (!part.renameTo(dest)) {
            part.delete();
            deliverFailure(callback, filePath);
            return;
        }
        final String url = CloudStorageManager.urlOf(dest);
        final String endpoint = isEmpty(mOption.endpoint) ? VPaiCloud.getServer() : mOption.endpoint;
        final String bucket = isEmpty(mOption.bucket) ? VPaiCloud.getAppKey() : mOption.bucket;
        VPaiCloud.deliver(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(filePath, url, endpoint, bucket);
            }
        });
    }

    private static void deliverFailure(final UploadCallback callback, final String filePath) {
        VPaiCloud.deliver(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(filePath);
            }
        });
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
