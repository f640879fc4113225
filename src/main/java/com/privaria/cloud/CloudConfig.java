/*
 * Holds the single signed-in user for the whole process and saves its fields to the default
 * SharedPreferences. initialize must run exactly once before inst or curUser: a second call, or a
 * use before the first call, throws RuntimeException. The application context is kept, and the
 * constructor loads the saved fields at once. LoginUser.login sends the account id to the app
 * server through AppServerTCPClient and reports the result on the caller's Handler. A successful
 * connect stores the returned username as userid.
 */
package com.privaria.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.Profile;
import com.pelvevan.vpai.util.AppServerTCPClient;

/**
 * 云相关的逻辑
 */
public final class CloudConfig {

    /**
     * Preference keys; renaming one makes the value saved under the old key unreadable.
     */
    private static final String KEY_UNIONID = "unionid";
    private static final String KEY_OPENID = "openid";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_IMAGE_URL = "image_url";
    private static final String KEY_USERID = "userid";
    private static final String KEY_LINEID = "lineid";

    private static CloudConfig sInst;

    public static void initialize(Context context) {
        if (sInst != null) {
            throw new RuntimeException("CloudConfig.initialize already called");
        }
        sInst = new CloudConfig(context.getApplicationContext());
    }

    public static CloudConfig inst() {
        if (sInst == null) {
            throw new RuntimeException("CloudConfig.initialize has not been called");
        }
        return sInst;
    }

    /**
     * 获取当前的登陆用户
     */
    public static LoginUser curUser() {
        // Returns the same instance on every call, so every caller reads and changes one shared
        // user.
        return inst().mCurUser;
    }

    /**
     * 当前登陆的用户
     */
    public static final class LoginUser {

        private static final String TAG = "LoginUser";

        /**
         * These fields are empty strings rather than null after load or reset, since load falls
         * back to "".
         */
        public String imageurl;
        public String nickname;
        public String unionid;
        public String openid;
        public String userid;
        /** The LINE user id, set by a LINE sign-in. */
        public String lineid;

        private AppServerTCPClient mTCPClient;
        private Handler mUiHandler;
        private LoginResultCallback mLoginCb;
        private Context mContext;

        private LoginUser(Context context) {
            mContext = context;
        }

        /**
         * Saves right away, so the cleared state survives a restart even if nothing else is saved
         * afterwards.
         */
        public void reset() {
            this.imageurl = "";
            this.nickname = "";
            this.unionid = "";
            this.openid = "";
            this.userid = "";
            this.lineid = "";
            save();
        }

        public boolean isWXLogin() {
            // Calls isEmpty without a null check. It relies on the fields having been loaded or
            // reset, which the constructor's load ensures.
            return !unionid.isEmpty() && !nickname.isEmpty();
        }

        public boolean isFBLogin() {
            // Facebook state comes from the SDK's current profile, not from the stored fields, so
            // reset does not change it.
            return Profile.getCurrentProfile() != null;
        }

        public boolean isLINELogin() {
            return lineid != null && !lineid.isEmpty();
        }

        /**
         * Signed in through any of the services that the community accepts.
         */
        public boolean isCommunityLogin() {
            return isWXLogin() || isFBLogin() || isLINELogin();
        }

        public boolean isCloudLogin() {
            return userid != null && !userid.isEmpty();
        }

        /**
         * The user's folder prefix in the cloud storage: the cloud user id ("" before the cloud
         * login).
         */
        public String getPrefixUUID() {
            // A null userid gives ""; an empty userid is returned unchanged.
            return userid == null ? "" : userid;
        }

        public void load() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            openid = sp.getString(KEY_OPENID, "");
            unionid = sp.getString(KEY_UNIONID, "");
            nickname = sp.getString(KEY_NICKNAME, "");
            imageurl = sp.getString(KEY_IMAGE_URL, "");
            userid = sp.getString(KEY_USERID, "");
            lineid = sp.getString(KEY_LINEID, "");
        }

