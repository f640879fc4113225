/*
 * Reads the picture from the player on the calling thread, then writes it out on a separate worker
 * thread and reports back through the listener. onCapturing is called first; then exactly one of
 * captureFinished or captureError follows. That second call comes straight away when there is no
 * picture, or later through the main-thread handler once the file is written.
 */
package com.privaria.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;
import com.privaria.Config;
import com.privaria.gallery.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Screenshot of the 360 view: the player's current picture is written as a JPEG into
 * Config.cameraDirectory and handed to the media scanner. The listener is told on the UI thread.
 */
public class CaptureImage {
    private static final String TAG = "Vpai_CaptureImage";

    public interface ICaptureListener {
        void onCapturing();

        void captureFinished();

        void captureError();
    }

    private final Activity activity;
    private final ICaptureListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CaptureImage(Activity activity, ICaptureListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void capture(SphericalMediaPlayer player) {
        listener.onCapturing();
        // Without a player or a picture, the capture ends here on the caller's thread with
        // captureError, and no thread is started.
        final Bitmap bitmap = player == null ? null : player.getBitmap();
        if (bitmap == null) {
            listener.captureError();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each capture gets a new photo file name from FileInfo, placed in the camera
                // directory.
                final File file = new File(Config.cameraDirectory, FileInfo.newRandFileName4Photo());
                boolean ok = false;
                try {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        // JPEG at quality 90. ok stays false if compress fails, or if opening or
                        // closing the stream throws; the stream is closed either way.
                        ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "capture", e);
                }
                // The bitmap is recycled on both paths once writing is over, and nothing here uses
                // it afterwards.
                bitmap.recycle();
                final boolean saved = ok;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (saved) {
                            // Only a saved file is passed to the media scanner, so the system can
                            // list it with the device's media.
                            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                            listener.captureFinished();
                        } else {
                            listener.captureError();
                        }
                    }
                });
            }
        }, "CaptureImage").start();
    }
}
