package com.privaria.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelvevan.vpai.R;
import com.privaria.VPaiApplication;
import com.privaria.widget.VPaiDialog;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * The app's own update check (builds outside Google Play): asks the upgrade server whether a newer
 * version of the app exists and offers it in a dialog; "Update" opens its download address.
 * The server answers GET /upgrade/appcheck?package=..&versioncode=..&versionname=..&language=..
 * with {"ret":"0","version","versioncode","url","changelog"} when a newer version exists, "ret":"1"
 * when this one is the newest, anything else on an error.
 */
public class OnlineUpgradeManager {
    private static final String TAG = "Vpai_OnlineUpgradeManager";
    static final String CHECK_URL = "https://api.firmware-update.example/upgrade/appcheck?";

    private static OnlineUpgradeManager sInstance;
    /** The start check runs once per process; a check asked for by the user always runs. */
    private static boolean sChecked;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private OnlineUpgradeManager(Context context) {
        mContext = context;
    }

    /** context shows the dialog: the screen that asks. */
    public static synchronized void create(Context context) {
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new OnlineUpgradeManager(context);
        }
    }

    public static synchronized OnlineUpgradeManager instance() {
        return sInstance;
    }

    public static synchronized void destory() {
        sInstance = null;
    }

    /**
     * showResult: also tell "newest version" or a failure (the user asked); force: check even when
     * the check already ran in this process.
     */
    public void checkVersion(final boolean showResult, boolean force) {
        if (sChecked && !force) {
            return;
        }
        sChecked = true;
        HttpRequestManager.instance().requestHttps(checkUrl(), new HttpRequestManager.OnHttpResponseListener() {
            @Override
            public void onHttpResponse(final String response) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onAnswer(response, showResult);
                    }
                });
            }
        });
    }

    private String checkUrl() {
        int versionCode = 0;
        String versionName = "";
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            versionCode = pi.versionCode;
            versionName = pi.versionName == null ? "" : pi.versionName;
        } catch (Exception e) {
            Log.w(TAG, "no package info: " + e);
        }
        String url = CHECK_URL + "package=" + mContext.getPackageName() + "&versioncode=" + versionCode;
        try {
            url += "&versionname=" + URLEncoder.encode(versionName, "UTF-8");
        } catch (Exception e) {
            url += "&versionname=";
        }
        return url + "&language=" + Locale.getDefault().getLanguage();
    }

    private void onAnswer(String response, boolean showResult) {
        Log.d(TAG, "appcheck answered " + response);
        String ret = null;
        JSONObject json = null;
        if (response != null) {
            try {
                json = new JSONObject(response);
                ret = json.optString("ret", null);
            } catch (Exception e) {
                Log.w(TAG, "bad answer: " + e);
            }
        }
        if ("0".equals(ret) && !json.optString("url", "").isEmpty()) {
            showNewVersion(json.optString("version", ""), json.optString("changelog", ""),
                    json.optString("url"));
        } else if (showResult) {
            VPaiApplication.showToast("1".equals(ret) ? R.string.upgrade_latest_version
                    : R.string.upgrade_check_failed);
        }
    }

    private void showNewVersion(String version, String changelog, final String url) {
        VPaiDialog.Builder builder = new VPaiDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.upgrade_new_version, version));
        builder.setMessage(changelog);
        builder.setPositiveButton(R.string.upgrade_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    Log.w(TAG, "no viewer for " + url);
                }
            }
        });
        builder.setNegativeButton(R.string.upgrade_later, null);
        builder.create().show();
    }
}
