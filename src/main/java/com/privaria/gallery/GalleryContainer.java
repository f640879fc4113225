/*
 * Hosts two gallery views in one pager page: a local gallery and a cloud gallery. It forwards
 * menu, back, result and lifecycle calls to one or both of them. Only one view is visible at a
 * time, and the visible one handles menu and back input. The cloud view loads and deletes files
 * through the retriever mGetFileList, which logs the user in when needed, turns each cloud record
 * into a FileInfo and keeps the result in mOssFileList. initView must run before initData or
 * setParentView, because both use the child views it finds.
 */
package com.privaria.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pelvevan.vpai.R;
import com.pelvevan.vpaicloud.community.request.CloudGalleryReq;
import com.pelvevan.vpaicloud.storage.CloudStorageManager;
import com.privaria.VPaiMainView;
import com.privaria.cloud.CloudConfig;
import com.privaria.common.util.FileMediaType;
import com.privaria.device.DeviceMessage;
import com.privaria.util.Util;
import com.privaria.widget.IPagerView;

import java.util.ArrayList;
import java.util.List;

public class GalleryContainer extends IPagerView {
    public static final String TAG = "Vpai_GalleryContainer";
    public GalleryView mLocalGallery;
    public RemoteGalleryView mOssGallery;
    private VPaiMainView mParentView;
    /**
     * Handed to every login call made by the retriever below.
     */
    private Handler mHandler = new Handler();

    /**
     * Cache of cloud entries shared by the retriever and the upload callback; while it is empty,
     * requestRemoteFileList fetches again even without forceRefresh.
     */
    private List<FileInfo> mOssFileList = new ArrayList<FileInfo>();

    public GalleryContainer(Context context) {
        this(context, null);
    }

