package com.privaria.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * WiFi state, including the phone's own hotspot, which Android only tells through a hidden
 * WifiManager method.
 */
public class WifiHideAPI {
    private static final String TAG = "Vpai_WifiHideAPI";

    /** True when the phone is connected to a WiFi network. */
    @SuppressWarnings("deprecation")
    public static boolean isWifiNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    /** True when the phone's hotspot is on (a camera may join it). */
    public static boolean isWifiApEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }
        try {
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            Log.w(TAG, "isWifiApEnabled: " + e);
            return false;
        }
    }
}
