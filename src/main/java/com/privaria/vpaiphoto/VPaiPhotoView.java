/*
 * Puts a SphericalMediaPlayer inside a frame and turns its surface, prepare, gesture, load and
 * save callbacks into listener calls and Handler messages. Two fields decide whether anything is
 * drawn: path, set by loadFile, reload, setFile or a finished URL fetch, and prepared, set by the
 * player's prepare callback and cleared when the surface is destroyed. show() hands the photo to
 * the player only when both are set, so a file loaded before the surface exists is drawn once
 * preparation ends. URL loads copy the picture to the cache folder on their own thread before
 * showing it.
 */
package com.privaria.vpaiphoto;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.ILoadImageListener;
import com.pelvevan.vpailib.vpaiinterface.IOnPrepareMediaCallback;
import com.pelvevan.vpailib.vpaiinterface.ISaveFileListener;
import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;
import com.privaria.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows a 360 photo (a local file or a URL) in a SphericalMediaPlayer. The caller's handler gets
 * 291/290 when decoding starts/ends, 289 when a reload applies the chosen view mode and 288/279
 * when a save starts/ends.
 */
public class VPaiPhotoView extends FrameLayout implements IGestureListener,
        ILoadImageListener, ISaveFileListener {
    private static final String TAG = "Vpai_VPaiPhotoView";

    /**
     * These codes reach the handler only through post(), so nothing is sent until loadFile or
     * loadUrl has supplied a handler.
     */
    public static final int MSG_DECODE_START = 291;
    public static final int MSG_DECODE_END = 290;
    public static final int MSG_VIEW_MODE_APPLIED = 289;
    public static final int MSG_SAVE_START = 288;
    public static final int MSG_SAVE_END = 279;

    public enum LoadStatus {
        STATUS_LOAD, STATUS_OK, STATUS_FAIL
    }

    /** Told when a gesture changed the projection (0 sphere, 1 little planet, 2 crystal ball). */
    public interface PlayerModeListener {
        void showSphericalMediaPlayerMode(int mode);
    }

    private SphericalMediaPlayer mediaPlayer;
    private Handler handler;
    /**
     * Absolute path of the photo to show; the loadUrl worker thread writes it as well as the
     * caller's thread.
     */
    private String path;
    /**
     * True from the player's prepare callback until the surface is destroyed; show() does nothing
     * while it is false.
     */
    private boolean prepared;
    private PlayerModeListener modeListener;
    private View.OnClickListener motionClickListener;
    /**
     * Only loadUrl changes this, so after loadFile it keeps its last value, which is STATUS_LOAD
     * at first.
     */
    public LoadStatus loadStatus = LoadStatus.STATUS_LOAD;

    public VPaiPhotoView(Context context) {
        this(context, null);
    }

    public VPaiPhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VPaiPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mediaPlayer = new SphericalMediaPlayer(context);
        addView(mediaPlayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mediaPlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The surface is set up for a photo and the interactive mode stored in Config is
                // applied; the photo itself is drawn only through show().
                mediaPlayer.surfaceAvailable(surface, width, height, SphericalMediaPlayer.MEDIA_TYPE_PHOTO);
                mediaPlayer.setInteractiveMode(Config.getInstance().getDisplayMode());
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                mediaPlayer.updatePending(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Cleared before the release so a show() call cannot hand a path to a player whose
                // resources are gone.
                prepared = false;
                mediaPlayer.releaseResources();
                // Returning false tells the TextureView not to release the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        mediaPlayer.setOnPrepareMediaCallback(new IOnPrepareMediaCallback() {
            @Override
            public void onPrepareMedia() {
                // A path set earlier by loadFile or loadUrl is drawn here, since show() refused it
                // while preparation was pending.
                prepared = true;
                show();
            }
        });
        mediaPlayer.setOnGestureListener(this);
        mediaPlayer.setImageListener(this);
        mediaPlayer.setSaveFileListener(this);
    }

    public SphericalMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void loadFile(File file, Handler handler) {
        // Kept for every later message, including those from reload and from the player's load and
        // save callbacks.
        this.handler = handler;
        path = file.getAbsolutePath();
        show();
    }

    /** Fetches the picture into the cache folder on a worker thread, then shows it. */
    public void loadUrl(final String url, Handler handler) {
        this.handler = handler;
        // Reset before the worker starts so the owner sees STATUS_LOAD and the start message at
        // once.
        loadStatus = LoadStatus.STATUS_LOAD;
        post(MSG_DECODE_START);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The cache name depends only on the URL's hashCode in unsigned hex: a hash of 255
                // gives photo_ff.jpg and -1 gives photo_ffffffff.jpg, and loading the same URL
                // again writes over the same file.
                File dest = new File(getContext().getCacheDir(), "photo_" + Integer.toHexString(url.hashCode()) + ".jpg");
                if (fetch(url, dest)) {
                    path = dest.getAbsolutePath();
                    loadStatus = LoadStatus.STATUS_OK;
                    // If the surface is not prepared yet this does nothing, and the prepare
                    // callback draws the path instead.
                    show();
                } else {
                    loadStatus = LoadStatus.STATUS_FAIL;
                    // No decode runs on failure, so the end message is posted here to match the
                    // start message posted above.
                    post(MSG_DECODE_END);
                }
            }
        }, "PhotoFetch").start();
    }

    /** Shows another file with the current filter and beauty level; isUrl loads it as a URL. */
    public void reload(String filePath, boolean isUrl) {
        if (isUrl) {
            loadUrl(filePath, handler);
        } else {
            path = filePath;
            show();
        }
        // Posted as soon as the load has been started, so for a URL it reaches the handler before
        // the fetch and decode have finished.
        post(MSG_VIEW_MODE_APPLIED);
    }

    /** The file was renamed: later loads use its new name. */
    public void setFile(File file) {
        // Only path changes; nothing is redrawn until the next show().
        path = file.getAbsolutePath();
    }

    public void setProjectModeChangeListener(PlayerModeListener listener) {
        modeListener = listener;
    }

    public void setOnMotionClickListener(View.OnClickListener listener) {
        motionClickListener = listener;
    }

    public void onResume() {
        mediaPlayer.onResume();
    }

    /** Coming back after a stop: the photo is shown again once the surface is prepared. */
    public void onRestart() {
        show();
    }

    public void onPause() {
        mediaPlayer.onPause();
    }

    public void onDestroy() {
        mediaPlayer.onDestroy();
    }

    private void show() {
        // Both a prepared surface and a path are needed; whichever arrives last triggers the
        // drawing.
        if (!prepared || path == null) {
            return;
        }
        // the photo viewer's filter list keeps every mode, so its position is the renderer's mode
        mediaPlayer.asPhoto(path, Config.getInstance().getViewMode(), Config.getInstance().getViewLevel());
    }

    private boolean fetch(String url, File dest) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // A connection that stalls fails after 10 s, and a stalled read after 20 s, instead of
            // holding the worker.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            // Any status other than 200 counts as failure; dest has not been opened yet, so no
            // file is left behind.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "fetch " + url, e);
            // The partly written file is removed so no truncated picture stays in the cache.
            dest.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void post(int what) {
        // Without a handler the message is dropped.
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    @Override
    public void onClick(MotionEvent e) {
        if (motionClickListener != null) {
            // The listener receives this view, not the player.
            motionClickListener.onClick(this);
        }
    }

    @Override
    public void onProjectModeChange(int mode) {
        if (modeListener != null) {
            modeListener.showSphericalMediaPlayerMode(mode);
        }
    }

    @Override
    public void startLoadImage() {
        post(MSG_DECODE_START);
    }

    @Override
    public void endLoadImage() {
        post(MSG_DECODE_END);
    }

    @Override
    public void startSave() {
        post(MSG_SAVE_START);
    }

    @Override
    public void endSave(int width, int height) {
        // The saved size is not passed on; only the message code reaches the handler.
        post(MSG_SAVE_END);
    }
}
