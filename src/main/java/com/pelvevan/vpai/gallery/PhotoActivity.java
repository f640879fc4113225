/*
 * Shows one photo, either a local file or a remote URL, in a spherical media player, with touch
 * and motion control, projection and VR display modes, sharing, download and delete. handleIntent
 * fills the fields from the launching Intent before initView and the player are set up. When the
 * player asks for media, a local file is decoded directly, while a remote URL is queued on a
 * worker thread whose bitmap comes back through mHandler. mHandler carries all delayed and
 * cross-thread UI work: decode progress, the auto-hide of control bars in full screen, download
 * progress, and the result or timeout of a remote delete, which is tracked by mDeleteRespone. Mode
 * changes are pushed both to the player and to Config.
 */
package com.pelvevan.vpai.gallery;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.pelvevan.common.util.Match4Req;
import com.pelvevan.common.util.WorkReq;
import com.pelvevan.common.util.WorkThread;
import com.pelvevan.vpai.Config;
import com.pelvevan.vpai.R;
import com.pelvevan.vpai.camera.RemoteCameraConnectManager;
import com.pelvevan.vpai.cloud.CloudConfig;
import com.pelvevan.vpai.util.DownloadTask;
import com.pelvevan.vpai.util.HttpDownloadManager;
import com.pelvevan.vpai.util.HttpRequestManager;
import com.pelvevan.vpai.util.LruCache;
import com.pelvevan.vpai.util.SocialShareUtil;
import com.pelvevan.vpai.widget.DisplayModeSwitcher;
import com.pelvevan.vpai.widget.HorizontalImageText;
import com.pelvevan.vpai.widget.TabPageView;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.IOnPrepareMediaCallback;
import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PhotoActivity is a activity for photo display
 * it will play a photo with gesture controls
 * there has been listeners  to handle gesture touch events
 * 
 *
 */
