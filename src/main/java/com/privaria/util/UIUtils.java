package com.privaria.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * Window helpers of the screens: the tinted status bar of the main screen and full screen for the
 * camera preview and the viewers.
 */
public class UIUtils {

    /**
     * The status bar tint of the activity last set up by setupStatusBar; null before that.
     */
    public static SystemBarTintManager sSystemBarManager;

    /**
     * Lets the content run under a translucent status bar and tints the bar black, the splash's
     * background, until the caller clears the tint.
     */
    public static void setupStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        sSystemBarManager = new SystemBarTintManager(activity);
        sSystemBarManager.setStatusBarTintEnabled(true);
        sSystemBarManager.setStatusBarTintColor(0xFF000000);
    }

    public static void fullScreen(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void exitFullScreen(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static float dp2px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
