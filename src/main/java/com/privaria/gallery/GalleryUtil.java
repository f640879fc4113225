package com.privaria.gallery;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GalleryUtil {
    /** "512 B", "3.4 KB", "12.5 MB", "1.2 GB". */
    public static String fileSizeMsg(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /** The date in a file name as "yyyy-MM-dd HH:mm:ss", or null when the name holds none. */
    public static String name2DateString(String name) {
        long time = FileScanner.name2Date(name);
        if (time <= 0) {
            return null;
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }
}
