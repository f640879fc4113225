package com.privaria.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The store channel the app was built for, from the manifest's meta-data "APP_CHANNEL". Builds
 * for Google Play update through the store, so they skip the app's own update check.
 */
public class APPChannelManager {
    public static final String META_CHANNEL = "APP_CHANNEL";
    public static final String CHANNEL_GOOGLE_PLAY = "googleplay";

    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            return meta == null ? null : meta.getString(META_CHANNEL);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isGooglePlayChannel(Context context) {
        return CHANNEL_GOOGLE_PLAY.equalsIgnoreCase(getChannel(context));
    }
}
