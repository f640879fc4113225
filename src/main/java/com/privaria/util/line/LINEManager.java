package com.privaria.util.line;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.privaria.cloud.CloudConfig;

/**
 * Takes the LINE sign-in result into the app's cloud user (CloudConfig.curUser(), its lineid).
 */
public class LINEManager {

    private static final String TAG = "LINEManager";

    private static LINEManager sInstance;

    public interface LINEListerner {
        void onSuccess();
    }

    private final Context mContext;

    private LINEManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * isWeiXinLoginAndFacebookLiveLogin (a WeChat user who uses Facebook only for live streams) does
     * not change a LINE sign-in.
     */
    public static synchronized LINEManager getInstance(Context context, boolean isWeiXinLoginAndFacebookLiveLogin) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new LINEManager(context);
        }
        return sInstance;
    }

    /**
     * Reads the LINE sign-in screen's result; on success the LINE user becomes the cloud user and
     * listener.onSuccess() follows, otherwise nothing changes.
     */
    public void setUserInfo(Intent data, LINEListerner listener) {
        LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
        if (result.getResponseCode() != LineApiResponseCode.SUCCESS || result.getLineProfile() == null) {
            Log.d(TAG, "LINE login not done: " + result.getResponseCode());
            return;
        }
        LineProfile profile = result.getLineProfile();
        Uri picture = profile.getPictureUrl();
        CloudConfig.LoginUser user = CloudConfig.curUser();
        user.lineid = profile.getUserId();
        user.nickname = profile.getDisplayName();
        user.imageurl = picture == null ? "" : picture.toString();
        user.save();
        if (listener != null) {
            listener.onSuccess();
        }
    }
}
