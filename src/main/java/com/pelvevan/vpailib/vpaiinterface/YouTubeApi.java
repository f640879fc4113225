package com.pelvevan.vpailib.vpaiinterface;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The YouTube account of the app: a Google account on the phone, picked through Android's
 * account chooser and remembered by name. Without a Google account on the phone nobody is signed
 * in, and the YouTube calls that need one fail with an IOException.
 */
public class YouTubeApi {
    private static final String TAG = "Vpai_YouTubeApi";
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String KEY_ACCOUNT_NAME = "youtube_account_name";

    public static final int REQUEST_LOGIN_YOUTUBE = 3001;
    public static final int REQUEST_YOUTUBE_AUTHORIZATION = 3002;

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /** True when the phone can hold Google accounts. */
    public static boolean hasGoogleService(Context context) {
        for (AuthenticatorDescription desc : AccountManager.get(context).getAuthenticatorTypes()) {
            if (GOOGLE_ACCOUNT_TYPE.equals(desc.type)) {
                return true;
            }
        }
        return false;
    }

    /** True when the remembered account is still on the phone. */
    public static boolean checkLogin() {
        return findAccount() != null;
    }

    /** The signed-in account's name, or null. */
    public static String getLoginAccountName() {
        Account account = findAccount();
        return account == null ? null : account.name;
    }

    public static void saveGoogleAccount(String accountName) {
        prefs().edit().putString(KEY_ACCOUNT_NAME, accountName).apply();
    }

    public static void logoutGoogleAccount() {
        prefs().edit().remove(KEY_ACCOUNT_NAME).apply();
    }

    /** Opens the account chooser; the result comes back with REQUEST_LOGIN_YOUTUBE. */
    public static void showLoginGoogleUi(Activity activity) {
        Intent intent = AccountManager.newChooseAccountIntent(null, null,
                new String[]{GOOGLE_ACCOUNT_TYPE}, null, null, null, null);
        activity.startActivityForResult(intent, REQUEST_LOGIN_YOUTUBE);
    }

    public static void loginYouTube(Activity activity) {
        if (!checkLogin()) {
            showLoginGoogleUi(activity);
        }
    }

    /** The part of the signed-in account's name before the '@', or null. */
    public static String getLoginAccountNickname() {
        String name = getLoginAccountName();
        return name == null ? null : name.split("@")[0];
    }

    /** Ends a live broadcast; needs a signed-in account and the YouTube service. */
    public static void endEvent(String broadcastId) throws IOException {
        throw serviceError("broadcast " + broadcastId);
    }

    public static String createLiveEvent(String title, String resolution, String privacy, long startMs) throws IOException {
        throw serviceError("new broadcast " + title);
    }

    public static List<EventData> getUpcomingAndActiveEvents() throws IOException {
        throw serviceError("broadcast list");
    }

    public static void startEvent(String broadcastId) throws IOException {
        throw serviceError("broadcast " + broadcastId);
    }

    public static EventData getLiveBroadcastData(String broadcastId) throws IOException {
        throw serviceError("broadcast " + broadcastId);
    }

    /** Uploads a video; the callback gets null, as the upload can't be made. */
    public static void uploadVideo(String title, InputStream video, long size, YouTubeApiCallback callback) {
        Log.w(TAG, "upload of " + title + " failed: " + serviceError("upload").getMessage());
        callback.onGotUploadVideoId(null);
    }

    private static IOException serviceError(String what) {
        if (!checkLogin()) {
            return new IOException("not signed in to YouTube");
        }
        return new IOException("the YouTube service is not available: " + what);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(sContext);
    }

    private static Account findAccount() {
        if (sContext == null) {
            return null;
        }
        String name = prefs().getString(KEY_ACCOUNT_NAME, null);
        if (name == null) {
            return null;
        }
        for (Account account : AccountManager.get(sContext).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (name.equals(account.name)) {
                return account;
            }
        }
        Log.d(TAG, "account " + name + " is not on the phone");
        return null;
    }
}
