package com.privaria.util.line;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.privaria.cloud.CloudConfig;

/**
 * Takes the LINE sign-in result into the app's cloud user (CloudConfig.curUser()) and remembers which
 * user signed in with LINE.
 */
public class LINEManager {

    private static final String TAG = "LINEManager";
    private static final String PREFS = "line_login";
    private static final String KEY_USER_ID = "line_user_id";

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
        user.unionid = profile.getUserId();
        user.nickname = profile.getDisplayName();
        user.imageurl = picture == null ? "" : picture.toString();
        user.save();
        mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_USER_ID, profile.getUserId()).commit();
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /** True while the cloud user is the user who last signed in with LINE. */
    public boolean isLINELogin() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String lineUserId = prefs.getString(KEY_USER_ID, "");
        return !lineUserId.isEmpty() && lineUserId.equals(CloudConfig.curUser().unionid);
    }
}
