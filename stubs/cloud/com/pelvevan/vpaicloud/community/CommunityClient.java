// Stand-in for com.pelvevan.vpaicloud.community.CommunityClient of the maker's cloud SDK (not served).
// Keeps the community's users in users.properties in the local cloud folder and gives each user (one
// per sign-in platform and platform id) a lasting id; callbacks arrive on the main thread.
package com.pelvevan.vpaicloud.community;

import android.util.Log;

import com.pelvevan.vpaicloud.VPaiCloud;
import com.pelvevan.vpaicloud.community.callback.CommunityHttpCallback;
import com.pelvevan.vpaicloud.community.request.LoginReq;
import com.pelvevan.vpaicloud.community.respond.UserCenterInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public final class CommunityClient {

    private static final String TAG = "VPaiCloud_Community";
    public static final int RESULT_OK = 0;
    public static final int ERROR_BAD_REQUEST = -1;
    public static final int ERROR_IO = -3;

    private static final String KEY_NEXT_ID = "next.id";

    private static CommunityClient sClient;

    public static synchronized CommunityClient getClient() {
        if (sClient == null) {
            sClient = new CommunityClient();
        }
        return sClient;
    }

    private CommunityClient() {
    }

    /** Answers with result 0, the user's id as second and the user's UserCenterInfo in list. */
    public void requestLogin(final LoginReq req, final CommunityHttpCallback callback) {
        VPaiCloud.execute(new Runnable() {
            @Override
            public void run() {
                int result = RESULT_OK;
                int userId = 0;
                List list = null;
                if (req == null || req.unionid == null || req.unionid.isEmpty()) {
                    result = ERROR_BAD_REQUEST;
                } else {
                    try {
                        userId = login(req);
                        UserCenterInfo info = new UserCenterInfo();
                        info.lookedUserId = userId;
                        info.lookedUserName = req.author;
                        info.lookedUserHeadImg = req.authorimg;
                        list = Collections.singletonList(info);
                    } catch (IOException e) {
                        Log.w(TAG, "login failed", e);
                        result = ERROR_IO;
                    }
                }
                final int fResult = result;
                final int fUserId = userId;
                final List fList = list;
                VPaiCloud.deliver(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCommunityHttpCallback(fResult, fUserId, fList);
                    }
                });
            }
        });
    }

    private static synchronized int login(LoginReq req) throws IOException {
        File file = new File(VPaiCloud.getRootDir(), "users.properties");
        Properties users = new Properties();
        if (file.isFile()) {
            InputStream in = new FileInputStream(file);
            try {
                users.load(in);
            } finally {
                in.close();
            }
        }
        String key = "user." + req.plateId + ":" + req.unionid;
        String id = users.getProperty(key);
        if (id == null) {
            id = users.getProperty(KEY_NEXT_ID, "1");
            users.setProperty(key, id);
            users.setProperty(KEY_NEXT_ID, String.valueOf(Integer.parseInt(id) + 1));
        }
        users.setProperty("name." + id, req.author == null ? "" : req.author);
        users.setProperty("img." + id, req.authorimg == null ? "" : req.authorimg);
        OutputStream out = new FileOutputStream(file);
        try {
            users.store(out, "VPai community users");
        } finally {
            out.close();
        }
        return Integer.parseInt(id);
    }
}
