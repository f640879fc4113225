package com.privaria.util.weixin;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

/**
 * WeChat sign-in and sharing. The WeChat SDK is not part of this build: WeChat counts as not
 * installed, so nobody is signed in and nothing is shared through it.
 */
public class WXManager {
    private static final String TAG = "Vpai_WXManager";
    private static WXManager sInstance;

    private final Context mContext;

    private WXManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new WXManager(context);
        }
    }

    public static WXManager getInstance() {
        return sInstance;
    }

    /** Returns false: WeChat is not available. */
    public boolean shareWebPage(boolean timeLine, String url, String title, String desc, Bitmap thumb, boolean recycle) {
        Log.w(TAG, "WeChat is not available, not shared: " + url);
        return false;
    }
}
