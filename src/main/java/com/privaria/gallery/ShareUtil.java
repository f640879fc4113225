package com.privaria.gallery;

import android.app.Activity;

import com.privaria.util.SocialShareUtil;

/**
 * Shares a cloud file's link to other apps (the viewers' share button when FeatureFlags.shareToOthers
 * is on). The caller puts the link in fileInfo.shareUrl: the file's URL for a photo (fromMode 0),
 * its share page for a video (fromMode 1).
 */
public class ShareUtil {

    public static void shareOthers(Activity activity, int fromMode, String msg, FileInfo fileInfo) {
        String link = fileInfo.shareUrl != null ? fileInfo.shareUrl : fileInfo.url;
        String text = (msg == null || msg.isEmpty()) ? link : msg + " " + link;
        SocialShareUtil.instance().shareLink2Others(activity, text);
    }
}
