/*
 * Application subclass that sets up process-wide services at start and offers static helpers.
 * onCreate records the start time, caches the status bar height and the application context, then
 * initServices sets up crash reporting, thumbnail caching, sound, Config, WeChat when enabled, and
 * the cloud client, in that order. initDelayed must be called separately, because the toast that
 * showToast uses is created there. The other statics provide a touch blocker, a check against a
 * threshold of 15, and a foreground check.
 */
package com.privaria;

import android.app.ActivityManager;
import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.telsavik.ExitHelper;
import com.pelvevan.vpaicloud.VPaiCloud;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.cloud.CloudConfig;
import com.privaria.common.ThumbnailCacheManager;
import com.privaria.util.SoundPoolUtil;
import com.privaria.util.SystemUtil;
import com.privaria.util.Util;
import com.privaria.util.weixin.WXManager;
import com.privaria.widget.VPaiToast;

import java.util.List;

public class VPaiApplication extends MultiDexApplication {
    private static Context appContext;
    /**
     * checkThreshold compares this value against the limit of 15.
     */
    public static int threshold = 0;
    public static long startTime = 0;
    public static VPaiToast toast;
    public static int statusBarHeight;

    // consumes every touch event
    public static View.OnTouchListener touchBlocker = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    @Override
    public void onCreate() {
        startTime = System.currentTimeMillis();
        Log.d("Vpai_VPaiApplication", "## onCreate          @       "+startTime);
        // This is computed before super.onCreate, using the application itself as the context.
        statusBarHeight = Util.getStatusBarHeight(this);
        super.onCreate();
        // appContext is set only here; initDelayed and isAppOnForeground dereference it, so they
        // need onCreate to have run.
        appContext = this;

        initServices();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Util.debugTimeUP("VPai_Application", "## [onTerminate] ##");
    }

    public static void initDelayed() {
        Util.debugTimeUP("Vpai_VPaiApplication", "## initApp delay IDLE");
        YouTubeApi.init(appContext);
        toast = new VPaiToast(appContext);
    }

    private void initServices() {
        com.tencent.bugly.crashreport.CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);

        ThumbnailCacheManager.initialize(this);

        SoundPoolUtil.init(this);
        // Config.init runs during application start, which is why the activities can call
        // Config.getInstance() safely in their onCreate.
        Config.init(this);
        if (FeatureFlags.weChatEnabled) {
            WXManager.initialize(this);
        }
        CloudConfig.initialize(this);
        ExitHelper.init(this);
        VPaiCloud.init(this);
        // The domain and server are set only after VPaiCloud.init.
        VPaiCloud.setDomain(FeatureFlags.cloudDomain, FeatureFlags.cloudAppKey);
        VPaiCloud.setServer(FeatureFlags.cloudServer);
        Util.debugTimeUP("Vpai_VPaiApplication", "## initApp finished  ");
        SystemUtil.showSystemParameter();
    }

    /**
     * The value counts as below the threshold when it is under 15: for example, 14 gives true and
     * 15 gives false.
     */
    public static boolean isBelowThreshold(int t) {
        int MIN_SPACE = 15;
        return (t < MIN_SPACE);
    }

    public boolean checkThreshold() {
        return isBelowThreshold(threshold);
    }

    /**
     * Before initDelayed runs, toast is null and the call silently does nothing.
     */
    public static void showToast(int resId) {
        if (toast != null) {
            toast.show(resId);
        }
    }

    public static boolean isAppOnForeground() {
        ActivityManager am = ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE));
        String packageName = appContext.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null, which is treated as not in the foreground.
        if (processInfoList == null) return false;
        for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
            // Only the process whose name equals the package name counts, so extra app processes
            // named with a ":suffix" are ignored.
            if (processInfo.processName.equals(packageName) && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
