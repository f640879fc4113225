/*
 * Hosts a local gallery and a cloud share gallery, shows one at a time and routes menu, back and
 * lifecycle calls to the visible one or to both. The cloud list comes from the anonymous
 * RemoteFileList. It logs in if needed, lists the user's share directory through OSSManager, and
 * builds FileInfo entries while skipping thumbnail objects. It then caches them in mOssFileList
 * and pushes them to the remote view with onRemoteFileListChange. Deletes take the same
 * login-then-act path, and an upload from the local gallery empties the cache so the next request
 * lists the server again. initData must run before the remote view can fetch anything, since it
 * installs the retriever.
 */
package com.pelvevan.vpai.gallery;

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

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.ListObjectsRequest;
import com.alibaba.sdk.android.oss.model.ListObjectsResult;
import com.alibaba.sdk.android.oss.model.OSSObjectSummary;
import com.pelvevan.common.util.FileMediaType;
import com.pelvevan.vpai.R;
import com.pelvevan.vpai.VPaiMainView;
import com.pelvevan.vpai.cloud.CloudConfig;
import com.pelvevan.vpai.util.OSSManager;
import com.pelvevan.vpai.widget.IPagerView;

import java.util.ArrayList;
import java.util.List;

public class GalleryContainer extends IPagerView {
    public static final String TAG = "GalleryContainer";
    private GalleryView mLocalGallery;
    private RemoteGalleryView mOssGallery;
    private VPaiMainView mParentView;
    private OSSManager mOssManager;
    /**
     * Handed to OSSManager and to every login call made here.
     */
    private Handler mHandler = new Handler();
    /**
     * Cache of the last remote listing; an empty list makes the next getFileList call fetch from
     * the server.
     */
    private List<FileInfo> mOssFileList = new ArrayList<FileInfo>();

    
    public GalleryContainer(Context context) {
        super(context);
        initView();
    }
    
