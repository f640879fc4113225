package com.privaria.cloud;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;

import java.util.Arrays;

/**
 * Signs the live streaming accounts (YouTube, Facebook) in and out. Each call toggles: a
 * signed-in account is signed out (onLiveLogoutResponse), otherwise the sign-in starts
 * (onLiveLoginResponse first, so the caller can prepare; for YouTube the caller opens the
 * account chooser). Callbacks come through the given handler.
 */
public class LiveLoginManager {
    /** Facebook's permission for live videos on the user's timeline. */
    static final String FB_LIVE_PERMISSION = "publish_video";

    public interface LiveLoginCallback {
        void onLiveLoginResponse(Object object);

        void onLiveLogoutResponse();
    }

    private static LiveLoginManager sManager;

    private Context mContext;
    private Handler mHandler;

    private LiveLoginManager() {
    }

    /** context: the Activity that starts sign-ins (Facebook's sign-in screen answers to it). */
    public static synchronized LiveLoginManager getManager(Context context, Handler handler) {
        if (sManager == null) {
            sManager = new LiveLoginManager();
        }
        sManager.mContext = context;
        sManager.mHandler = handler;
        return sManager;
    }

    public void doYouTuboLiveLogin(final LiveLoginCallback callback) {
        if (YouTubeApi.checkLogin()) {
            YouTubeApi.logoutGoogleAccount();
            answerLogout(callback, null);
        } else {
            answerLogin(callback, null);
        }
    }

    /** The sign-in result reaches the Activity's onActivityResult and the registered Facebook callback. */
    public void doFacebookLiveLogin(final LiveLoginCallback callback) {
        if (AccessToken.getCurrentAccessToken() != null) {
            // the caller still sees the Facebook user; the SDK forgets it after the answer
            answerLogout(callback, new Runnable() {
                @Override
                public void run() {
                    LoginManager.getInstance().logOut();
                }
            });
        } else {
            answerLogin(callback, new Runnable() {
                @Override
                public void run() {
                    LoginManager.getInstance().logInWithPublishPermissions((Activity) mContext,
                            Arrays.asList(FB_LIVE_PERMISSION));
                }
            });
        }
    }

    /** Tells the caller a sign-in starts, then runs then (if any). */
    private void answerLogin(final LiveLoginCallback callback, final Runnable then) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onLiveLoginResponse(null);
                if (then != null) {
                    then.run();
                }
            }
        });
    }

    /** Tells the caller of the sign-out, then runs then (if any). */
    private void answerLogout(final LiveLoginCallback callback, final Runnable then) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onLiveLogoutResponse();
                if (then != null) {
                    then.run();
                }
            }
        });
    }

    private void post(Runnable r) {
        if (mHandler != null) {
            mHandler.post(r);
        } else {
            r.run();
        }
    }
}
