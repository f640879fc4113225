package com.privaria.common.util;

import java.util.Locale;

/**
 * The media type of a file from its name: 1 a photo (JPEG), 2 a video (MP4), 0 anything else,
 * the values FileInfo.fileType holds.
 */
public class FileMediaType {
    public static final int MEDIA_TYPE_UNKNOWN = 0;
    public static final int MEDIA_TYPE_PHOTO = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    public static int getMediaType(String name) {
        if (name == null) {
            return MEDIA_TYPE_UNKNOWN;
        }
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return MEDIA_TYPE_PHOTO;
        } else if (lower.endsWith(".mp4")) {
            return MEDIA_TYPE_VIDEO;
        }
        return MEDIA_TYPE_UNKNOWN;
    }

    /** The MIME type that opens or shares a file of the given media type. */
    public static String getOpenMIMEType(int type) {
        switch (type) {
            case MEDIA_TYPE_PHOTO:
                return "image/jpeg";
            case MEDIA_TYPE_VIDEO:
                return "video/mp4";
            default:
                return "*/*";
        }
    }
}
