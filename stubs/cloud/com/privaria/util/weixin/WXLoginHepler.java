// Stand-in for the app's WeChat sign-in com.privaria.util.weixin.WXLoginHepler, which goes through the
// WeChat SDK (not served). Here WeChat is never installed, so a sign-in always answers not signed in.
package com.privaria.util.weixin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class WXLoginHepler {

    /** The answer to loginWX() when the WeChat app is not there. */
    public static final int ERROR_WX_NOT_INSTALLED = -1;

    public interface WXLoginListener {
        void onWXLoginSuccess();

        void onWXLoginError(int errno);
    }

    private final WXLoginListener mListener;

    public WXLoginHepler(Context context, WXLoginListener listener) {
        mListener = listener;
    }

    /** Answers later, as a sign-in through the WeChat app would: here always not signed in. */
    public void loginWX() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onWXLoginError(ERROR_WX_NOT_INSTALLED);
                }
            }
        });
    }
}