    public GalleryContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.gallery_container, this);
        mLocalGallery = (GalleryView) findViewById(R.id.local_files_view);
        mOssGallery = (RemoteGalleryView) findViewById(R.id.oss_files_view);

        mOssGallery.setCloudGallery(true);
        mOssGallery.setBottomBarShareMode(true);

        mLocalGallery.setOnUploadCallback(new GalleryView.OnUploadData() {

            @Override
            public void onUploadData(List<FileInfo> uploadList) {
                // Emptying the cache makes the next list request go to the cloud, so new uploads
                // appear; the upload list itself is not read.
                mOssFileList.clear();
            }
        });

        // Inherited flag, set only after both child views have been found.
        mInitialized = true;
    }

    public void initData() {
        mLocalGallery.initData();
        // Installs the object that the cloud view calls to list and delete its files.
        mOssGallery.setFileListRetriever(mGetFileList);

        mLocalGallery.onAcitvityResume();
        mOssGallery.onResume();
    }

    public void setParentView(VPaiMainView mainView) {
        mParentView = mainView;
        mLocalGallery.setParentView(mainView);
        mOssGallery.setParentView(mainView);
    }

    public void showLocalGallery() {
        // Both guard only on mLocalGallery, which is null until initView has run, so calls made
        // earlier do nothing.
        if (mLocalGallery != null) {
            mLocalGallery.setVisibility(View.VISIBLE);
            mOssGallery.setVisibility(View.GONE);
            // Leaves selection mode on the view being hidden, so no selection stays active in it.
            mOssGallery.quitSelectionMode();
        }
    }

    public void showOssGallery() {
        if (mLocalGallery != null) {
            mLocalGallery.setVisibility(View.GONE);
            mLocalGallery.quitSelectionMode();
            mOssGallery.setVisibility(View.VISIBLE);
            mOssGallery.onResume();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        // Adds no menu items to the shared menu.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any visibility other than VISIBLE on the local view sends the item to the cloud view.
        return mLocalGallery.getVisibility() == View.VISIBLE ? mLocalGallery.onOptionsItemSelected(item) : mOssGallery.onOptionsItemSelected(item);
    }

    @Override
    public void onActivate() {
        Log.i(TAG, "onActivate()");
        mLocalGallery.onActivate();
        // The cloud view is asked for its list with true each time this page becomes active,
        // whichever view is shown.
        mOssGallery.getFileList(true);
    }

    @Override
    public void onDeactivate() {
        Log.i(TAG, "onDeactivate()");
        // Start, stop, deactivate and destroy reach only the local view; the cloud view receives
        // only pause and resume.
        mLocalGallery.onDeactivate();
    }

    @Override
    public void onActivityPause() {
        Log.i(TAG, "onActivityPause()");
        mLocalGallery.onActivityPause();
        mOssGallery.onActivityPause();
    }

    @Override
    public void onAcitvityResume() {
        Log.i(TAG, "onAcitvityResume()");
        mLocalGallery.onAcitvityResume();
        mOssGallery.onResume();
    }

    @Override
    public void onActivityStart() {
        Log.i(TAG, "onActivityStart()");
        mLocalGallery.onActivityStart();
    }

    @Override
    public void onActivityStop() {
        Log.i(TAG, "onActivityStop()");
        mLocalGallery.onActivityStop();
    }

    @Override
    public void onActivityDestroy() {
        Log.i(TAG, "onActivityDestroy()");
        mLocalGallery.onActivityDestroy();
    }

    @Override
    public boolean onBackPressed() {
        Log.i(TAG, "onBackPressed()");
        // The local view decides when it is shown; otherwise a cloud selection is cancelled and
        // the press is consumed, and false lets the caller handle the press.
        if (mLocalGallery.getVisibility() == View.VISIBLE) {
            return mLocalGallery.onBackPressed();
        } else if (mOssGallery.isInSelectionMode()) {
            mOssGallery.quitSelectionMode();
            return true;
        }
        return false;
    }

    @Override
    public void refresh() {
        mLocalGallery.refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLocalGallery.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps the text before the first dot and appends "_thumb.jpg". For example, "a.b.mp4" gives
     * "a_thumb.jpg", and a name with no dot gives null.
     */
    public static String getThumbName(final String name) {
        final String[] param = name.split("\\.");
        for (String n : param) {
            Log.v(TAG, "n is " + n);
        }
        if (param.length < 2) {
            return null;
        }
        return param[0] + "_thumb.jpg";
    }

    public void setControlGalleryChooseUI(TextView controlUI) {
        mOssGallery.setControlGalleryChooseUI(controlUI);
        mLocalGallery.setControlGalleryChooseUI(controlUI);
    }

    /**
     * requestRemoteFileList returns true when a request was started and false when the cached list
     * is kept. Results arrive in onRemoteFileListChange as 0 with the list, or as a nonzero code
     * with null.
     */
    private RemoteGalleryView.RemoteFileList mGetFileList = new RemoteGalleryView.RemoteFileList() {
        @Override
        public boolean requestRemoteFileList(boolean forceRefresh) {
            // refresh when mOssFileList is empty or forceRefresh is TRUE
            if (forceRefresh || mOssFileList.isEmpty()) {
                // Built before the login check so the direct path and the path after login share
                // one result handler.
                final CloudStorageManager.GalleryListCallback osscb = new CloudStorageManager.GalleryListCallback() {
                    @Override
                    public void onSuccess(List gallerys) {
                        // The cache is cleared only on success, so that refilling doesn't
                        // duplicate entries; a failure leaves the old entries in place.
                        mOssFileList.clear();
                        Log.d(TAG, "got cloud gallery size: " + (gallerys == null ? 0 : gallerys.size()));

                        // A null result counts as an empty list, so the view still gets code 0
                        // with no files.
                        for (CloudGalleryReq gallery : (gallerys == null ? new ArrayList<CloudGalleryReq>() : (List<CloudGalleryReq>)gallerys)) {
                            // The name is the last '/'-separated segment, e.g. "x/y/a.jpg" gives
                            // "a.jpg"; a path with no '/' is kept whole.
                            final String[] paths = gallery.filePath.split("/");
                            final FileInfo file = new FileInfo(paths[paths.length-1], false);
                            file.url = gallery.url;
                            // The modify time is parsed from the file name, not taken from the
                            // cloud record.
                            file.modifytime = FileScanner.name2Date(file.name);
                            // The size is kept both as display text and as the raw number.
                            file.size = GalleryUtil.fileSizeMsg(gallery.size);
                            file.lsize = gallery.size;
                            file.fileType = FileMediaType.getMediaType(file.name);
                            file.thumbnailUrl = gallery.thumbUrl;
                            // Marked as downloaded when a file already exists at its local full
                            // path.
                            if (Util.isFileExist(file.getFullPath())) {
                                file.downloaded = true;
                            }
                            Log.d(TAG, "cloud gallery: " + file.toString());
                            mOssFileList.add(file);
                        }
                        // Passes the cached list object itself, not a copy made here.
                        mOssGallery.onRemoteFileListChange(0, mOssFileList);
                    }

                    @Override
                    public void onFailure(int errcode) {
                        mOssGallery.onRemoteFileListChange(errcode, null);
                    }
                };

                // Read before the login check; after a login the value is read again instead of
                // reusing this one.
                String prefixUUID = CloudConfig.curUser().getPrefixUUID();
                if (CloudConfig.curUser().isCloudLogin()) {
                    CloudStorageManager.getInstance().getGalleryList(prefixUUID, osscb);
                } else {
                    CloudConfig.curUser().login(mHandler, new CloudConfig.LoginResultCallback() {
                        @Override
                        public void onSuccess() {
                            String prefixUUID = CloudConfig.curUser().getPrefixUUID();
                            CloudStorageManager.getInstance().getGalleryList(prefixUUID, osscb);
                        }

                        @Override
                        public void onFailure() {
                            // A failed login is reported as code -1 with no list.
                            mOssGallery.onRemoteFileListChange(-1, null);
                        }
                    });
                }
                // Returns as soon as a request is started; the list arrives later through the
                // callbacks.
                return true;
            }
            return false;
        }

        @Override
        public boolean deleteFile(final List<FileInfo> list, final DeviceMessage.DeviceMessageCallback callback) {
            // When already logged in, the delete runs at once and its return value is passed back;
            // otherwise it runs after login, and true is returned right away.
            if (CloudConfig.curUser().isCloudLogin()) {
                return deleteFileInternal(CloudConfig.curUser().userid, list);
            } else {
                CloudConfig.curUser().login(mHandler, new CloudConfig.LoginResultCallback() {
                    @Override
                    public void onSuccess() {
                        deleteFileInternal(CloudConfig.curUser().userid, list);
                    }

                    @Override
                    public void onFailure() {
                        // A login failure is reported with the same -1 as a failed delete.
                        mOssGallery.onDeleteFileResponse(-1);
                    }
                });
                return true;
            }
        }

        // Converts each file to a cloud request and deletes them all in one batch call. The
        // outcome is reported as 0 or -1, and the server's errcode is not passed on.
        private boolean deleteFileInternal(String userId, final List<FileInfo> list) {
            List<CloudGalleryReq> cloudGalleryReqs = new ArrayList<CloudGalleryReq>();
            for (final FileInfo file : list) {
                cloudGalleryReqs.add(file.toCloudGalleryReq());
            }

            CloudStorageManager.getInstance().deleteGalleryFiles(cloudGalleryReqs, new CloudStorageManager.DeleteCallback() {

                @Override
                public void onSuccess() {
                    mOssGallery.onDeleteFileResponse(0);
                }

                @Override
                public void onFailure(int errcode) {
                    mOssGallery.onDeleteFileResponse(-1);
                }
            });
            return true;
        }
    };
}