    public GalleryContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    
    public GalleryContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.gallery_container, this);
        mLocalGallery = (GalleryView) findViewById(R.id.local_files_view);
        mOssGallery = (RemoteGalleryView) findViewById(R.id.oss_files_view);
        // The remote view is flagged as the cloud gallery and its bottom bar is switched to share
        // mode.
        mOssGallery.setCloudGallery(true);
        mOssGallery.setBottomBarShareMode(true);
        mOssManager = new OSSManager(getContext(), mHandler);
        mLocalGallery.setOnUploadCallback(new GalleryView.OnUploadData() {
            @Override
            public void onUploadData(List<FileInfo> files) {
                // Emptying the cache forces the next getFileList to list the server again, so
                // uploaded files show up.
                mOssFileList.clear();
            }
        });
    }
    
    public void initData() {
        mLocalGallery.initData();
        // Until this runs the remote view has no retriever and cannot load or delete cloud files.
        mOssGallery.setFileListRetriever(mGetFileList);
    }
    
    public void setParentView(VPaiMainView parentView) {
        mParentView = parentView;
        mLocalGallery.setParentView(parentView);
        mOssGallery.setParentView(parentView);
    }
    
    public void showLocalGallery() {
        mLocalGallery.setVisibility(View.VISIBLE);
        mOssGallery.setVisibility(View.GONE);
        // Hiding a gallery also takes it out of selection mode, so no selection survives in a view
        // that is not shown.
        mOssGallery.quitSelectionMode();
    }
    
    public void showOssGallery() {
        mLocalGallery.setVisibility(View.GONE);
        mLocalGallery.quitSelectionMode();
        mOssGallery.setVisibility(View.VISIBLE);
        // The remote view gets onResume each time it is shown.
        mOssGallery.onResume();
    }
    
    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        // Only the local view's visibility is checked; the remote view handles the menu whenever
        // the local one is not visible.
        return mLocalGallery.getVisibility() == View.VISIBLE ? mLocalGallery.onCreateOptionsMenu(inflater, menu)
                : mOssGallery.onCreateOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mLocalGallery.getVisibility() == View.VISIBLE ? mLocalGallery.onOptionsItemSelected(item)
                : mOssGallery.onOptionsItemSelected(item);
    }

    @Override
    public void onActivate() {
        Log.i(TAG, "onActivate()");
        mLocalGallery.onActivate();
        // Passing false lets a non-empty cached list be reused instead of listing the server
        // again.
        mOssGallery.getFileList(false);
    }

    @Override
    public void onDeactivate() {
        Log.i(TAG, "onDeactivate()");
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
        // Local gallery decides for itself; the remote gallery only consumes back to leave
        // selection mode, and false lets the caller handle it.
        if (mLocalGallery.getVisibility() == View.VISIBLE) {
            return mLocalGallery.onBackPressed();
        } else if (mOssGallery.isInSelectionMode()) {
            mOssGallery.quitSelectionMode();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void refresh() {
        mLocalGallery.refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLocalGallery.onActivityResult(requestCode, resultCode, data);
    }
    
    private RemoteGalleryView.RemoteFileList mGetFileList = new RemoteGalleryView.RemoteFileList() {
        
        @Override
        public List<FileInfo> getFileList(boolean forceReload) {
            // With forceReload false and 12 cached entries the cache is returned at once. With an
            // empty cache a fetch starts and this call returns null, while the list arrives later
            // through onRemoteFileListChange.
            if (forceReload || mOssFileList.isEmpty()) {

                OSSManager.ListFilesCallback osscb = new OSSManager.ListFilesCallback() {
                    @Override
                    public void onSuccess(ListObjectsRequest request, ListObjectsResult result) {
                        // Rebuilt from scratch on each successful listing, so repeated fetches
                        // never duplicate entries.
                        mOssFileList.clear();
                        List<OSSObjectSummary> objs = result.getObjectSummaries();
                        for (int i = 0; i < objs.size(); i++) {
                            OSSObjectSummary obj = objs.get(i);
                            String key = obj.getKey();
                            // Thumbnail objects are left out of the list; they are reached through
                            // the thunbnailUrl of their media file instead.
                            if (key.endsWith("_thumb.jpg")) {
                                continue;
                            }
                            // The display name is the last path segment, e.g. key "a/b/clip.mp4"
                            // gives "clip.mp4".
                            String n[] = key.split("/");
                            FileInfo info = new FileInfo(n[n.length-1], false);
                            info.url = keyToUrl(key);
                            // The modify time is parsed from the file name, not taken from the
                            // object's last-modified value.
                            info.modifytime = FileScanner.name2Date(info.name);
                            info.size = Util.fileSizeMsg(obj.getSize());
                            info.lsize = obj.getSize();
                            info.fileType = FileMediaType.getMediaType(info.name);
                            // Only entries of media type 2 get a thumbnail URL, derived from the
                            // full key.
                            if (info.fileType == 2) {
                                info.thunbnailUrl = getThumbUrl(key);
                                Log.v(TAG, "key is " + key + ", thumburl is " + info.thunbnailUrl);
                            }
                            // An entry counts as downloaded when a file already exists at its
                            // local full path.
                            if (com.pelvevan.vpai.util.Util.isFileExist(info.getFullPath())) {
                                info.downloaded = true;
                            }
                            mOssFileList.add(info);
                            Log.d(TAG, "object: " + objs.get(i).getKey() + " " +
                                    objs.get(i).getETag() + " " + objs.get(i).getLastModified()
                                    + ", " + info.modifytime);
                        }
                        // Status 0 comes with the list; both failure paths report -1 with null.
                        mOssGallery.onRemoteFileListChange(0, mOssFileList);
                    }

                    @Override
                    public void onFailure(ListObjectsRequest request, ClientException clientExcepion,
                            ServiceException serviceException) {
                        mOssGallery.onRemoteFileListChange(-1, null);
                    }
                };
                
                // A logged-in user is listed at once; otherwise the same osscb is used from the
                // login success callback.
                if (CloudConfig.curUser().isCloudLogin()) {
                    mOssManager.listFile(
                            OSSManager.getServerShareDir(CloudConfig.curUser().userid), osscb);
                } else {
                    CloudConfig.curUser().login(mHandler, new CloudConfig.LoginResultCallback() {
                        @Override
                        public void onSuccess() {
                            mOssManager.listFile(OSSManager.getServerShareDir(CloudConfig.curUser().userid), osscb);
                        }

                        @Override
                        public void onFailure() {
                            mOssGallery.onRemoteFileListChange(-1, null);
                        }
                    });
                }
            } else {
                return mOssFileList;
            }
            
            // Reached whenever a fetch was started; the caller gets the list only through the
            // asynchronous callback.
            return null;
        }

        @Override
        public boolean deleteFile(final List<FileInfo> list) {
            // Returns true in both branches. When a login is needed, true comes back before
            // anything is deleted, and a failed login still reports status 0.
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
                        mOssGallery.onDeleteFileResponse(0);
                    }
                });
            }
            return true;
        }
        
        private boolean deleteFileInternal(String userId, List<FileInfo> list) {
            DeleteCallback cb = new DeleteCallback();
            DeleteThumbCallback tcb = new DeleteThumbCallback();
            // Set before any request is issued so each callback compares against the full count.
            // An empty list issues no deletes and sends no response.
            cb.toDelete = list.size();
            cb.deleted = 0;
            for (FileInfo f : list) {
                mOssManager.deleteFileAsync(OSSManager.getServerSharePath(userId, f.name), cb);
                // Thumbnails of type 2 files are deleted with a separate callback that is not
                // counted toward the response.
                if (f.fileType == 2) {
                    String n = getThumbName(f.name);
                    if (n != null) {
                        mOssManager.deleteFileAsync(OSSManager.getServerSharePath(userId, n), tcb);
                    }
                }
            }
            return true;
        }
        
        class DeleteCallback implements OSSManager.DeleteFileCallback {
            public int deleted;
            public int toDelete;
            
            /**
             * Success and failure both advance the count; with 3 files the third callback of
             * either kind sends status 0.
             */
            @Override
            public void onSuccess() {
                deleted++;
                if (deleted >= toDelete) {
                    mOssGallery.onDeleteFileResponse(0);
                }
            }

            @Override
            public void onFailure() {
                deleted++;
                if (deleted >= toDelete) {
                    mOssGallery.onDeleteFileResponse(0);
                }
            }
        }
        
        class DeleteThumbCallback implements OSSManager.DeleteFileCallback {
            @Override
            public void onSuccess() {
                // 缩略图删除不记
            }

            @Override
            public void onFailure() {                
            }
        }
        
    };
    
    /**
     * Builds the public URL by putting the share base address in front of the key.
     */
    private String keyToUrl(String shareKey) {
        return "http://share.gallery.example/" + shareKey;
    }
    
    /**
     * Uses the text before the first dot: "clip.mp4" gives "clip_thumb.jpg", and "a.b.mp4" gives
     * "a_thumb.jpg".
     */
    private String getThumbName(String name) {
        // xxxxx.jpg -> xxxxx_thumb.jpg
        String n[] = name.split("\\.");
        for (int i = 0; i < n.length; i++) {
            Log.v(TAG, "n is " + n[i]);
        }
        // A name with no dot, or one like "a." whose trailing empty piece split drops, yields one
        // piece and so null.
        if (n.length < 2) {
            return null;
        }
        
        // 这里应该使用最后一个.作为分割呢？
        return n[0] + "_thumb.jpg";
    }
    
    /**
     * Any directories in the key are kept in front, e.g. "d/clip.mp4" gives "d/clip_thumb.jpg"
     * after the base address.
     */
    private String getThumbUrl(String key) {
        String n = getThumbName(key);
        return n == null ? null : "http://share.gallery.example/" + n;
    }

}
