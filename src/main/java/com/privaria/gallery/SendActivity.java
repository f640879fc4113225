/*
 * Gets share links for the intent's files and sends them on. Files already in the cloud give their
 * URLs at once. Otherwise onCreate logs in if needed and startUpload queues the uploads. The
 * controller's success callback collects each photo or video URL and counts down mUploadsLeft. At
 * zero, onLinksReady shows the links, enables the share button and calls shareLinks. shareLinks
 * sends to WeChat or the system chooser and marks the result RESULT_OK. The button can share the
 * same links again later.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevan.vpai.R;
import com.privaria.VPaiApplication;
import com.privaria.cloud.CloudConfig;
import com.privaria.util.SocialShareUtil;
import com.privaria.util.weixin.WXManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the photos or video of a share to the cloud and shares their links: to WeChat (a chat
 * or the timeline) or to other apps through the system chooser.
 * <p>
 * Extras: "Type" 0 photos, 1 video; "ShareMsg" the user's text; "ShareOnly" and "ShareFromOss"
 * (the files are in the cloud already: only their links are shared); "ShareType" 0 other apps,
 * 1 a WeChat chat, 2 the WeChat timeline; "FileList" the files (ArrayList of FileInfo).
 * The result is RESULT_OK once the links were shared.
 */
public class SendActivity extends Activity {
    private static final String TAG = "Vpai_SendActivity";

    private int mType;
    private String mShareMsg;
    private boolean mShareOnly;
    private boolean mShareFromOss;
    private int mShareType;
    private ArrayList<FileInfo> mFileList;
    /**
     * Filled only on the main flow: from the intent's files, or from upload callbacks. It is never
     * cleared.
     */
    private final List<String> mLinks = new ArrayList<String>();
    /**
     * Counts the successes still awaited. It is set in startUpload before any upload starts.
     */
    private int mUploadsLeft;

    private ProgressBar mProgressBar;
    private TextView mProgressText;
    private TextView mLinkText;
    private View mShareButton;
    private final Handler mHandler = new Handler();

    private final BaseUploadController mUploadController = new BaseUploadController() {
        @Override
        protected IUpload getIUpload() {
            return new IUpload() {
                @Override
                public void success(UploadBean upload) {
                    // Thumbnail uploads count toward the total but add no link.
                    if (upload.mType == UPLOAD_PHOTO || upload.mType == UPLOAD_VIDEO) {
                        mLinks.add(upload.mUploadUrl);
                    }
                    // This reaches zero only when every task has reported success.
                    if (--mUploadsLeft == 0) {
                        onLinksReady();
                    }
                }
            };
        }

        // A failure does not lower mUploadsLeft. onLinksReady then never runs, and the share
        // button stays disabled.
        @Override
        void customFail(String endpoint) {
            Log.d(TAG, "upload failed, endpoint " + endpoint);
            mProgressText.setText(R.string.msg_upload_failed);
            VPaiApplication.showToast(R.string.msg_upload_failed);
        }
    };

