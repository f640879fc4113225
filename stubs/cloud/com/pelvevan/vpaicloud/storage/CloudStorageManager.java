// Stand-in for com.pelvevan.vpaicloud.storage.CloudStorageManager of the maker's cloud SDK (not served).
// Lists and deletes a user's files in the local cloud folder (VPaiCloud.getStorageDir()). A file
// "<base>.<ext>" may have a thumbnail "<base>_thumb.jpg" beside it (base: the text before the first dot).
// Files are named by HTTPS addresses under the cloud server, which the stand-in servers serve.
package com.pelvevan.vpaicloud.storage;

import android.net.Uri;

import com.pelvevan.vpaicloud.VPaiCloud;
import com.pelvevan.vpaicloud.community.request.CloudGalleryReq;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CloudStorageManager {

    public static final int ERROR_BAD_REQUEST = -1;
    public static final int ERROR_NOT_FOUND = -2;
    public static final int ERROR_IO = -3;

    private static final String THUMB_SUFFIX = "_thumb.jpg";
    private static final String STORAGE_PATH = "/storage/";

    private static CloudStorageManager sInstance;

    public interface GalleryListCallback {
        /** gallerys holds CloudGalleryReq items, in name order. */
        void onSuccess(List gallerys);

        void onFailure(int errcode);
    }

    public interface DeleteCallback {
        void onSuccess();

        void onFailure(int errcode);
    }

    public static synchronized CloudStorageManager getInstance() {
        if (sInstance == null) {
            sInstance = new CloudStorageManager();
        }
        return sInstance;
    }

    private CloudStorageManager() {
    }

    /** Lists the files under prefix, a user's folder (the user id the uploads were made with). */
    public void getGalleryList(final String prefix, final GalleryListCallback callback) {
        VPaiCloud.execute(new Runnable() {
            @Override
            public void run() {
                if (prefix == null || prefix.isEmpty()) {
                    deliverFailure(callback, ERROR_BAD_REQUEST);
                    return;
                }
                final List<CloudGalleryReq> list = new ArrayList<CloudGalleryReq>();
                File dir = new File(VPaiCloud.getStorageDir(), prefix);
                if (isInStorage(dir)) {
                    collect(dir, list);
                }
                VPaiCloud.deliver(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(list);
                    }
                });
            }
        });
    }

    /** Deletes each file with its thumbnail; fails when any of them is not there or stays. */
    public void deleteGalleryFiles(final List<CloudGalleryReq> files, final DeleteCallback callback) {
        VPaiCloud.execute(new Runnable() {
            @Override
            public void run() {
                int error = 0;
                for (CloudGalleryReq req : files) {
                    File file = locate(req);
                    if (file == null || !file.isFile()) {
                        error = ERROR_NOT_FOUND;
                        continue;
                    }
                    File thumb = new File(file.getParentFile(), thumbName(file.getName()));
                    if (thumb.isFile() && !thumb.equals(file)) {
                        thumb.delete();
                    }
                    if (!file.delete()) {
                        error = ERROR_IO;
                    }
                }
                final int result = error;
                VPaiCloud.deliver(new Runnable() {
                    @Override
                    public void run() {
                        if (result == 0) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure(result);
                        }
                    }
                });
            }
        });
    }

    private static void deliverFailure(final GalleryListCallback callback, final int errcode) {
        VPaiCloud.deliver(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(errcode);
            }
        });
    }

    private static void collect(File dir, List<CloudGalleryReq> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        List<String> names = new ArrayList<String>();
        Set<String> thumbs = new HashSet<String>();
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, out);
            } else if (!child.getName().endsWith(Upload.PART_SUFFIX)) {
                names.add(child.getName());
                if (!child.getName().endsWith(THUMB_SUFFIX)) {
                    thumbs.add(thumbName(child.getName()));
                }
            }
        }
        Collections.sort(names);
        for (String name : names) {
            if (thumbs.contains(name)) {
                continue;
            }
            File file = new File(dir, name);
            CloudGalleryReq req = new CloudGalleryReq();
            req.filePath = keyOf(file);
            req.url = urlOf(file);
            req.size = file.length();
            File thumb = new File(dir, thumbName(name));
            req.thumbUrl = thumb.isFile() ? urlOf(thumb) : null;
            out.add(req);
        }
    }

    /** "clip.mp4" -> "clip_thumb.jpg", as the app names its thumbnails. */
    static String thumbName(String name) {
        int dot = name.indexOf('.');
        return (dot < 0 ? name : name.substring(0, dot)) + THUMB_SUFFIX;
    }

    /** "<server>/storage/<user id>/<name>": the cloud's HTTPS address of a stored file (VPaiCloud.setServer). */
    static String urlOf(File file) {
        return VPaiCloud.getServer() + STORAGE_PATH + Uri.encode(keyOf(file), "/");
    }

    static String keyOf(File file) {
        String root = VPaiCloud.getStorageDir().getAbsolutePath();
        return file.getAbsolutePath().substring(root.length() + 1).replace(File.separatorChar, '/');
    }

    /** The stored file that a URL of this cloud names, or null. */
    static File fileOfUrl(String url) {
        String prefix = VPaiCloud.getServer() + STORAGE_PATH;
        if (url == null || !url.startsWith(prefix)) {
            return null;
        }
        File file = new File(VPaiCloud.getStorageDir(), Uri.decode(url.substring(prefix.length())));
        return isInStorage(file) ? file : null;
    }

    /** A request names its file by URL, or else by key. */
    static File locate(CloudGalleryReq req) {
        File file = fileOfUrl(req.url);
        if (file == null && req.filePath != null && !req.filePath.isEmpty()) {
            file = new File(VPaiCloud.getStorageDir(), req.filePath);
            if (!isInStorage(file)) {
                file = null;
            }
        }
        return file;
    }

    static boolean isInStorage(File file) {
        try {
            String root = VPaiCloud.getStorageDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(root);
        } catch (IOException e) {
            return false;
        }
    }
}
