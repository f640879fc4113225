package com.privaria.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.pelvevan.vpai.R;
import com.privaria.VPaiMainView;
import com.privaria.device.DeviceMessage;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The files of the camera's SD card or of the user's cloud gallery, fetched and deleted through
 * a RemoteFileList. The camera's replies come as device messages (onMessageResult); the cloud
 * answers through onRemoteFileListChange and onDeleteFileResponse.
 */
public class RemoteGalleryView extends FileGridView implements DeviceMessage.DeviceMessageCallback {
    private static final String TAG = "Vpai_RemoteGalleryView";
    public static final int REQUEST_VIEW_FILE = 0x902;

    /** Where the files come from: the camera or the cloud. */
    public interface RemoteFileList {
        /** Returns false when no request was sent (no connection, or the cached list stands). */
        boolean requestRemoteFileList(boolean forceRefresh);

        boolean deleteFile(List<FileInfo> list, DeviceMessage.DeviceMessageCallback callback);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final View mShareButton;
    private RemoteFileList mRetriever;
    private VPaiMainView mParentView;
    private boolean mCloudGallery;

    public RemoteGalleryView(Context context) {
        this(context, null);
    }

    public RemoteGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShareButton = findViewById(R.id.file_grid_share);
        mShareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSelected();
            }
        });
    }

    public void setCloudGallery(boolean cloudGallery) {
        mCloudGallery = cloudGallery;
    }

    /** In share mode the bottom bar also offers to share the picked files' links. */
    public void setBottomBarShareMode(boolean shareMode) {
        mShareButton.setVisibility(shareMode ? View.VISIBLE : View.GONE);
    }

    public void setFileListRetriever(RemoteFileList retriever) {
        mRetriever = retriever;
    }

    public void setParentView(VPaiMainView parentView) {
        mParentView = parentView;
    }

    @Override
    protected void openFile(FileInfo file) {
        if (getContext() instanceof Activity) {
            GalleryView.openFile((Activity) getContext(), file, true, mCloudGallery, REQUEST_VIEW_FILE);
        }
    }

    @Override
    protected void deleteFiles(List<FileInfo> files) {
        if (mRetriever == null || !mRetriever.deleteFile(files, this)) {
            showStatus(R.string.gallery_delete_failed);
        }
    }

    public void getFileList(boolean forceRefresh) {
        if (mRetriever == null) {
            return;
        }
        if (mRetriever.requestRemoteFileList(forceRefresh)) {
            if (mFileList.isEmpty()) {
                showStatus(R.string.gallery_loading);
            }
        } else if (!mCloudGallery) {
            showStatus(R.string.gallery_not_connected);
        }
    }

    /** ret 0: files is the new list (shown newest first); otherwise the list could not be had. */
    public void onRemoteFileListChange(int ret, List<FileInfo> files) {
        if (ret != 0 || files == null) {
            Log.w(TAG, "file list failed: " + ret);
            showStatus(R.string.gallery_list_failed);
            return;
        }
        mSorter.generateHeaderId(new ArrayList<FileInfo>(files));
    }

    private final FileScanner mSorter = new FileScanner() {
        @Override
        public void onResult(int code, String path, ArrayList<FileInfo> files) {
        }

        @Override
        public void onResultList(List<FileInfo> files) {
            showFiles(files);
        }
    };

    /** A viewer deleted this cloud file: it leaves the list. */
    public void removeCloudFile(String name) {
        for (Iterator<FileInfo> it = mFileList.iterator(); it.hasNext(); ) {
            if (it.next().name.equals(name)) {
                it.remove();
            }
        }
        mGridViewFileAdapter.notifyDataSetChanged();
    }

    /** ret 0: the picked files are gone. The list is fetched again either way. */
    public void onDeleteFileResponse(int ret) {
        quitSelectionMode();
        getFileList(true);
        if (ret != 0) {
            showStatus(R.string.gallery_delete_failed);
        }
    }

    /** The camera's answers: "filelist" carries the list, "deletefiles" the delete result. */
    @Override
    public void onMessageResult(final String result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                DeviceMessage.DeviceMessageResult msg = DeviceMessage.parse(result);
                if (msg == null || msg.action == null) {
                    return;
                }
                if (msg.action.equals("filelist")) {
                    List<FileInfo> files = null;
                    if (msg.ret == 0) {
                        try {
                            files = FileScanner.readJSONArray(new JSONObject(result).getJSONArray("list"), true);
                        } catch (Exception e) {
                            Log.e(TAG, "bad file list: " + e);
                        }
                    }
                    onRemoteFileListChange(files == null ? -1 : 0, files);
                } else if (msg.action.equals("deletefiles")) {
                    onDeleteFileResponse(msg.ret);
                }
            }
        });
    }

    private void shareSelected() {
        List<String> links = new ArrayList<String>();
        for (FileInfo file : mGridViewFileAdapter.getSelectedList()) {
            links.add(file.shareUrl != null ? file.shareUrl : file.url);
        }
        if (links.isEmpty()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", links));
        getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.gallery_share)));
    }

    public void onResume() {
        getFileList(false);
    }

    public void onActivityPause() {
    }
}