        /**
         * Leaves out openid and lineid, and prints userid under the label authorid.
         */
        public String toString() {
            return "unionid=" + unionid
                    + ",nickname=" + nickname
                    + ",imageurl=" + imageurl
                    + ",authorid=" + userid;
        }

        public void save() {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(KEY_OPENID, openid);
            editor.putString(KEY_UNIONID, unionid);
            editor.putString(KEY_IMAGE_URL, imageurl);
            editor.putString(KEY_NICKNAME, nickname);
            editor.putString(KEY_USERID, userid);
            editor.putString(KEY_LINEID, lineid);
            // commit writes synchronously and blocks the calling thread until the write finishes.
            editor.commit();
        }

        /**
         * The TCP client is created lazily and reused; disconnect, error or a call with no account
         * clears it so the next call builds a new one; results go to the latest caller. Facebook is tried
         * before WeChat. Results reach cb only through uiHandler, so a null uiHandler means no
         * callback at all.
         */
        public void login(final Handler uiHandler, final LoginResultCallback cb) {
            // The listener reads these fields when an event arrives, so it uses the latest handler
            // and callback, not the ones in force when the client was built.
            mUiHandler = uiHandler;
            mLoginCb = cb;
            if (mTCPClient == null) {
                mTCPClient = new AppServerTCPClient(new AppServerTCPClient.Listener() {
                    @Override
                    public void onConnect(String username) {
                        // Storing the server username makes isCloudLogin true; save below writes
                        // it to preferences.
                        userid = username;
                        final Handler handler = mUiHandler;
                        final LoginResultCallback callback = mLoginCb;
                        Log.v(TAG, "onConnect " + userid + ", uiHandler = " + handler);
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.v(TAG, "callback " + callback);
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                }
                            });
                        }
                        save();
                    }

                    @Override
                    public void onMessage(String s) {
                        Log.v(TAG, "onMessage " + s);
                    }

                    @Override
                    public void onDisconnect(int errno, String reason) {
                        Log.v(TAG, "onDisconnect " + errno + ", " + reason);
                        // Dropping the client makes the next login call build a fresh one.
                        mTCPClient = null;
                        final Handler handler = mUiHandler;
                        final LoginResultCallback callback = mLoginCb;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onFailure();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.v(TAG, "onError " + e);
                        mTCPClient = null;
                        final Handler handler = mUiHandler;
                        final LoginResultCallback callback = mLoginCb;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onFailure();
                                    }
                                }
                            });
                        }
                    }

                });
            }
            // Example: a Facebook user saved by the cloud page has both an SDK profile and a
            // filled unionid and nickname, so this first branch wins and sends the profile id with
            // FB_TOKEN.
            if (isFBLogin()) {
                Log.v(TAG, "fb login");
                mTCPClient.connect(Profile.getCurrentProfile().getId(), AppServerTCPClient.TokenType.FB_TOKEN);
            } else if (isWXLogin()) {
                Log.v(TAG, "wx login");
                mTCPClient.connect(unionid, AppServerTCPClient.TokenType.WX_TOKEN);
            } else if (isLINELogin()) {
                Log.v(TAG, "line login");
                mTCPClient.connect(lineid, AppServerTCPClient.TokenType.LINE_TOKEN);
            } else {
                Log.w(TAG, "unkown login account type");
                // With no account, failure is posted through the handler given to this call. Here
                // that is the same handler that was stored in mUiHandler above.
                mTCPClient = null;
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cb != null) {
                                cb.onFailure();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * 云服务的登陆结果回调
     *
     * <p/>
     * 之所以需要回调，是因为APPServer的登陆是异步的，登陆结果需要通过回调来获取。
     */
    public interface LoginResultCallback {

        void onSuccess();

        void onFailure();
    }

    private final LoginUser mCurUser;
    private Context mContext;

    private CloudConfig(Context context) {
        mContext = context;
        mCurUser = new LoginUser(mContext);
        // Loading in the constructor fills every field before any caller can reach the user
        // through curUser.
        mCurUser.load();
    }
}
