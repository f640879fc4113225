package com.privaria.gallery;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privaria.Config;
import com.privaria.common.util.FileMediaType;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scans a folder for photos and videos on a work thread. onResult gets the files found (code 0,
 * or -1 when the folder cannot be read) on the main thread; generateHeaderId orders a list by
 * day and hands it to onResultList.
 */
public abstract class FileScanner {
    private static final String TAG = "Vpai_FileScanner";
    /** "20200131_235959" or "20200131235959" anywhere in a file name. */
    private static final Pattern DATE_IN_NAME = Pattern.compile("(\\d{8})_?(\\d{6})");

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public abstract void onResult(int code, String path, ArrayList<FileInfo> files);

    public abstract void onResultList(List<FileInfo> files);

    /** The time written in a file name (see DATE_IN_NAME), or 0 when the name holds none. */
    public static long name2Date(String name) {
        if (name == null) {
            return 0;
        }
        Matcher m = DATE_IN_NAME.matcher(name);
        if (!m.find()) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setLenient(false);
        try {
            return format.parse(m.group(1) + m.group(2)).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * The camera's file list: items {name, url, thunbnailUrl, size, type}. The files' local place
     * is the app's camera folder; with checkDownloaded a file already copied there is marked
     * downloaded.
     */
    public static ArrayList<FileInfo> readJSONArray(JSONArray array, boolean checkDownloaded) {
        ArrayList<FileInfo> files = new ArrayList<FileInfo>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null || item.optString("name", "").isEmpty()) {
                continue;
            }
            FileInfo file = new FileInfo();
            file.name = item.optString("name");
            file.path = Config.cameraDirectory;
            file.url = item.optString("url", null);
            file.thunbnailUrl = item.optString("thunbnailUrl", null);
            file.thumbnailUrl = file.thunbnailUrl;
            file.lsize = item.optLong("size", 0);
            file.size = GalleryUtil.fileSizeMsg(file.lsize);
            file.fileType = item.optInt("type", FileMediaType.getMediaType(file.name));
            file.modifytime = name2Date(file.name);
            file.downloaded = checkDownloaded && new File(file.getFullPath()).isFile();
            files.add(file);
        }
        return files;
    }

    /** Lists the photos and videos of path (and of its subfolders when recursive). */
    public void startScanner(final String path, final boolean recursive) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<FileInfo> files = new ArrayList<FileInfo>();
                File dir = new File(path);
                final int code = dir.isDirectory() ? 0 : -1;
                scan(dir, recursive, files);
                Log.d(TAG, "scanned " + path + ": " + files.size());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onResult(code, path, files);
                    }
                });
            }
        }, "FileScanner").start();
    }

    private static void scan(File dir, boolean recursive, List<FileInfo> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                if (recursive) {
                    scan(f, true, out);
                }
                continue;
            }
            int type = FileMediaType.getMediaType(f.getName());
            if (type == FileMediaType.MEDIA_TYPE_UNKNOWN || f.getName().startsWith(".")) {
                continue;
            }
            FileInfo file = new FileInfo();
            file.name = f.getName();
            file.path = dir.getAbsolutePath();
            file.fileType = type;
            file.lsize = f.length();
            file.size = GalleryUtil.fileSizeMsg(file.lsize);
            file.modifytime = name2Date(file.name);
            if (file.modifytime == 0) {
                file.modifytime = f.lastModified();
            }
            if (type == FileMediaType.MEDIA_TYPE_PHOTO) {
                file.thumbnailPath = f.getAbsolutePath();
            }
            file.downloaded = true;
            out.add(file);
        }
    }

    /**
     * Groups the files by day (the header of a group), newest day and newest file first, and
     * hands the ordered list to onResultList, on the main thread (callers show it).
     */
    public void generateHeaderId(List<FileInfo> files) {
        if (files == null) {
            files = new ArrayList<FileInfo>();
        }
        Collections.sort(files, new Comparator<FileInfo>() {
            @Override
            public int compare(FileInfo a, FileInfo b) {
                return Long.compare(b.modifytime, a.modifytime);
            }
        });
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onResultList(files);
            return;
        }
        final List<FileInfo> sorted = files;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onResultList(sorted);
            }
        });
    }
}
