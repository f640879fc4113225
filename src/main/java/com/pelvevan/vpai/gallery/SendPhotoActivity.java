/*
 * Collects the photos handed over by a send intent, shows them in a grid under a caption box with
 * a character counter, and then shares them either as links in a Weixin web-page message or as
 * plain text through the system chooser. handleIntent fills mFileList from file or http(s) URIs
 * before any view is built. The two share buttons and the send menu item all call
 * doUploadAndShare. With uploading enabled, files go up one at a time: doUpload reads the head of
 * mUploadFiles, and ossUpload's success callback removes it, records its share URL and calls
 * doUpload again until the queue is empty, after which onUploadFinished calls shareContent. The
 * activity finishes after the Weixin share is sent or when the chooser returns.
 */
package com.pelvevan.vpai.gallery;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.pelvevan.common.ThumbnailCacheManager;
import com.pelvevan.common.util.FileMediaType;
import com.pelvevan.common.util.Match4Req;
import com.pelvevan.common.util.WorkReq;
import com.pelvevan.vpai.R;
import com.pelvevan.vpai.cloud.CloudConfig;
import com.pelvevan.vpai.util.LruCache;
import com.pelvevan.vpai.util.OSSManager;
import com.pelvevan.vpai.util.weixin.WXManager;
import com.pelvevan.vpai.util.weixin.WXUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SendPhotoActivity extends Activity implements
        ThumbnailCacheManager.ThumbnailCacheListener
{
    private static final String TAG = "CarSvc_SendPhotoActivity";

    /**
     * Photos accepted from the intent, in the order they will be uploaded and shared; the same
     * list object is handed to the grid adapter, so removals here show after notifyDataSetChanged.
     */
    private List<FileInfo> mFileList = new ArrayList<FileInfo>();
    private View mSendPhotoContainer;
    private GridView mGridView;
    private FileGridListAdapter mSendPhotoAdaper;

    private TextView       mNunberTextView;
    private ImageView      mCheckPengYouQuan;
    private TextView       mCheckTextPengYouQuan;
    private ImageView      mCheckWeixinFriend;
    private TextView       mCheckTextWeixinFriend;
    private EditText       mEditText;

    /**
     * Index of the selected photo, used by the delete menu item; setImageBitmap only assigns it
     * values inside the list bounds.
     */
    private int   mCurrentPosition = 0;

    private HandlerThread mDecodeWorkThread = null;
    /**
     * Holds at most 5 decoded bitmaps keyed by full file path; entries it drops go to
     * WeakListener, which recycles them.
     */
    private LruCache<String, Bitmap> mImageLruCache =
            new LruCache<String, Bitmap>(5);

    /**
     * Pixel budget passed to the bitmap decoder: 2048 * 900 = 1,843,200 pixels.
     */
    private int   mMaxNumOfPixels = 2048 * 900;
    private int   mHeight;
    private int   mWidth;
    private Handler mWorkHandler;

    /**
     * Set from intent extras in handleIntent; mShareOnly skips uploading and shares each file's
     * existing url instead.
     */
    private boolean mShareOnly = false;
    private boolean mIsShare2_Weixin = false;
    /**
     * Chosen by which share button was tapped; read later by shareContent to pick the timeline or
     * a single friend.
     */
    private boolean mIsTimeLine = false;

    private static final int DECODE_START = 1002;
    private static final int DECODE_FINISH = 1003;
    private static final int SHARE_REQUEST = 1001;

    /**
     * Upload queue; its head is the file currently being sent and is removed only once that upload
     * succeeds.
     */
    private List<FileInfo> mUploadFiles = new ArrayList<FileInfo>();
    /**
     * Share links gathered in upload completion order; cleared at the start of every share
     * attempt.
     */
    private List<String> mShareUrls = new ArrayList<String>();
    private String mShareMsg;
    private ProgressDialog mProgressDialog;
    private ProgressDialog mWinxiProgressDialog;
    private OSSManager mOssManager;
    /**
     * Byte totals behind the progress bar: the total is the sum of all lsize values, and the
     * uploaded count grows by one file size each time a file completes.
     */
    private long mUploadTotalSize = 0;
    private long mUploadedFileSize = 0;
    /**
     * Set by the dialog's cancel button; it does not abort the transfer in progress but is checked
     * when that file finishes.
     */
    private boolean mCancelled = false;

    private String mPhotoLocation = "";

    public static final String SHARE_ONLY_KEY = "share_only_key";
    public static final String SHARE_2_WEIXIN = "share_weixin_key";

    // 缩略图UI更新
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // DECODE_FINISH carries the decoded file's full path in obj, the same key used in
            // mImageLruCache.
            switch (msg.what) {
            case DECODE_FINISH: {
                String path = (String) msg.obj;
                if (mFileList != null) {
                    final int count = mFileList.size();
                    for (int i = 0; i < count; i++) {
                        FileInfo fi = (FileInfo)mFileList.get(i);
                    }
                }
                break;
            }
            default:
                break;
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_photo);

        // Must run before the views are built, because the adapter, the column count and the
        // Weixin link visibility all depend on the list and flags it sets.
        handleIntent(getIntent());

        ActionBar actionBar = getActionBar();
        if (actionBar != null )
        {
            actionBar.setBackgroundDrawable(
                    getResources().getDrawable(R.drawable.action_bar));
            actionBar.setDisplayHomeAsUpEnabled(true);
            // setHomeAsUpIndicator exists only from API 18, so older devices keep the default up
            // arrow.
            if (Build.VERSION.SDK_INT >= 18) {
                actionBar.setHomeAsUpIndicator(R.drawable.back);
            }
            actionBar.setTitle(R.string.back);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            TextView customTitle = new TextView(this);
            customTitle.setText(R.string.send_title);
            customTitle.setTextColor(Color.WHITE);
            customTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.title_size));
            actionBar.setCustomView(customTitle, new ActionBar.LayoutParams(
                            ActionBar.LayoutParams.WRAP_CONTENT,
                            ActionBar.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER));
            actionBar.setDisplayShowCustomEnabled(true);
        }

        mOssManager = new OSSManager(this.getApplicationContext(), mHandler);

        mProgressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setIndeterminate(false);
        // Cancelling only dismisses the dialog and raises mCancelled; the next upload success then
        // stops the chain, and onUploadFinished skips sharing.
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mCancelled = true;
            }
        });

        mWinxiProgressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
        mWinxiProgressDialog.setMessage(getString(R.string.please_wait));
        mWinxiProgressDialog.setCancelable(false);

        // UI
        mSendPhotoContainer = findViewById(R.id.send_photo_container);

        // 缩略图
        mGridView = (GridView) findViewById(R.id.send_photo_gridview);
        mSendPhotoAdaper = new FileGridListAdapter(this, mFileList, mShareOnly);
        mGridView.setAdapter(mSendPhotoAdaper);
        mGridView.setOnItemClickListener(new ItemClickListener());
        // A single photo is laid out in one column so it takes the full width.
        if (mFileList.size() == 1)
        {
            mGridView.setNumColumns(1);
        }

        // 输入编辑框
        mNunberTextView = (TextView) findViewById(R.id.send_photo_text_num);
        mEditText = (EditText) findViewById(R.id.send_photo_edittext);
        mEditText.addTextChangedListener(new TextWatcher(){

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The hint is shown only while the box is empty, so it never overlaps typed text.
                if ("".equals(s.toString()))
                {
                    mEditText.setHint(R.string.hint_send_video);
                }
                else
                {
                    mEditText.setHint("");
                }
                // Shows how many of 120 characters remain; for a 15-character caption it displays
                // 105 followed by the hint text.
                mNunberTextView.setText(120 - s.length()
                        + getString(R.string.msg_input_character_hint));
            }
        });
        mEditText.requestFocus();

        mCheckPengYouQuan = (ImageView) findViewById(R.id.check_pengyouquan);
        mCheckTextPengYouQuan = (TextView) findViewById(R.id.check_text_pengyouquan);
        mCheckPengYouQuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The flag is set before doUploadAndShare because shareContent reads it only after
                // any uploads finish.
                mIsTimeLine = true;
                doUploadAndShare();
            }
        });

        mCheckWeixinFriend = (ImageView) findViewById(R.id.check_friend);
        mCheckTextWeixinFriend = (TextView) findViewById(R.id.check_text_friend);
        mCheckWeixinFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mIsTimeLine = false;
                doUploadAndShare();
            }
        });
        // The Weixin share row is hidden unless the intent asked for a Weixin share.
        if (!mIsShare2_Weixin) {
            findViewById(R.id.share_to_weixin_link).setVisibility(View.GONE);
        }

        mImageLruCache.setWeakRemoveListener(new WeakListener());
        // Background looper for bitmap work; shareContent posts its thumbnail extraction to
        // mWorkHandler so the UI thread is not blocked.
        mDecodeWorkThread = new HandlerThread("CacheDecode");
        mDecodeWorkThread.start();
        mWorkHandler = new Handler(mDecodeWorkThread.getLooper());

        Display display = getWindowManager().getDefaultDisplay();
        mWidth = display.getWidth();
        mHeight = display.getHeight();

    }

    /**
     * Reads the trimmed caption and clears old links so repeated taps do not pile up URLs; then
     * either queues every file for upload, or converts each file's existing url with urlToShareUrl
     * and shares right away.
     */
    public void doUploadAndShare() {
        mShareMsg = mEditText.getText().toString().trim();
        mShareUrls.clear();

        if (!mShareOnly) {

            // 上传
            mProgressDialog.setProgress(0);
            mCancelled = false;
            mUploadFiles.clear();
            mUploadedFileSize = 0;
            mUploadTotalSize = 0;
            // Every file is copied into the queue and its lsize added to the total, which becomes
            // the denominator of the progress bar.
            for (FileInfo fileInfo : mFileList) {
                mUploadFiles.add(fileInfo);
                mUploadTotalSize += fileInfo.lsize;
            }

            doUpload();

            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        } else {
            for (FileInfo fileInfo : mFileList) {
                mShareUrls.add(OSSManager.urlToShareUrl(fileInfo.url));
            }
            shareContent();
        }
    }

    /**
     * Dismisses any open dialog so it is not left attached to a destroyed window, and quits the
     * decode looper so its thread ends.
     */
    @Override
    protected void onDestroy()
    {
        if (mWinxiProgressDialog.isShowing()) {
            mWinxiProgressDialog.dismiss();
        }
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mDecodeWorkThread != null) {
            mDecodeWorkThread.quit();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        Log.i(TAG, "onCreateOptionsMenu");
        // No menu is inflated in Weixin mode; otherwise the menu depends on whether the send
        // container is visible.
        if (!mIsShare2_Weixin) {
            if (mSendPhotoContainer.getVisibility() == View.VISIBLE)
            {
                getMenuInflater().inflate(R.menu.send_photo, menu);
            }
            else
            {
                getMenuInflater().inflate(R.menu.send_photo_detail, menu);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.send_ok)
        {
            doUploadAndShare();
        }
        else if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        // 删除
        else if (item.getItemId() == R.id.send_photo_delete)
        {
            // At least one photo must stay, so deleting the last remaining one only shows a toast.
            if (mFileList.size() == 1) {
                Log.i(TAG, "mFileList.size() == 1");
                Toast.makeText(
                        SendPhotoActivity.this,
                        (String) getString(R.string.msg_input_photo_limit),
                        Toast.LENGTH_SHORT).show();
            } else {
                // Removes the current photo and steps back one, clamping at 0; with three photos,
                // deleting index 2 selects 1, and deleting index 0 stays at 0.
                mFileList.remove(mCurrentPosition);
                mCurrentPosition --;
                if (mCurrentPosition < 0) {
                    mCurrentPosition = 0;
                }
                setImageBitmap(mCurrentPosition);
                mSendPhotoAdaper.notifyDataSetChanged();
            }
        }

        return true;

    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // The grid is refreshed only when handleIntent accepted the new intent.
        if (handleIntent(intent)) {
            mSendPhotoAdaper.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back finishes the activity only while the send container is visible; otherwise the key
        // is ignored.
        if (mSendPhotoContainer.getVisibility() == View.VISIBLE)
        {
            finish();
        }
    }

    /**
     * 缩略图加载完毕消息
     */
    @Override
    public void onThumbnailCacheDone(String fullPath, String filePath,
            int ntype, Bitmap bitmap) {

        // Only thumbnail results of type 3 trigger a grid refresh.
        if (ntype == 3) {
            mSendPhotoAdaper.notifyDataSetChanged();
        }
    }

    /**
     * Ends an upload round: on success shares the links unless the user cancelled, on failure
     * shows a toast and leaves the remaining files queued.
     */
    private void onUploadFinished(boolean rst) {
        mProgressDialog.dismiss();

        if (rst) {
            // success, share
            if (!mCancelled) {
                shareContent();
            }
        } else {
            // failed
            Toast.makeText(SendPhotoActivity.this,
                           getString(R.string.msg_upload_failed),
                           Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uploads one file under a random object name in the user's share path; the same userid and
     * object name are later turned into the public share URL.
     */
    private void ossUpload(final String userid, final FileInfo fileInfo) {

            // begin upload
            final String object = OSSManager.newRandFileName4Photo();
            mOssManager.uploadFile(OSSManager.getServerSharePath(userid, object),
                    fileInfo.getFullPath(), new OSSManager.UploadCallback() {

                @Override
                public void onSuccess(PutObjectResult r) {
                    if (mUploadFiles.size() > 0) {
                        // Removing the head is correct because doUpload only reads the head
                        // without taking it off, so it is the file just uploaded.
                        FileInfo fileInfo = mUploadFiles.remove(0);
                        mShareUrls.add(OSSManager.getSharedUrl(userid, object));
                        Log.d(TAG, fileInfo.name + " uploaed");

                        // This is where cancellation takes effect: the chain stops after the
                        // current file instead of starting the next one.
                        if (mCancelled) {
                            onUploadFinished(true);
                        } else {
                            doUpload();
                        }
                    }
                }

                @Override
                public void onProgress(long complete, long total) {
                    // Overall percentage across all files: with max 100, total 3,000,000 bytes,
                    // 1,000,000 already done and 500,000 of the current file sent, progress is
                    // 1,500,000 * 100 / 3,000,000 = 50.
                    long progress = (mUploadedFileSize + complete)
                            * mProgressDialog.getMax() / mUploadTotalSize;
                    mProgressDialog.setProgress((int)progress);

                    // The finished file's size is added only once it completes, so the next file's
                    // progress starts from the right base.
                    if (complete == total) {
                        mUploadedFileSize += total;
                    }

                    Log.d(TAG, complete + "/" + total + " , " + mUploadedFileSize + "/"
                            + mUploadTotalSize + " , "+ progress + "/"
                            + mProgressDialog.getMax());
                }

                @Override
                public void onFailure(ClientException clientException,
                        ServiceException serviceException) {
                    Log.d(TAG, "upload fail");
                    // A failure ends the whole round; files after the failed one are not tried.
                    onUploadFinished(false);
                }
            });
    }

    /**
     * Takes the head of the queue without removing it and uploads it, logging the user in first if
     * needed; an empty queue means every file went up, so the round is reported as successful.
     */
    private void doUpload() {
        if (mUploadFiles.size() > 0) {
            final FileInfo fileInfo = mUploadFiles.get(0);
            Log.d(TAG, "upload " + fileInfo.getFullPath());
            mProgressDialog.setMessage(getString(R.string.upload) + fileInfo.name);

            if (CloudConfig.curUser().isCloudLogin()) {
                ossUpload(CloudConfig.curUser().userid, fileInfo);

            } else {
                CloudConfig.curUser().login(mHandler,
                        new CloudConfig.LoginResultCallback() {

                    @Override
                    public void onSuccess() {
                        ossUpload(CloudConfig.curUser().userid, fileInfo);
                    }

                    @Override
                    public void onFailure() {
                        onUploadFinished(false);
                    }
                });
            }

        } else {
            onUploadFinished(true);
        }
    }

    public void shareContent()
    {
        // The Weixin path shares only the first photo and the first link; the plain-text path
        // includes every link.
        if (mIsShare2_Weixin) {
            Log.d(TAG, "shareContent() Weixin ");
            if (mFileList != null && mFileList.size() > 0) {
                // runOnUiThread runs the dialog call at once on the UI thread or posts it there
                // from any other thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWinxiProgressDialog.show();
                    }
                });
                final String msg = mEditText.getText().toString().trim();
                // Expects at least one link, produced either by a finished upload or by the
                // share-only conversion.
                final String webPageUrl = mShareUrls.get(0);
                mWorkHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FileInfo fi = mFileList.get(0);
                        String filePath;
                        // Thumbnail source: a local file when a path is set, otherwise the remote
                        // thumbnail URL if there is one, otherwise the photo URL itself.
                        if(fi.path == null) {
                            filePath = fi.url;
                            if( fi.thunbnailUrl != null) {
                                filePath = fi.thunbnailUrl;
                            }
                        } else {
                            filePath = fi.getFullPath();
                        }
                        Log.d(TAG, "shareContent : thumbBitmap filepath=" + filePath);
                        // Scaled to at most 150 by 150; when extraction fails, the shared
                        // placeholder bitmap is used so the share still goes out.
                        Bitmap bitmap = WXUtil.extractThumbNail(filePath, 150, 150, true);
                        if (bitmap == null) {
                            bitmap = Util.sNullBitmap;
                        }

                        final Bitmap bmp = bitmap;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mWinxiProgressDialog.dismiss();
                                sendToTimeline(mIsTimeLine, webPageUrl, msg, bmp);
                                // The activity closes right after handing the message to the
                                // Weixin manager.
                                finish();
                            }
                        });
                    }
                });
            }

        } else {
            Intent Intent = new Intent();
            Intent.setAction(Intent.ACTION_SEND);
            // Each link is appended after the caption with a space, so "Trip" and two links become
            // "Trip link1 link2".
            for (String url: mShareUrls) {
                mShareMsg = mShareMsg + " " + url;
            }
            Intent.putExtra(Intent.EXTRA_TEXT, mShareMsg);
            Intent.setType("text/plain");
            // Select
            Intent = Intent.createChooser(Intent, getString(R.string.share_to));
            // The activity finishes in onActivityResult, whatever the result is.
            startActivityForResult(Intent, SHARE_REQUEST);
        }
    }

    private void sendToTimeline(final boolean isTimeLine,
            final String webPageUrl,
            final String desc,
            final Bitmap bitmap) {

        Log.d(TAG, "sendToTimeline() ");
        // The app name is used as the web-page title, and the caption as its description.
        String title = this.getString(R.string.app_name);

        WXManager.getInstance().shareWebPage(isTimeLine, webPageUrl, title, desc, bitmap, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + ", " + resultCode);
        // Any result from the share chooser ends the activity, whether the share went through or
        // was cancelled.
        finish();
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id)
        {
            // Tapping a photo only rebuilds the options menu.
            invalidateOptionsMenu();
        }
    }

    /**
     * Reads the share flags on every call, then rebuilds mFileList from the stream extra; returns
     * false for a missing stream or an unknown action, and finishes the activity only for a
     * missing stream.
     */
    private boolean handleIntent(Intent data) {
        boolean rst = true;
        String action = data.getAction();
        mShareOnly = data.getBooleanExtra(SHARE_ONLY_KEY, false);
        mIsShare2_Weixin = data.getBooleanExtra(SHARE_2_WEIXIN, false);

        if (action.equals(Intent.ACTION_SEND)) {  // 一个uri
            mFileList.clear();

            Uri uri = data.getParcelableExtra(Intent.EXTRA_STREAM);
            Log.i(TAG, "uri = " + uri);
            // A single send without a stream URI cannot be shown, so the activity closes.
            if (uri == null) {
                Log.e(TAG, "can not get uri");
                finish();
                rst = false;
            } else {
                rst = true;
                processUri(uri);
                if (mFileList.size() > 0) {
                    setImageBitmap(0);
                }
            }
        }
        else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {  // 多个uri

            mFileList.clear();
            ArrayList<Uri> uris = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (uris != null) {
                rst = true;
                for (Uri uri:uris) {
                    processUri(uri);
                    // Counts accepted photos, not URIs, so skipped files do not use up the limit
                    // of six; the sixth accepted photo triggers the toast and stops the loop.
                    if (mFileList.size() == 6) {
                        Toast.makeText(SendPhotoActivity.this,
                                getString(R.string.msg_input_photo_limit_count6),
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                }

                if (mFileList.size() > 0) {
                    setImageBitmap(0);
                }
            } else {
                Log.e(TAG, "can not get uris");
                rst = false;
                finish();
            }
        } else {
            // Any other action returns false but keeps the activity open.
            rst = false;
            Log.e(TAG, "wrong action, finish");
        }

        return rst;
    }

    /**
     * Accepts only pictures (media type 1): file URIs must exist and lie outside the app's data
     * directory, and http or https URIs keep only their URL; any other scheme adds nothing.
     */
    private void processUri(Uri uri) {
        if (uri.getScheme().compareTo("file") == 0) {
            String fileName = uri.getPath();
            Log.i(TAG, "fileName = " + fileName);

            File file = new File(fileName);
            if (isInAppDataDir(file)) {
                Log.w(TAG, "ignore file in app data dir: " + fileName);
                return;
            }
            if(file.exists()) {
                FileInfo fi = new FileInfo(file.getName(),false);
                fi.size = fileSizeMsg((String) file.getPath());
                fi.lsize = file.length();
                fi.modifytime = file.lastModified();
                fi.isDirectory = false;
                // Stored as the parent directory with a trailing separator, while size, length and
                // modify time come from the file itself.
                fi.path = file.getParent()+"/";
                fi.fileType = FileMediaType.getMediaType(file.getName());
                Log.i(TAG, "fi = " + fi.toString());
                // 1: picture
                if (fi.fileType == 1) {
                    mFileList.add(fi);
                }
            }
        } else if (uri.getScheme().compareTo("http") == 0 ||
                   uri.getScheme().compareTo("https") == 0) {
            String fileUrl = uri.toString();
            // The file name is the last path segment, so a URL ending in "/photos/cat.jpg" gives
            // "cat.jpg".
            String fileName = fileUrl.split("/")[fileUrl.split("/").length - 1];
            FileInfo fi = new FileInfo(fileName, false);
            fi.fileType = FileMediaType.getMediaType(fileName);
            fi.url = fileUrl;
            Log.i(TAG, "fi = " + fi.toString());
            if (fi.fileType == 1) {
                mFileList.add(fi);
            }
        }
    }

    /**
     * Compares canonical paths so ".." and symbolic links cannot hide a file inside the data
     * directory; the separator in the prefix test keeps a sibling such as "/data/data/appx/f" from
     * matching "/data/data/app".
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // When a path cannot be resolved, the file is treated as inside the directory and
            // therefore skipped.
            return true;
        }
    }

    /**
     * Formats a file size with one decimal, truncated rather than rounded; a path that is not a
     * regular file gives an empty string.
     */
    private String fileSizeMsg(String filePath) {
        File f = new File(filePath);
        if (!f.isFile()) return "";

        long value = f.length();
        String returnStr = "";

        if (value >= 1024 * 1024 * 1024) {
            int index = String.valueOf((value / (float) (1024 * 1024 * 1024)))
                    .indexOf(".");
            returnStr = (value / (float) (1024 * 1024 * 1024) + "000");
            returnStr = returnStr.substring(0, index + 2) + "GB";
        } else if (value >= 1024 * 1024) {
            int index = String.valueOf((value / (float) (1024 * 1024)))
                    .indexOf(".");
            // For 1,572,864 bytes the quotient is "1.5", the dot is at index 1, and "1.5000" cut
            // to three characters gives "1.5MB"; the "000" padding keeps the cut within the
            // string.
            returnStr = (value / (float) (1024 * 1024) + "000");
            returnStr = returnStr.substring(0, index + 2) + "MB";
        } else if (value >= 1024) {
            int index = String.valueOf((value / (float) (1024))).indexOf(".");
            returnStr = (value / (float) (1024) + "000");
            returnStr = returnStr.substring(0, index + 2) + "KB";
        } else if (value < 1024) {
            returnStr = String.valueOf(value) + "B";
        }

        return returnStr;
    }

    /**
     * Decode request for one photo; matchs treats two requests for the same full path as
     * duplicates, and execute decodes it under the pixel budget, caches it and reports start and
     * finish to the handler.
     */
    private class BitmapDecodeReq implements Match4Req, WorkReq
    {
        public FileInfo mFileInfo;
        public String   mUrl;
        public String   mFilePath;
        public Handler  mHandler;
        public Context  mContext;
        public boolean  mCancel = false;

        public BitmapDecodeReq(Context context, FileInfo fileinfo, Handler handler)
        {
            mFileInfo = fileinfo;
            mHandler = handler;
            mContext = context;
            mUrl = fileinfo.getUrl();
            mFilePath = fileinfo.getFullPath();
        }

        public boolean matchs(WorkReq wr)
        {
            if (wr instanceof BitmapDecodeReq)
            {
                BitmapDecodeReq req = (BitmapDecodeReq)wr;
                return mFilePath.equals(req.mFilePath);
            }
            return false;
        }

        public void execute()
        {
            sendMessage(DECODE_START);

            Bitmap bitmap = null;
            if (mFileInfo.fileType == 1) {
                // Only pictures are decoded; any other type, or a failed decode, stores the shared
                // placeholder so the path still gets a cache entry.
                bitmap = Util.makeBitmap(-1, mMaxNumOfPixels, mUrl);
            }
            if (bitmap == null)
            {
                bitmap = Util.sNullBitmap;
            }

            // The cache is locked because this runs on a worker thread while the UI thread may
            // read it.
            synchronized (mImageLruCache)
            {
                mImageLruCache.put(mFilePath, bitmap);
            }

            sendMessage(DECODE_FINISH);
        }

        private void sendMessage(int what)
        {
            if (mHandler != null)
            {
                Message msg = new Message();
                msg.what = what;
                msg.obj = mFilePath;
                mHandler.sendMessage(msg);
            }
        }

        public void cancel()
        {
            mCancel = true;
        }
    }

    /**
     * Recycles bitmaps dropped by the LRU cache to free their pixel memory; other objects are
     * ignored, and any error during recycling is swallowed.
     */
    class WeakListener implements LruCache.OnWeakRemoveListener
    {
        @Override
        public void onWeakRemove(Object obj)
        {
            try
            {
                if (obj == null) return;

                if (obj instanceof Bitmap)
                {
                    Bitmap bitmap = (Bitmap)obj;
                    bitmap.recycle();
                }
            }
            catch (Exception e)
            {

            }
        }
    }

    /**
     * Double taps fall through to the default gesture handling.
     */
    private class ImageGestureListener extends
            GestureDetector.SimpleOnGestureListener
    {

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            return super.onDoubleTap(e);
        }
    }

    /**
     * Only updates the selected index when it lies inside the list; an out-of-range index is
     * logged and the old value kept.
     */
    private void setImageBitmap(int index) {
        Log.i(TAG, "setImageBitmap: index = " + index);
        if (index >= 0 && index < mFileList.size()) {
            mCurrentPosition = index;
        } else {
            Log.w(TAG, "setImageBitmap indxe out of arrayindex");
        }
    }
}
