package com.privaria.util;

import android.os.Build;
import android.util.Log;

/**
 * Logs the phone's system parameters at start, for bug reports.
 */
public class SystemUtil {
    private static final String TAG = "Vpai_SystemUtil";

    public static void showSystemParameter() {
        Log.d(TAG, "manufacturer: " + Build.MANUFACTURER + ", brand: " + Build.BRAND
                + ", model: " + Build.MODEL + ", android: " + Build.VERSION.RELEASE
                + " (sdk " + Build.VERSION.SDK_INT + ")");
    }
}