public class PhotoActivity extends Activity implements View.OnClickListener, View.OnTouchListener,
        RemoteCameraConnectManager.OnRemoteFileListChange,IGestureListener {

    private static final String TAG = "Vpai_PhotoActivity";
    
    private Resources mRes;
    private TabPageView mVrView;
    private String mFilePath;          //local file path
    private String mActionbarTitle = "";    //photo actionbar title display
    private Bitmap mBitmap;
    private String mUrl;
    /**
     * Chooses between two branches, set once in handleIntent. The remote branch uses a URL, a
     * worker-thread decode, a download button and a camera-side delete. The local branch uses a
     * file path, a share button and a file delete.
     */
    private boolean mRemote;
    private ProgressBar mProgressBar;
    private ImageView mDownloadView;
    private ImageView mDeleteView;
    /**
     * Set from the cloud_gallery_key extra; it only changes which share item set shareImage asks
     * the popup for.
     */
    private boolean mRemoteCloud = false;
    /**
     * True between fullScreen and exitFullScreen; hidePlayerSystembar and single-tap handling both
     * branch on it.
     */
    private boolean mIsFullScreen = false;
    /**
     * False only while a remote delete is waiting for its answer. The finish and timeout handlers
     * set it back to true, and the timeout handler acts only while it is still false.
     */
    private boolean mDeleteRespone = true;

    /**
     * Whether the control bars count as shown. doHideShowSystembar reads it to decide between
     * hiding and showing, and tap handling flips it afterwards.
     */
    private boolean mShowCtrlBar = true;
    /**
     * Index 0 is the projection entry that opens the display mode switcher; index 1 is the VR
     * toggle.
     */
    private HorizontalImageText[] mDisplayModeViews = new HorizontalImageText[2];
    private HorizontalImageText  mInteractiveModeTouchView;
    private HorizontalImageText  mInteractiveModeMotionView;

    private Context mContext;
    private String mCurrentName;
    private Uri mIntentUri;
    private View  mPlayerSystembar;
    private View  mPlayerModeView;
    private View  mTitleLayoutView;
    private ImageView mPlayerSettingView;
    private AlertDialog mDeleteDialog;
    private String mCurrentPath;
    private SharePopupWindow mSharePopupWindow;
    /**
     * Collects name, URL, local path and size from the Intent so downloadFile can build and
     * register a download task.
     */
    private FileInfo mFileInfo;
    /**
     * Comes from the KEY_FILE_SIZE extra and is 0 when absent; it is compared with free space
     * before a download.
     */
    private long mFileSize = 0;
    private SquareProgressBar mDownloadProgressbar;
    private TextView mDownloadProgressbarText;

    private SphericalMediaPlayer mSphericalMediaPlayer ;
    private DisplayModeSwitcher mDisplayModeSwitcher;

    /**
     * Delay in milliseconds before MSG_HIDE_CONTROL_BOTTOMBAR hides the bars in full screen.
     */
    protected final static int SHOW_PLAY_CTRL_DELAY_TIME = 6000;
    private final static int MSG_HIDE_CONTROL_BOTTOMBAR = 0x1004;
    private final static int MSG_DELETE_FILE_FINISH_TIMEOUT = 0x115;
    private final static int MSG_DELETE_FILE_FINISH = 0x116;

    
    /**
     * DECODE_START and DECODE_FINISH are sent by BitmapDecodeReq from the decode worker to
     * mHandler.
     */
    private final static int DECODE_START = 0x3ea;

    private final static int DECODE_FINISH = 0x3eb;
    
    /**
     * Created in onCreate only for remote photos; while it is null, getMediaBitmap queues nothing.
     */
    private WorkThread mDecodeWorkThread = null;
    
    /**
     * Built on the main thread together with the activity, so every message and posted runnable
     * below runs on the UI thread. This includes those sent from the decode worker and from the
     * download callbacks.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // Fires 20 seconds after a remote delete request. If no answer has arrived, the
                // listener is removed, the flag is reset and failure is shown. If the answer came
                // first, the flag is already true and this does nothing.
                case MSG_DELETE_FILE_FINISH_TIMEOUT:
                    if (!mDeleteRespone) {
                        mProgressBar.setVisibility(View.INVISIBLE);
                        RemoteCameraConnectManager.instance().removeOnRemoteFileListChange(PhotoActivity.this);
                        Toast.makeText(mContext,mContext.getString(R.string.tip_delete_fail),Toast.LENGTH_SHORT).show();
                        mDeleteRespone = true;
                    }
                    break;
                // arg1 holds the camera's result. 0 shows success and closes the activity; any
                // other value shows failure and stays on the photo.
                case MSG_DELETE_FILE_FINISH:
                    mProgressBar.setVisibility(View.INVISIBLE);
                    RemoteCameraConnectManager.instance().removeOnRemoteFileListChange(PhotoActivity.this);
                    mDeleteRespone = true;
                    if (msg.arg1 ==0) {
                        Toast.makeText(mContext,getString(R.string.tip_delete_success),Toast.LENGTH_SHORT).show();
                        //delete current file success ,finish current activity
                        finish();
                    }else {
                        Toast.makeText(mContext,getString(R.string.tip_delete_fail),Toast.LENGTH_SHORT).show();
                    }
                    break;
                case DECODE_START:
                    mProgressBar.setVisibility(View.VISIBLE);
                    break;
                // Here obj is the decoded Bitmap. DECODE_START messages carry a path string in
                // obj, which is never read.
                case DECODE_FINISH:
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mHandler.removeMessages(DECODE_FINISH);
                    if (msg.obj != null) {
                        mSphericalMediaPlayer.asPhoto((Bitmap)msg.obj);                
                        Log.d(TAG,"Callback. set texture() bitmap ");
                    }
                    break;
                // The bars are hidden only in full screen, but mShowCtrlBar is cleared either way,
                // so the next tap in full screen shows them.
                case MSG_HIDE_CONTROL_BOTTOMBAR:
                    mShowCtrlBar = false;
                    hidePlayerSystembar();
                    break;
            }
        }
    };

    /**
     * Facebook share results reach mFacebookCallback only because onActivityResult forwards them
     * to this manager.
     */
    private CallbackManager mFacebookCallbackManager = CallbackManager.Factory.create();

    // Result of sharing a photo to Facebook
    private FacebookCallback mFacebookCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d(TAG, "facebook onSuccess");
            Toast.makeText(PhotoActivity.this, getString(R.string.fb_share_success), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Log.d(TAG, "facebook onCancel");
            Toast.makeText(PhotoActivity.this, getString(R.string.share_canceled), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(FacebookException e) {
            Log.d(TAG, "facebook onError: " + e.toString());
            Toast.makeText(PhotoActivity.this, getString(R.string.share_error), Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Runs when sharing needs publish permission. It tells the user, then asks SocialShareUtil to
     * request the permission through this activity.
     */
    private SocialShareUtil.MyFacebookShareCallback mMyFacebookShareCallback = new SocialShareUtil.MyFacebookShareCallback() {
        public void onNeedPublishPermission() {
            Toast.makeText(PhotoActivity.this, getString(R.string.fb_request_publish_permission), Toast.LENGTH_SHORT).show();
            SocialShareUtil.instance().requestFacebookPublishPermission(PhotoActivity.this);
        }
    };
    
    /**
     * Each callback posts its view updates to mHandler, so they run on the UI thread whatever
     * thread the download manager calls from.
     */
    private HttpDownloadManager.OnDownloadListener mOnDownloadListener = new HttpDownloadManager.OnDownloadListener() {

        @Override
        public void onDownloadStart(DownloadTask task) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mDownloadProgressbar.setVisibility(View.VISIBLE);
                    mDownloadProgressbarText.setVisibility(View.VISIBLE);
                    mDownloadProgressbar.setProgress(0);
                    mDownloadProgressbarText.setText("" + 0 + "%");
                }
            });

        }

        @Override
        public void onDownloadEnd(DownloadTask task, final boolean isSuccess) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDownloadProgressbar.setVisibility(View.GONE);
                    mDownloadProgressbarText.setVisibility(View.GONE);
                    // One toast covers both outcomes; only the string resource differs.
                    int resId = isSuccess ? R.string.download_success : R.string.download_error;
                    String text = getResources().getString(resId);
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                }
            });

        }

        @Override
        public void onDownloadProgress(final DownloadTask task, int progress) {

            // The progress argument is not used. task.getProgress() is read when the runnable
            // runs, so several queued updates all show the latest value.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mDownloadProgressbar.setVisibility(View.VISIBLE);
                    mDownloadProgressbarText.setVisibility(View.VISIBLE);
                    int currentProgress = task.getProgress();
                    mDownloadProgressbar.setProgress(currentProgress);
                    mDownloadProgressbarText.setText(currentProgress + "%");
                }
            });

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView; the layout supplies its own
        // title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        // Runs before the views are built so that initView can read mRemote, mActionbarTitle and
        // the other intent values.
        handleIntent(getIntent());
        mRes = getResources();
        mContext = this;

        initSphericalMediaPlayer();
        initView();

        Log.d(TAG,"--------onCreate() mFilePath=" + mFilePath + ",mUrl=" + mUrl);
        if (mRemote) { // remote photos are decoded on a worker thread
            mDecodeWorkThread =  new WorkThread("CacheDecode");
            mDecodeWorkThread.start();
        }
    }

    private void initView() {
        mPlayerSystembar = findViewById(R.id.id_player_system_bar);
        mPlayerModeView  = findViewById(R.id.player_mode_view);
        mTitleLayoutView = findViewById(R.id.title_layout);

        TextView textView=(TextView)findViewById(R.id.file_title);
        // The title shows the file name rewritten by getPictureDate.
        textView.setText(getPictureDate(mActionbarTitle));
        findViewById(R.id.back_image).setOnClickListener(this);
        findViewById(R.id.back_text).setOnClickListener(this);

        mDisplayModeViews[0] = (HorizontalImageText)findViewById(R.id.displaymode_panorama);
        mDisplayModeViews[0].setOnClickListener(this);

        mDisplayModeViews[1] = (HorizontalImageText)findViewById(R.id.displaymode_vr);
        mDisplayModeViews[1].setOnClickListener(this);

        // The projection entry is always shown as selected; its icons change with the projection
        // mode.
        mDisplayModeViews[0].setSelect(true);

        // The VR entry starts selected only when the value returned by Config.a().c() equals 102,
        // the value the VR toggle writes when switched on.
        int displayMode = Config.a().c();
        mDisplayModeViews[1].setSelect(displayMode == 102);

        boolean touchSelect = true;
        boolean motionSelect = true;
        mInteractiveModeTouchView = (HorizontalImageText)findViewById(R.id.interactivemode_touch);
        mInteractiveModeTouchView.setOnClickListener(this);

        mInteractiveModeMotionView = (HorizontalImageText)findViewById(R.id.interactivemode_motion);
        mInteractiveModeMotionView.setOnClickListener(this);

        // Worked cases for the value returned by Config.a().b(): 1 selects motion only (player
        // mode 1); 2 outside VR selects touch only (mode 2); 2 in VR and every other value keep
        // both selected (mode 3).
        int mode = Config.a().b();
        if(mode==2) {
            if (displayMode != 102) { // motion stays selected only in VR mode
                touchSelect = true;
                motionSelect = false;
            } else{
                touchSelect = true;
            }
        } else if (mode == 1) {
            touchSelect = false;
        } else {
            touchSelect = true;
        }
        mInteractiveModeTouchView.setSelect(touchSelect);
        mInteractiveModeMotionView.setSelect(motionSelect);
        updateInteractiveMode(touchSelect, motionSelect);

        mProgressBar = (ProgressBar)findViewById(R.id.remote_file_progressbar);

        mDownloadView = (ImageView)findViewById(R.id.id_download);
        // The same button downloads a remote photo or opens sharing for a local one; only the icon
        // changes here.
        if (!mRemote) {
            mDownloadView.setImageDrawable(getResources().getDrawable(R.drawable.ic_share));
        }
        mDownloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRemote) {
                    long remainingKbytes = com.pelvevan.vpai.util.Util.getAvailableSpace(Config.b) ;
                    // The download starts only if the file size fits in the available space with
                    // 300000000 left over; downloadFile repeats the same check.
                    if (mFileSize > remainingKbytes - 300000000) {
                        Toast.makeText(mContext, R.string.download_low_storage, Toast.LENGTH_SHORT).show();
                    } else {
                        downloadFile();
                    }
                } else {
                    shareImage(mCurrentPath + "/" + mCurrentName);
                }
            }
        });
        
        mDeleteView = (ImageView)findViewById(R.id.id_delete);
        mDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCureentFile();
            }
        });

        mPlayerSettingView = (ImageView)findViewById(R.id.id_player_setting);
        mPlayerSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the mode panel and swaps the settings icon to match; closing the panel
                // also closes the display mode switcher popup.
                if (mPlayerModeView.getVisibility() == View.VISIBLE) {
                    mPlayerModeView.setVisibility(View.GONE);
                    mPlayerSettingView.setImageResource(R.drawable.ic_player_setting);
                    mDisplayModeSwitcher.closePopup();
                }else{
                    mPlayerModeView.setVisibility(View.VISIBLE);
                    mPlayerSettingView.setImageResource(R.drawable.ic_player_setting_ing);
                }
            }
        });
        // The mode panel starts hidden; the settings button, single taps and the bar-hiding paths
        // toggle it.
        mPlayerModeView.setVisibility(View.GONE);
        
        mDownloadProgressbar = (SquareProgressBar) findViewById(R.id.download_progressbar);
        mDownloadProgressbarText = (TextView) findViewById(R.id.download_progress);
        
        mSharePopupWindow = new SharePopupWindow(this,this);

        // The switcher reports 1, 2 or 3. These map to projection modes 0, 2 and 1, matching the
        // panorama, crystal ball and asteroid views in changeProjectionModeViews.
        mDisplayModeSwitcher = (DisplayModeSwitcher)findViewById(R.id.displsy_mode_switcher);
        mDisplayModeSwitcher.setOnDisplayModeSwitchListener(new DisplayModeSwitcher.DisplayModeSwitchListener() {
            @Override
            public void onDisplayModeSelected(int displayMode) {
                switch (displayMode) {
                    case 1:
                        mSphericalMediaPlayer.setProjectionMode(0);
                        changeProjectionModeViews(0);
                        break;
                    case 2:
                        mSphericalMediaPlayer.setProjectionMode(2);
                        changeProjectionModeViews(2);
                        break;
                    case 3:
                        mSphericalMediaPlayer.setProjectionMode(1);
                        changeProjectionModeViews(1);
                        break;
                }
            }
        });
        mDisplayModeSwitcher.setOtherParentView(mDisplayModeViews[0]);
                
        // Restores the projection entry's icons and the switcher position from the value returned
        // by Config.a().d().
        int projectionMode = Config.a().d();
        changeProjectionModeViews(projectionMode);
    }

    /**
     * Turns a photo file name into a date-time label. For example, "Pa_b_c_d_e_f-1.jpg" loses
     * ".jpg", then everything from the first '-', then the leading 'P', giving "a_b_c_d_e_f"; its
     * six '_' parts become "a/b/c d:e:f". Null or empty names come back unchanged. Names that
     * don't split into exactly six parts come back trimmed but not reformatted.
     */
    private String getPictureDate(String name) {
        String date = name;
        if (date == null || date.isEmpty()) {
            return date;
        }

        // Because of idx > 0, a name that starts with ".jpg" or '-' is not cut there. The ".jpg"
        // match is case-sensitive and uses its last occurrence.
        int idx = date.lastIndexOf(".jpg");
        if (idx > 0) {
            date = date.substring(0, idx);
        }

        idx = date.indexOf('-');
        if (idx > 0) {
            date = date.substring(0, idx);
        }

        // Only a 'P' in the first position is dropped; a 'P' elsewhere stays in the label.
        idx = date.indexOf('P');
        if (idx == 0) {
            date = date.substring(idx+1);
        }

        String values[] = date.split("_");
        if (values != null && values.length == 6) {
            date = String.format("%s/%s/%s %s:%s:%s",
                    values[0], values[1], values[2],
                    values[3], values[4], values[5]);
        }

        return date;
    }
    
    /**
     * Updates the projection entry's icons and label and the switcher's highlighted item, then
     * passes the mode to Config.a().c(int). Values other than 0, 1 and 2 change no views but are
     * still passed on.
     */
    private void changeProjectionModeViews(int projectionMode){
        if(projectionMode == 0){
            mDisplayModeViews[0].changeView(R.drawable.panorama_normal,R.drawable.panorama_selected,R.string.str_panorama);
            mDisplayModeSwitcher.setCurrentMode(0);
        }else if(projectionMode == 2){
            mDisplayModeViews[0].changeView(R.drawable.fisheye_normal,R.drawable.crystalball_ing,R.string.str_crystalball);
            mDisplayModeSwitcher.setCurrentMode(1);
        }else if(projectionMode == 1){
            mDisplayModeViews[0].changeView(R.drawable.asteroid_normal,R.drawable.asteroid_selected,R.string.str_asteroid);
            mDisplayModeSwitcher.setCurrentMode(2);
        }
        Config.a().c(projectionMode);
    }

    /**
     * Maps the two toggles to the player's interactive mode: both gives 3, touch only gives 2,
     * motion only gives 1. With neither selected nothing changes, and the click handlers keep at
     * least one toggle selected.
     */
    private void updateInteractiveMode(boolean touchSelect, boolean motionSelect) {
        if (touchSelect && motionSelect) {
            mSphericalMediaPlayer.setInteractiveMode(3);
            Config.a().a(3);
        } else if (touchSelect) {
            mSphericalMediaPlayer.setInteractiveMode(2);
            Config.a().a(2);
        } else if (motionSelect) {
            mSphericalMediaPlayer.setInteractiveMode(1);
            Config.a().a(1);
        }
    }

    /**
     * Configures the player in two stages. The projection mode is set now; once its surface
     * exists, the surface is handed over and the interactive, projection and display modes are
     * applied again from Config.
     */
    private void initSphericalMediaPlayer(){
        mSphericalMediaPlayer = (SphericalMediaPlayer) findViewById(R.id.spherical_media_player);
        mSphericalMediaPlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Log.d(TAG,"onSurfaceTextureAvailable()");
                // The player cannot draw until it has this surface, so the modes are reapplied
                // right after it.
                mSphericalMediaPlayer.surfaceAvailable(surface,width,height,1);
                mSphericalMediaPlayer.setInteractiveMode(Config.a().b());
                mSphericalMediaPlayer.setProjectionMode(Config.a().d());
                mSphericalMediaPlayer.setDisplayMode(Config.a().c());
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                Log.d(TAG,"onSurfaceTextureSizeChanged()");
                mSphericalMediaPlayer.updatePending(width,height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                mSphericalMediaPlayer.releaseResources();
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        mSphericalMediaPlayer.setOnPrepareMediaCallback(new IOnPrepareMediaCallback() {
            @Override
            public void onPrepareMedia() {
                Log.d(TAG,"onPrepareMedia()");
                // A remote photo is queued on mDecodeWorkThread. getMediaBitmap returns null at
                // once, and the bitmap reaches the player later through DECODE_FINISH.
                if (mRemote) {
                    Bitmap bm = getMediaBitmap(mContext,mUrl,mHandler);
                    if(bm != null) {
                        Log.d(TAG, "set texture ");
                        //Callback from SurfaceTextureListener. Texute will be ready to use. SetImages here.
                        mSphericalMediaPlayer.asPhoto(bm);
                    }
                } else {
                    // A local photo is decoded directly inside this callback.
                    loadImage();
                }
            }
        });
        mSphericalMediaPlayer.setOnGestureListener(this);
        mSphericalMediaPlayer.setProjectionMode(Config.a().d());
    }

    /**
     * mFilePath is set only for file-scheme intent URIs, so other URIs load nothing. A failed
     * decode only logs.
     */
    private void loadImage() {
        Log.d(TAG,"--------loadImage() mFilePath=" + mFilePath);
        if(mFilePath != null ){
            Bitmap bitmap = Util.makeBitmap(-1,Integer.MAX_VALUE, mFilePath);
            if(bitmap == null) {
                Log.d(TAG, "--------loadImage() bitmap == null");
                return;
            } else{
                mSphericalMediaPlayer.asPhoto(bitmap);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
  
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The remote-file listener is removed here only when the photo is remote and no delete is
        // pending. A pending delete leaves removal to the finish or timeout message.
        if(mDeleteRespone && mRemote){
            RemoteCameraConnectManager.instance().removeOnRemoteFileListChange(this);
        }
        mSphericalMediaPlayer.onDestroy();
    }

    /**
     * Remote photos take their name and URL from extras; local ones take their name and directory.
     * A file-scheme data URI also supplies mFilePath. mFileInfo always gets fileType 1, and gets
     * the name and size in both branches.
     */
    private void handleIntent(Intent intent) {
        mIntentUri = intent.getData();
        Log.i(TAG, "mIntentUri = " + mIntentUri);
        if (mIntentUri == null) {
        }
        mFileInfo = new FileInfo();
        mFileInfo.fileType = 1;
        mRemoteCloud = intent.getBooleanExtra("cloud_gallery_key", false);
        mRemote = intent.getBooleanExtra(KEY_REMOTE, false);
        if(mRemote == true){
            mCurrentName = intent.getStringExtra(KEY_PHOTO_CURRENT);
            mActionbarTitle = mCurrentName;
            mUrl = intent.getStringExtra(KEY_URL_STRING);
            Log.d(TAG, "handleIntent=mUrl"+mUrl);
            mFileInfo.url = mUrl;
        } else{
            mCurrentPath = intent.getStringExtra(KEY_PHOTO_PATH);
            mCurrentName = intent.getStringExtra(KEY_PHOTO_CURRENT);
            mActionbarTitle = mCurrentName;
        }
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // Only file-scheme URIs give a path; for other schemes mFilePath stays null.
        if(mIntentUri.getScheme().compareTo(ContentResolver.SCHEME_FILE) == 0) {
            mFilePath = mIntentUri.getPath();
            mFileInfo.path = mFilePath;
        }
        mFileSize = intent.getLongExtra(KEY_FILE_SIZE, 0L);
        mFileInfo.lsize = mFileSize;
        mFileInfo.name = mCurrentName;
        invalidateOptionsMenu();
    }

    //This method used to set the action bar style ,transparent ,has the back icon and title
    private void setActionBarMidtitleAndUpIndicator(String title,int img) {
        // Shows R.string.back as the standard title next to the up icon and centers a white
        // TextView with the given title as a custom view. The custom up icon is applied only from
        // SDK 18.
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= 18) {
                bar.setHomeAsUpIndicator(img); //custom back icon
            }
            bar.setTitle(R.string.back);
            bar.setDisplayShowTitleEnabled(true);
            bar.setDisplayShowHomeEnabled(false);
            TextView titleTxt = new TextView(this);
            titleTxt.setText(title);
            titleTxt.setTextColor(Color.WHITE);//title text color
            titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));//title text size
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            bar.setCustomView(titleTxt, layout);
            bar.setDisplayShowCustomEnabled(true);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as back; every item is reported as handled by returning true.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Only the VR case reads display_mode, and it always assigns 101 or 102 first.
        int display_mode = ~0;
        switch (v.getId()) {
            case R.id.back_image:
            case R.id.back_text:
                if(mIsFullScreen){
                    finish();
                }else{
                    finish();
                }
                break;
            case R.id.displaymode_panorama:
                {
                    // Hides the projection entry and shows the switcher in its place.
                    mDisplayModeViews[0].setVisibility(View.INVISIBLE);
                    mDisplayModeSwitcher.showSwitcher();
                    Log.d(TAG,"onClick() show mode view ");
                }
                break;
            case R.id.displaymode_vr:
                // Turning VR off writes 101. Turning it on writes 102, forces motion control on
                // while keeping touch as it was, and enters full screen if needed.
                if (mDisplayModeViews[1].isSelected()) {
                    display_mode = 101;
                    mDisplayModeViews[1].setSelect(false);
                } else {
                    display_mode = 102;
                    mDisplayModeViews[1].setSelect(true);
                    boolean touchSelect = mInteractiveModeTouchView.isSelected();
                    boolean motionSelect = true;
                    mInteractiveModeMotionView.setSelect(motionSelect);
                    updateInteractiveMode(touchSelect, motionSelect);
                    if(!mIsFullScreen){
                        fullScreen();
                    }
                }
                mSphericalMediaPlayer.setDisplayMode(display_mode);
                Config.a().b(display_mode);
                break;
            case R.id.interactivemode_touch:
                // Ignored when touch is the only control selected, so the two toggles never both
                // end up off.
                if (mInteractiveModeTouchView.isSelected() && !mInteractiveModeMotionView.isSelected()) {
                    break;
                }
                mInteractiveModeTouchView.setSelect(!mInteractiveModeTouchView.isSelected());
                updateInteractiveMode(mInteractiveModeTouchView.isSelected(),mInteractiveModeMotionView.isSelected());
                break;
            case R.id.interactivemode_motion:
                // Ignored when motion is the only control selected, or when it is selected and the
                // player reports display mode 102, so motion stays on in VR.
                if (mInteractiveModeMotionView.isSelected() && !mInteractiveModeTouchView.isSelected()
                        || mInteractiveModeMotionView.isSelected() && mSphericalMediaPlayer.getDisplayMode() == 102) {
                    break;
                }

                mInteractiveModeMotionView.setSelect(!mInteractiveModeMotionView.isSelected());
                updateInteractiveMode(mInteractiveModeTouchView.isSelected(), mInteractiveModeMotionView.isSelected());
                break;
            case R.id.share_to_facebook:
                // Every network share target except share_to_others first checks connectivity and
                // shows a toast instead of sharing when there is none.
                if (!com.pelvevan.vpai.util.Util.isNetworkAvailable(this)) {
                    Toast.makeText(this, getString(R.string.error_network_not_available), Toast.LENGTH_SHORT).show();
                    break;
                }
                showPhotoShareWindow(1);
                break;
            case R.id.share_to_youtube:
                if (!com.pelvevan.vpai.util.Util.isNetworkAvailable(this)) {
                    Toast.makeText(this, getString(R.string.error_network_not_available), Toast.LENGTH_SHORT).show();
                    break;
                }
                showPhotoShareWindow(2);
                break;
            case R.id.share_to_weixin:
                if (!com.pelvevan.vpai.util.Util.isNetworkAvailable(this)) {
                    Toast.makeText(this, getString(R.string.error_network_not_available), Toast.LENGTH_SHORT).show();
                    break;
                }
                {
                    // Sharing to weixin or the cloud also needs a logged-in cloud user; otherwise
                    // a long toast explains why nothing happens.
                    CloudConfig.LoginUser loginUser = CloudConfig.curUser();
                    if (loginUser == null || !loginUser.isCloudLogin()) {
                        Toast.makeText(this, getString(R.string.msg_err_not_login_cloud), Toast.LENGTH_LONG).show();
                    }
                    else {
                        showPhotoShareWindow(5);
                    }
                }
                break;
            case R.id.share_to_vpaicloud:
                if (!com.pelvevan.vpai.util.Util.isNetworkAvailable(this)) {
                    Toast.makeText(this, getString(R.string.error_network_not_available), Toast.LENGTH_SHORT).show();
                    break;
                }
                {
                    CloudConfig.LoginUser loginUser = CloudConfig.curUser();
                    if (loginUser == null || !loginUser.isCloudLogin()) {
                        Toast.makeText(this, getString(R.string.msg_err_not_login_cloud), Toast.LENGTH_LONG).show();
                    }
                    else{
                        showPhotoShareWindow(3);
                    }
                }
                break;
            case R.id.share_to_others:
                showPhotoShareWindow(4);

                break;
            default:
                break;
        }
    }

    /**
     * Shares the file at the full path of a new FileInfo that carries only type 1 and the current
     * name. Target 1 goes to Facebook, 3 and 5 go to share2VPaiCloud and differ only in its last
     * argument, and 2, 4 and any other value go to sharePhoto2Others.
     */
    private void showPhotoShareWindow(int nShareTo) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.fileType = 1;
        fileInfo.name = mCurrentName;
        File shareFile = new File(fileInfo.getFullPath());
        if (nShareTo == 1) {
            SocialShareUtil.instance().sharePhoto2Facebook(this, Uri.fromFile(shareFile), mFacebookCallbackManager, mFacebookCallback, mMyFacebookShareCallback);
        }
        else if(nShareTo == 3) {
            List<FileInfo> files = new ArrayList<FileInfo>();
            files.add(fileInfo);
            SocialShareUtil.instance().share2VPaiCloud(this, files, false, false);
        }
        else if(nShareTo == 5) {
            List<FileInfo> files = new ArrayList<FileInfo>();
            files.add(fileInfo);
            SocialShareUtil.instance().share2VPaiCloud(this, files, false, true);
        }
        else {
            SocialShareUtil.instance().sharePhoto2Others(this, Uri.fromFile(shareFile));
        }
        // The popup is dismissed after every target, including those that start their own share
        // flow.
        mSharePopupWindow.dismiss();
    }

    /**
     * Player callback for a projection change; keeps the entry views, the switcher and Config in
     * step, then closes the switcher popup.
     */
    @Override
    public void onProjectModeChange(int projectionMode) {
        //performer project Mode change event from user
        changeProjectionModeViews(projectionMode);
        if(mDisplayModeSwitcher != null){
            mDisplayModeSwitcher.closePopup();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + ", " + resultCode);
        // Facebook share results reach mFacebookCallback only through this forwarding.
        mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Single tap from the player. In full screen it toggles the control bars; otherwise it toggles
     * the mode panel. The switcher popup is closed in both cases.
     */
    @Override
    public void onClick(MotionEvent e) {
        if(mIsFullScreen){
            doHideShowSystembar();
            // Flipped after doHideShowSystembar, so that call saw the old value: true hid the bars
            // and false showed them.
            mShowCtrlBar = !mShowCtrlBar;  //change the status
        } else{
            if (mPlayerModeView.getVisibility() == View.VISIBLE) {
                mPlayerModeView.setVisibility(View.GONE);
                mPlayerSettingView.setImageResource(R.drawable.ic_player_setting);
            }else{
                mPlayerModeView.setVisibility(View.VISIBLE);
                mPlayerSettingView.setImageResource(R.drawable.ic_player_setting_ing);
            }
        }

        if(mDisplayModeSwitcher != null){
            mDisplayModeSwitcher.closePopup();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // Returning false leaves the touch to other handlers.
        return false;
    }
    
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Landscape enters full screen and portrait leaves it; other orientations change nothing.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fullScreen();
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            exitFullScreen();
        }
    }

    /**
     * Recycles Bitmaps evicted from an LruCache. Other values are ignored, and exceptions from
     * recycle are swallowed.
     */
    class WeakListener implements LruCache.OnWeakRemoveListener {
        public void onWeakRemove(Object v) {
            try {
                if (v != null && v instanceof Bitmap) {
                    ((Bitmap)v).recycle();
                }    
            } catch(Exception ex) {
            }
        }
    }
    
    /**
     * Queues a decode of path unless a matching request is already being worked on, then returns
     * null at once. The decoded bitmap arrives later as a DECODE_FINISH message on handler. With
     * no worker thread, nothing is queued.
     */
    private Bitmap getMediaBitmap(Context context, String path,final Handler handler) {
        BitmapDecodeReq req = new BitmapDecodeReq(context,path,handler);
        if (mDecodeWorkThread != null) {
            if (!mDecodeWorkThread.isDuplicateWorking(req)) {
                mDecodeWorkThread.addReq(req);
            }
        }
        return null;
    }

    /**
     * Work item run on mDecodeWorkThread. execute shows the progress bar through DECODE_START,
     * decodes mUrl with Util.makeBitmap, and sends the Bitmap in a DECODE_FINISH message; a failed
     * decode only logs.
     */
    private class BitmapDecodeReq implements Match4Req, WorkReq {
        public boolean mCancel = false;
        public Context mContext;
        public String mUrl;
        public String mFilePath;
        public Handler mHandler;
        public BitmapDecodeReq(Context context,String url,final Handler handler) {
            mHandler = handler;
            mContext = context;
            mUrl = url;
            mFilePath = mUrl;
        }

        /**
         * Two requests match when the other one is a BitmapDecodeReq with an equal URL string.
         */
        public boolean matchs(WorkReq req) {
            if (req instanceof BitmapDecodeReq) {
                BitmapDecodeReq dupReq = (BitmapDecodeReq) req;
                if (mUrl.equals(dupReq.mUrl)) {
                    return true;
                }
            }
            return false;
        }

        public void execute() {
            sendMessage(DECODE_START);
            Bitmap bitmap = null;
            bitmap = Util.makeBitmap(-1,Integer.MAX_VALUE, mUrl);
            if(bitmap == null) {
                Log.d(TAG, "--------Decode Bitmap fail ! ");
            } else {
                Log.d(TAG, "--------BitmapDecodeReq() send  DECODE_FINISH");
                Message msg = new Message();
                msg.what = DECODE_FINISH;
                msg.obj = bitmap;
                // The Bitmap travels in msg.obj to the UI thread, where the player receives it.
                mHandler.sendMessage(msg);
            }
        }

        /**
         * Sends a message whose obj is the path; the DECODE_START handler ignores obj.
         */
        private void sendMessage(int what) {
            if(mHandler != null){
                Message msg = new Message();
                msg.what = what;
                msg.obj = mFilePath;
                mHandler.sendMessage(msg);
            }
        }

        public void cancel() {
            mCancel = true;
        }
    }

    /**
     * Opens the share popup at the bottom of the control bar, raised 40 dp, listing item set 6 for
     * cloud photos and set 2 otherwise.
     */
    public void shareImage(String filePath) {
        int shareContent = 2;
        if (mRemoteCloud) {
            shareContent = 6;
        } else {
            shareContent = 2;
        }
        mSharePopupWindow.showShareItem(shareContent, false);
        mSharePopupWindow.showAtLocation(mPlayerSystembar, Gravity.BOTTOM, 0, Util.dip2px(mContext, 40));
    }

    /**
     * Rounds to the nearest pixel: at density 2.0, 40 dp gives 40*2+0.5 = 80.5, which becomes 80.
     */
    private int dip2px(float dipValue) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    public void hidePlayerSystembar() {
        // Acts only in full screen, so the delayed hide message scheduled by exitFullScreen leaves
        // the bars visible afterwards.
        if (mIsFullScreen) {
            Log.d(TAG,"hidePlayerSystembar()");
            if (mPlayerModeView.getVisibility() == View.VISIBLE) {
                mPlayerSettingView.setImageResource(R.drawable.ic_player_setting);
                mPlayerModeView.setVisibility(View.GONE);
                mDisplayModeSwitcher.closePopup();
            }
            mPlayerSystembar.setVisibility(View.INVISIBLE);
            mTitleLayoutView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * When mShowCtrlBar is true, it hides the bars and closes the mode panel and switcher.
     * Otherwise it brings the bars to the front, shows them and restarts the 6000 ms auto-hide
     * timer. The caller updates mShowCtrlBar.
     */
    private void doHideShowSystembar() {
        if(mShowCtrlBar){
            if (mPlayerModeView.getVisibility() == View.VISIBLE) {
                mPlayerSettingView.setImageResource(R.drawable.ic_player_setting);
                mPlayerModeView.setVisibility(View.GONE);
                mDisplayModeSwitcher.closePopup();
            }
            mPlayerSystembar.setVisibility(View.INVISIBLE);
            mTitleLayoutView.setVisibility(View.INVISIBLE);
        } else{
            mPlayerSystembar.bringToFront();
            mPlayerSystembar.setVisibility(View.VISIBLE);
            mTitleLayoutView.setVisibility(View.VISIBLE);
            // Removing first keeps a single pending hide, so the timer restarts from this moment.
            mHandler.removeMessages(MSG_HIDE_CONTROL_BOTTOMBAR);
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BOTTOMBAR,SHOW_PLAY_CTRL_DELAY_TIME);
        }
    }

    public void exitFullScreen() {
        mIsFullScreen = false;
        // Cleared before doHideShowSystembar so that call shows the bars.
        mShowCtrlBar = false;  //show the ctrl fist time
        doHideShowSystembar();

        // Starts from the current flags so that only the three full-screen flags are cleared and
        // any others are kept.
        int flags = getWindow().getDecorView().getSystemUiVisibility(); // get current flag status

        if (Build.VERSION.SDK_INT >= 14) {
            // These flags are cleared whether or not fullScreen set them.
            flags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= 16) {
            flags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= 18) {
            flags &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(flags);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Adds each immersive flag its SDK check allows to the decor view, sets the window's
     * full-screen flag, then schedules the bars to hide after SHOW_PLAY_CTRL_DELAY_TIME.
     */
    private void fullScreen() {
        mIsFullScreen = true;
        int flags = getWindow().getDecorView().getSystemUiVisibility(); // get current flag status

        if (Build.VERSION.SDK_INT >= 14) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= 16) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= 18) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(flags);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mHandler.removeMessages(MSG_HIDE_CONTROL_BOTTOMBAR);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BOTTOMBAR,SHOW_PLAY_CTRL_DELAY_TIME);
    }
    
    /**
     * Intent extra names; handleIntent reads all of them except KEY_JSON_STRING.
     */
    public final static String KEY_URL_STRING = "key_url_string";
    public final static String KEY_REMOTE = "key_remote";
    public final static String KEY_PHOTO_CURRENT = "key_photo_current";
    public final static String KEY_PHOTO_PATH = "key_photo_path";
    public final static String KEY_FILE_SIZE = "key_file_size";
    public final static String KEY_JSON_STRING = "key_json_string";

    /**
     * Checks free space again and cancels any task already running for the same URL. It then
     * starts a new task unless a file already exists at mFileInfo's full path. The task is stored
     * with mFileInfo in getDownloadInfos before it is requested.
     */
    private void downloadFile() {

        long remainingKbytes = com.pelvevan.vpai.util.Util.getAvailableSpace(Config.b);
        if (mFileInfo.lsize > remainingKbytes - 300000000) {
            Toast.makeText(this, getString(R.string.download_low_storage), Toast.LENGTH_SHORT).show();
        } else {
            DownloadTask task = HttpDownloadManager.instance().getDownloadTask(mFileInfo.url);
            if (task != null) {
                HttpDownloadManager.instance().cancelDownload(task);
            }
            if (com.pelvevan.vpai.util.Util.isFileExist(mFileInfo.getFullPath())) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.already_downloaded), Toast.LENGTH_SHORT).show();
            } else {
                task = new DownloadTask(mFileInfo.name, mFileInfo.url, mOnDownloadListener);
                HttpDownloadManager.instance().getDownloadInfos().put(task, mFileInfo);
                HttpDownloadManager.instance().requestDownload(task);
            }
        }
    }
    
    private void deleteCureentFile() {
        // Allows only one confirmation dialog at a time.
        if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK);
        b.setTitle(R.string.delete_dlg_title);
        b.setMessage(R.string.delete_dlg_msg);
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The delete work is posted to mHandler and runs after the dialog is dismissed.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.VISIBLE);
                        // A remote delete registers for the camera's response and clears
                        // mDeleteRespone before sending, so the answer handler and the timeout
                        // handler both find the right state.
                        if(mRemote){
                            RemoteCameraConnectManager.instance().addOnRemoteFileListChange(PhotoActivity.this);
                            mDeleteRespone = false;
                            doDeleteRemoteFile();
                        } else {
                            // A local delete uses the intent URI's path, not mFilePath, and
                            // finishes the activity on success.
                            String path = mIntentUri.getPath();
                            File file = new File(path);
                            boolean isSuccess = delFile(file);
                            if(isSuccess){
                                Toast.makeText(mContext,getString(R.string.tip_delete_success),Toast.LENGTH_SHORT).show();
                                mProgressBar.setVisibility(View.INVISIBLE);
                                finish();
                            }else{
                                Toast.makeText(mContext,getString(R.string.tip_delete_fail),Toast.LENGTH_SHORT).show();
                                mProgressBar.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });
                mDeleteDialog.dismiss();
            }
        });
        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDeleteDialog.dismiss();
            }
        });
        mDeleteDialog = b.create();
        mDeleteDialog.show();
    }
    
    /**
     * Returns true when delete succeeds or the file does not exist, and false when delete fails or
     * throws.
     */
    private boolean delFile(File file) {
        boolean result = true;
        try {
            if (file.exists()) {
                result = file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
    
    /**
     * Sends {"action":"deletefiles","list":[{"filename":name}]} over the web socket and starts the
     * 20-second timeout; the answer comes back through onDeleteFileResponse.
     */
    private void doDeleteRemoteFile(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject reqJSON = new JSONObject();
                    reqJSON.put("action", "deletefiles");
                    JSONArray array = new JSONArray();
                    
                    JSONObject file = new JSONObject();
                    file.put("filename", mCurrentName);
                    array.put(file);
                    
                    reqJSON.put("list", array);
                    if (HttpRequestManager.instance() != null) {
                        Log.d(TAG,"doDeleteFile() send " + reqJSON.toString());
                        HttpRequestManager.instance().requestWebSocket(reqJSON.toString());
                    }
                    // Removing before sending keeps a single pending timeout per delete.
                    mHandler.removeMessages(MSG_DELETE_FILE_FINISH_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(MSG_DELETE_FILE_FINISH_TIMEOUT,20 * 1000);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Listener callback for a delete result. ret is carried in arg1 to the MSG_DELETE_FILE_FINISH
     * handler on the UI thread.
     */
    @Override
    public void onDeleteFileResponse(int ret) {
        Log.d(TAG,"onDeleteFileResponse() ret=" + ret);
        Message msg = new Message();
        msg.what = MSG_DELETE_FILE_FINISH;
        msg.arg1 = ret;
        msg.obj = ret;
        mHandler.sendMessage(msg);
    }

    /**
     * List changes are ignored; this listener is registered only to receive delete responses.
     */
    @Override
    public void onRemoteFileListChange(int sdcardStatus, List<FileInfo> fileInfos) {

    }
}