    /**
     * The cast of the serializable "FileList" extra to ArrayList<FileInfo> cannot be checked.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send);
        mProgressBar = (ProgressBar) findViewById(R.id.send_progress_bar);
        mProgressText = (TextView) findViewById(R.id.send_progress_text);
        mLinkText = (TextView) findViewById(R.id.send_link_text);
        mShareButton = findViewById(R.id.send_share);
        // The button stays disabled until onLinksReady has links to share.
        mShareButton.setEnabled(false);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareLinks();
            }
        });

        Intent intent = getIntent();
        mType = intent.getIntExtra("Type", 0);
        mShareMsg = intent.getStringExtra("ShareMsg");
        // An empty default lets shareLinks build on the message without a null check.
        if (mShareMsg == null) {
            mShareMsg = "";
        }
        mShareOnly = intent.getBooleanExtra("ShareOnly", false);
        mShareFromOss = intent.getBooleanExtra("ShareFromOss", false);
        mShareType = intent.getIntExtra("ShareType", 0);
        mFileList = (ArrayList<FileInfo>) intent.getSerializableExtra("FileList");
        // onDestroy tests the same condition. The controller's onDestroy therefore runs only when
        // its onCreate below has run.
        if (mFileList == null || mFileList.isEmpty()) {
            Log.e(TAG, "no files, finish");
            finish();
            return;
        }
        mUploadController.onCreate(this);

        if (mShareOnly || mShareFromOss) {
            // In the cloud already: the file's URL is its link.
            for (FileInfo fi : mFileList) {
                mLinks.add(fi.shareUrl != null ? fi.shareUrl : fi.url);
            }
            onLinksReady();
        } else if (CloudConfig.curUser().isCloudLogin()) {
            startUpload(CloudConfig.curUser().userid);
        } else {
            mProgressText.setText(R.string.please_wait);
            // The callbacks arrive through mHandler. A failed login ends the activity with no
            // result set.
            CloudConfig.curUser().login(mHandler, new CloudConfig.LoginResultCallback() {
                @Override
                public void onSuccess() {
                    startUpload(CloudConfig.curUser().userid);
                }

                @Override
                public void onFailure() {
                    VPaiApplication.showToast(R.string.msg_upload_failed);
                    finish();
                }
            });
        }
    }

    /**
     * Each photo goes up with its thumbnail (thumbnail first); a video file and its thumbnail
     * likewise.
     */
    private void startUpload(String userId) {
        String progressText = getString(R.string.upload) + " ";
        List<BaseUploadController.UploadTask> tasks = new ArrayList<BaseUploadController.UploadTask>();
        for (FileInfo fi : mFileList) {
            // Any Type other than 1 is treated as photos.
            int thumbType = mType == 1 ? BaseUploadController.UPLOAD_VIDEO_THUMBNAIL
                    : BaseUploadController.UPLOAD_PHOTO_THUMBNAIL;
            int fileType = mType == 1 ? BaseUploadController.UPLOAD_VIDEO : BaseUploadController.UPLOAD_PHOTO;
            BaseUploadController.UploadBean thumb = mUploadController.new UploadBean(fi, userId, thumbType);
            BaseUploadController.UploadBean file = mUploadController.new UploadBean(fi, userId, fileType,
                    mProgressBar, mProgressText, progressText);
            // Each file gives two tasks: its thumbnail with the file, then the file alone. Three
            // files make six tasks.
            tasks.add(mUploadController.createTask(thumb, file));
            tasks.add(mUploadController.createTask(file));
        }
        // With three files the count starts at 6, and onLinksReady waits for six successes.
        mUploadsLeft = tasks.size();
        mUploadController.startUpload(tasks.toArray(new BaseUploadController.UploadTask[0]));
    }

    private void onLinksReady() {
        StringBuilder links = new StringBuilder();
        for (String link : mLinks) {
            // Links are joined one per line, with no trailing newline.
            if (links.length() > 0) {
                links.append('\n');
            }
            links.append(link);
        }
        mProgressBar.setProgress(100);
        mProgressText.setText(R.string.upload_success);
        mLinkText.setText(links.toString());
        mShareButton.setEnabled(true);
        shareLinks();
    }

    private void shareLinks() {
        if (mLinks.isEmpty()) {
            return;
        }
        if (mShareType == 1 || mShareType == 2) {
            Bitmap thumb = null;
            // WeChat gets only the first link and the first file's thumbnail. thumb stays null
            // when there is no path or the decode fails.
            FileInfo first = mFileList.get(0);
            if (first.thumbnailPath != null) {
                thumb = BitmapFactory.decodeFile(first.thumbnailPath);
            }
            WXManager wx = WXManager.getInstance();
            // ShareType 2 passes true, which selects the timeline; ShareType 1 passes false.
            if (wx == null || !wx.shareWebPage(mShareType == 2, mLinks.get(0),
                    getString(R.string.app_name), mShareMsg, thumb, true)) {
                VPaiApplication.showToast(R.string.share_failed);
            }
        } else {
            // The message is followed by space-separated links. trim drops the leading space when
            // the message is empty, so "" with links a and b gives "a b".
            StringBuilder text = new StringBuilder(mShareMsg);
            for (String link : mLinks) {
                text.append(' ').append(link);
            }
            SocialShareUtil.instance().shareLink2Others(this, text.toString().trim());
        }
        // This runs whenever there are links, even after the share-failed toast.
        setResult(RESULT_OK);
    }

    @Override
    protected void onDestroy() {
        if (mFileList != null && !mFileList.isEmpty()) {
            mUploadController.onDestroy();
        }
        super.onDestroy();
    }
}
