// Stand-in for com.linecorp.linesdk.auth.LineLoginApi of the LINE SDK (the pre-5.0 SDK is not served).
// No LINE sign-in screen is installed: the login Intent finds no activity, and a result Intent that
// carries no LineLoginResult answers not signed in (CANCEL).
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineApiResponseCode;

public final class LineLoginApi {

    public static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    /** The extra under which the sign-in screen returns its LineLoginResult. */
    public static final String EXTRA_RESULT = "authentication_result";

    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_CHANNEL_ID, channelId);
        return intent;
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        Object result = intent == null ? null : intent.getSerializableExtra(EXTRA_RESULT);
        if (result instanceof LineLoginResult) {
            return (LineLoginResult) result;
        }
        return new LineLoginResult(LineApiResponseCode.CANCEL, null);
    }
}
