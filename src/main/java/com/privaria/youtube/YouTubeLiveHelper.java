package com.privaria.youtube;

import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

/**
 * Ends a live video that CreateLiveStreamActivity started on Facebook (broadcast type 1): a Graph
 * request on the video's id with end_live_video. Needs the signed-in Facebook user with the live
 * permission that the start asked for; otherwise the callback hears why and nothing is sent.
 */
public class YouTubeLiveHelper {
    private static final String TAG = "Vpai_YouTubeLiveHelper";
    private static final String FB_LIVE_PERMISSION = "publish_actions";

    public interface LiveStopCallback {
        void onStopLiveResult(boolean result);

        void onNotLogin();

        void onNoLivePermission();
    }

    public static void stopBroadcast(String broadcastId, final LiveStopCallback callback) {
        AccessToken token = FacebookSdk.isInitialized() ? AccessToken.getCurrentAccessToken() : null;
        if (token == null || token.isExpired()) {
            callback.onNotLogin();
            return;
        }
        if (!token.getPermissions().contains(FB_LIVE_PERMISSION)) {
            callback.onNoLivePermission();
            return;
        }
        Bundle params = new Bundle();
        params.putBoolean("end_live_video", true);
        new GraphRequest(token, "/" + broadcastId, params, HttpMethod.POST, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                Log.d(TAG, "end live video: " + response);
                callback.onStopLiveResult(response.getError() == null);
            }
        }).executeAsync();
    }
}
