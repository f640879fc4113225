/*
 * Collects the photos handed over by a share intent, shows them in a grid with a caption box, and
 * sends them either to SendActivity or straight to a Facebook upload. onCreate first runs
 * handleIntent, which fills mFileList through processUri and sets the three mode flags; the grid,
 * the options menu and the share buttons all read that list and those flags. doUploadAndShare
 * starts SendActivity for a result, while doUpload2Facebook shows a MaterialDialog and reports
 * through a callback. onActivityResult and mHandler together decide whether an upload is retried
 * or the activity finishes. For local file URIs, processUri also calls JpegInsertTag to replace or
 * add a pano tag in the file itself.
 */
package com.privaria.gallery;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.pelvevan.vpai.R;
import com.pelvevan.vpailib.mediarecorder.JpegInsertTag;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.cloud.CloudView;
import com.privaria.common.util.FileMediaType;
import com.privaria.util.SocialShareUtil;
import com.privaria.util.isEmojiUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SendPhotoActivity extends Activity {

    private static final String TAG = SendPhotoActivity.class.getSimpleName();
    // 分享到defined key
    public static final String SHARE_ONLY_KEY = "share_only_key";
    // 分享到微信defined key
    public static final String SHARE_2_WEIXIN = "share_weixin_key";
    // 分享到facebook defined key
    public static final String SHARE_2_FACEBOOK = "share_facebook_key";

    /**
     * Read from SHARE_ONLY_KEY and passed unchanged to the grid adapter and to SendActivity as
     * "ShareOnly".
     */
    private boolean mShareOnly;
    /**
     * Filled only by processUri, which adds an entry only when its fileType is 1; for multiple
     * sends it stops at 6 entries. SendActivity receives the whole list, while doUpload2Facebook
     * uses only its first entry.
     */
    private ArrayList<FileInfo> mFileList = new ArrayList<FileInfo>();
    /**
     * Optional "FileInfo" extra; processUri copies only its isFromOtherPath onto each local file
     * entry.
     */
    private FileInfo mFileInfo;
    private EditText mEditText;
    private TextView mNunberTextView;
    /**
     * Null until the first Facebook upload attempt and set back to null after a second failure;
     * doUpload2Facebook treats null as its first try, and mHandler skips the retry while it is
     * null.
     */
    private MaterialDialog mShareDialog;
    /**
     * Created only in Facebook mode; onActivityResult forwards login and share results to it.
     */
    private CallbackManager mFacebookCallbackManager;
    private boolean mIsShare2Weixin, mIsShare2Facebook;

    /**
     * The only message mHandler handles; while it is queued, onActivityResult does not finish the
     * activity.
     */
    private static final int MSG_UPLOAD_RETRY = 1000;

    /**
     * Built without a Looper argument, so it runs on the thread that creates the activity; a retry
     * is delivered 2000 ms after it is queued.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_UPLOAD_RETRY:
                if (mShareDialog != null) {
                    doUpload2Facebook();
                }
                break;
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_photo);

        Config.getInstance().init(SendPhotoActivity.this);

        // handleIntent may already have called finish() here; onCreate still goes on and builds
        // the views below.
        handleIntent(getIntent());
        updateActionbar(null);

        GridView photoView = (GridView) findViewById(R.id.send_photo_gridview);
        photoView.setAdapter(new FileGridListAdapter(this, mFileList, mShareOnly));
        // A single photo gets one full-width column instead of the layout's column count.
        if (mFileList.size() == 1)
            photoView.setNumColumns(1);
        mNunberTextView = (TextView) findViewById(R.id.send_photo_text_num);
        mEditText = (EditText) findViewById(R.id.send_photo_edittext);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence source, int start, int before, int count) {
                String full_text = source.toString();
                // Removes the character just before the cursor when isEmojiCharacter returns false
                // for it, the first character included. The delete fires this watcher again with
                // the shorter text.
                int cursor = mEditText.getSelectionStart();
                int remove_emoji_index = cursor - 1;
                if (remove_emoji_index >= 0) {
                    char character = source.charAt(remove_emoji_index);
                    if (!isEmojiUtil.isEmojiCharacter(character)) {
                        mEditText.getText().delete(remove_emoji_index, remove_emoji_index + 1);
                    }
                }

                if (full_text.isEmpty()) {
                    mEditText.setHint(R.string.hint_send_video);
                } else {
                    mEditText.setHint("");
                }
                // Shows how many of 120 characters are left, e.g. a 7-character caption shows 113
                // followed by the hint text; nothing here limits the length, so the number can
                // fall below zero.
                mNunberTextView.setText((120 - source.length())
                 + getString(R.string.msg_input_character_hint));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        mEditText.requestFocus();

        ImageView moments = (ImageView) findViewById(R.id.check_pengyouquan);
        moments.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both icons go through SendActivity and differ only in ShareType: 2 here, 1 for
                // the friend icon, 0 from the menu's send button; SendActivity decides what each
                // value means.
                doUploadAndShare(2);
            }
        });

        ImageView friend = (ImageView) findViewById(R.id.check_friend);
        friend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doUploadAndShare(1);
            }
        });

        // SHARE_2_WEIXIN decides both this link and the options menu: without it the link is
        // hidden and the menu is inflated, and with it the link shows and no menu is inflated.
        if (!mIsShare2Weixin) {
            View share_to_weixin_view = (View) findViewById(R.id.share_to_weixin_link);
            share_to_weixin_view.setVisibility(View.GONE);
        }

        // The callback manager has to exist before doUpload2Facebook runs, because it is passed
        // into every upload call and receives the login result.
        if (mIsShare2Facebook) {
            updateActionbar(getString(R.string.share_to) + " Facebook");
            mFacebookCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(mFacebookCallbackManager,
                    mFacebookCallback);
        }
    }

    /**
     * Called twice in Facebook mode; the second call builds a new centred TextView that replaces
     * the first, and a null title falls back to send_title.
     */
    private void updateActionbar(String title) {
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            actionBar.setDisplayHomeAsUpEnabled(true);
            // setHomeAsUpIndicator needs API 18, which matches the TargetApi annotation on
            // onCreate.
            if (Build.VERSION.SDK_INT >= 18)
                actionBar.setHomeAsUpIndicator(R.drawable.btn_back);
            actionBar.setTitle(null);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            TextView titleView = new TextView(SendPhotoActivity.this);
            if (title != null) {
                titleView.setText(title);
            } else {
                titleView.setText(R.string.send_title);
            }
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
            actionBar.setCustomView(titleView, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * Type is always 0 from here, and the caption is trimmed before it is sent. The list goes as a
     * Serializable extra, and the result returns to onActivityResult, which finishes this
     * activity.
     */
    public void doUploadAndShare(int type) {
        Intent sendIntent = new Intent(SendPhotoActivity.this, SendActivity.class);
        sendIntent.putExtra("Type", 0);
        sendIntent.putExtra("ShareMsg", mEditText.getText().toString().trim());
        sendIntent.putExtra("ShareOnly", mShareOnly);
        sendIntent.putExtra("ShareType", type);
        sendIntent.putExtra("FileList", mFileList);
        startActivityForResult(sendIntent, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        Log.i(TAG, "onCreateOptionsMenu");
        if (!mIsShare2Weixin) {
            getMenuInflater().inflate(R.menu.send_photo, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The send button uploads straight to Facebook in Facebook mode; otherwise it opens
        // SendActivity with ShareType 0.
        if (item.getItemId() == R.id.send_ok) {
            if (mIsShare2Facebook) {
                doUpload2Facebook();
            } else {
                doUploadAndShare(0);
            }
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + ", " + resultCode);

        // After a successful Facebook login, the result is forwarded and an upload retry is
        // scheduled 2000 ms later. removeMessages keeps repeated results from queueing more than
        // one retry. The share dialog's result goes to the upload callback first. Every other
        // result, including a cancelled login and the return from SendActivity, finishes the
        // activity, unless that callback has scheduled a retry.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()
                && resultCode == RESULT_OK) {
            // Forwarding lets the Facebook SDK pass the login outcome to mFacebookCallback, which
            // posts it on the EventBus.
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);

            mHandler.removeMessages(MSG_UPLOAD_RETRY);
            mHandler.sendEmptyMessageDelayed(MSG_UPLOAD_RETRY, 2000);
        } else {
            if (requestCode == CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode()) {
                mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            }
            if (!mHandler.hasMessages(MSG_UPLOAD_RETRY)) {
                finish();
            }
        }
    }

    /**
     * Reads the three mode flags first, then the stream extra for the intent's action. A missing
     * stream or any other action finishes the activity and returns false.
     */
    private boolean handleIntent(Intent intent) {
        mShareOnly = intent.getBooleanExtra(SHARE_ONLY_KEY, false);
        mIsShare2Weixin = intent.getBooleanExtra(SHARE_2_WEIXIN, false);
        mIsShare2Facebook = intent.getBooleanExtra(SHARE_2_FACEBOOK, false);

        mFileInfo = (FileInfo) intent.getSerializableExtra("FileInfo");
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_SEND)) {
            mFileList.clear();
            Uri uri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
            Log.i(TAG,"uri = " + uri);
            if (uri == null) {
                finish();
                return false;
            }
            processUri(uri);
        } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
            mFileList.clear();
            ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (imageUris == null) {
                Log.e(TAG, "can not get uris");
                finish();
                return false;
            }
            for (Uri uri : imageUris) {
                processUri(uri);
                // The limit is checked only after processUri, and only accepted entries count.
                // With exactly six accepted URIs the toast still shows after the sixth, and a
                // skipped URI does not use up a slot.
                if (mFileList.size() == 6) {
                    VPaiApplication.showToast(R.string.msg_input_photo_limit_count6);
                    break;
                }
            }
        } else {
            Log.e(TAG, "wrong action, finish");
            finish();
            return false;
        }
        return true;
    }

    /**
     * Only file, http and https schemes are handled; a URI with any other scheme adds nothing.
     */
    private void processUri(Uri uri) {
        FileInfo fi = null;
        if (uri.getScheme().compareTo("file") == 0) {

            String mFileName = uri.getPath();
            Log.i(TAG, "mFileName = " + mFileName);

            File targetFile = new File(mFileName);
            // A local file is used only if it exists and does not resolve inside this app's own
            // data directory.
            if (targetFile.exists() && !isInAppDataDir(targetFile)) {
                fi = new FileInfo(targetFile.getName(), false);
                fi.size = fileSizeMsg(targetFile.getPath());
                fi.lsize = targetFile.length();
                fi.modifytime = targetFile.lastModified();
                fi.isDirectory = false;
                fi.path = targetFile.getParent() + "/" + targetFile.getName();
                fi.fileType = FileMediaType.getMediaType(targetFile.getName());
                if (mFileInfo != null) {
                    fi.isFromOtherPath = mFileInfo.isFromOtherPath;
                }
                Log.i(TAG, "fi = " + fi.toString());
                // Only type 1 is listed, but the pano step below runs for any existing file
                // outside the data directory, listed or not.
                if (fi.fileType == 1) {
                    mFileList.add(fi);
                }

                //add pano tag
                if (!fi.isFromOtherPath) {
                    try {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // With inJustDecodeBounds only the width and height are read, and no
                        // pixels are decoded.
                        opts.inJustDecodeBounds = true;
                        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
                        try {
                            BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, opts);
                        } finally {
                            // The descriptor is closed even when decoding throws.
                            pfd.close();
                        }

                        int width = opts.outWidth;
                        int height = opts.outHeight;

                        JpegInsertTag jiTag = new JpegInsertTag();
                        Log.d(TAG, "w and h :" + width + "..." + height);

                        int ret = jiTag.repalcePanoTag(mFileName, width, height);
                        Log.d(TAG, "repalcePanoTag...ret:" + ret);

                        // Only a result of -3 leads to addPanoTag; any other value is just logged.
                        if (ret == -3) {
                            Log.d(TAG, "addPanoTag");
                            jiTag.addPanoTag(mFileName, width, height);
                        }
                    } catch (FileNotFoundException e) {
                        // A failure here is only logged, and an entry already added to mFileList
                        // stays in it.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (uri.getScheme().compareTo("http") == 0) {
            String uristr = uri.toString();
            String[] namestr = uristr.split("/");
            // The name is the text after the last '/', e.g. b.jpg for a URL ending in
            // /photos/b.jpg. split drops trailing empty strings, so for a URL ending in /photos/
            // the name becomes photos.
            fi = new FileInfo(namestr[namestr.length - 1], false);
            fi.fileType = FileMediaType.getMediaType(fi.name);
            fi.url = uristr;
            Log.i(TAG, "fi = " + fi.toString());
            if (fi.fileType == 1) {
                mFileList.add(fi);
            }
        } else if (uri.getScheme().compareTo("https") == 0) {
            String uristr = uri.toString();
            String[] namestr = uristr.split("/");
            fi = new FileInfo(namestr[namestr.length - 1], false);
            fi.fileType = FileMediaType.getMediaType(fi.name);
            fi.url = uristr;
            Log.i(TAG, "fi = " + fi.toString());
            if (fi.fileType == 1) {
                mFileList.add(fi);
            }
        }

    }

    /**
     * Canonical paths resolve links and "..", so a path that points into the data directory counts
     * as inside. The added separator keeps a sibling such as a directory named x2 from matching a
     * base of x. If either path cannot be resolved, the file is treated as inside.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return true;
        }
    }

    // 转换文件大小
    private String fileSizeMsg(String path) {
        // Picks GB, MB, KB or B by the size and keeps one digit after the point by cutting the
        // text, without rounding. For 1536 bytes, 1.5 becomes "1.5000", cut at the index of '.'
        // plus 2 to "1.5", giving "1.5KB"; 2047 bytes gives "1.9KB". The "000" pads short values,
        // and anything that is not a regular file gives "".
        File file = new File(path);
        String fileSizeString = "";
        if (file.isFile()) {
            long fileS = file.length();
            if (fileS >= 1024 * 1024 * 1024) {
                int i = String.valueOf(fileS / (float) (1024 * 1024 * 1024)).indexOf(".");
                fileSizeString = (fileS / (float) (1024 * 1024 * 1024) + "000").substring(0,
                        i + 2)
                        + "GB";
            } else if (fileS >= 1024 * 1024) {
                int i = String.valueOf(fileS / (float) (1024 * 1024)).indexOf(".");
                fileSizeString = (fileS / (float) (1024 * 1024) + "000").substring(0, i + 2) + "MB";
            } else if (fileS >= 1024) {
                int i = String.valueOf(fileS / (float) 1024).indexOf(".");
                fileSizeString = (fileS / (float) 1024 + "000").substring(0, i + 2) + "KB";
            } else if (fileS < 1024) {
                fileSizeString = String.valueOf(fileS) + "B";
            }
        }
        return fileSizeString;
    }

    private void doUpload2Facebook() {
        if (mFileList.isEmpty())
            return;
        FileInfo fileInfo = mFileList.get(0);
        Uri uri = Uri.fromFile(new File(fileInfo.getFullPath()));
        // True on the first attempt and again after a second failure has cleared the dialog; the
        // failure handler uses it to choose between waiting for a retry and giving up.
        final boolean firstRetry = mShareDialog == null;

        // create dialog
        if (mShareDialog == null) {
            final MaterialDialog.Builder builder = new MaterialDialog.Builder(SendPhotoActivity.this);
            builder.title(getString(R.string.share_to) + " Facebook");
            builder.theme(Theme.DARK);
            builder.cancelable(false);
            // The dialog's progress bar is hidden here and appears only once onProgress reports.
            builder.progress(true, 100, true);
            mShareDialog = builder.build();
        }
        mShareDialog.show();
        final ProgressBar bar = mShareDialog.getProgressBar();
        bar.setVisibility(View.GONE);

        SocialShareUtil.uploadPhoto2Facebook(uri, mEditText.getText().toString().trim(),
                SendPhotoActivity.this, mFacebookCallbackManager, new SocialShareUtil.OnFacebookUploadCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "onSuccess");
                        mShareDialog.dismiss();
                        VPaiApplication.showToast(R.string.share_successful);
                        finish();
                    }

                    @Override
                    public void onFailure(int errCode, String err) {
                        Log.d(TAG, "onFailure, errCode: " + errCode + ", err: " + err);

                        // get error message by error code
                        final String errMessage;
                        switch (errCode) {
                        case -1:
                            errMessage = getString(R.string.not_install_facebook);
                            break;
                        case -2:
                            errMessage = getString(firstRetry ? R.string.livestream_login_facebook
                                    : R.string.login_error);
                            break;
                        case -3:
                            errMessage = getString(firstRetry ? R.string.fb_request_publish_permission
                                    : R.string.login_error);
                            break;
                        case -4:
                            errMessage = getString(R.string.err_network);
                            break;
                        default:
                            errMessage = getString(R.string.err_retry);
                            break;
                        }

                        // first failure: show the message in the dialog; otherwise give up
                        if (firstRetry) {
                            mShareDialog.setContent(errMessage);
                            if (errCode != -2 && errCode != -3) {
                                mHandler.sendEmptyMessageDelayed(MSG_UPLOAD_RETRY, 2000);
                            }
                        } else {
                            mShareDialog.dismiss();
                            mShareDialog = null;
                            VPaiApplication.toast.show(getString(R.string.share_failed) + "\n"
                                    + errMessage);
                            finish();
                        }
                    }

                    @Override
                    public void onProgress(long current, long total) {
                        Log.d(TAG, "onProgress, current: " + current + ", max: " + total);

                        // The failure path sets the dialog to null, so late progress reports are
                        // dropped.
                        if (mShareDialog == null)
                            return;
                        bar.setVisibility(View.VISIBLE);
                        // E.g. 512 of 2048 bytes gives 25, shown as the upload label followed by
                        // 25%; at 100 the text changes to the waiting message.
                        int progress = (int) (current * 100 / total);
                        String msg = getString(R.string.upload) + ": " + progress + "%";
                        mShareDialog.setContent(msg);
                        if (progress == 100) {
                            mShareDialog.setContent(getString(R.string.upload_ok_waiting));
                        }
                        mShareDialog.show();
                    }
                });
    }

    /**
     * Turns each login outcome into a LoginFBLiveEvent on the default EventBus; success carries
     * the LoginResult, while cancel and error both carry null.
     */
    FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {
            EventBus.getDefault().post(new CloudView.LoginFBLiveEvent(loginResult));
        }

        @Override
        public void onCancel() {
            EventBus.getDefault().post(new CloudView.LoginFBLiveEvent(null));
        }

        @Override
        public void onError(FacebookException e) {
            EventBus.getDefault().post(new CloudView.LoginFBLiveEvent(null));
        }
    };

}
