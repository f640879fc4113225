/*
 * Runs uploads one at a time from a FIFO queue: startUpload queues tasks and starts the head, and
 * each successful upload removes itself and starts the next. Each task wraps an UploadBean that
 * picks the local file and server name, updates optional progress views, and on success is handed
 * to the subclass's IUpload. A task can copy the endpoint and bucket it used into another bean.
 * onCreate must run before tasks are created, since it sets the context each Upload is built with.
 */
package com.privaria.gallery;

import android.content.Context;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevan.vpaicloud.storage.Upload;
import com.privaria.Config;
import com.privaria.event.ActivityEventManager;
import com.privaria.cloud.CloudService;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

public abstract class BaseUploadController {
    private static final String TAG = "Vpai_" + BaseUploadController.class.getSimpleName();

    /**
     * These upload kinds decide the server name, the local path and the cleanup done in UploadBean
     * and UploadTask.
     */
    protected static final int UPLOAD_PHOTO_THUMBNAIL = 0;
    protected static final int UPLOAD_PHOTO = 1;
    protected static final int UPLOAD_VIDEO = 2;
    //视频类型，为编辑视频
    protected static final int UPLOAD_VIDEO_THUMBNAIL = 3;
    protected Context mContext;

    /**
     * The head is the task that is running or runs next; a task leaves the queue only when its
     * upload succeeds.
     */
    private Queue<UploadTask> mUploadQueue = new LinkedList<>();
    private ActivityEventManager mNotifyReceiver = new ActivityEventManager();

    protected void onCreate(Context context) {
        mContext = context;
        mNotifyReceiver.register(context);
        // Events carry a code in args[0]; code 0 reports a failure for the endpoint in args[1],
        // which the subclass handles in customFail, and other codes are ignored.
        mNotifyReceiver.setCallback(new ActivityEventManager.Callback() {
            @Override
            public void run(Object... args) {
                int notify = (int) args[0];
                if (notify == 0) {
                    customFail((String) args[1]);
                }
            }
        });
    }

    protected void onDestroy() {
        mNotifyReceiver.unregister(mContext);
    }

    /**
     * Appends every given task and starts the head only if it isn't already running, so a call
     * made during an upload just queues the new tasks behind it, while a head left idle after a
     * failure is restarted.
     */
    public void startUpload(UploadTask... uploadTasks) {
        Collections.addAll(mUploadQueue, uploadTasks);
        if (!mUploadQueue.peek().mRunning) {
            mUploadQueue.peek().start();
        }
    }

    public void stopUpload() {
        // Cancels each queued task and deletes its thumbnail; the tasks remain in the queue.
        for (UploadTask task : mUploadQueue) {
            task.stop();
        }
    }

    public UploadTask createTask(UploadBean currentUploadBean) {
        UploadTask uploadTask = new UploadTask(currentUploadBean);
        // Each task's bean is wired to the subclass's IUpload, which onSuccess calls.
        uploadTask.mCurrentUploadBean.mIUpload = getIUpload();
        return uploadTask;
    }

    /**
     * lastUploadBean receives this task's endpoint and bucket when this upload succeeds.
     */
    public UploadTask createTask(UploadBean currentUploadBean, UploadBean lastUploadBean) {
        UploadTask uploadTask = new UploadTask(currentUploadBean, lastUploadBean);
        uploadTask.mCurrentUploadBean.mIUpload = getIUpload();
        return uploadTask;
    }

    abstract protected IUpload getIUpload();

    abstract void customFail(String endpoint);

    protected interface IUpload {
        void success(UploadBean upload);
    }

    public class UploadBean {
        protected String mEndpoint;

        protected String mBucket;

        private String mProgressText;

        private IUpload mIUpload;

        protected FileInfo mFileInfo;

        protected String mUploadUrl;

        private String mUserId;

        private TextView mProgressTextView;

        private ProgressBar mProgressBar;

        protected int mType;

        public UploadBean(FileInfo fileInfo, String userId, int type) {
            this(fileInfo, userId, type, null, null, null);
        }

