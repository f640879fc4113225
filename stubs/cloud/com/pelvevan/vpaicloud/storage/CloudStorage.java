// Stand-in for com.pelvevan.vpaicloud.storage.CloudStorage of the maker's cloud SDK (not served).
// The stereo ("3D") process writes the converted copy of a cloud video beside it under the app's 3D
// name "<base>_V3D.<ext>" (with its thumbnail); the picture itself is copied as it is.
package com.pelvevan.vpaicloud.storage;

import android.util.Log;

import com.pelvevan.vpaicloud.VPaiCloud;
import com.pelvevan.vpaicloud.community.request.StereoProcessReq;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CloudStorage {

    private static final String TAG = "VPaiCloud_Storage";
    public static final int ERROR_BAD_REQUEST = -1;
    public static final int ERROR_IO = -3;
    /** Another process is still running. */
    public static final int ERROR_SERVER_BUSY = 1001;

    private static CloudStorage sInstance;

    private final AtomicBoolean mBusy = new AtomicBoolean();

    public interface StereoProcessCallback {
        void onSuccess();

        void onFailure(int code);
    }

    public static synchronized CloudStorage getInstance() {
        if (sInstance == null) {
            sInstance = new CloudStorage();
        }
        return sInstance;
    }

    private CloudStorage() {
    }

    public void startStereoProcess(final StereoProcessReq request, final StereoProcessCallback callback) {
        if (!mBusy.compareAndSet(false, true)) {
            deliver(callback, ERROR_SERVER_BUSY);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result;
                try {
                    result = process(request);
                } finally {
                    mBusy.set(false);
                }
                deliver(callback, result);
            }
        }, "VPaiCloud-Stereo").start();
    }

    private static int process(StereoProcessReq request) {
        File video = CloudStorageManager.fileOfUrl(request.videoUrl);
        if (request.uuid == null || request.uuid.isEmpty() || video == null || !video.isFile()) {
            return ERROR_BAD_REQUEST;
        }
        String name = video.getName();
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        if (base.endsWith("_V3D")) {
            return ERROR_BAD_REQUEST;
        }
        String stereoName = base + "_V3D" + (dot < 0 ? "" : name.substring(dot));
        try {
            copy(video, new File(video.getParentFile(), stereoName));
            File thumb = CloudStorageManager.fileOfUrl(request.thumbUrl);
            if (thumb != null && thumb.isFile()) {
                copy(thumb, new File(video.getParentFile(), CloudStorageManager.thumbName(stereoName)));
            }
        } catch (IOException e) {
            Log.w(TAG, "stereo process of " + name + " failed", e);
            return ERROR_IO;
        }
        return 0;
    }

    private static void copy(File from, File to) throws IOException {
        File part = new File(to.getPath() + Upload.PART_SUFFIX);
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        if (!part.renameTo(to)) {
            part.delete();
            throw new IOException("cannot write " + to);
        }
    }

    private static void deliver(final StereoProcessCallback callback, final int result) {
        VPaiCloud.deliver(new Runnable() {
            @Override
            public void run() {
                if (result == 0) {
                    callback.onSuccess();
                } else {
                    callback.onFailure(result);
                }
            }
        });
    }
}
