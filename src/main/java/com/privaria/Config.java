/*
 * Holds the app's storage paths and a process-wide settings singleton. The static path constants
 * are computed once from external storage when the class loads. init creates the singleton on its
 * first call and, when the old 720VPAI folder is absent, makes the folder tree under the storage
 * root. The instance keeps in-memory view settings and the landscape flag used by
 * applyOrientation. The 3D and 180 support flags persist in the default SharedPreferences through
 * the stored context.
 */
package com.privaria;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class Config {
    /**
     * The old folder path is used only to decide, in init, whether the new folders are created.
     */
    public final static String appDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/720VPAI";
    public final static String storageRootDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + FeatureFlags.appFolderName;
    public final static String dcimDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
    public final static String cameraDirectory = storageRootDirectory + "/Camera";
    public final static String originalDirectory = storageRootDirectory + "/Original";
    public final static String updateDirectory = storageRootDirectory + "/update";
    public final static String editDirectory = storageRootDirectory + "/edit";
    public static String pendingFilePath = "";
    public static String pendingFileName = "";
    public static String lastFileUrl = "";

    /**
     * This stays null until init is called, so getInstance() returns null before then.
     */
    private static Config instance = null;

    private Context context;

    private int displayMode = 3;

    private int requestCode = 101;

    private int viewMode = 0;
    private int viewLevel = 0;
    public boolean landscape = false;
    private int panoramaMode = 0;

    private Config(Context context) {
        this.context = context;
    }


    /**
     * Later calls keep the first instance and its context, but they repeat the folder check each
     * time.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new Config(context);
        }
        // The app's folders exist from its start, for every path that writes into them; an old
        // 720VPAI folder is left for MainActivity to move here first (a rename onto them fails).
        if (!new File(appDirectory).exists()) {
            // mkdirs also creates the missing storageRootDirectory parent, and it returns false
            // without throwing when a folder exists or cannot be made.
            for (String dir : new String[] {cameraDirectory, originalDirectory, updateDirectory, editDirectory}) {
                new File(dir).mkdirs();
            }
        }
    }

    public static Config getInstance() {
        return instance;
    }


    public int getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setPanoramaMode(int panoramaMode) {
        this.panoramaMode = panoramaMode;
    }

    public int getPanoramaMode() {
        return this.panoramaMode;
    }

    public int getViewMode() {
        return viewMode;
    }

    public int getViewLevel() {
        return viewLevel;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    public void setViewLevel(int level) {
        this.viewLevel = level;
    }

    /**
     * Only the activity passed in changes at once; other screens pick up the flag through their
     * own applyOrientation call in onCreate.
     */
    public void setLandscape(Activity act, boolean l) {
        landscape = l;
        applyOrientation(act);
    }

    public void applyOrientation(Activity act) {
        // A true flag requests SCREEN_ORIENTATION_REVERSE_PORTRAIT and a false flag requests
        // SCREEN_ORIENTATION_PORTRAIT.
        int newOrientation = landscape ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        act.setRequestedOrientation(newOrientation);
    }

    public boolean isSupport3D() {
        // The value is read from the default preferences on every call, so it reflects the latest
        // setter, and a missing key gives false.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean support3D = sp.getBoolean("SP_KEY_SUPPORT_3D", false);
        return support3D;
    }

    public void setSupport3D(boolean support3D) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("SP_KEY_SUPPORT_3D", support3D);
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // an isSupport3D call right afterwards already sees the new value.
        editor.apply();
    }

    public void setSupport180(boolean support180) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("SP_KEY_SUPPORT_180", support180);
        editor.apply();
    }

    public boolean isSupport180() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean support180 = sp.getBoolean("SP_KEY_SUPPORT_180", false);
        return support180;
    }

    /**
     * The match is a case-sensitive substring test: "pano_V3D.jpg" gives true, "pano_v3d.jpg"
     * gives false, and a null name throws NullPointerException.
     */
    public boolean isV3DFile(String fileName) {
        return fileName.contains("_V3D");
    }
}
