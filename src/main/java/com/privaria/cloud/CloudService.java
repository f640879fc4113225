package com.privaria.cloud;

import android.content.Context;
import android.util.Log;

import com.pelvevan.vpaicloud.community.request.CloudGalleryReq;
import com.pelvevan.vpaicloud.storage.CloudStorageManager;
import com.privaria.event.ActivityEventManager;
import com.privaria.gallery.FileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Cloud file jobs started from the viewers. The result of a delete goes out through
 * ActivityEventManager: 0 deleted (with the file's name), 2 failed.
 */
public class CloudService {
    private static final String TAG = "Vpai_CloudService";

    /** Deletes the user's cloud file named fileInfo.name (with its thumbnail). */
    public static void startDeleteFile(Context context, final FileInfo fileInfo) {
        final Context appContext = context.getApplicationContext();
        CloudGalleryReq req = new CloudGalleryReq();
        req.filePath = CloudConfig.curUser().getPrefixUUID() + "/" + fileInfo.name;
        req.url = fileInfo.url;
        req.size = fileInfo.lsize;
        req.thumbUrl = fileInfo.thumbnailUrl;
        List<CloudGalleryReq> files = new ArrayList<CloudGalleryReq>();
        files.add(req);
        CloudStorageManager.getInstance().deleteGalleryFiles(files, new CloudStorageManager.DeleteCallback() {
            @Override
            public void onSuccess() {
                ActivityEventManager.sendEvent(appContext, 0, fileInfo.name);
            }

            @Override
            public void onFailure(int errcode) {
                Log.d(TAG, "delete failed " + errcode);
                ActivityEventManager.sendEvent(appContext, 2);
            }
        });
    }
}