        /**
         * Only photo thumbnails and video thumbnails get new random server names here; other types
         * keep whatever server names fileInfo already has. The progress views and text may be null
         * and are then skipped.
         */
        public UploadBean(FileInfo fileInfo, String userId, int type, ProgressBar progressBar, TextView progressTextView, String progressText) {
            if (type == UPLOAD_PHOTO_THUMBNAIL) {
                fileInfo.setServerFileName(FileInfo.newRandFileName4Photo());
                // For V3D sources the photo name gets _V3D inserted before its .jpg extension.
                if (Config.getInstance().isV3DFile(fileInfo.name)) {
                    String name = FileInfo.newRandFileName4Photo();
                    fileInfo.setServerFileName(FileInfo.newRandFileName4Photo().substring(0, name.length() - ".jpg".length()) + "_V3D" + ".jpg");
                }
                fileInfo.createThumbnail();
            } else if (type == UPLOAD_VIDEO_THUMBNAIL) {
                fileInfo.serverFileName = FileInfo.newRandFileName4EditVideo();
                if (Config.getInstance().isV3DFile(fileInfo.name)) {
                    String name = fileInfo.serverFileName;
                    // Strips .mp4 and inserts _V3D, then the thumbnail name replaces .mp4 with
                    // _thumb.jpg: x.mp4 becomes x_V3D.mp4 and x_V3D_thumb.jpg.
                    fileInfo.serverFileName = name.substring(0, name.length() - ".mp4".length()) + "_V3D" + ".mp4";
                }
                fileInfo.serverThumbnailFileName = fileInfo.serverFileName.replace(".mp4", "_thumb.jpg");
            }

            mProgressBar = progressBar;
            mProgressTextView = progressTextView;
            mProgressText = progressText;

            mFileInfo = fileInfo;
            mUserId = userId;
            mType = type;
        }

        /**
         * Thumbnail types upload under the server thumbnail name; all other types use the server
         * file name.
         */
        public String getFileName() {
            if (mType != UPLOAD_VIDEO_THUMBNAIL && mType != UPLOAD_PHOTO_THUMBNAIL) {
                return mFileInfo.serverFileName;
            } else {
                return mFileInfo.serverThumbnailFileName;
            }
        }

        /**
         * Thumbnail types send the local thumbnail, photos send the file from getFullPath, and
         * videos send the raw path.
         */
        public String getFilePath() {
            if (mType == UPLOAD_PHOTO_THUMBNAIL || mType == UPLOAD_VIDEO_THUMBNAIL) {
                return mFileInfo.thumbnailPath;
            } else if (mType == UPLOAD_PHOTO) {
                return mFileInfo.getFullPath();
            }
            return mFileInfo.path;
        }

        public void progress(long currentSize, long totalSize) {
            // Integer percent of bytes sent: 512 of 2048 gives 25, shown as progressText followed
            // by 25%. totalSize must be non-zero, because long division by zero throws
            // ArithmeticException.
            int percent = (int) (100 * currentSize / totalSize);
            if (mProgressBar != null) {
                mProgressBar.setProgress(percent);
            }
            if (mProgressTextView != null) {
                mProgressTextView.setText(String.format("%s%d%%", mProgressText, percent));
            }
        }

        /**
         * Sets both views to 100% once the upload has succeeded, whatever the last progress report
         * was.
         */
        public void progress() {
            if (mProgressBar != null) {
                mProgressBar.setProgress(100);
            }
            if (mProgressTextView != null) {
                mProgressTextView.setText(String.format("%s%d%%", mProgressText, 100));
            }
        }

    }

    public class UploadTask {
        private Upload mUpload;

        /**
         * True from start until success, failure or stop; startUpload checks it on the queue head.
         */
        private boolean mRunning;

        protected UploadBean mCurrentUploadBean;

        /**
         * The bean that receives this task's endpoint and bucket on success; null for single-bean
         * tasks.
         */
        private UploadBean mLastUploadBean;

        private Upload.UploadOption mUploadOption;

        private UploadTask(UploadBean currentUploadBean, UploadBean lastUploadBean) {
            this(currentUploadBean);
            this.mLastUploadBean = lastUploadBean;
        }

        /**
         * Endpoint and bucket are read from the bean when the task starts, so those that the
         * previous task copies into it on success reach this task's upload.
         */
        private UploadTask(UploadBean currentUploadBean) {
            mCurrentUploadBean = currentUploadBean;
            Upload.UploadOption uploadOption = new Upload.UploadOption();
            uploadOption.userId = mCurrentUploadBean.mUserId;
            uploadOption.fileName = mCurrentUploadBean.getFileName();
            uploadOption.filePath = mCurrentUploadBean.getFilePath();
            mUploadOption = uploadOption;
            mUpload = new Upload(mContext, uploadOption);
        }

