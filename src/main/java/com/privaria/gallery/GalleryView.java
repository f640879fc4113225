package com.privaria.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;

import com.privaria.Config;
import com.privaria.VPaiMainView;
import com.privaria.common.util.FileMediaType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The local gallery: the photos and videos of the app's camera folder, newest first. A tap opens
 * a file in its viewer; the title bar's choose button (onOptionsItemSelected) or a long press
 * starts selection mode, where the bottom bar deletes the picked files.
 */
public class GalleryView extends FileGridView {
    private static final String TAG = "Vpai_GalleryView";
    public static final int REQUEST_VIEW_FILE = 0x901;

    /** Told of files sent to the cloud from this gallery. */
    public interface OnUploadData {
        void onUploadData(List<FileInfo> uploadList);
    }

    private VPaiMainView mParentView;
    private OnUploadData mOnUploadData;
    private FileScanner mFileScanner;

    public GalleryView(Context context) {
        this(context, null);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void openFile(FileInfo file) {
        if (getContext() instanceof Activity) {
            openFile((Activity) getContext(), file, false, false, REQUEST_VIEW_FILE);
        }
    }

    public void initData() {
        mFileScanner = new FileScanner() {
            @Override
            public void onResult(int code, String path, ArrayList<FileInfo> files) {
                generateHeaderId(files);
            }

            @Override
            public void onResultList(List<FileInfo> files) {
                showFiles(files);
            }
        };
        refresh();
    }

    public void setParentView(VPaiMainView parentView) {
        mParentView = parentView;
    }

    public void setOnUploadCallback(OnUploadData callback) {
        mOnUploadData = callback;
    }

    /** Scans the camera folder again. */
    public void refresh() {
        if (mFileScanner != null) {
            mFileScanner.startScanner(Config.cameraDirectory, false);
        }
    }

    /** Deletes the files and the originals kept beside them before a filter was saved. */
    @Override
    protected void deleteFiles(List<FileInfo> files) {
        for (FileInfo file : files) {
            File f = new File(file.getFullPath());
            if (!f.delete()) {
                Log.w(TAG, "cannot delete " + f);
            }
            new File(f.getPath() + ".original").delete();
        }
        quitSelectionMode();
        refresh();
    }

    public boolean onBackPressed() {
        if (mGridViewFileAdapter.isSelectionMode()) {
            quitSelectionMode();
            return true;
        }
        return false;
    }

    public void onActivate() {
        refresh();
    }

    public void onDeactivate() {
        quitSelectionMode();
    }

    public void onAcitvityResume() {
        refresh();
    }

    public void onActivityPause() {
    }

    public void onActivityStart() {
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
        mFileScanner = null;
    }

    /** A viewer that deleted its file answers RESULT_OK with "delete_file": the list is read again. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VIEW_FILE && resultCode == Activity.RESULT_OK) {
            refresh();
        }
    }

    /**
     * Opens a file in the photo or video viewer, as the camera page does: a local file by its
     * path, a file of the camera or the cloud (remote) by its URL. Results come back with
     * requestCode.
     */
    static void openFile(Activity activity, FileInfo file, boolean remote, boolean cloud, int requestCode) {
        Intent intent;
        Uri uri = remote ? Uri.parse(file.url) : Uri.fromFile(new File(file.getFullPath()));
        String mime = FileMediaType.getOpenMIMEType(file.fileType);
        if (file.fileType == FileMediaType.MEDIA_TYPE_PHOTO) {
            intent = new Intent(activity, PhotoActivity.class);
            intent.putExtra("key_photo_current", file.name);
            if (remote) {
                intent.putExtra("key_remote", true);
                intent.putExtra("key_url_string", file.url);
                intent.putExtra("key_fileinfo", file);
            } else {
                intent.putExtra("key_photo_path", file.path);
                intent.putExtra("fileinfo", file);
            }
        } else if (file.fileType == FileMediaType.MEDIA_TYPE_VIDEO) {
            intent = new Intent(activity, VideoActivity.class);
            if (remote) {
                intent.putExtra("key_remote", true);
                intent.putExtra("key_file_name", file.name);
                intent.putExtra("key_file_time", file.modifytime);
            }
            intent.putExtra("fileinfo", file);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, mime);
        intent.putExtra("key_file_size", file.lsize);
        intent.putExtra("cloud_gallery_key", cloud);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Log.e(TAG, "cannot open " + file + ": " + e);
        }
    }
}
