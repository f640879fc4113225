/*
 * Makes video thumbnails off the main thread and gives each result to every registered listener.
 * getThumbnail queues a job on one HandlerThread, so jobs run one at a time in order. The job
 * checks the LRU cache by key, otherwise decodes a frame and caches it, then posts the result to
 * the main looper. Listeners receive every result, not only their own, so they match on uri or
 * key. instance() returns null until initialize has run.
 */
package com.privaria.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes video thumbnails on a work thread and keeps them in memory by key. Listeners are told on
 * the main thread when a thumbnail is ready (or null when none could be made).
 */
public class ThumbnailCacheManager {
    public interface ThumbnailCacheListener {
        void onThumbnailCacheDone(String uri, String key, int type, Bitmap bitmap);
    }

    private static ThumbnailCacheManager sInstance;

    /**
     * LruCache with the default sizeOf counts entries, so at most 16 bitmaps are kept and the
     * least recently used one is evicted on the 17th.
     */
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(16);
    private final List<ThumbnailCacheListener> mListeners = new ArrayList<ThumbnailCacheListener>();
    private final Handler mWorkHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private ThumbnailCacheManager() {
        HandlerThread thread = new HandlerThread("ThumbnailCache");
        thread.start();
        mWorkHandler = new Handler(thread.getLooper());
    }

    public static void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new ThumbnailCacheManager();
        }
    }

    public static ThumbnailCacheManager instance() {
        return sInstance;
    }

    public void addThumbnailCacheListener(ThumbnailCacheListener listener) {
        // Duplicates are skipped, so a listener is told once per result.
        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void removeThumbnailCacheListener(ThumbnailCacheListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * type is the MediaStore thumbnail kind (1 mini, 3 micro).
     */
    public void getThumbnail(final String uri, final String key, final int type) {
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = mCache.get(key);
                if (bitmap == null) {
                    // Any type other than MICRO_KIND is decoded as MINI_KIND (e.g. 2 becomes
                    // mini), yet listeners get the type as passed; the cache lookup above uses the
                    // key alone.
                    bitmap = ThumbnailUtils.createVideoThumbnail(uri,
                            type == MediaStore.Images.Thumbnails.MICRO_KIND ? MediaStore.Images.Thumbnails.MICRO_KIND
                                    : MediaStore.Images.Thumbnails.MINI_KIND);
                    // A failed decode (null) is not cached, so listeners get null and the next
                    // request for this key tries again.
                    if (bitmap != null) {
                        mCache.put(key, bitmap);
                    }
                }
                final Bitmap result = bitmap;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        List<ThumbnailCacheListener> copy;
                        synchronized (mListeners) {
                            // Copied under the lock so a listener may add or remove listeners from
                            // inside its callback.
                            copy = new ArrayList<ThumbnailCacheListener>(mListeners);
                        }
                        for (ThumbnailCacheListener l : copy) {
                            l.onThumbnailCacheDone(uri, key, type, result);
                        }
                    }
                });
            }
        });
    }
}
