package com.privaria.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvevan.vpaicloud.community.request.CloudGalleryReq;
import com.privaria.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * One photo or video: a local file (path and name), a file on the camera (url, thunbnailUrl) or
 * a file in the cloud (serverFileName, thumbnailUrl, shareUrl). fileType 1 is a photo, 2 a video.
 */
public class FileInfo implements Serializable {
    public String name;
    /** The folder of the file, or the whole file path when isFromOtherPath is set. */
    public String path;
    public String url;
    public String thunbnailUrl;
    public String thumbnailUrl;
    public String thumbnailPath;
    public String shareUrl;
    public String serverFileName;
    public String serverThumbnailFileName;
    public String size;
    public int fileType;
    public long lsize;
    public long modifytime;
    public boolean isDirectory;
    public boolean isFromOtherPath;
    public boolean downloaded;

    public FileInfo() {
    }

    /** A file listed by name elsewhere (the cloud); a copy of it is kept in the camera folder. */
    public FileInfo(String name, boolean isDirectory) {
        this.name = name;
        this.isDirectory = isDirectory;
        this.path = Config.cameraDirectory;
    }

    public String getFullPath() {
        // Callers also keep the whole file path in path.
        if (isFromOtherPath || name == null || path.endsWith("/" + name)) {
            return path;
        }
        return path + "/" + name;
    }

    /** The cloud file this names, found by its URL (or, without one, by its server name). */
    public CloudGalleryReq toCloudGalleryReq() {
        CloudGalleryReq req = new CloudGalleryReq();
        req.filePath = serverFileName;
        req.url = url;
        req.size = lsize;
        req.thumbUrl = thumbnailUrl;
        return req;
    }

    public void setServerFileName(String serverFileName) {
        this.serverFileName = serverFileName;
    }

    /**
     * Makes a small JPEG of this photo beside the app's files (thumbnailPath) and names its cloud
     * copy after the photo's (serverThumbnailFileName, "<name>_thumb.jpg").
     */
    public void createThumbnail() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 8;
        Bitmap bitmap = BitmapFactory.decodeFile(getFullPath(), options);
        if (bitmap == null) {
            return;
        }
        String base = serverFileName.substring(0, serverFileName.lastIndexOf('.'));
        File dir = new File(Config.storageRootDirectory, ".thumb");
        dir.mkdirs();
        File thumb = new File(dir, base + "_thumb.jpg");
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            thumbnailPath = thumb.getPath();
            serverThumbnailFileName = thumb.getName();
        } catch (IOException e) {
            thumbnailPath = null;
        } finally {
            bitmap.recycle();
        }
    }

    /** Deletes the local thumbnail file, if one was made. */
    public boolean deleteThumbnail() {
        return thumbnailPath != null && new File(thumbnailPath).delete();
    }

    /** A stereo (3D) video: its name, or else its URL or path, holds "_V3D". */
    public boolean is3DVideo() {
        String n = name != null ? name : (url != null ? url : path);
        return fileType == 2 && n != null && n.contains("_V3D");
    }

    /** The page a shared cloud file can be seen at. */
    public String getSharePageUrl() {
        return shareUrl;
    }

    public static String newRandFileName4Photo() {
        return newRandFileName("P", ".jpg");
    }

    public static String newRandFileName4EditVideo() {
        return newRandFileName("E", ".mp4");
    }

    private static String newRandFileName(String prefix, String ext) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return prefix + time + "_" + UUID.randomUUID().toString().substring(0, 8) + ext;
    }

    @Override
    public String toString() {
        return "FileInfo name:" + name + ", path:" + path + ", url:" + url + ", type:" + fileType + ", size:" + lsize;
    }
}
