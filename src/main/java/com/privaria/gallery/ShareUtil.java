package com.privaria.gallery;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares a cloud file's link to other apps through the system chooser.
 */
public class ShareUtil {
    /**
     * fromMode 0 is a photo, 1 a video; the text sent is the given text followed by the file's
     * share link.
     */
    public static void shareOthers(Activity activity, int fromMode, String text, FileInfo info) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String link = info.shareUrl != null ? info.shareUrl : info.url;
        String body = text == null || text.isEmpty() ? link : text + " " + link;
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, info.name);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
