/*
 * Keeps the signed-in community user's id, picture and name both in public fields and in a private
 * preferences file. The constructor reads the saved values, saveLoginInfo overwrites both copies
 * and clear empties both; other code reads the fields directly.
 */
package com.privaria.community.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvevan.vpaicloud.community.request.LoginReq;

/**
 * The community user signed in on this phone, kept in its own preferences.
 */
public class CommunityUserHelper {

    private static final String PREFS = "community_user";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_HEAD_IMG = "userHeadImg";
    private static final String KEY_NAME = "userName";

    private static CommunityUserHelper sInstance;

    /** The community's id of the user; 0 when nobody is signed in. */
    public int userId;
    public String userHeadImg;
    public String userName;

    private final Context mAppContext;
    private final SharedPreferences mPreferences;

    private CommunityUserHelper(Context appContext) {
        mAppContext = appContext;
        mPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Missing keys give 0 and empty strings, the same signed-out state that clear restores.
        userId = mPreferences.getInt(KEY_USER_ID, 0);
        userHeadImg = mPreferences.getString(KEY_HEAD_IMG, "");
        userName = mPreferences.getString(KEY_NAME, "");
    }

    public static synchronized CommunityUserHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context builds a fresh helper that reloads from preferences.
        if (sInstance == null || sInstance.mAppContext != appContext) {
            sInstance = new CommunityUserHelper(appContext);
        }
        return sInstance;
    }

    public void saveLoginInfo(LoginReq req, int id) {
        userId = id;
        userHeadImg = req.authorimg;
        userName = req.author;
        // commit writes synchronously, so the values are on disk when the method returns.
        mPreferences.edit()
                .putInt(KEY_USER_ID, userId)
                .putString(KEY_HEAD_IMG, userHeadImg)
                .putString(KEY_NAME, userName)
                .commit();
    }

    public void clear() {
        userId = 0;
        userHeadImg = "";
        userName = "";
        // Removes every key in this preferences file, not only the three above.
        mPreferences.edit().clear().commit();
    }
}