        /**
         * Private, so tasks run only through startUpload or the previous task's success; endpoint
         * and bucket are copied into the option just before mUpload.start.
         */
        private void start() {
            Log.d(TAG, "uploadtask start");
            mUploadOption.endpoint = mCurrentUploadBean.mEndpoint;
            mUploadOption.bucket = mCurrentUploadBean.mBucket;
            mRunning = true;
            mUpload.start(createCallback());
        }

        private void stop() {
            Log.d(TAG, "uploadtask stop");
            mRunning = false;
            if (mUpload != null) {
                // After cancelling, the local thumbnail is removed as well.
                mUpload.cancel();
                /**取消上传后删除缩略图 */
                mCurrentUploadBean.mFileInfo.deleteThumbnail();
            }
        }

        private Upload.UploadCallback createCallback() {
            return new Upload.UploadCallback() {
                @Override
                public void onSuccess(final String filePath, final String ossFile, final String endpoint, final String bucket) {
                    Log.d(TAG, "upload success\n" +
                            "filepath: " + filePath + "\n" +
                            "ossFile: " + ossFile + "\n" +
                            "endpoint: " + endpoint + "\n" +
                            "bucket: " + bucket);
                    mRunning = false;
                    // ossFile is stored as the bean's upload URL for the IUpload handler to read.
                    mCurrentUploadBean.mUploadUrl = ossFile;
                    // Photo and photo-thumbnail uploads delete the local thumbnail; both video
                    // kinds keep it.
                    if (mCurrentUploadBean.mType != UPLOAD_VIDEO_THUMBNAIL && mCurrentUploadBean.mType != UPLOAD_VIDEO) {
                        Log.d(TAG, "upload thumb success delete file fileName: " + mCurrentUploadBean.mFileInfo.thumbnailPath);
                        mCurrentUploadBean.mFileInfo.deleteThumbnail();
                    } else {
                        Log.d(TAG, "upload thumb success not delete video thumb: " + mCurrentUploadBean.mFileInfo.thumbnailPath);
                    }
                    if (mLastUploadBean != null) {
                        // These are forwarded before the next task is started below, so a later
                        // task whose current bean is this one reads them in start().
                        mLastUploadBean.mEndpoint = endpoint;
                        mLastUploadBean.mBucket = bucket;
                    }
                    mCurrentUploadBean.progress();
                    mCurrentUploadBean.mIUpload.success(mCurrentUploadBean);
                    // The order matters: the finished task is removed from the head before
                    // peeking, otherwise it would be started again.
                    mUploadQueue.poll();
                    if (mUploadQueue.peek() != null) {
                        mUploadQueue.peek().start();
                    }
                }

                @Override
                public void onFailure(String filePath) {
                    Log.d(TAG, "upload fail\n" +
                            "filePath: " + filePath);
                    // The queue isn't advanced on failure, so this task stays at the head and
                    // later tasks wait until startUpload is called again.
                    mRunning = false;
                    if (mCurrentUploadBean.mType == UPLOAD_VIDEO_THUMBNAIL || mCurrentUploadBean.mType == UPLOAD_PHOTO_THUMBNAIL) {
                        // NOTE: 上传失败时删除已经上传的原图或视频
                        FileInfo fileInfo = mCurrentUploadBean.mFileInfo;
                        // fileInfo is the bean's own FileInfo, so its name is overwritten with the
                        // server name that CloudService is asked to delete.
                        fileInfo.name = mCurrentUploadBean.mFileInfo.serverFileName;
                        CloudService.startDeleteFile(mContext, fileInfo);
                    } else {
                        //NOTE: 上传失败时删除已经上传的缩略图
                        FileInfo fileInfo = mCurrentUploadBean.mFileInfo;
                        fileInfo.name = mCurrentUploadBean.mFileInfo.serverThumbnailFileName;
                        CloudService.startDeleteFile(mContext, fileInfo);
                    }
                }

                @Override
                public void onProgress(long currentSize, long totalSize) {
                    Log.d(TAG, "upload onProgress: totalSize: " + totalSize + ", currentSize: " + currentSize);

                    // Forwarded to the bean, which updates whichever progress views it holds.
                    mCurrentUploadBean.progress(currentSize, totalSize);
                }
            };
        }
    }
}
