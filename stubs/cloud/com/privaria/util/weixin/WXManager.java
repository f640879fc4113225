// Stand-in for the app's WeChat link com.privaria.util.weixin.WXManager, which drives the WeChat SDK
// (not served). Here WeChat is never installed: nothing is registered and nothing can be shared.
package com.privaria.util.weixin;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

public final class WXManager {

    private static final String TAG = "WXManager";

    private static WXManager sInstance;

    private WXManager() {
    }

    public static synchronized void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new WXManager();
        }
    }

    public static synchronized WXManager getInstance() {
        return sInstance;
    }

    /** Shares a web page to a chat or the timeline; returns false as WeChat is not there. */
    public boolean shareWebPage(boolean isTimeLine, String url, String title, String description,
                                Bitmap thumb, boolean recycleThumb) {
        Log.w(TAG, "WeChat is not installed: cannot share " + url);
        return false;
    }
}
