/*
 * Runs the camera page of a pager. Discovery callbacks and port connection events decide whether
 * the connect pages or the live preview are shown. The UI work that follows is serialized through
 * one Handler by its message codes. The shutter, record, time-lapse and live buttons, the volume
 * keys and the countdown lead into takePicture, toggleRecord, toggleLapse or the live platform
 * popup. A recording goes either to the camera's SD card or to a phone-side FlexibleRecorder fed
 * by onVideoDataCallback. A photo is finished either by a timed progress animation or by
 * downloading it, tagging it and deleting the camera copy. The static mCurVPaiDevice is the shared
 * state these paths read, and clearing mOldResolution makes the next startPreview resend the
 * resolution.
 */
package com.privaria.camera;
import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.pelvevan.vpai.R;
import com.pelvevan.vpailib.mediarecorder.JpegInsertTag;
import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.RecorderStatusListener;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.Config;
import com.privaria.FeatureFlags;
import com.privaria.VPaiApplication;
import com.privaria.VPaiMainView;
import com.privaria.VrPlayer.VideoView;
import com.privaria.camera.adapter.BeautyAdapter;
import com.privaria.camera.adapter.FilterAdapter;
import com.privaria.camera.adapter.ModeAdapter;
import com.privaria.camera.animation.FadeAnimation;
import com.privaria.camera.animation.VerticalBgFadeAnimation;
import com.privaria.common.ThumbnailCacheManager;
import com.privaria.common.util.FileMediaType;
import com.privaria.device.DeviceInfo;
import com.privaria.device.DeviceMessage.DeviceMessageCallback;
import com.privaria.device.DeviceMessage.DeviceMessageResult;
import com.privaria.device.DeviceMessage.TakePictureResult;
import com.privaria.device.DeviceMessage;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.device.VPaiDeviceConnectionListener;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.FileScanner;
import com.privaria.gallery.PhotoActivity;
import com.privaria.gallery.RemoteFileActivity;
import com.privaria.gallery.VideoActivity;
import com.privaria.util.DownloadTask;
import com.privaria.util.HttpDownloadManager;
import com.privaria.util.NetworkListener;
import com.privaria.util.OTGSupportPhoneManager;
import com.privaria.util.SoundPoolUtil;
import com.privaria.util.UIUtils;
import com.privaria.util.Util;
import com.privaria.util.VPaiPicasso;
import com.privaria.util.WifiHideAPI;
import com.privaria.widget.ConnectViewPager;
import com.privaria.widget.DisplayModeSwitcher;
import com.privaria.widget.DownloadProgressView;
import com.privaria.widget.HorizontalImageText;
import com.privaria.widget.IPagerView;
import com.privaria.widget.VPaiDialog;
import com.privaria.youtube.YouTubeLiveHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Main UI for camera control
 */
/**
 * Hosts the camera screen: a connect pager with a tab indicator while no preview is shown, and the
 * live video with its control bar, display-mode, interactive-mode, filter and beauty pickers once
 * a preview is shown.
 *
 * Pager page that drives the camera preview, local or on-device recording, time-lapse and still
 * capture for the current device. It also receives player errors, clicks, gestures, device
 * replies, media-port events, connection events and the loaded thumbnail as a Picasso Target.
 */
public class CameraControlView extends IPagerView implements MediaPlayer.OnErrorListener, View.OnClickListener, Target, IGestureListener,
        DeviceMessage.DeviceMessageCallback, MediaPortListener,VPaiDeviceConnectionListener {

    private static final String TAG = "Vpai_CameraControlView";
    public static final String CLOUD_GALLERY_KEY = "cloud_gallery_key";

    /**
     * Request code for the system Wi-Fi settings screen opened from the connect pager.
     * onActivityResult matches it as the literal 1. On a cancel result it either warns that Wi-Fi
     * is still off, or restarts discovery on the connect pages with a fresh 20-second timeout.
     */
    public static final int REQUEST_CODE_OPEN_WIFI = 1;
    /**
     * Carries the text built by printError in msg.obj. The handler shows it, sets mRecordStatus
     * back to 0, and restores the mode button and full controls when a recording had been running.
     */
    public static final int MSG_CODE_ERROR = 1000;
    /**
     * Connect timeout, queued 20 s after discovery starts or after the Wi-Fi screen returns. It is
     * removed when a device is found, when the user cancels Wi-Fi, and by any removal of
     * MSG_DELAY_TRY_RESTART_VIDEO, which has the same value.
     */
    public static final int MSG_CODE_TIMEOUT = 1001;
    /**
     * Posted by the discovery callback with the chosen VPaiDevice in msg.obj. Earlier queued
     * copies are removed first, so only the newest device is handled.
     */
    public static final int MSG_CODE_FOUND_DEVICE = 1002;
    /**
     * The handler shows record_ok, marks a capture as done (mHasClicked) and restores the current
     * mode's button and the full control bar.
     */
    public static final int MSG_CODE_STOP_RECORD = 1004;
    /**
     * Recording tick. arg1 holds the elapsed seconds. The handler redraws the red-dot status text
     * and, once per new minute, checks free space, file size and battery for a phone-side
     * recording.
     */
    public static final int MSG_CODE_START_RECORD = 1005;
    public static final int MSG_CODE_MEDIA_CONNECTED = 1006;
    public static final int MSG_CODE_MEDIA_DISCONNECTED = 1007;
    /**
     * Starts or continues the battery-icon loop. Each handled message queues the next one
     * MSG_REFRESH_BATTERY_TIME later while a non-USB device stays control-connected.
     */
    public static final int MSG_REFRESH_BATTERY = 1008;
    public static final int MSG_CODE_STOP_PREVIEW = 1009;
    /**
     * Fades out the player-mode bar. showPlayerModeView queues it 6000 ms after the bar is shown,
     * and repeated showing replaces the earlier one.
     */
    public static final int MSG_HIDE_PLAYERMODE_VIEW = 1011;
    /**
     * Also reached through MSG_TAKE_PICTURE_TIMEOUT, which has the same value 1012. It hides the
     * capture progress view and re-enables the record button, and it re-queues itself every second
     * while the page is inactive.
     */
    public static final int MSG_CODE_TAKEPIC_TIMEOUT = 1012;
    /**
     * Same value as MSG_UPDATE_CAPTURE_PROGRESS (1013). It is a self-repeating step that moves the
     * visible capture progress bar forward by one, so the bar keeps moving while the camera is
     * still working.
     */
    public static final int MSG_CODE_TAKING_PICTURE_WORKAROUND = 1013;
    /**
     * Same value as MSG_HIDE_CONTROL_VIEW (1015), which toggleControlView queues. arg1 1 shows the
     * full control bar with mode carousel and gallery buttons; arg1 0 shows the simplified
     * recording bar.
     */
    public static final int MSG_REFRESH_CONTROL_VIEW = 1015;
    /**
     * Reports loss of the current device to mNetworkListener. The hasMessages checks in
     * onMediaPortDisconnected and onDeviceConnectionChanged keep at most one copy queued when both
     * ports report the loss.
     */
    public static final int MSG_DISCONNECTED = 1017;

    /**
     * Shows a toast naming the fallback size "1920x960" after onError has lowered the stored
     * resolution.
     */
    public static final int MSG_CHANGE_CAMERA_RESOLUTION = 1010;
    /**
     * Same value as MSG_STOP_BUFFERING_INFO (1016), which startPreview queues one second after the
     * device accepts startPreview. The handler then hides the progress bar and sets the
     * orientation for the device type.
     */
    public static final int MSG_CODE_PREVIEW_STARTED = 1016;
    /**
     * Milliseconds between battery refreshes, so the icon updates every 10 s while the loop runs.
     */
    private static final int MSG_REFRESH_BATTERY_TIME = 10000;
    /**
     * Same value as MSG_UPDATE_CAPTURE_PROGRESS_AGAIN (1014). Sending it finishes the capture bar
     * in steps of 30, then reports the photo as taken and re-enables the controls through
     * MSG_CODE_TAKEPIC_TIMEOUT.
     */
    public static final int MSG_CODE_TAKE_PICTURE_END_WORKAROUND = 1014;
    /**
     * Preference key for the stored touch/motion mode. The code reads and writes the same key as a
     * literal, with 3 (both on) as the default.
     */
    public final static String PLAYER_INTERACTIVE_MODE="player_interactive_mode";

    /**
     * Same value as MSG_CODE_TIMEOUT (1001), so removing it in the startPreview reply also drops
     * any pending connect timeout.
     */
    private static final int MSG_DELAY_TRY_RESTART_VIDEO = 1001;
    // timeout after which the capture controls are restored
    private static final int MSG_TAKE_PICTURE_TIMEOUT = 1012;
    /**
     * Same value as MSG_CODE_TAKING_PICTURE_WORKAROUND (1013). takePicture and takePicOnMsgResult
     * send it to start the slow progress climb.
     */
    private static final int MSG_UPDATE_CAPTURE_PROGRESS = 1013;
    /**
     * Same value as MSG_CODE_TAKE_PICTURE_END_WORKAROUND (1014). Sending it finishes the progress
     * bar quickly in steps of 30.
     */
    private static final int MSG_UPDATE_CAPTURE_PROGRESS_AGAIN = 1014;
    /**
     * Same value as MSG_REFRESH_CONTROL_VIEW (1015). toggleControlView queues it, and the
     * handler's MSG_REFRESH_CONTROL_VIEW case does the work.
     */
    private static final int MSG_HIDE_CONTROL_VIEW = 1015;
    /**
     * Same value as MSG_CODE_PREVIEW_STARTED (1016), so its delayed send ends the buffering state
     * through that case.
     */
    private static final int MSG_STOP_BUFFERING_INFO = 1016;
    /**
     * Free space needed before a phone recording may start: 300,000,000 bytes, counted in decimal.
     * The recording tick stops a running recording below the same threshold, written there as the
     * literal 300000000L.
     */
    private static final long MINIMUM_AVAILABLE_STORAGE = 300 * 1000 * 1000;

    /**
     * Equals the 1000 ms period that startLiveTimer passes as a literal. Each LiveTimerTask tick
     * adds one second to the live clock shown in the status text.
     */
    private static final int LIVE_TIMER_INTERVAL = 1000;

    /**
     * Request code shared by the live-stream setup activities. onActivityResult reads the
     * broadcast extras when one of them returns RESULT_OK under the literal 2001.
     */
    private static final int REQUEST_CODE_REQUEST_LIVESTREAM = 2001;


    /**
     * Values for mRecordStatus. The code compares against the literals 0 and 2, and isRecording
     * treats 2 as recording for devices that are not USB.
     */
    private static final int RECORD_STATUS_NOT_START = 0;
    private static final int RECORD_STATUS_STARTING = 1;
    private static final int RECORD_STATUS_STARTED = 2;


    private static final int FILTER_MODE_AUTO = 0;

    /**
     * Values for mCameraMode. They are also the ModeAdapter positions and the switch cases in
     * onClick, showCDAnimation, onKeyDown and MSG_REFRESH_CONTROL_VIEW.
     */
    private static final int CAMERA_MODE_LAPSE = 0;
    private static final int CAMERA_MODE_VIDEO = 1;
    private static final int CAMERA_MODE_PHOTO = 2;
    private static final int CAMERA_MODE_LIVE = 3;

    /**
     * Refreshed from mCurVPaiDevice.isUSBDevice() on connect, on media port activation and on
     * preview start; cleared on media port loss.
     */
    boolean mIsUSBCamera = false;
    /**
     * True after a recording or photo finishes on the connected camera. btn_recent opens the
     * SD-card copy only while it is set, and it is cleared whenever the SD album icon is hidden or
     * a new media link comes up.
     */
    private boolean mHasClicked = false;
    /**
     * Root of the bottom control bar. It also anchors the live platform popup and is hidden in
     * full screen.
     */
    public ViewGroup mControlview;
    private View mPreviewView;
    private VideoView mCameraView;
    private RelativeLayout mActionBarView;
    private RelativeLayout mCameraTopView;
    private CircleTabView mCircleTabView;
    private TextView mCDAnimateView;
    private RecyclerView mCameraModeView;
    private ImageView mBatteryView;
    private TextView mRecordStatusText;
    private ImageView mSettingView;
    private LinearLayout mPickerBack;
    private ImageView mVR180Switch;
    private CircleImageView mButtonRecent;
    private ImageView mButtonTakePicture;
    private ImageView mButtonRecord;
    private ImageView mCameraSdAlbumView;


    private GridView mBeautyView;
    private FilterPickView mFilterPicker;
    private FilterAdapter mFilterPickerAdapter;
    private BeautyAdapter mBeautyModeAdapter;
    /* ModePicker */
    private ModeAdapter mCameraModeAdapter;
    private RelativeLayout mBeautyPicker;
    private FileInfo mFirstFile = null;
    private VerticalBgFadeAnimation mControlBgFadeAnimation;
    private FadeAnimation mFadeInAnimation;
    private FadeAnimation mFadeOutAnimation;
    private PopupWindow mCountdownPopupWindow;
    private ImageView mCountdownIcon;
    private TextView mCountdownText;
    private View mLiveView;
    private View mPlayerModeView;
    /**
     * Holds one of RECORD_STATUS_*. The start callbacks set it to 2; it returns to 0 on stop, on
     * error, on media port loss, or when a local start is refused.
     */
    private int mRecordStatus = 0;
    private int mCameraMode = 2;       // 0 缩时拍摄 1 视频录制 2 拍照 3 直播
    /**
     * Countdown length in seconds picked in the countdown menu: 0 (off), 5 or 10. It persists
     * across shots until the menu changes it.
     */
    private int mCountdownDelay;
    /**
     * Seconds of the countdown in progress. Nonzero means a countdown is running. stopCountdown
     * sets it back to 0, which also stops the animation chain in showCDAnimation.
     */
    private int mCountdownNum;
    private int mRecordTime = 0;
    /**
     * True between onActivate and onDeactivate. It gates UI work such as the progress popup,
     * feeding frames to the player and the battery icon.
     */
    private boolean mActivate = false;
    /**
     * Set when the user cancels Wi-Fi on the connect page and passed to showConnectContent. While
     * it is set, discovery does not connect a Wi-Fi camera. It is cleared when Wi-Fi settings open
     * or the media port drops.
     */
    private boolean mCancelWifiConnection = false;

    /**
     * Encoder settings kept as named values. toggleLocalRecord and startLiveStream pass the same
     * numbers as literals: 25 fps, 4 * 1024 * 1024 = 4194304 bit rate, 48000 Hz and 60 * 1000
     * audio rate.
     */
    private final int VIDEO_FPS_CONSTANT = 25;
    private final int VIDEO_BITRATE_CONSTANT = 4194304;
    private final String VIDEO_MIME = "video/avc";
    private final int AUDIO_CHANNELS = 2;
    private final int AUDIO_SAMPLERATE = 48000;
    private final int AUDIO_BITRATE = 60000;
    private final String AUDIO_MIME = "audio/mp4a-latm";


    /**
     * The .tmp file the phone recorder writes (recordFileName plus ".tmp"). The recording tick
     * reads its length to enforce the size limit. It is null when no phone recording runs.
     */
    private File mRecordingFile = null;
    private String recordFileName;


    /**
     * Control bar height minus action bar height, in pixels. It is passed as the vertical render
     * offset of the video outside full screen and replaced by 0 in full screen.
     */
    private int mControlViewHeight;

    private boolean mIsFullScreen = false;

    /**
     * True while the simplified recording bar is shown. It blocks mode swipes and the player-mode
     * toggle on tap, and MSG_REFRESH_CONTROL_VIEW uses it to pick the background fade.
     */
    private boolean mControlSimpled = false;

    private DisplayModeSwitcher mDisplayModeSwitcher;
    private HorizontalImageText mInteractiveModeMotionView;
    private HorizontalImageText mInteractiveModeTouchView;
    private ImageView mFullScreenView;

    /**
     * Index 0 is the panorama/projection button, 1 the VR button and 2 the VR180 entry. Only the
     * first two get click listeners in initView.
     */
    private HorizontalImageText[] mDisplayModeViews = new HorizontalImageText[3];
    private DownloadProgressView mDownloadProgressView;


    /**
     * Set by onTakingPicture when the camera confirms the shutter. takePicOnMsgResult does not
     * show the progress popup a second time while it is set, then clears it for the next shot.
     */
    private boolean mHasTakingPicktureCmd = false;

    private VPaiMainView mMainView;
    private Activity mMainActivity;

    private NetworkListener mNetworkListener;
    /**
     * Makes initNetworkListener run its setup once. It also decides whether initView starts on the
     * connect pages.
     */
    private boolean mDeviceDiscoveryInit = false;

    private ConnectViewPager  mConnectView;

    private @SuppressWarnings("MissingPermission")
    LocationManager mLocationManager;

    /**
     * Local live encoder for USB devices. It is non-null only while the USB path of
     * startLiveStream is streaming, and onDeactivate keeps the preview running while it exists.
     */
    private LiveStreamer mStreamer = null;

    /**
     * Scanner reused for the recent button. It is created by whichever comes first of
     * MSG_REFRESH_CONTROL_VIEW, onMediaPortConnectted or the recorder's onStop. The device's
     * filelist reply is also passed through it.
     */
    private FileScanner  mFileScanner;


    /**
     * Phone-side recorder. It is non-null exactly while a video or time-lapse recording runs on
     * the phone, and several paths treat that as recording.
     */
    private FlexibleRecorder mRecorder = null;
    private Object mRecorderObjLock = new Object();


    /**
     * 1 while a time-lapse phone recording runs, 0 otherwise. toggleLapse flips it only after
     * toggleLocalRecord returns 0.
     */
    private int mLapse = 0;
    /**
     * Last resolution startPreview sent to the device, as "WxH". Setting it to "" makes the next
     * startPreview send setResolution again.
     */
    private String mOldResolution = "";

    /**
     * Broadcast type from the setup activity's broadcast_publish_type extra. stopLocalLiveStream
     * stops type 1 through YouTubeLiveHelper, ends type 0 with StopLiveStreamEventAsyncTask, and
     * treats type 2 as stopped as soon as the device answers.
     */
    private int mLiveStreamType = 0;
    private String mLiveStreamBroadcastId = null;
    private String mLiveStreamBroadcastTitle = null;
    private long mLiveStreamBroadcastPublishTime = 0L;
    private String mLiveStreamBroadcastWatchUrl = null;
    /**
     * True while a broadcast is live. It routes preview changes to showLiveStreamContent and lets
     * onVideoDataCallback feed mStreamer.
     */
    private boolean mLiveStreamBroadcastLiving = false;

    private Timer mLiveTimer;
    /**
     * Checked by LiveTimerTask, so a tick already running when the timer is cancelled does not
     * update the clock.
     */
    private boolean mCancelLiveTimer = false;

    private PopupWindow mLiveStreamPlatformPopupWindow;
    private View mLiveStreamPlatformPopupWindowParentView;
    private ProgressDialog mProgressDialog = null;
    private AlertDialog mShowliveDlg = null;

    /**
     * Toggled by the VR180 button. It adds "_V3D" to the next phone recording's name and is passed
     * to photo downloads.
     */
    private boolean mIs180VrOn = false;

    /**
     * mIsVolumeKeyDown blocks key repeat until onKeyUp, and mKeyDownTime enforces at least 200 ms
     * between accepted volume-key presses.
     */
    private boolean mIsVolumeKeyDown = false;
    private long mKeyDownTime = 0L;


    /**
     * 20000 ms, the connect timeout that onActivityResult and initNetworkListener pass as
     * literals.
     */
    private static final int MESSAGE_TIMEOUT = 20000;
    /**
     * Local folder scanned for the recent button and used for free-space checks.
     */
    private static final String CAMERA_PATH = Config.cameraDirectory;




    /**
     * False while the countdown animation runs. MSG_REFRESH_CONTROL_VIEW then leaves the record
     * button image alone, so the countdown image stays.
     */
    private boolean mAnimationEnded = true;
    /**
     * True when the photo resolution is one of the two high sizes in takePicture. Progress is then
     * shown before the camera replies, and an error reply finishes the bar before the error shows.
     */
    private boolean mTakePicHighQuality = false;
    /**
     * Set for VTP recordings at 3840x1920 or 2880x1440. The recording tick stops such a recording
     * at 600 s and clears the flag.
     */
    private boolean mIs4kRecording = false;
    /**
     * Set when a recording is stopped automatically, by the 600-second limit or by the 4K fallback
     * in onError; the recorder's onStop then skips the record_ok toast. It is cleared before a VTP
     * recording changes resolution.
     */
    private boolean mStopRecordAuto = false;

    /**
     * Last minute in which the recording tick checked storage and battery. It is -1 after a phone
     * recording starts or stops, so the check also runs at second 0.
     */
    private int mCheckStorageTime = 0;


    /**
     * Static, so one device reference is shared by every instance of this view and outlives any
     * single one; assigning it here changes it for all.
     *
     * Static, so the current device outlives and is shared across instances of this view.
     *
     * Static, so every instance and getDevice() share one current device.
     *
     * Shared by every instance. Several handlers check it for null before asking whether the
     * device is USB.
     *
     * Static, so every instance shares one current device. Settings and the SD album receive it
     * through their own static fields rather than through the intent.
     *
     * Static, so the current device is shared by every instance of this view.
     *
     * Static, so every instance of this view shares one current device. Most paths check it for
     * null before use.
     *
     * Static, so every instance shares it. A null value means no device, and the public
     * live-stream methods then return -1.
     */
    static VPaiDevice mCurVPaiDevice = null;

    /**
     * Path or file URI of the last local file whose thumbnail was requested for the recent button.
     * A repeat of the same path is skipped, which avoids replaying the grow animation on every
     * control refresh.
     */
    private String loadLocalThumbnailUrl;
    private Button   mLiveHistoryBtn;
    private Button   mLiveShareBtn;


    /**
     * Receives live-stream status codes, either from the local LiveStreamer through mMyLiveCb or
     * from the camera through onLivestreamStatusCallback.
     */
    public interface OnLiveStreamStatusCallback {
        public void onLiveStreamStatusChanged(int status);
    }


    private OnLiveStreamStatusCallback mOnLiveStreamStatusCallback;

    /**
     * Sends new fixes to the camera through updateLocationInfo. onActivate registers it and
     * onDeactivate removes it.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            // A newly enabled provider supplies its last known fix right away.
            // getLastKnownLocation throws SecurityException without location permission, which is
            // only logged.
            try {
                Location lastKnownLocation = mLocationManager.getLastKnownLocation(provider);
                updateLocationInfo(lastKnownLocation);
            } catch (SecurityException e) {
                Log.e(TAG, "getLastKnownLocation SecurityException: ", e);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            updateLocationInfo(location);
        }
    };

    /**
     * Callbacks from the ports, the recorder and the download manager hand their UI work to this
     * Handler, which is bound to the looper of the thread that constructs the view. Several
     * private message constants share values with public ones, so one case can serve two names.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // MSG_CODE_FOUND_DEVICE: connect to the newly found device
                case MSG_CODE_FOUND_DEVICE: {
                    Log.i(TAG, "MSG_CODE_FOUND_DEVICE, mActivate:" + mActivate);

                    // A found device cancels the pending connect timeout, so the view does not
                    // fall back to the connect pages while connecting.
                    mHandler.removeMessages(MSG_CODE_TIMEOUT);
                    // During a live broadcast only the live content is shown, and the found device
                    // is not taken over in this branch.
                    if (mLiveStreamBroadcastLiving) {
                        Log.d(TAG, "mLiveStreamBroadcastLiving:" + mLiveStreamBroadcastLiving);
                        showLiveStreamContent();
                    } else {
                        // The progress bar stays visible until MSG_CODE_PREVIEW_STARTED reports the
                        // stream is shown.
                        mCameraView.mProgressBar.setVisibility(View.VISIBLE);

                        // The preview layout is shown before the device is known to be connected.
                        // The progress bar stays until frames or the preview reply arrive.
                        showPreviewContent();

                        // The device comes from msg.obj as posted by the discovery callback. It
                        // becomes the static device shared by all instances and read by
                        // getDevice().
                        mCurVPaiDevice = (VPaiDevice) msg.obj;
                        // The SD album icon follows the card. Without a card mHasClicked is
                        // cleared, so btn_recent falls back to local files.
                        if (mCurVPaiDevice.hasSDCard()) {
                            mCameraSdAlbumView.setVisibility(View.VISIBLE);
                        } else {
                            mCameraSdAlbumView.setVisibility(View.GONE);
                            mHasClicked = false;
                        }
                        // Connecting needs init() to have supplied mMainView and the page to be
                        // active. Otherwise onActivate connects mCurVPaiDevice later when its
                        // needConnect() returns true.
                        if (mMainView != null && mActivate) {
                            RemoteCameraConnectManager.instance().connectCurDevice(mCurVPaiDevice, true,
                                    CameraControlView.this, CameraControlView.this);
                            mIsUSBCamera = mCurVPaiDevice.isUSBDevice();

                            if (mIsUSBCamera) {
                                // USB devices get first page 0 and hide the full-screen button.
                                // Other devices get page 1. The timeout toast under
                                // MSG_CODE_TIMEOUT only appears while page 1 is the current item.
                                mConnectView.saveFirstPage(0);
                                mFullScreenView.setVisibility(View.INVISIBLE);
                            } else {
                                mConnectView.saveFirstPage(1);
                                mFullScreenView.setVisibility(View.VISIBLE);
                            }

                            // The VR180 switch is shown only when Config reports 180 support; this
                            // branch does not hide it.
                            if (Config.getInstance().isSupport180()) {
                                mVR180Switch.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                }
                case MSG_CODE_TIMEOUT:
                    Log.i(TAG, "MSG_CODE_TIMEOUT");
                    // This is the reverse of the found-device case. A timeout throws away any
                    // queued MSG_CODE_FOUND_DEVICE, so a device reported just before the timeout is
                    // not connected after the view has already switched to no-preview.
                    mHandler.removeMessages(MSG_CODE_FOUND_DEVICE);
                    if (mConnectView.getCurrentItem() == 1) {
                        VPaiApplication.showToast(R.string.connect_timeout);
                    }

                    // The timeout leaves the connect pages showing, with their content chosen by
                    // the Wi-Fi state.
                    showNoPreviewContent();
                    break;

                case MSG_CODE_MEDIA_CONNECTED:
                    Log.d(TAG, "MSG_CODE_MEDIA_CONNECTED");
                    // The media stream is up but no frame has been shown yet.
                    // MSG_CODE_PREVIEW_STARTED or the startPreview reply hides the bar again.
                    mCameraView.mProgressBar.setVisibility(View.VISIBLE);
                    break;

                case MSG_CODE_ERROR: {
                    String errinfo = (String) msg.obj;
                    Log.d(TAG, "MSG_CODE_ERROR: " + errinfo);
                    // The mode button and full controls are restored only if a recording had been
                    // running (status 2). Any error, including a failed shutter or download, then
                    // resets the status to idle.
                    if (mRecordStatus == 2) {
                        setCameraMode(mCameraMode);
                        toggleControlView(true);
                    }
                    mRecordStatus = 0;
                    VPaiApplication.toast.show(errinfo);
                    break;
                }
                // record completed
                case MSG_CODE_STOP_RECORD: {
                    VPaiApplication.showToast(R.string.record_ok);
                    mHasClicked = true;
                    setCameraMode(mCameraMode);
                    toggleControlView(true);
                    break;
                }

                // record time tick: update the label and check storage, file size, battery and the 4K limit
                case MSG_CODE_START_RECORD: {
                    Log.d(TAG, "recordtime: " + msg.arg1);
                    // Util.secToTime formats the elapsed seconds for the red-dot status text,
                    // which the simplified bar shows while recording.
                    String timeval = Util.secToTime(msg.arg1);
                    mRecordStatusText.setText(Html.fromHtml("<small><font color=#ff0000>\u25cf </font></small>&ensp;"
                            + timeval));

                    synchronized (this ) {
                        // The checks run only for phone recordings. A recording to the camera's
                        // card has neither a recorder nor a .tmp file.
                        if ((mRecorder != null) && (mRecordingFile != null)) {
                            // Example: arg1 = 125 gives mins = 2. With mCheckStorageTime at 1 the
                            // checks run once and mCheckStorageTime becomes 2, so the later ticks
                            // in that minute skip them.
                            int mins = msg.arg1 / 60;
                            if (mins > mCheckStorageTime) {
                                final long spaceleft = Util.getAvailableSpace(Config.cameraDirectory);
                                Log.d(TAG, "file size:" + mRecordingFile.length() + ",max size:1937768448");
                                // Stops when free space falls below 300,000,000 bytes or the .tmp
                                // file reaches the fixed size limit. The toast names which of the
                                // two applied.
                                if ((spaceleft < 300000000L) ||
                                        (mRecordingFile.length() >= 1937768448L)) {
                                    stopLocalRecord();
                                    if (spaceleft < 300000000L) {
                                        VPaiApplication.showToast(R.string.recorder_low_storage);
                                    } else {
                                        VPaiApplication.toast.show("recording stopped because file is too large");
                                    }
                                }

                                // Battery at or below 5% also ends the recording. If storage
                                // already stopped it, stopLocalRecord finds mRecorder null and
                                // does nothing more.
                                int battery_percent = Util.getBatteryLevel( getContext());
                                if (battery_percent <= 5) {
                                    VPaiApplication.showToast(R.string.battery_low_cannot_recorder);
                                    stopLocalRecord();
                                }
                                mCheckStorageTime = mins;
                            }

                            // Example: a 3840x1920 VTP recording that reaches arg1 = 600 is
                            // stopped once. mIs4kRecording is cleared first so later ticks do not
                            // repeat it, and mStopRecordAuto suppresses the record_ok toast in
                            // onStop.
                            if ((mIs4kRecording) &&
                                    (msg.arg1 >= 600)) {
                                mIs4kRecording = false;
                                mStopRecordAuto = true;
                                VPaiApplication.showToast( R.string.record_time_reach_10min_for_4k);
                                stopLocalRecord();
                            }
                        }
                    }
                    break;
                }
                case MSG_CODE_MEDIA_DISCONNECTED: {
                    // Losing the media stream hides the battery and the top panels and returns to
                    // the connect pages. Any countdown is cancelled so it cannot fire against a
                    // missing stream.
                    mBatteryView.setVisibility(View.INVISIBLE);
                    dismissControlTopView();
                    showNoPreviewContent();
                    stopCountdown();
                    break;
                }

                // refresh the battery icon every 10 seconds
                case MSG_REFRESH_BATTERY: {
                    // Removing any queued refresh first keeps a single 10-second loop alive no
                    // matter how often MSG_REFRESH_BATTERY is posted. The loop ends, and the icon
                    // is hidden, once the device is USB, gone or no longer control-connected.
                    mHandler.removeMessages(MSG_REFRESH_BATTERY);
                    // The icon is updated only while the page is active and the control port is
                    // connected. checkCameraConnected(true, false) does not require the media
                    // port.
                    if ((mCurVPaiDevice != null) && mCurVPaiDevice.isCtrlConnect()) {
                        boolean controlConnected = checkCameraConnected(true, false);
                        if (controlConnected && mActivate) {
                            DeviceInfo deviceInfo = mCurVPaiDevice.mDeviceInfo;
                            if (deviceInfo != null) {
                                // externalpower 1 or 2 shows the adapter icon. 0 maps the
                                // remaining battery to one of four icons in steps of 25. Other
                                // values leave the icon as it was.
                                switch (deviceInfo.externalpower) {
                                    case 1:
                                    case 2: {
                                        mBatteryView.setImageResource(R.drawable.battery_adp);
                                        break;
                                    }
                                    case 0: {
                                        // Example: remainbattery 60 gives level 2 (battery2), 24
                                        // gives level 0 (battery0), and 100 gives level 4, which
                                        // falls into the last branch (battery3).
                                        int level = (deviceInfo.remainbattery / 25);
                                        if (level <= 0) {
                                            mBatteryView.setImageResource(R.drawable.battery0);
                                        } else if (level <= 1) {
                                            mBatteryView.setImageResource(R.drawable.battery1);
                                        } else if (level <= 2) {
                                            mBatteryView.setImageResource(R.drawable.battery2);
                                        } else if (level >= 3) {
                                            mBatteryView.setImageResource(R.drawable.battery3);
                                        }
                                        break;
                                    }
                                }
                                Log.d(TAG, "refresh externalpower=" + deviceInfo.externalpower + ",battery=" + deviceInfo.remainbattery);
                            }

                            // The icon stays hidden in full screen, and USB devices do not get it
                            // here.
                            if (!mIsFullScreen) {
                                if ((mCurVPaiDevice != null) && !mCurVPaiDevice.isUSBDevice()) {
                                    mBatteryView.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        if ((mCurVPaiDevice != null) && !mCurVPaiDevice.isUSBDevice()) {
                            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_BATTERY, MSG_REFRESH_BATTERY_TIME);
                        } else {
                            mBatteryView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        mBatteryView.setVisibility(View.INVISIBLE);
                        Log.d(TAG, "RemoteCameraConnectManager has destory");
                    }
                    break;
                }

                case MSG_CODE_STOP_PREVIEW: {
                    // While live, the live content stays on screen; otherwise the page goes back
                    // to the connect pages. The countdown is cancelled in both cases.
                    if (mLiveStreamBroadcastLiving) {
                        showLiveStreamContent();
                    } else {
                        showNoPreviewContent();
                    }
                    stopCountdown();
                    break;
                }
                case MSG_CHANGE_CAMERA_RESOLUTION: {
                    String message = getContext().getString(R.string.change_camera_resolution) + "1920x960";
                    VPaiApplication.toast.show(message);
                    break;
                }

                case MSG_HIDE_PLAYERMODE_VIEW: {
                    // Hide control view
                    if (mActivate && (mPlayerModeView != null)) {
                        if (mPlayerModeView.getVisibility() == View.VISIBLE) {
                            mFadeOutAnimation.start(mPlayerModeView);
                            mDisplayModeSwitcher.closePopup();
                        }
                    }
                    mHandler.removeMessages(MSG_HIDE_PLAYERMODE_VIEW);
                    break;
                }
                // dismiss the progress view and enable the record button again
                case MSG_CODE_TAKEPIC_TIMEOUT: {
                    mHandler.removeMessages(MSG_CODE_TAKEPIC_TIMEOUT);
                    // While the page is inactive the message re-queues itself every second, so the
                    // progress view and record button are restored after the user returns.
                    if (mActivate) {
                        if (mDownloadProgressView.getVisibility() == View.VISIBLE) {
                            mDownloadProgressView.setUnVisibility();
                        }
                        mButtonRecord.setEnabled(true);
                        Log.d(TAG, "TakePicture() Timeout to setEnable button");
                    } else {
                        mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKEPIC_TIMEOUT, 1000);
                    }
                    break;
                }
                case MSG_CODE_TAKING_PICTURE_WORKAROUND: {
                    // Runs only while the progress view is visible. Each step adds 1 and waits the
                    // old progress plus 50 ms. Left alone from 0 it reaches 100 after 50 + 51 +
                    // ... + 148 ms, about 9.8 s, close to the 10-second MSG_CODE_TAKEPIC_TIMEOUT.
                    if (mDownloadProgressView.getVisibility() == View.VISIBLE) {
                        int progress = mDownloadProgressView.getProgress();
                        if (progress < 100) {
                            mDownloadProgressView.setProgress(progress+1);
                            mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKING_PICTURE_WORKAROUND, progress+50);
                        }
                    }
                    break;
                }
                case MSG_CODE_TAKE_PICTURE_END_WORKAROUND: {
                    // Each step adds 30 every 100 ms. Starting from 0 it shows 30, 60 and 90; the
                    // fourth step reaches 120, which is clamped to 100 and finishes. Finishing
                    // posts MSG_CODE_TAKEPIC_TIMEOUT to hide the view and re-enable the record
                    // button.
                    mHandler.removeMessages(MSG_CODE_TAKE_PICTURE_END_WORKAROUND);
                    int progress = mDownloadProgressView.getProgress();
                    progress = progress + 30;
                    if (progress > 100) {
                        mDownloadProgressView.setProgress(100);
                        mHandler.sendEmptyMessage(MSG_CODE_TAKEPIC_TIMEOUT);
                        VPaiApplication.showToast(R.string.takepic_ok);
                        mButtonRecent.setClickable(true);
                        mHasClicked = true;
                    } else {
                        mDownloadProgressView.setProgress(progress);
                        mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKE_PICTURE_END_WORKAROUND, 100);
                    }
                    break;
                }
                case MSG_CODE_PREVIEW_STARTED: {
                    // The orientation follows the device type unless full screen has already
                    // forced landscape. The video view is made visible and its progress bar hidden
                    // only when a device is set.
                    if (mCurVPaiDevice != null) {
                        mIsUSBCamera = mCurVPaiDevice.isUSBDevice();
                        if (!mIsFullScreen) {
                            Config.getInstance().setLandscape(mMainActivity, mIsUSBCamera);
                        }
                        mCameraView.setVisibility(View.VISIBLE);
                        mCameraView.mProgressBar.setVisibility(View.GONE);
                    }
                    break;
                }
                // arg1 == 1 shows the full controls, arg1 == 0 the simplified ones
                case MSG_REFRESH_CONTROL_VIEW: {
                    Log.d(TAG, "## MSG_REFRESH_CONTROL_VIEW   " + msg.arg1);
                    // arg1 0 marks the simplified bar. The flag also blocks mode swipes and the
                    // player-mode toggle.
                    mControlSimpled = (msg.arg1 == 0);
                    if (msg.arg1 == 1) {
                        mCameraModeView.setVisibility(View.VISIBLE);
                        if (FeatureFlags.localGalleryEnabled) {
                            mButtonRecent.setVisibility(View.VISIBLE);
                        }
                        if (mCurVPaiDevice != null) {
                            if (mCurVPaiDevice.hasSDCard()) {
                                mCameraSdAlbumView.setVisibility(View.VISIBLE);
                            } else {
                                mCameraSdAlbumView.setVisibility(View.GONE);
                                mHasClicked = false;
                            }
                        }

                        // The phone's camera folder feeds the recent button only when the camera
                        // has no usable SD card. With a card, requestSDFile asks the camera for
                        // its list instead.
                        if (FeatureFlags.localGalleryEnabled && !checkHasSDCard()) {
                            // Created once and reused. onMediaPortConnectted or the recorder's
                            // onStop may already have created one with their own callbacks, in
                            // which case that one is reused.
                            if (mFileScanner == null) {
                                mFileScanner = new FileScanner() {

                                    @Override
                                    public void onResult(int client, String path,
                                            ArrayList<FileInfo> fInfos) {

                                        mFileScanner.generateHeaderId(fInfos);
                                    }

                                    @Override
                                    public void onResultList(List<FileInfo> fInfos) {
                                        if (fInfos != null && fInfos.size() > 0) {

                                            // The first list entry is the file that the recent
                                            // button shows and opens.
                                            mFirstFile = fInfos.get(0);
                                            // fileType 2 is handled as a video, with its thumbnail
                                            // from ThumbnailCacheManager. Anything else is treated
                                            // as a photo and loaded by Picasso.
                                            if (mFirstFile.fileType == 2) {
                                                String videoPath = mFirstFile.getFullPath();
                                                // Stops early when the same path was already
                                                // requested, so repeated control-bar refreshes do
                                                // not restart the thumbnail work or its animation.
                                                if (TextUtils.isEmpty(loadLocalThumbnailUrl)) {
                                                    loadLocalThumbnailUrl = videoPath;
                                                } else {
                                                    if (loadLocalThumbnailUrl.equals(
                                                            videoPath)) {
                                                        return;
                                                    }
                                                    loadLocalThumbnailUrl = videoPath;
                                                }
                                                Log.d(TAG, " mFileScanner() video Path=" + videoPath + "...loadLocalThumbnailUrl:" +
                                                        loadLocalThumbnailUrl);
                                                // The listener is added after the request. It
                                                // ignores results for other keys and removes itself
                                                // after the matching one.
                                                ThumbnailCacheManager.instance().getThumbnail(videoPath, videoPath,
                                                        3);
                                                ThumbnailCacheManager
                                                        .instance()
                                                        .addThumbnailCacheListener(
                                                                new ThumbnailCacheManager.ThumbnailCacheListener() {

                                                                    @Override
                                                                    public void onThumbnailCacheDone(
                                                                            String uri, String key,
                                                                            int type, Bitmap bitmap) {
                                                                        Log.d(TAG, " getView() onThumbnailCacheDone" +
                                                                                uri + "..." + key + "..." +
                                                                                type + "..." + bitmap);
                                                                        if (!videoPath.equals(key)) {
                                                                            return;
                                                                        }
                                                                        ThumbnailCacheManager.instance().removeThumbnailCacheListener(this);
                                                                        if (bitmap != null && !bitmap.isRecycled()) {
                                                                            mButtonRecent
                                                                                    .setImageBitmap(bitmap);
                                                                            // Grows the thumbnail from its centre over 500 ms.
                                                                            ScaleAnimation scaleAnimation = new ScaleAnimation(
                                                                                    0.0f, 1.0f, 0.0f, 1.0f,
                                                                                    Animation.RELATIVE_TO_SELF,
                                                                                    0.5f,
                                                                                    Animation.RELATIVE_TO_SELF,
                                                                                    0.5f);
                                                                            scaleAnimation
                                                                                    .setDuration(500);
                                                                            mButtonRecent
                                                                                    .startAnimation(scaleAnimation);
                                                                        }
                                                                    }
                                                                });
                                            } else {
                                                String photoPath = "file://"
                                                        + mFirstFile.getFullPath();
                                                if (TextUtils.isEmpty(loadLocalThumbnailUrl)) {
                                                    loadLocalThumbnailUrl = photoPath;
                                                } else {
                                                    if (loadLocalThumbnailUrl.equals(
                                                            photoPath)) {
                                                        return;
                                                    }
                                                    loadLocalThumbnailUrl = photoPath;
                                                }
                                                Log.d(TAG, " mFileScanner() photo Path=" + photoPath + "...loadLocalThumbnailUrl:" +
                                                        loadLocalThumbnailUrl);
                                                VPaiPicasso.localPicasso(getContext()).load(photoPath)
                                                        .resize(320, 320)
                                                        .centerCrop()
                                                        .into(CameraControlView.this);
                                            }
                                        } else {
                                            // An empty folder clears the recent file and shows the
                                            // placeholder icon; btn_recent then only shows the
                                            // no_file toast.
                                            mFirstFile = null;
                                            mButtonRecent.setImageResource(R.drawable.remotefile);
                                        }

                                    }
                                };
                            }
                            mFileScanner.startScanner(CAMERA_PATH, false);
                        }

                        // The full bar brings back the effect button and hides the recording
                        // status text.
                        mButtonTakePicture.setVisibility(View.VISIBLE);
                        mRecordStatusText.setVisibility(View.INVISIBLE);
                    } else {
                        mCameraModeView.setVisibility(View.INVISIBLE);
                        mButtonRecent.setVisibility(View.INVISIBLE);
                        mButtonTakePicture.setVisibility(View.INVISIBLE);

                        mRecordStatusText.setVisibility(View.VISIBLE);
                        // Entering the simplified bar also closes the player-mode and effect
                        // panels, so nothing covers the recording status.
                        dismissControlTopView();
                    }

                    // The background fade follows the bar change, except in full screen where the
                    // bar is hidden.
                    if (!mIsFullScreen && mControlBgFadeAnimation != null) {
                        mControlBgFadeAnimation.start(mControlSimpled);
                    }
                    if (mCameraModeAdapter != null) {
                        mCameraModeAdapter.showDotView(!mControlSimpled);
                    }

                    // The record button switches between its start and stop images for modes 0, 1
                    // and 3. The photo shutter keeps its image.
                    if (mAnimationEnded) {
                        if (mCameraMode == 1) {
                            mButtonRecord.setImageResource((msg.arg1 == 1) ? R.drawable.btn_start_record : R.drawable.btn_video_stop);
                        } else if (mCameraMode == 0) {
                            mButtonRecord.setImageResource((msg.arg1 == 1) ? R.drawable.btn_mode_lapse : R.drawable.btn_lapse_stop);
                        } else if (mCameraMode == 3) {
                            mButtonRecord.setImageResource((msg.arg1 == 1) ? R.drawable.btn_mode_live : R.drawable.btn_video_stop);
                        }
                    }
                    break;
                }
                // report the current device as disconnected, then repeat once after a second with arg1 == 1
                case MSG_DISCONNECTED: {
                    mHandler.removeMessages(msg.what);
                    // Only a message with arg1 other than 1 reports the disconnect. It queues a
                    // copy with arg1 = 1 one second later. That copy reports nothing; it only
                    // clears pending MSG_DISCONNECTED messages.
                    if (msg.arg1 != 1) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(msg.what, 1, 0), 1000);
                        if (mNetworkListener != null && mCurVPaiDevice != null) {
                            mNetworkListener.onDisconnected(mCurVPaiDevice);
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };

    private NetworkListener.DeviceFoundCallBack mVpaiDiscoveryFoundCallBack = new NetworkListener.DeviceFoundCallBack() {
        @Override
        public void deviceNotify(ArrayList<VPaiDevice> listDevice, boolean isFromOriginal) {
            boolean canOpenCamera = true;
            boolean usb_hotplug_event = false;
            VPaiDevice foundUsbDevice = null;
            for (VPaiDevice v : listDevice) {
                Log.d(TAG, "DeviceFoundCallBack >>>>> deviceNotify: device: " + v);
            }

            // Any USB device in the list makes this a hotplug event. The first one found is used
            // and the Wi-Fi matching is skipped.
            for (VPaiDevice info : listDevice) {
                if (info.isUSBDevice()) {
                    usb_hotplug_event = true;
                    foundUsbDevice = info;
                    Log.d(TAG, "find new usb device:" + foundUsbDevice.toString());
                    break;
                }
            }

            Context context = getContext();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Each discovery notice re-applies the stored interactive mode: 2 leaves motion off, 1
            // leaves touch off, and anything else, including the default 3, keeps both on.
            int interactiveMode = preferences.getInt("player_interactive_mode", 3);
            boolean lockTouch = true;
            boolean lockMotion = true;
            if (interactiveMode == 2) {
                lockMotion = false;
            } else if (interactiveMode == 1) {
                lockTouch = false;
            }
            mInteractiveModeTouchView.setSelect(lockTouch);
            mInteractiveModeMotionView.setSelect(lockMotion);
            updateInteractiveMode(lockTouch, lockMotion);

            if (usb_hotplug_event) {
                // Clearing queued timeout and found messages means only the newest device is
                // handed to the MSG_CODE_FOUND_DEVICE handler.
                if ((foundUsbDevice != null) && foundUsbDevice.needConnect()) {
                    mHandler.removeMessages(MSG_CODE_TIMEOUT);
                    mHandler.removeMessages(MSG_CODE_FOUND_DEVICE);
                    Message message = mHandler.obtainMessage(MSG_CODE_FOUND_DEVICE, foundUsbDevice);
                    mHandler.sendMessage(message);
                }
            } else {
                // A USB camera that is already control- and media-connected keeps priority, so
                // Wi-Fi discovery results are ignored while it stays linked.
                if ((mCurVPaiDevice != null) && mCurVPaiDevice.isUSBDevice()) {
                    if (checkCameraConnected(true, true)) {
                        canOpenCamera = false;   // USB camera has been connected.
                    }
                }

                if (canOpenCamera) {
                    String ssid = null;
                    // While the phone runs a hotspot the SSID is not read, so matching falls back
                    // to the first device with a serial number and name.
                    if (!WifiHideAPI.isWifiApEnabled( getContext())) {   // Try to get SSID when tethering is disabled.
                        ConnectivityManager connectivityManager = (ConnectivityManager) getContext()
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (connectivityManager != null) {
                            NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
                            // With no active network the callback ends without connecting
                            // anything.
                            if (networkinfo == null) {
                                return;
                            }
                            // Example: a quoted extra info made of the stripped prefix and ABC123
                            // loses the prefix, has its quotes turned into spaces and is trimmed
                            // to ABC123. A device whose serialNo contains that text is chosen.
                            ssid = networkinfo.getExtraInfo();
                            if (ssid != null) {
                                ssid = ssid.replace("720vpai-", "");
                                ssid = ssid.replaceAll("\"", " ").trim();
                            }
                        }
                    }

                    VPaiDevice matchedDevice = null;
                    if ((ssid != null) && !ssid.isEmpty()) {   // Search vpai device by SSID.
                        for (VPaiDevice info : listDevice) {
                            if ((info.serialNo == "") || (info.name == "")) continue;

                            Log.d(TAG, "info.serialNo = " + info.serialNo + " info.name = " + info.name);

                            if (info.serialNo.contains(ssid)) {
                                matchedDevice = info;
                                break;
                            }
                        }
                    }

                    if (matchedDevice == null) {   // Fall back to the first device with a serial number and name.
                        for (VPaiDevice info : listDevice) {
                            if ((info.serialNo == "") || (info.name == "")) continue;

                            matchedDevice = info;
                            break;
                        }
                    }

                    // A cancelled Wi-Fi connection, or a device whose needConnect() is false,
                    // leaves the current state alone.
                    if ((matchedDevice != null) && !mCancelWifiConnection &&
                            matchedDevice.needConnect()) {
                        Log.d(TAG, "need open new VPaiDevice:" + matchedDevice);
                        mHandler.removeMessages(MSG_CODE_TIMEOUT);
                        mHandler.removeMessages(MSG_CODE_FOUND_DEVICE);
                        Message message = mHandler.obtainMessage(MSG_CODE_FOUND_DEVICE, matchedDevice);
                        mHandler.sendMessage(message);
                    }
                }
            }
        }
    };

    private DeviceMessage.DeviceMessageCallback mLiveStatusCb = new DeviceMessage.DeviceMessageCallback() {

        @Override
        public void onMessageResult(String msg) {
            try {
                JSONObject jObject = new JSONObject(msg);
                // A missing ret counts as failure (-1) and a missing status as 2, so a reply
                // without those fields selects preview mode. Unparsable JSON is only logged.
                int ret = jObject.optInt("ret", -1);
                int status = jObject.optInt("status", 2);

                if ((ret == 0) && (status != 2)) {
                    Log.d(TAG, " live mode");
                    mLiveStreamBroadcastLiving = true;
                    mLiveStreamBroadcastId = jObject.getString("streamid");
                    mLiveStreamBroadcastTitle = jObject.optString("title", null);
                    try {
                        // A non-numeric publishtime leaves the previous publish time in place.
                        String time = jObject.optString("publishtime", "0");
                        mLiveStreamBroadcastPublishTime = Long.parseLong(time);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    showLiveStreamContent();
                } else {
                    Log.d(TAG, " preview mode");
                    mLiveStreamBroadcastLiving = false;
                    showPreviewContent();
                    startPreview();
                }
            } catch (JSONException e) {
                Log.w(TAG, "onMessage bad json: message = " + msg);
            }

            // In live mode the full control bar shows only while no broadcast is running.
            if (mCameraMode == 3) {
                toggleControlView(!mLiveStreamBroadcastLiving);
            }
        }
    };

    /**
     * Relays status codes from the local LiveStreamer to the registered callback, if there is one.
     */
    private LiveStreamer.StreamerStatusCb mMyLiveCb = new LiveStreamer.StreamerStatusCb() {
        @Override
        public void onLiveStreamStatusChanged(int ret) {
            Log.d(TAG, "StreamerStatusCb:" + ret);
            if (mOnLiveStreamStatusCallback != null) {
                mOnLiveStreamStatusCallback.onLiveStreamStatusChanged(ret);
            }
        }
    };

    public CameraControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The context must be an Activity, or this cast throws. It is kept for orientation changes
        // in MSG_CODE_PREVIEW_STARTED.
        mMainActivity = (Activity) context;
        mInitialized = true;
        // initView inflates the layout and wires the controls. The pickers, fade animations and
        // live popup are added later by setupDelay.
        initView();

        // Prepares SoundPoolUtil for the shutter and record sounds played later.
        SoundPoolUtil.init(this.getContext());
    }

	/**
	 * Opens mFirstFile from phone storage, so the caller must make sure it is non-null, as
	 * btn_recent does. fileType 1 goes to PhotoActivity, 2 to VideoActivity, and any other type to
	 * whatever app handles ACTION_VIEW for its MIME type.
	 */
	private void openLocalFile() {
		File file = new File(mFirstFile.getFullPath());
		Intent intent = null;

        if(mFirstFile.fileType == 1){
			intent = new Intent(getContext(), PhotoActivity.class);
			intent.putExtra("key_photo_path", mFirstFile.path);
			intent.putExtra("key_photo_current", mFirstFile.name);
			intent.putExtra("key_file_size", mFirstFile.lsize);
			intent.setDataAndType(Uri.fromFile(file), FileMediaType.getOpenMIMEType(mFirstFile.fileType));
			intent.putExtra("key_fileinfo", mFirstFile);
		} else if(mFirstFile.fileType == 2) {
			intent = new Intent(getContext(), VideoActivity.class);
			intent.setDataAndType(Uri.fromFile(file), FileMediaType.getOpenMIMEType(mFirstFile.fileType));
			intent.putExtra("key_file_size", mFirstFile.lsize);
			intent.putExtra("fileinfo", mFirstFile);

            if (mFirstFile.is3DVideo()) {
                intent.putExtra("key_is_stereo", true);
            } else {
                intent.putExtra("key_is_stereo", false);
            }
		}else {
			intent = new Intent();
			// Outside the app's own viewers, NEW_TASK lets the activity start from this context
			// and the read grant lets the viewer open the file URI.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), FileMediaType.getOpenMIMEType(mFirstFile.fileType));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		// Any failure to start the viewer is only printed; the button stays usable.
		try {
			getContext().startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static accessor for the device shared by all instances.
	 */
	public static VPaiDevice getDevice() { 
		return mCurVPaiDevice;
	}

	/**
	 * Chains to the two-argument constructor and from there to the three-argument one with style
	 * 0.
	 */
	public CameraControlView(Context context) {
		this(context, null);
	}

	public CameraControlView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	/**
	 * Reports a menu without inflating any items. The action bar shows the custom view installed
	 * by freshActionBar instead.
	 */
	@Override
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Log.d("Vpai_CameraControlView", "onOptionsItemSelected id=" + id);
		switch (id) {
		// Home toggles live streaming: a running broadcast asks to stop, otherwise the platform
		// picker opens. It returns false even after acting.
		case android.R.id.home:
			if (isCameraConnected(false, true)) {
				if ( mLiveStreamBroadcastLiving) {
					showStopLiveDialog();
				} else {
					showLiveStreamPlatformPopupWindow(mControlview);
				}
			}
			return false;
		// The countdown needs only the media port, while settings need both the control and media
		// ports.
		case R.id.camera_countdown:
			if (isCameraConnected(false, true)) {
				showCountdownMenu(CameraControlView.this);
				return true;
			}
			return false;
		case R.id.camera_setting:
			if (isCameraConnected(true, true)) {
				// SettingActivity reads the device from its static field, not from the intent.
				SettingActivity.sVPaiDeviceArgument = mCurVPaiDevice;
				Intent intent = new Intent(getContext(), SettingActivity.class);
				getContext().startActivity(intent);
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	/**
	 * Builds a new popup on each call. The off, 5 and 10 buttons set mCountdownDelay and dismiss
	 * it.
	 */
	private void showCountdownMenu( View anchor ){
		View view = inflate(getContext(), R.layout.menu_countdown, null);
		view.findViewById(R.id.btn_menu_contdown_off).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Off also cancels any countdown in progress and clears the label beside the icon.
				mCountdownDelay = mCountdownNum = 0;
				mCDAnimateView.clearAnimation();
				mCDAnimateView.setVisibility( View.GONE );
				mCountdownPopupWindow.dismiss();
				mCountdownText.setText("");
				stopCountdown();
			}
		} );
		view.findViewById(R.id.btn_menu_contdown_5).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picking 5 or 10 cancels a running countdown before setting the new delay, so the
				// new length applies from the next press.
				stopCountdown();
				mCountdownDelay = 5;
				mCountdownPopupWindow.dismiss();
				 mCountdownText.setText(R.string.camera_countdown_5);
			}
		} );
		view.findViewById(R.id.btn_menu_contdown_10).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopCountdown();
				mCountdownDelay = 10;
				mCountdownPopupWindow.dismiss();
				 mCountdownText.setText(R.string.camera_countdown_10);
			}
		} );
        // Closes the player-mode and effect panels before the popup opens.
        dismissControlTopView();
		// Measured at most the anchor's width, with unrestricted height, so the popup can be given
		// its content height.
		view.measure(View.MeasureSpec.makeMeasureSpec(anchor.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int height = view.getMeasuredHeight();
		view.getMeasuredWidth();
		mCountdownPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, height);
		// Focusable and outside-touchable with a transparent background, so a touch outside
		// dismisses it.
		mCountdownPopupWindow.setFocusable(true);
		mCountdownPopupWindow.setTouchable(true);
		mCountdownPopupWindow.setOutsideTouchable(true);
		mCountdownPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mCountdownPopupWindow.setAnimationStyle(R.style.PopupAnimation_down);
		mCountdownPopupWindow.update();

		// Drops down under the custom action bar view. Without one it is placed below the action
		// bar and the status bar.
		ActionBar bar = mMainActivity.getActionBar();
		if (bar != null && bar.getCustomView() != null) {
			mCountdownPopupWindow.showAsDropDown(bar.getCustomView(), 0, 0, Gravity.CENTER);
		} else {
			height = mMainActivity.getActionBar().getHeight();
			mCountdownPopupWindow.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, 0, height + VPaiApplication.statusBarHeight);
		}
	}
	
	/**
	 * Shutter press with countdown. Delay 0 shoots at once. With a delay, the first press starts
	 * the countdown and a press during a countdown only cancels it.
	 */
	private void onClickTakePicture(){
		// Read before stopCountdown clears it, to tell a fresh press from a cancelling one.
		int mLastCountdownNum = mCountdownNum;
		stopCountdown();
		if( mCountdownDelay == 0 )
			takePicture();
		else if( mCountdownDelay > 0 ){
			// Example: delay 5 with no countdown running sets mCountdownNum to 5 and shows 5, 4,
			// 3, 2, 1 before takePicture runs.
			if( mLastCountdownNum == 0 ){
    			mButtonRecord.setImageResource( R.drawable.btn_shutter_off );
				mCountdownNum = mCountdownDelay;
				showCDAnimation( mCountdownDelay );
			}
		}
	}
		
	/**
	 * Plays one scale animation per counted second. The listener restarts it until animaCount runs
	 * have ended, then runs the action for the current mode.
	 */
	private void showCDAnimation( final int animaCount ){
		mAnimationEnded = false;
		mCountdownIcon.setClickable(false);
		final ScaleAnimation animationSet = new ScaleAnimation( 0.2f, 2.1f, 0.2f, 2.6f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		animationSet.setRepeatCount(0);
		animationSet.setStartOffset( (long) 50);
		// Each run lasts a 50 ms offset plus 930 ms, close to one second per count.
		animationSet.setDuration( (long) (300 * 3.1) );
		// An array so the anonymous listener can keep its run count.
		final int[] aniCount = {0};
		animationSet.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
					Log.d("Vpai_CameraControlView", "showCDAnimation, onAnimationStart >>>> " + aniCount[0] );
					mCDAnimateView.setVisibility(View.VISIBLE);
					mCDAnimateView.setText( String.valueOf(animaCount - aniCount[0]) );
				}
				@Override
				public void onAnimationRepeat(Animation arg0) {
					Log.d("Vpai_CameraControlView", "showCDAnimation, onAnimationRepeat >>>> " + aniCount[0] );
				}
				@Override
				public void onAnimationEnd(Animation arg0) {
					Log.d("Vpai_CameraControlView", "showCDAnimation, onAnimationEnd >>>> " + aniCount[0] + "/" + animaCount + ", mCountdownNum:" + mCountdownNum );
					// The count advances when each run ends. The next start shows animaCount minus
					// the finished runs, for example 5 - 1 = 4.
					aniCount[0]++;
					mCDAnimateView.setVisibility(View.INVISIBLE);
					// mCountdownNum drops to 0 when stopCountdown cancels, which stops the chain.
					if( mCountdownNum> 0 && aniCount[0] < animaCount )
						mCDAnimateView.startAnimation(animationSet );
					else if( aniCount[0] == animaCount ){
						// countdown finished: run the action of the current camera mode
						stopCountdown();
						// Live mode (3) has no countdown action, and its countdown controls are
						// hidden anyway.
						switch( mCameraMode ){
						case 0:
							toggleLapse();
							break;
						case 1:
							toggleRecord();
							break;
						case 2:
							takePicture();
							break;
						default:
							break;
					}
				}
			}
		});
	
		mCDAnimateView.setText( String.valueOf(animaCount) );
		mCDAnimateView.setVisibility(View.VISIBLE);
		mCDAnimateView.startAnimation( animationSet );
	}
	
	/**
	 * Resets the record button to the idle image of the current mode (live mode keeps its image),
	 * hides the digit and marks no countdown running. Callers use it before every capture action
	 * so a stale countdown cannot fire later.
	 */
	private void stopCountdown(){
		    if(mCameraMode == 2)
    		    mButtonRecord.setImageResource(R.drawable.btn_shutter);
            if(mCameraMode == 0)
                mButtonRecord.setImageResource(R.drawable.btn_mode_lapse);
            if(mCameraMode == 1)
                mButtonRecord.setImageResource( R.drawable.record_normal );
			
			mCDAnimateView.clearAnimation();
			mCDAnimateView.setVisibility(View.GONE);
			mCountdownNum = 0;
			mAnimationEnded = true;
			mCountdownIcon.setClickable( true );
	}
	
	/**
	 * Live mode hides the countdown controls. The custom action bar view is installed to fill the
	 * bar, aligned left.
	 */
	private void freshActionBar() {
		ActionBar actionBar = mMainActivity.getActionBar();
		if (actionBar != null && mActionBarView != null) {
			if( mCountdownIcon != null )
				mCountdownIcon.setVisibility( (mCameraMode == 3) ? View.INVISIBLE : View.VISIBLE );
			if( mCountdownText != null )
				mCountdownText.setVisibility( (mCameraMode == 3)? View.INVISIBLE : View.VISIBLE );
			actionBar.setCustomView(mActionBarView, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.LEFT));
		}
	}
	
	/**
	 * Runs when the page becomes current. It resets the filter view mode and level, asks the
	 * camera for its file list, shows the full controls, resumes the player and starts location
	 * updates. It then reconnects a device that needs it and starts the preview.
	 */
	@Override
	public void onActivate() {
		Log.d("Vpai_CameraControlView", "onActivate()");
        Config.getInstance().setViewMode(0);
        Config.getInstance().setViewLevel(0);
        if(mFilterPickerAdapter!=null) {
            mFilterPickerAdapter.changeView(Config.getInstance().getViewMode());
        }
		requestSDFile();
		toggleControlView(true);
        freshActionBar();
		mCameraView.onResume();
		// Set before discovery and connection start, so callbacks arriving from now on see the
		// page as active.
		mActivate = true;
		mNetworkListener.requestServerBroadcast();
		
		try {
			String provider = null;
			Location location = null;
			// Prefers GPS over the network provider. Updates arrive every 10 s or 2 m, and the
			// last known fix is sent at once.
			List<String> providers = mLocationManager.getProviders(true);
			if (providers.contains(LocationManager.GPS_PROVIDER)) {
				provider = LocationManager.GPS_PROVIDER;
				location = mLocationManager.getLastKnownLocation(provider);
			} else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
				provider = LocationManager.NETWORK_PROVIDER;
				location = mLocationManager.getLastKnownLocation(provider);
			} else {
				Log.d("Vpai_CameraControlView", "can not get the location information");
			}
			if (provider != null) {
				mLocationManager.requestLocationUpdates(provider, 10 * 1000, 2, mLocationListener);
			}
			// updateLocationInfo ignores a null fix or a camera without a media link.
			updateLocationInfo(location);
		} catch (SecurityException e) {
			Log.e("Vpai_CameraControlView", "getLastKnownLocation SecurityException: ", e);
		}
		// A device that still needs connecting is connected again, with the first page,
		// full-screen button and orientation set by its type.
		if (mCurVPaiDevice != null && mCurVPaiDevice.needConnect()) {
			RemoteCameraConnectManager.instance().connectCurDevice(mCurVPaiDevice, false, this, this);
			mIsUSBCamera = mCurVPaiDevice.isUSBDevice();
			if(mIsUSBCamera){
                mConnectView.saveFirstPage(0);
                mFullScreenView.setVisibility(View.INVISIBLE);
			} else{
                mConnectView.saveFirstPage(1);
                mFullScreenView.setVisibility(View.VISIBLE);
			}
			if (Config.getInstance().isSupport180()) {
				mVR180Switch.setVisibility(View.VISIBLE);
			}
			Config.getInstance().setLandscape(mMainActivity, mIsUSBCamera);

			// stored mode: 2 = touch only, 1 = motion only, anything else = both
			boolean interactiveModeTouch, interactiveModeMotion;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
			int defaultMode = 3;
			int mode = sp.getInt("player_interactive_mode", defaultMode);
			if (mode == 2) {
				interactiveModeTouch = true;
				interactiveModeMotion = false;
			} else if (mode == 1) {
				interactiveModeTouch = false;
				interactiveModeMotion = true;
			} else {
				interactiveModeTouch = interactiveModeMotion = true;
			}
			mInteractiveModeTouchView.setSelect(interactiveModeTouch);
			mInteractiveModeMotionView.setSelect(interactiveModeMotion);
			updateInteractiveMode(interactiveModeTouch, interactiveModeMotion);
		}
		// Runs even without a device; startPreview then returns -1.
		startPreview();
	}
	
	/**
	 * The reply arrives in onMessageResult as a "filelist" action.
	 */
	private void requestSDFile () {
		if (mCurVPaiDevice == null) {
			return;
		}
		if (mCurVPaiDevice.isCtrlConnect() && checkHasSDCard()) {
			mCurVPaiDevice.requestGetFileList(this);
		}
	}

	/**
	 * Devices that are not VTP use key CAMERA_RESOLUTION with default 2048x1024. VTP devices use
	 * their own key with default 3840x1920. Callers split the result on "x".
	 */
	private String getCurResolution() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
				getContext());
		String defaultResolution = "2048x1024";
		String key = "CAMERA_RESOLUTION";

		if (mCurVPaiDevice != null && mCurVPaiDevice.isVTPDevice()) {
			defaultResolution = "3840x1920";
			key = "CAMERA_VTP_RESOLUTION_VP751_M02";
		}

		String resolution = sharedPreferences.getString(key, defaultResolution);
		return resolution;
	}

    /**
     * Writes only the non-VTP key, so it changes what getCurResolution returns for devices that
     * are not VTP.
     */
    private void putCurResolution(String res) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("CAMERA_RESOLUTION", res);
        editor.apply();
    }
	
	/**
	 * Undoes onActivate: stops location updates and the player, hides the top panels, and stops
	 * the device preview unless a phone recorder or live streamer still takes its frames.
	 */
	@Override
	public void onDeactivate() {
		Log.d("Vpai_CameraControlView", "onDeactivate()");
		mActivate = false;
		
		mDownloadProgressView.setUnVisibility();
		dismissControlTopView();
		mCameraView.onPause();
		// Flushing drops frames still queued in the player, so a later resume starts from fresh
		// data.
		mCameraView.getPlayer().flush();
		
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
		// onVideoDataCallback feeds the recorder and the streamer from the preview stream, so the
		// preview keeps running while either of them exists.
		if(mCurVPaiDevice != null && mRecorder == null && mStreamer == null){
			stopPreview();
		}
		
		if( mCountdownNum > 0 )
			stopCountdown();
	}

	/**
	 * The mActivate checks keep onActivate and onDeactivate paired across pause and resume.
	 */
	@Override
	public void onActivityPause() {
        Log.d("Vpai_CameraControlView", "onActivityPause: isAppOnForeground=" + VPaiApplication.isAppOnForeground());
		if (mActivate) {
			onDeactivate();
		}
	}

	/**
	 * Rebroadcasts for devices on every resume, whether or not the page was active.
	 */
	@Override
	public void onAcitvityResume() {
		Log.d("Vpai_CameraControlView", "onAcitvityResume: isAppOnForeground=" + VPaiApplication.isAppOnForeground());
		
		mNetworkListener.requestServerBroadcast();
		if (!mActivate) {
			onActivate();
		}
	}

	/**
	 * A USB recording is stopped before the preview goes away. Then the battery loop and the
	 * discovery listener are torn down, so onActivate and onAcitvityResume, which use the listener
	 * without checks, must not run after this.
	 */
	@Override
	public void onActivityDestroy() {
		Log.d("Vpai_CameraControlView", "onActivityDestroy()");

		if (isRecording() && mCurVPaiDevice != null && mCurVPaiDevice.isUSBDevice()) {
			synchronized (this) {
				if (mRecorder != null) {
					// stop recording.
					stopLocalRecord();
					Log.d("Vpai_CameraControlView", "stopRecording()");
				}
			}
		}
		stopPreview();
		mHandler.removeMessages(MSG_REFRESH_BATTERY);
		if (mNetworkListener != null) {
			mNetworkListener.deInit();
			mNetworkListener = null;
		}
		mCameraView.onDestroy();
	}

	@Override
	public void onActivityStart() {
        Log.d("Vpai_CameraControlView", "onActivityStart: isAppOnForeground=" + VPaiApplication.isAppOnForeground());
	}

	@Override
	public void onActivityStop() {
        Log.d("Vpai_CameraControlView", "onActivityStop: isAppOnForeground=" + VPaiApplication.isAppOnForeground());
		// Recording, live streaming and preview are stopped only when
		// VPaiApplication.isAppOnForeground() returns false.
		if (!VPaiApplication.isAppOnForeground()){
			stopLocalRecord();
			stopLocalLiveStream();
			stopPreview();
		}
	}

	/**
	 * In landscape, back leaves full screen and is consumed; in portrait it is passed on.
	 */
	@Override
	public boolean onBackPressed() {
		boolean onBackPressed = false;
		if (mMainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			exitFullScreen();
			onBackPressed = true;
		}
		return onBackPressed;
	}

	@Override
	public void refresh() {
	}

	/**
	 * requestCode 1 is the Wi-Fi settings screen and 2001 the live-stream setup.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// Only a cancel result from the Wi-Fi screen is handled. If Wi-Fi is still off a warning
		// is shown; otherwise discovery restarts on the connect pages.
		if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
		    if (!WifiHideAPI.isWifiNetworkConnected(getContext())) {
		    	VPaiApplication.toast.show(R.string.wifi_not_enabled, Toast.LENGTH_LONG);
		    } else {
		    	mNetworkListener.requestServerBroadcast();
		    	showNoPreviewContent();
		    	// Removing any pending MSG_CODE_TIMEOUT first leaves one delayed message, sent 20 s from the
		    	// latest cancel.
		    	mHandler.removeMessages(MSG_CODE_TIMEOUT);
		    	mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, 20000L);
		    }
		} else if (requestCode == 2001 && resultCode == Activity.RESULT_OK) {
			// The result extras describe the broadcast. broadcast_living false also clears
			// mOldResolution, so the next startPreview resends the resolution.
			mLiveStreamType = data.getIntExtra("broadcast_publish_type", 0);
			mLiveStreamBroadcastId = data.getStringExtra("broadcast_id");
			mLiveStreamBroadcastTitle = data.getStringExtra("broadcast_title");
			mLiveStreamBroadcastPublishTime = data.getLongExtra("broadcast_publish_time", 0);
			mLiveStreamBroadcastWatchUrl = data.getStringExtra("broadcast_watch_url");
			mLiveStreamBroadcastLiving = data.getBooleanExtra("broadcast_living", false);
			if (!mLiveStreamBroadcastLiving) {
				mOldResolution = "";
			}
			if (mCurVPaiDevice != null) {
				// The device status is 3 while live and 1 otherwise.
				mCurVPaiDevice.updateDeviceStatus(mLiveStreamBroadcastLiving ? 3 : 1);
			}
		}
	}

	public boolean getActivate() {
		return mActivate;
	}

    /**
     * Returns false without a device. Each true flag adds a requirement: control needs ctrlStatus
     * == 2 and media needs mediaStatus == 2. Example: (false, false) is true for any device, and
     * (true, true) needs both ports.
     */
    private boolean checkCameraConnected(boolean control, boolean media) {
        return mCurVPaiDevice != null && (!control || mCurVPaiDevice.ctrlStatus == 2)
                && ( !media || mCurVPaiDevice.mediaStatus == 2);
    }

    /**
     * Same test as checkCameraConnected, plus a not-connected toast when it fails. Most callers
     * pass (false, true), which requires only the media port.
     */
    private boolean isCameraConnected(boolean requirePreviewStreaming, boolean requireRtspStreaming) {
        if (!checkCameraConnected(requirePreviewStreaming, requireRtspStreaming)) {
            VPaiApplication.showToast(R.string.error_not_connect_camera);
            return false;
        }
        return true;
    }

    /**
     * Cycles the projection: stored 0 gives 1, 1 gives 2, and anything else gives 0.
     * changeProjectionModeViews stores the new mode, so the next press moves on.
     */
    private void onClickMode() {
        int mode = 0;
        int panoMode = Config.getInstance().getPanoramaMode();
        switch (panoMode) {
            case 0:
                mode = 1;
                break;
            case 1:
                mode = 2;
                break;
            default:
                break;
        }
        mCameraView.setProjectionMode(mode);
        changeProjectionModeViews(mode);
    }

    /**
     * Dispatches clicks from the buttons wired in initView and initLiveStreamPlatformPopupWindow.
     * Most cases first require a media link.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fullscreen:
                if (mIsFullScreen) {
                    exitFullScreen();
                } else {
                    fullScreen();
                }
                break;
            case R.id.vr180_switch:
                if (!isCameraConnected(false, true))
                    break;
                if (mIs180VrOn)
                    mVR180Switch.setImageResource(R.drawable.vr180_off);
                else
                    mVR180Switch.setImageResource(R.drawable.vr180_on);
                // The flag affects the name of the next phone recording and the download of the
                // next photo.
                mIs180VrOn = !mIs180VrOn;
                break;
            case R.id.btn_effect:
                if (!isCameraConnected(false, true))
                    break;
                // The effect button opens the filter/beauty picker, closing the player-mode bar
                // first if it is open.
                toggleControlTopView(mPickerBack);
                break;
            case R.id.btn_record:
                if (!isCameraConnected(false, true))
                    break;
                // Video, time-lapse and live ask for RECORD_AUDIO first. Such a press only
                // requests the permission, and a later press acts once it is granted.
                switch (mCameraMode) {
                    case 1:
                        if (!Util.isAppliedPermission(mMainActivity, Manifest.permission.RECORD_AUDIO)) {
                            Util.requestEachRxPermission(mMainActivity, Manifest.permission.RECORD_AUDIO);
                        } else
                            onClickToggleRecord();
                        break;
                    case 2:
                        if (!isCameraConnected(false, true))
                            break;
                        // A USB camera whose preview OTGSupportPhoneManager has stopped cannot
                        // take a photo while a recorder runs.
                        if (OTGSupportPhoneManager.instance().isStopPrevView() && mCurVPaiDevice != null
                                && mCurVPaiDevice.isUSBDevice() && mRecorder != null) {
                            VPaiApplication.showToast(R.string.can_not_takepicture);
                            return;
                        } else
                            onClickTakePicture();
                        break;
                    case 0:
                        if (!Util.isAppliedPermission(mMainActivity, Manifest.permission.RECORD_AUDIO)) {
                            Util.requestEachRxPermission(mMainActivity, Manifest.permission.RECORD_AUDIO);
                        } else
                            onClickTogglelapse();
                        break;
                    case 3:
                        if (!Util.isAppliedPermission(mMainActivity, Manifest.permission.RECORD_AUDIO)) {
                            Util.requestEachRxPermission(mMainActivity, Manifest.permission.RECORD_AUDIO);
                        } else if (isCameraConnected(false, true)) {
                            if (mLiveStreamBroadcastLiving)
                                showStopLiveDialog();
                            else
                                showLiveStreamPlatformPopupWindow(mControlview);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case R.id.btn_recent:
                // Without a recent file only a toast is shown.
                if (mFirstFile == null) {
                    VPaiApplication.showToast(R.string.no_file);
                    break;
                }
                // The camera's SD copy is opened only when the camera is control-connected, has a
                // card, is not USB and has completed a capture since mHasClicked was last cleared;
                // otherwise the local file opens.
                if (checkCameraConnected(true, false) && checkHasSDCard() && mHasClicked
                        && mCurVPaiDevice != null && !mCurVPaiDevice.isUSBDevice()) {
                    // url may still be null while the SD file list is loading.
                    if (mFirstFile.url != null) {
                        openSDFile();
                    } else {
                        VPaiApplication.showToast(R.string.sd_first_file_loading);
                    }
                } else {
                    openLocalFile();
                }

                break;
            // Every platform option dismisses the picker first. The YouTube option needs Google
            // services and no running recording.
            case R.id.livestream_platform_youtube:
                mLiveStreamPlatformPopupWindow.dismiss();
                if (YouTubeApi.hasGoogleService(getContext())) {
                    if (mLiveStreamBroadcastLiving) {
                        showStopLiveDialog();
                    } else if (isRecording()) {
                        VPaiApplication.showToast(R.string.livestream_to_stop_recording);
                    } else {
                        Intent intent = new Intent(getContext(), CreateLiveStreamActivity.class);
                        Bundle bundle = new Bundle();
                        // CreateLiveStreamActivity takes the device and this view from static
                        // fields. Its result returns through request 2001.
                        CreateLiveStreamActivity.sVPaiDevice = mCurVPaiDevice;
                        CreateLiveStreamActivity.sCameraControlView = this;
                        // This button sends type 0 and the next one type 1.
                        bundle.putInt("type", 0);
                        intent.putExtras(bundle);
                        ((Activity) getContext()).startActivityForResult(intent, 2001);
                    }
                } else {
                    VPaiApplication.showToast(R.string.err_not_install_google_service);
                }
                break;
            case R.id.livestream_platform_facebook:
                mLiveStreamPlatformPopupWindow.dismiss();
                Intent intent = new Intent(getContext(), CreateLiveStreamActivity.class);
                Bundle bundle = new Bundle();
                CreateLiveStreamActivity.sVPaiDevice = mCurVPaiDevice;
                CreateLiveStreamActivity.sCameraControlView = this;
                bundle.putInt("type", 1);
                intent.putExtras(bundle);
                ((Activity) getContext()).startActivityForResult(intent, 2001);
                break;
            // RTMP setup uses its own activity but the same request code, so onActivityResult
            // reads the same extras.
            case R.id.livestream_platform_rtmp:
                mLiveStreamPlatformPopupWindow.dismiss();
                Intent rtmpIntent = new Intent(getContext(), CreateLiveRTMPActivity.class);
                CreateLiveRTMPActivity.sVPaiDevice = mCurVPaiDevice;
                CreateLiveRTMPActivity.sCameraControlView = this;
                ((Activity) getContext()).startActivityForResult(rtmpIntent, 2001);
                break;
            case R.id.displaymode_panorama:
                if (!isCameraConnected(false, true))
                    break;
                // With the switcher enabled, the panorama button hides while the switcher shows;
                // otherwise a press cycles the projection.
                if (FeatureFlags.panoramaSwitchEnabled) {
                    mDisplayModeViews[0].setVisibility(View.INVISIBLE);
                    mDisplayModeSwitcher.showSwitcher();
                } else
                    onClickMode();
                break;
            case R.id.displaymode_vr:
                if (!isCameraConnected(false, true))
                    break;
                // A selected VR button means display mode 102 is on. Pressing again returns to
                // 101, leaves full screen and restores the VR180 switch, the full-screen button
                // and the battery icon.
                if (mDisplayModeViews[1].isSelected()) {
                    if (Config.getInstance().isSupport180()) {
                        mVR180Switch.setVisibility(View.VISIBLE);
                    }
                    mDisplayModeViews[1].setSelect(false);
                    mCameraView.setDisplayMode(101);
                    if (isUsbCamera()) {
                        mFullScreenView.setVisibility(View.INVISIBLE);
                    } else {
                        mFullScreenView.setVisibility(View.VISIBLE);
                    }
                    exitFullScreen();
                    if (checkCameraConnected(false, true) && mCurVPaiDevice != null
                            && !mCurVPaiDevice.isUSBDevice()) {
                        mBatteryView.setVisibility(View.VISIBLE);
                    }
                } else {
                    mVR180Switch.setVisibility(View.GONE);
                    mDisplayModeViews[1].setSelect(true);
                    // Turning VR on forces motion control on and enters full screen. When already
                    // in full screen, only the battery and full-screen button are hidden.
                    mCameraView.setDisplayMode(102);
                    mInteractiveModeMotionView.setSelect(true);
                    updateInteractiveMode(mInteractiveModeTouchView.isSelected(), true);
                    if (!mIsFullScreen) {
                        fullScreen();
                    } else {
                        mBatteryView.setVisibility(View.INVISIBLE);
                        mFullScreenView.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case R.id.interactivemode_touch:
                if (!isCameraConnected(false, true))
                    break;
                // Touch can be turned off only while motion stays on, so at least one of the two
                // remains selected.
                if (!mInteractiveModeTouchView.isSelected() || mInteractiveModeMotionView.isSelected()) {
                    mInteractiveModeTouchView
                            .setSelect(mInteractiveModeTouchView.isSelected() ? false : true);
                    updateInteractiveMode(mInteractiveModeTouchView.isSelected(),
                            mInteractiveModeMotionView.isSelected());
                }
                break;
            case R.id.interactivemode_motion:
                if (!isCameraConnected(false, true))
                    break;
                // motion can't be turned off while the VR display mode (102) is active
                if ((!mInteractiveModeMotionView.isSelected() || mInteractiveModeTouchView.isSelected())
                        && (!mInteractiveModeMotionView.isSelected() || mCameraView.getDisplayMode() != 102)) {
                    mInteractiveModeMotionView
                            .setSelect(mInteractiveModeMotionView.isSelected() ? false : true);
                    updateInteractiveMode(mInteractiveModeTouchView.isSelected(),
                            mInteractiveModeMotionView.isSelected());
                }
                break;
        }
    }

    /**
     * Record press. With no delay, or while recording (a phone recorder or mRecordStatus 2), it
     * toggles at once so a stop is not delayed. Otherwise it starts a countdown, or cancels one
     * already running.
     */
    private void onClickToggleRecord() {
        int countdown = mCountdownNum;
        stopCountdown();
        if (mCountdownDelay == 0 || mRecorder != null || mRecordStatus == 2) {
            toggleRecord();
        } else if (mCountdownDelay > 0 && countdown == 0) {
            mButtonRecord.setImageResource(R.drawable.btn_video_stop);
            mCountdownNum = mCountdownDelay;
            showCDAnimation(mCountdownDelay);
        }
    }

    /**
     * Opens mFirstFile from the camera through its URL, which the caller has checked is set. The
     * cloud_gallery_key extra is false for every type.
     */
    private void openSDFile() {
        Intent it = new Intent();
        if (mFirstFile.fileType == 1) {
            it = new Intent(getContext(), PhotoActivity.class);
            it.putExtra("key_remote", true);
            it.putExtra("key_photo_current", mFirstFile.name);
            it.putExtra("key_url_string", mFirstFile.url);
            it.putExtra("key_file_size", mFirstFile.lsize);
            int type = FileMediaType.getMediaType(mFirstFile.name);
            it.setDataAndType(Uri.parse(mFirstFile.url),
                    FileMediaType.getOpenMIMEType(type));
            it.putExtra("key_fileinfo", mFirstFile);
        } else if (mFirstFile.fileType == 2) {
            it = new Intent(getContext(), VideoActivity.class);
            final String url = mFirstFile.url;

            int type = FileMediaType.getMediaType(mFirstFile.name);
            it.setDataAndType(Uri.parse(url),
                    FileMediaType.getOpenMIMEType(type));
            it.putExtra("key_file_time", mFirstFile.modifytime);
            it.putExtra("key_remote", true);
            it.putExtra("key_file_name", mFirstFile.name);

            it.putExtra("key_file_size", mFirstFile.lsize);
            it.putExtra("fileinfo", mFirstFile);
            if (mFirstFile.is3DVideo())
                it.putExtra("key_is_stereo", true);
            else
                it.putExtra("key_is_stereo", false);

            Log.d("Vpai_CameraControlView", "VideoActivity.KEY_FILE_SIZE=" + mFirstFile.lsize);

        } else {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.setAction(Intent.ACTION_VIEW);
            int type = FileMediaType.getMediaType(mFirstFile.getFullPath());
            it.setDataAndType(Uri.parse(""), FileMediaType.getOpenMIMEType(type));
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            it.putExtra("cloud_gallery_key", false);
            getContext().startActivity(it);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives the main view and activity after construction. On KitKat and later the top controls
     * are moved below the action bar.
     */
    public void init(VPaiMainView mainView, Activity mainActivity) {
        mMainView = mainView;
        mMainActivity = mainActivity;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            RelativeLayout top = (RelativeLayout) findViewById(R.id.camera_toplayout);
            if (top != null) {
                FrameLayout.LayoutParams layoutparams = (FrameLayout.LayoutParams) top
                        .getLayoutParams();
                layoutparams.topMargin = (int) getResources().getDimension(
                        R.dimen.actionbar_height);
                top.setLayoutParams(layoutparams);
            }
        }
    }

    /**
     * Sends the fix only while the media port is connected.
     */
    private void updateLocationInfo(Location location) {
        if (location != null && checkCameraConnected(false, true) && mCurVPaiDevice != null && mCurVPaiDevice.isMediaConnect())
            mCurVPaiDevice.updateLocation(location.getLatitude(),
                    location.getLongitude(), null);
    }

    /**
     * Inflates the action bar view and the page layout, wires the listeners, restores the
     * interactive mode and projection, and shows the connect pages until discovery starts.
     */
    private void initView() {
		Util.debugTimeUP("Vpai_CameraControlView", "##  initView -- >> ");

        mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The action bar view lives outside this layout; freshActionBar installs it.
        mActionBarView = (RelativeLayout) inflater.inflate(R.layout.actionbar_preview, null);

        mCountdownIcon = (ImageView) mActionBarView.findViewById(R.id.actionbar_countdown);
        // The countdown menu opens only with a media link.
        mCountdownIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isCameraConnected(false, true)) {
                    return;
                }
                showCountdownMenu(CameraControlView.this);
            }
        });
        mCountdownText = (TextView)mActionBarView.findViewById(R.id.actionbar_countdown_text);
		mSettingView = (ImageView) mActionBarView.findViewById(R.id.actionbar_setting);
        mCameraSdAlbumView = (ImageView)mActionBarView.findViewById(R.id.actionbar_camera_sd_album);

		// Settings open only when both the control and media ports are connected.
		mSettingView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                if(!isCameraConnected(true, true)){
                    return;
                }
                SettingActivity.sVPaiDeviceArgument = mCurVPaiDevice;
				Intent intent = new Intent(getContext(), SettingActivity.class);
				getContext().startActivity(intent);
			}
		});

        // The SD album opens RemoteFileActivity with the device set in its static field, and only
        // when the camera reports a card.
        mCameraSdAlbumView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCurVPaiDevice != null && mCurVPaiDevice.hasSDCard()) {
                    RemoteFileActivity.sVPaiDevice = mCurVPaiDevice;
                    Intent intent = new Intent(mMainActivity, RemoteFileActivity.class);
                    mMainActivity.startActivity(intent);
                }
                else{
                    VPaiApplication.showToast(R.string.camera_check_no_sd);
                }
            }
        });

        Util.debugTimeUP("Vpai_CameraControlView", "##  inflate layout ");

        inflater.inflate(R.layout.camera_control_view, this);

        Util.debugTimeUP("Vpai_CameraControlView", "##  inflated layout");

        mCameraTopView = (RelativeLayout) findViewById(R.id.camera_toplayout);

        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);

        mCircleTabView = (CircleTabView)findViewById(R.id.tab_circle);
        mConnectView = (ConnectViewPager)findViewById(R.id.view_connect);
        // Starts on the saved first page: 0 for USB and 1 otherwise, as saveFirstPage stores on
        // connect.
        int ct = mConnectView.getFirstPage();
        mConnectView.setCurrentItem(ct);
        mConnectView.addOnPageChangeListener(new TabController(mConnectView, mCircleTabView));
        mCircleTabView.tabSelect(ct);
        mConnectView.setOnClickWifiButtonListener(new ConnectViewPager.OnClickWifiButtonListener() {
            @Override
            public void onClick(int prestyle) {
                switch (prestyle) {
                    case R.id.btn_connect_wifi:
                        // Opens the system Wi-Fi settings with request code 1 and clears any
                        // earlier cancel.
                        mCancelWifiConnection = false;
                        mMainActivity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 1);
                        break;
                    case R.id.btn_cancel_wifi:
                        // This flag decides which connect content showNoPreviewContent builds. The
                        // pending MSG_CODE_TIMEOUT is also dropped so that it cannot fire after the
                        // user has cancelled.
                        mCancelWifiConnection = true;
                        showNoPreviewContent();
                        mHandler.removeMessages(MSG_CODE_TIMEOUT);
                        break;
                    default:
                        break;
                }
            }
        });

        mPreviewView = findViewById(R.id.view_preview);
		mRecordStatusText = (TextView) findViewById(R.id.record_status);
		mRecordStatusText.setVisibility(View.INVISIBLE);
		mBatteryView = (ImageView) findViewById(R.id.battery);

		mPlayerModeView = findViewById(R.id.player_mode_view);
		mPlayerModeView.setBackgroundResource(R.color.player_system_bar_bg);

		mFullScreenView = (ImageView) findViewById(R.id.fullscreen);
		mFullScreenView.setOnClickListener(this);
		mVR180Switch = (ImageView) findViewById(R.id.vr180_switch);
		mVR180Switch.setOnClickListener(this);
		mFullScreenView.setVisibility(View.INVISIBLE);

		// Keeps the screen on while previewing. Gestures come back through onClick(MotionEvent)
		// and onProjectModeChange.
		mCameraView = (VideoView) findViewById(R.id.camera_view);
		mCameraView.setKeepScreenOn(true);
		mCameraView.setOnGestureListener(this);

		mCDAnimateView = (TextView) findViewById(R.id.countdown_digital);
        mCDAnimateView.setVisibility(GONE);

		mBeautyPicker = (RelativeLayout) findViewById(R.id.beauty_picker);
		mFilterPicker = (FilterPickView) findViewById(R.id.picker_view);

		mPickerBack = (LinearLayout) findViewById(R.id.picker_back);
		mPickerBack.setBackgroundResource(R.color.player_system_bar_bg);

		mBeautyView = (GridView) findViewById(R.id.beauty_view);
		// A beauty-level tap stores the level in Config and refreshes both pickers to match.
		mBeautyView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Config.getInstance().setViewLevel(position);
				mFilterPickerAdapter.setSelected(Config.getInstance().getViewMode(),
						Config.getInstance().getViewLevel());
				mBeautyModeAdapter.onSelect(Config.getInstance().getViewLevel());
			}
		});

		mDisplayModeViews[0] = (HorizontalImageText) findViewById(R.id.displaymode_panorama);
		mDisplayModeViews[0].setOnClickListener(this);
		mDisplayModeViews[1] = (HorizontalImageText) findViewById(R.id.displaymode_vr);
		mDisplayModeViews[1].setOnClickListener(this);
        // The VR180 entry only shows selection; it gets no click listener here.
        mDisplayModeViews[2] = (HorizontalImageText) findViewById(R.id.displaymode_vr180);
		mDisplayModeViews[0].setSelect(true);

		mInteractiveModeTouchView = (HorizontalImageText) findViewById(R.id.interactivemode_touch);
		mInteractiveModeTouchView.setOnClickListener(this);
		mInteractiveModeMotionView = (HorizontalImageText) findViewById(R.id.interactivemode_motion);
		mInteractiveModeMotionView.setOnClickListener(this);
		// Stored mode: 1 = motion only, 2 = touch only, anything else = both
		int interactiveMode = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("player_interactive_mode",
                    3);
		boolean selectTouch = true;
		boolean selectGsensor = true;
		if (interactiveMode == 1) {
			selectTouch = false;
		} else if (interactiveMode == 2) {
			selectTouch = true;
			selectGsensor = false;
		}
		mInteractiveModeTouchView.setSelect(selectTouch);
		mInteractiveModeMotionView.setSelect(selectGsensor);
		// Also writes the resulting mode back to preferences.
		updateInteractiveMode(selectTouch, selectGsensor);

		mControlview = (ViewGroup) findViewById(R.id.control_view);

		mButtonRecord = (ImageView) findViewById(R.id.btn_record);
		mButtonRecord.setOnClickListener(this);
		mButtonTakePicture = (ImageView) findViewById(R.id.btn_effect);
		mButtonTakePicture.setOnClickListener(this);
		mButtonRecent = (CircleImageView) findViewById(R.id.btn_recent);

        if (!FeatureFlags.recentButtonEnabled) {
            mButtonRecent.setVisibility(View.INVISIBLE);
        }
		mButtonRecent.setOnClickListener(this);

		// Example: a 120 px control bar and a 56 px action bar give a render offset of 64 px.
		mControlViewHeight = (int) (getResources().getDimension(R.dimen.control_bar_height)
                - getResources().getDimension(R.dimen.actionbar_height));
		mCameraView.setRenderOffset(0, mControlViewHeight);

        mCameraModeView = (RecyclerView)findViewById(R.id.camera_mode);

        // Created here but started only by initNetworkListener.
        mNetworkListener = new NetworkListener();

        mDisplayModeSwitcher = (DisplayModeSwitcher) findViewById(R.id.displsy_mode_switcher);
		mDisplayModeSwitcher.setOnDisplayModeSwitchListener(new DisplayModeSwitcher.DisplayModeSwitchListener() {

            @Override
            public void onDisplayModeSelected(int i) {
				Log.d("Vpai_CameraControlView", "setOnDisplayModeSwitchListener() i=" + i);
				// Switcher positions 1..3 map to projection modes 0, 2, 1
				switch (i) {
				case 1:
					mCameraView.setProjectionMode(0);
					changeProjectionModeViews(0);
					break;
				case 2:
					mCameraView.setProjectionMode(2);
					changeProjectionModeViews(2);
					break;
				case 3:
					mCameraView.setProjectionMode(1);
					changeProjectionModeViews(1);
					break;
				}

            }
        });

        mDisplayModeSwitcher.setOtherParentView(mDisplayModeViews[0]);

		// Restores the last projection mode from Config for both the video and the panorama
		// button.
		mCameraView.setProjectionMode(Config.getInstance().getPanoramaMode());
		changeProjectionModeViews(Config.getInstance().getPanoramaMode());
		mDownloadProgressView = (DownloadProgressView) findViewById(R.id.download_progress);

		Util.debugTimeUP("Vpai_CameraControlView", "##  initView -- -- ");

        // Before discovery starts, the connect pages are shown.
        if(!mDeviceDiscoveryInit){
            showNoPreviewContent();
        }

        mCameraModeAdapter = new ModeAdapter(mCameraModeView, this);
        mCameraModeAdapter.setOnItemClickListener(new ModeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                mCameraModeAdapter.setSelected(view, i);
            }
        });

        mCameraModeView.setLayoutManager(new LinearLayoutManager(mMainActivity, LinearLayoutManager.HORIZONTAL, false));
        mCameraModeView.setAdapter(mCameraModeAdapter);
        // Selects the starting mode, 2 (photo).
        mCameraModeAdapter.setSelected(null, mCameraMode);

        freshActionBar();
		Util.debugTimeUP("Vpai_CameraControlView", "##  initView << -- ");
	}

    /**
     * Runs only once per instance. Message MSG_CODE_TIMEOUT is sent after 20 s only when Wi-Fi is
     * already connected, and any pending MSG_CODE_TIMEOUT is removed first so at most one is
     * queued.
     */
    public void initNetworkListener(){
        if(!mDeviceDiscoveryInit) {
            mDeviceDiscoveryInit = true;
            mNetworkListener.init(getContext(), mVpaiDiscoveryFoundCallBack);
            if(WifiHideAPI.isWifiNetworkConnected(getContext())){
                mHandler.removeMessages(MSG_CODE_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, 20 * 1000);
            }
        }
    }

	/**
	 * Second stage of setup after initView. It builds the filter and beauty pickers, the swipe
	 * handling on the control area, the fade animations and the live platform popup. Methods that
	 * use the fades or the popup need it to have run.
	 */
	public void setupDelay() {
		Util.debugTimeUP("Vpai_CameraControlView", "##  IdleHandler -> ");
        mFilterPickerAdapter = new FilterAdapter(mFilterPicker, this);
        // Item 1 of the filter list is removed before the click positions are used.
        mFilterPickerAdapter.remove(1);
        mFilterPickerAdapter.setOnItemClickListener(new FilterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                // Position 2 (i + 1 == 3) opens the beauty-level grid; every other filter hides
                // it.
                if((i + 1) == 3){
                    mBeautyPicker.setVisibility(View.VISIBLE);
                }
                else {
                    mBeautyPicker.setVisibility(View.GONE);
                }
                Config.getInstance().setViewMode(i);
                mFilterPickerAdapter.setSelected(Config.getInstance().getViewMode(),
                        Config.getInstance().getViewLevel());
                mBeautyModeAdapter.onSelect(Config.getInstance().getViewLevel());
            }
        });
        mFilterPicker.setLayoutManager(new LinearLayoutManager(mMainActivity, LinearLayoutManager.HORIZONTAL, false));
        mFilterPicker.setAdapter(mFilterPickerAdapter);
        mFilterPickerAdapter.changeView(Config.getInstance().getViewMode());

		mBeautyModeAdapter = new BeautyAdapter(this);
		mBeautyView.setAdapter(mBeautyModeAdapter);
		mBeautyView.setNumColumns(5);

		// Horizontal scrolls over the control area drive the mode carousel. onScroll claims the
		// gesture only while the full bar shows and the adapter returns 0.
		final GestureDetector mGestureDetector = new GestureDetector(getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        return !mControlSimpled && (mCameraModeAdapter.onScroll(distanceX) == 0);
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
						return false;
					}

				});

		OnTouchListener onTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!mControlSimpled) {
                    mGestureDetector.onTouchEvent(event);
                }
                // Returning false leaves taps to the buttons' own click listeners.
                return false;
            }
        };

		View view = findViewById(R.id.control_top);
		view.setClickable(true);
		view.setOnTouchListener(onTouchListener);

        mCameraModeView.setOnTouchListener(onTouchListener);
		mButtonRecord.setOnTouchListener(onTouchListener);
		mButtonRecent.setOnTouchListener(onTouchListener);
		mButtonTakePicture.setOnTouchListener(onTouchListener);
		mFadeInAnimation = new FadeAnimation(0.0f, 1.0f);
		mFadeInAnimation.setDuration(300);
		mFadeOutAnimation = new FadeAnimation(1.0f, 0.0f);
		mFadeOutAnimation.setDuration(300);

		// Fades the control bar background between the full and simplified states.
		mControlBgFadeAnimation = new VerticalBgFadeAnimation(mControlview, getResources().getColor(R.color.control_bg));
        initLiveStreamPlatformPopupWindow();
		Util.debugTimeUP("Vpai_CameraControlView", "##  IdleHandler <- ");
    }

	/**
	 * Maps a projection mode to the panorama button's icons and label and to the switcher slot: 0
	 * to slot 0, 2 to slot 1, 1 to slot 2. Any value is stored in Config, even one with no icon.
	 */
	private void changeProjectionModeViews(int mode) {
		if (mode == 0) {
			mDisplayModeViews[0].changeView(R.drawable.panorama_normal, R.drawable.panorama_selected,
					R.string.str_panorama);
            mDisplayModeSwitcher.setCurrentMode(0);
		} else if (mode == 2) {
			mDisplayModeViews[0].changeView(R.drawable.fisheye_normal, R.drawable.crystalball_ing,
					R.string.str_crystalball);
            mDisplayModeSwitcher.setCurrentMode(1);
		} else if (mode == 1) {
			mDisplayModeViews[0].changeView(R.drawable.asteroid_normal, R.drawable.asteroid_selected,
					R.string.str_asteroid);
            mDisplayModeSwitcher.setCurrentMode(2);
		}
		Config.getInstance().setPanoramaMode(mode);
	}

	/**
	 * Shows the connect pager, with content chosen by the Wi-Fi state and mCancelWifiConnection.
	 * It tears down the video, hides the SD album and the top panels, shows the full controls and
	 * cancels any countdown.
	 */
	public void showNoPreviewContent() {
        Log.d("Vpai_CameraControlView", ">> showNoPreviewContent");
        if(WifiHideAPI.isWifiNetworkConnected(getContext())) {
            mConnectView.showConnectContent(true, mCancelWifiConnection);
        }
        else {
            mConnectView.showConnectContent(false, mCancelWifiConnection);
        }
        mConnectView.setVisibility(View.VISIBLE);
        mCircleTabView.setVisibility(View.VISIBLE);
        mCameraView.onDestroy();
        mCameraView.setVisibility(View.INVISIBLE);
        mCameraSdAlbumView.setVisibility(View.GONE);
        mHasClicked = false;
        mPreviewView.setVisibility(View.INVISIBLE);
        dismissControlTopView();
        toggleControlView(true);
        stopCountdown();
	}

	/**
	 * Swaps the connect pager for the preview and shows the progress bar until frames arrive. The
	 * SD album icon follows the card.
	 */
	public void showPreviewContent() {
        Log.d("Vpai_CameraControlView", ">> showPreviewContent");
        mConnectView.setVisibility(View.INVISIBLE);
        mCircleTabView.setVisibility(View.INVISIBLE);
        mPreviewView.setVisibility(View.VISIBLE);
        mCameraView.setVisibility(View.VISIBLE);
        mCameraView.mProgressBar.setVisibility(VISIBLE);
        if(mCurVPaiDevice != null) {
            if (mCurVPaiDevice.hasSDCard()) {
                mCameraSdAlbumView.setVisibility(View.VISIBLE);
            }
            else {
                mCameraSdAlbumView.setVisibility(View.GONE);
                mHasClicked = false;
            }
        }
	}

    public void showLiveStreamContent() {
    }

    /**
     * Media port up. It takes the manager's device if none is set, sets the orientation and first
     * page, sends the stored shutdown time, prepares an SD-list scanner and starts the preview. It
     * always returns 0.
     */
    @Override
    public int onMediaPortConnectted() {
        Log.d("Vpai_CameraControlView", "onMediaPortConnectted");
        // After a drop the page lets the camera go; RemoteCameraConnectManager's reconnect brings
        // it back, and the page takes it again as at the first connect.
        if (mCurVPaiDevice == null && RemoteCameraConnectManager.curDevice() != null) {
            mCurVPaiDevice = RemoteCameraConnectManager.curDevice();
            mCurVPaiDevice.registerConnCallback(this);
        }
        if (mCurVPaiDevice != null) {
            mConnectView.saveFirstPage(isUsbCamera() ? 0 : 1);
            Config.getInstance().setLandscape(mMainActivity, mCurVPaiDevice.isUSBDevice());
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(getContext());
            // The shutdown time defaults to "5" when never set, and it is sent only over a
            // connected control port.
            String cameraShutdownTime = preferences.getString("CAMERA_SHUTDOWN_TIME",
                    "5");
            if (mCurVPaiDevice.isCtrlConnect()) {
                mCurVPaiDevice.setDeviceShutdownTime(cameraShutdownTime,
                        new DeviceMessage.DeviceMessageCallback() {

                            @Override
                            public void onMessageResult(String messageResult) {
                                Log.d("Vpai_CameraControlView", "onMessageResult: ");
                            }
                        });
            }
            // With an SD card, a scanner is prepared for the camera's file list, and its first
            // entry becomes the recent file.
            if (checkHasSDCard()) {
                mFileScanner = new FileScanner() {
                    @Override
                    public void onResult(int code, String message,
                                         ArrayList<FileInfo> files) {
                        // The phone's own folder scan (MSG_REFRESH_CONTROL_VIEW) once the card is gone.
                        generateHeaderId(files);
                    }

                    @Override
                    public void onResultList(List<FileInfo> mFileList) {
                        CameraControlView.this.mFirstFile = mFileList.isEmpty() ? null : mFileList.get(0);
                        if (CameraControlView.this.mFirstFile == null) {
                            CameraControlView.this.mButtonRecent.setImageResource(R.drawable.remotefile);
                        }
                    }
                };
            }
            startPreview();
            // Cleared so btn_recent opens the local file until a capture finishes.
            mHasClicked = false;
        }

        return 0;
    }

    /**
     * Ignored while the device still reports its media port connected. Otherwise everything tied
     * to the link is reset and the disconnect is reported once.
     */
    @Override
    public int onMediaPortDisconnected() {
        if (mCurVPaiDevice != null && (mCurVPaiDevice.isMediaConnect())) {
            Log.d("Vpai_CameraControlView", "ignore unknown MediaPortDisconnected event: " + mCurVPaiDevice);
            return 0;
        }
        Log.e("Vpai_CameraControlView", "onMediaPortDisconnected()");
        // Returns the pager to its saved first page.
        mConnectView.setCurrentItem(mConnectView.getFirstPage());
        if (mCameraView.getPlayer() != null) {
            mCameraView.getPlayer().stop();
        }
        mCancelWifiConnection = false;
        synchronized (this) {
            if (mRecorder != null) {
                stopLocalRecord();
                Log.d("Vpai_CameraControlView", "onMediaPortDisconnected() to stopRecording()");
            }
        }
        mDownloadProgressView.hideWindow();
        mBatteryView.setVisibility(View.INVISIBLE);
        showNoPreviewContent();
        if (mIsFullScreen) {
            exitFullScreen();
        }
        mIsUSBCamera = false;
        // Pending MSG_CODE_PREVIEW_STARTED messages are removed and mRecordStatus is reset to 0
        // (idle) so a later connection starts from a clean state.
        mHandler.removeMessages(MSG_CODE_PREVIEW_STARTED);
        mRecordStatus = 0;
        if (mLiveStreamBroadcastLiving) {
            mLiveStreamBroadcastLiving = false;
            mControlview.setVisibility(View.VISIBLE);
        }
        // Device status 0 after the drop.
        if (mCurVPaiDevice != null) {
            mCurVPaiDevice.updateDeviceStatus(0);
        }
        if (!mHandler.hasMessages(MSG_DISCONNECTED)) {
            mHandler.sendEmptyMessage(MSG_DISCONNECTED);
        }
        return 0;
    }

    /**
     * SD-card recording started. Status 0 switches to video mode and the recording bar, -3 falls
     * back to recording on the phone, and other codes go to printError.
     */
    @Override
    public void onStartRecordCallback(int status, int matvId, String matvPath) {
        if (status == 0) {
            // The start sound plays only on the move to status 2, not on repeated callbacks.
            if (mRecordStatus != 2) {
                SoundPoolUtil.playSound4Record();
                mRecordStatus = 2;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCameraModeAdapter.setSelected(null, 1);
                    }
                });
            }
            mCameraMode = 1;
            toggleControlView(false);
            // matvId goes out as arg1 of message MSG_CODE_START_RECORD and is also kept in
            // mRecordTime.
            Message msg = Message.obtain();
            msg.what = MSG_CODE_START_RECORD;
            msg.arg1 = matvId;
            mRecordTime = matvId;
            mHandler.sendMessage(msg);
            if (mCurVPaiDevice != null) {
                mCurVPaiDevice.updateDeviceStatus(2);
            }
        } else if (status == -3) {
            // Time scale 0 is normal video with audio.
            toggleLocalRecord(0);
        } else {
            printError(status, matvPath);
        }
    }

    /**
     * SD-card recording stopped. Status 0 loads a round thumbnail of the new file from its
     * download URL, -5 means too short, and other codes show the error.
     */
    @Override
    public void onStopRecordCallback(int status, final String matvPath) {
        if (status == 0) {
            mRecordStatus = 0;
            SoundPoolUtil.playSound4StopRecord();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    VPaiApplication.showToast(R.string.record_ok);
                    mHasClicked = true;
                    setCameraMode(mCameraMode);
                    // When getDownloadUrl returns null no thumbnail is loaded and the button keeps
                    // its image.
                    String thumbBaseUrl = mCurVPaiDevice.getDownloadUrl(matvPath);
                    Log.d("Vpai_CameraControlView", "got video thumb: " + thumbBaseUrl);
                    if (thumbBaseUrl != null) {
                        VPaiPicasso.networkPicasso(getContext())
                                .load(thumbBaseUrl)
                                .placeholder(R.drawable.remotefile)
                                .error(R.drawable.remotefile)
                                .transform(new VPaiPicasso.CircleTransform())
                                .into(CameraControlView.this);
                    }
                    toggleControlView(true);
                }
            });
            if (mCurVPaiDevice != null) {
                mCurVPaiDevice.updateDeviceStatus(1);
            }
        } else if (status == -5) {
            mRecordStatus = 0;
            SoundPoolUtil.playSound4StopRecord();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    VPaiApplication.showToast(R.string.record_too_short);
                    setCameraMode(mCameraMode);
                    toggleControlView(true);
                }
            });
            if (mCurVPaiDevice != null) {
                mCurVPaiDevice.updateDeviceStatus(1);
            }
        } else {
            printError(status, null);
            toggleControlView(true);
        }
    }

    /**
     * Downloads the camera's photo under a 10-second watchdog, tags it as a panorama, optionally
     * media-scans it and then deletes it on the camera. The listener calls use runOnUiThread for
     * view work.
     */
    private void downloadAndDeleteFile(String url) {
        if (mCurVPaiDevice == null) {
            Log.d("Vpai_CameraControlView", "downloadAndDeleteFile mCurVPaiDevice is null");
            return;
        }
        final String forwardurl = mCurVPaiDevice.getDownloadUrl(url);
        Log.d("Vpai_CameraControlView", "onTakePictureCallback remoteurl: " + url + ", forward url: "
                + forwardurl);

        if (forwardurl == null) {
            VPaiApplication.showToast(R.string.err_download_photo_from_camera);
        } else {
            // The local file name is the last path segment of the URL: "a/b/IMG.jpg" gives
            // "IMG.jpg". The same name identifies the file deleted on the camera.
            final String filename = forwardurl.substring(forwardurl.lastIndexOf("/") + 1);
            DownloadTask downloadTask = new DownloadTask(filename, forwardurl,
                    mIs180VrOn,
                    new HttpDownloadManager.OnDownloadListener() {
                        @Override
                        public void onDownloadStart(DownloadTask task) {
                            Log.d("Vpai_CameraControlView", "onDownloadStart");
                            mMainActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (mActivate) {
                                        if (mDownloadProgressView.getVisibility() != View.VISIBLE) {
                                            int localtion[] = new int[2];
                                            mMainView.getGalleryLocationOnScreen(localtion);
                                            mDownloadProgressView.initStranslateAnimation(
                                                    localtion[0], localtion[1]);
                                            mDownloadProgressView.showPopupWindow(null);
                                        }
                                    }
                                    // Each start re-arms message MSG_CODE_TAKEPIC_TIMEOUT ten
                                    // seconds out, so only the newest download's timeout is
                                    // pending.
                                    mHandler.removeMessages(MSG_CODE_TAKEPIC_TIMEOUT);
                                    mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKEPIC_TIMEOUT,
                                            10000);
                                }
                            });
                        }

                        @Override
                        public void onDownloadEnd(DownloadTask task, boolean success) {
                            Log.d("Vpai_CameraControlView", "onDownloadEnd success: " + success);
                            if (success) {
                                try {
                                    String path = task.getFilePath();
                                    File desFile = new File(path);
                                    Uri uri = Uri.fromFile(desFile);
                                    // inJustDecodeBounds reads only the JPEG size, which
                                    // repalcePanoTag needs.
                                    BitmapFactory.Options op = new BitmapFactory.Options();
                                    op.inJustDecodeBounds = true;
                                    ParcelFileDescriptor pfd = mMainActivity
                                            .getContentResolver()
                                            .openFileDescriptor(uri, "r");
                                    FileDescriptor fileDescriptor = pfd
                                            .getFileDescriptor();
                                    BitmapFactory.decodeFileDescriptor(fileDescriptor, null,
                                            op);
                                    pfd.close();
                                    int imageWidth = op.outWidth;
                                    int imageHeight = op.outHeight;
                                    JpegInsertTag tag = new JpegInsertTag();
                                    tag.repalcePanoTag(path, imageWidth, imageHeight);
                                    if (FeatureFlags.mediaScan) {
                                        Intent intent = new Intent(
                                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                                        mMainActivity.sendBroadcast(intent);
                                    }
                                } catch (Exception e) {
                                    Log.d("Vpai_CameraControlView", "e:" + e.toString());
                                }
                                // The camera copy is deleted only after a successful download; a
                                // failed download keeps it there.
                                mCurVPaiDevice.requestDeleteRemoteFile(filename, null);

                            } else {
                                // 下载失败
                                VPaiApplication
                                        .showToast(R.string.err_download_photo_from_camera);
                            }
                            mMainActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (mActivate) {
                                        // hidePopupWindow returns false when no animation will
                                        // run; the view and button are then reset at once.
                                        boolean isHide = mDownloadProgressView
                                                .hidePopupWindow(new DownloadProgressView.MyAnimationListener() {

                                                    @Override
                                                    public void onAnimationEnd() {
                                                        Log.d("Vpai_CameraControlView", "onAnimationEnd() setEanble");
                                                        mButtonRecord.setEnabled(true);
                                                        mHandler.removeMessages(MSG_CODE_TAKEPIC_TIMEOUT);
                                                    }
                                                });
                                        if (!isHide) {
                                            Log.d("Vpai_CameraControlView", "isHide==false to setEanble");
                                            mButtonRecord.setEnabled(true);
                                            mDownloadProgressView.setUnVisibility();
                                            mHandler.removeMessages(MSG_CODE_TAKEPIC_TIMEOUT);
                                        }
                                        VPaiApplication.showToast(R.string.takepic_ok);
                                        mButtonRecent.setClickable(true);
                                        mHasClicked = true;
                                        toggleControlView(true);
                                    } else {
                                        // While inactive, the button is re-enabled and 1012
                                        // (MSG_CODE_TAKEPIC_TIMEOUT) cleans up after 100 ms,
                                        // retrying every second until the page is active.
                                        Log.d("Vpai_CameraControlView", "mActivate==false to setEanble");
                                        mButtonRecord.setEnabled(true);
                                        mDownloadProgressView.setUnVisibility();
                                        mHandler.sendEmptyMessageDelayed(
                                                1012, 100);
                                    }

                                }
                            });
                        }

                        @Override
                        public void onDownloadProgress(DownloadTask task, final int progress) {
                            Log.w("Vpai_CameraControlView", "onDownloadProgress oprogress: " + progress);
                            mMainActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (mActivate) {
                                        // Progress only rises here, so a download report does not
                                        // pull back a bar the timed steps have already advanced.
                                        int tempprogress = mDownloadProgressView.getProgress();
                                        if (tempprogress <= progress) {
                                            mDownloadProgressView.setProgress(progress);
                                        }
                                    }
                                }
                            });

                        }
                    });
            HttpDownloadManager.instance().requestDownload(downloadTask);
        }
    }

    @Override
    public void onTakePicture(String takePicJson) {
        DeviceMessage.TakePictureResult result = DeviceMessage
                .parseTakePictureResult(takePicJson);

        // An unparsable reply is dropped, and the 10-second timeout restores the controls.
        if (result == null) {
            Log.e("Vpai_CameraControlView", "received null takePic response");
            return;
        }

        if (result.ret == 0) {
            // Flag 1 or a Smalleye1684 device means the photo is pulled from the camera and then
            // deleted there; otherwise message MSG_CODE_TAKE_PICTURE_END_WORKAROUND is sent with
            // any queued MSG_CODE_TAKING_PICTURE_WORKAROUND and
            // MSG_CODE_TAKE_PICTURE_END_WORKAROUND removed first.
            if (result.flag == 1
                    || (mCurVPaiDevice != null && mCurVPaiDevice.isSmalleye1684())) {
                downloadAndDeleteFile(result.url);
            } else {
                mHandler.removeMessages(MSG_CODE_TAKING_PICTURE_WORKAROUND);
                mHandler.removeMessages(MSG_CODE_TAKE_PICTURE_END_WORKAROUND);
                mHandler.sendEmptyMessage(MSG_CODE_TAKE_PICTURE_END_WORKAROUND);
            }
        } else {
            // error
            printError(result.ret, null);
        }
    }

    /**
     * The camera confirms the shutter: the sound plays, the progress popup shows, and the slow
     * climb starts.
     */
    @Override
    public void onTakingPicture(int result) {
        if (result == 0) {
            SoundPoolUtil.playSound4Takepicture();
            // Tells takePicOnMsgResult that the popup is already shown.
            mHasTakingPicktureCmd = true;
            // Called on the media socket's thread: the progress popup is shown on the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mActivate && mDownloadProgressView.getVisibility() != View.VISIBLE) {
                        int[] localtion = new int[2];
                        mMainView.getGalleryLocationOnScreen(localtion);
                        mDownloadProgressView.initStranslateAnimation(localtion[0], localtion[1]);
                        mDownloadProgressView.showPopupWindow(null);
                    }
                }
            });
            // Message MSG_CODE_TAKEPIC_TIMEOUT is re-armed ten seconds out and
            // MSG_CODE_TAKING_PICTURE_WORKAROUND is sent at once after a successful shutter.
            mHandler.removeMessages(MSG_CODE_TAKEPIC_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKEPIC_TIMEOUT, 10000);
            mHandler.sendEmptyMessage(MSG_CODE_TAKING_PICTURE_WORKAROUND);
        } else {
            Log.d("Vpai_CameraControlView", "onTakingPicture ret: " + result);
        }
    }

    /**
     * Command -1 shows the generic device toast; other commands are ignored.
     */
    @Override
    public void onToastCommand(int command) {
        switch (command) {
            case -1:
                VPaiApplication.showToast(R.string.device_toast);
                break;
            default:
                break;
        }

    }

    /**
     * Control-port change. It is ignored without a current device, and for another device unless
     * the current one's ctrlStatus is 0. A null deviceinfo means the link is gone: the device is
     * dropped and the orientation reset.
     */
    @Override
    public void onDeviceConnectionChanged(VPaiDevice vpaiDevice, DeviceInfo deviceinfo) {
        Log.e("Vpai_CameraControlView", "## onCtrlPortConnection, deviceinfo:" + deviceinfo);
        if ((mCurVPaiDevice == null || mCurVPaiDevice != vpaiDevice)
                && (mCurVPaiDevice == null || mCurVPaiDevice.ctrlStatus != 0)) {
            Log.i("Vpai_CameraControlView", "onCtrlPortConnection ignore:" + mCurVPaiDevice);
            return;
        }
        if (deviceinfo == null) {
            // The hasMessages check keeps message MSG_DISCONNECTED queued at most once when both
            // the media and control ports report loss.
            if (!mHandler.hasMessages(MSG_DISCONNECTED)) {
                mHandler.sendEmptyMessage(MSG_DISCONNECTED);
            }
            mCurVPaiDevice.unregisterConnCallback(this);
            mCurVPaiDevice = null;
            mOldResolution = "";
            // Cleared so the resolution is resent on the next connection.
            Config.getInstance().setLandscape(mMainActivity, false);
        } else {
            // battery
            Util.getBatteryLevel(getContext());
        }
    }

    /**
     * New device info. VTP devices store it on the device; other devices refresh the control view
     * in its current state. Both refresh the battery. mCurVPaiDevice must be set.
     */
    @Override
    public void onDeviceInfoChanged(DeviceInfo mDeviceInfo) {
        Log.d("Vpai_CameraControlView", "## onDeviceInfoChanged, deviceinfo:" + mDeviceInfo);
        if (this.mCurVPaiDevice.isVTPDevice()) {
            this.mCurVPaiDevice.mDeviceInfo = mDeviceInfo;
        }
        if (!this.mCurVPaiDevice.isVTPDevice()) {
            toggleControlView(!mControlSimpled);
        }
        refreshBattery();
    }

    /**
     * Replies to requestGetFileList arrive here. A filelist reply with ret 0 is parsed from its
     * "list" array and passed to mFileScanner, which onMediaPortConnectted creates when a card is
     * present.
     */
    @Override
    public void onMessageResult(String messageResult) {
        DeviceMessage.DeviceMessageResult result = DeviceMessage.parse(messageResult);
        if (result == null) {
            return;
        }
        if (result.action.equals("filelist")) {
            if (result.ret == 0) {
                Log.d("Vpai_CameraControlView", "onFileListMessage():" + messageResult);
                try {
                    JSONObject jobj = new JSONObject(messageResult);

                    ArrayList<FileInfo> files = FileScanner.readJSONArray(
                            jobj.getJSONArray("list"), false);
                    mFileScanner.generateHeaderId(files);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (result.action.equals("deletefiles")) {
            // delete results need no handling here
        }
    }

    @Override
    public void onVideoDataCallback(ByteBuffer data, boolean isAudio, int dataType, int fps) {
        // The bytes are copied once because get() moves the buffer position; the same copy then
        // feeds the live streamer, the local recorder and, only while active, the player (video only).
        byte[] buf = new byte[data.remaining()];
        data.get(buf);
        if (mLiveStreamBroadcastLiving && mStreamer != null) {
            mStreamer.feedPesData(buf, buf.length, !isAudio, fps);
        }
        if (mRecorder != null) {
            mRecorder.feedPesData(buf, buf.length, !isAudio, fps);
        }
        if (mActivate && !isAudio) {
            mCameraView.getPlayer().writeRawData(buf, 0, dataType, fps);
        }
    }

    // Falls back to a lower resolution when the stream can't be played
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.d("Vpai_CameraControlView", "onVideoError: " + what);
        // Only MEDIA_ERROR_UNKNOWN is handled. Example: a stored "2048x1024" becomes "1920x960",
        // mOldResolution is cleared and the preview restarts, so the new size is sent.
        if (MediaPlayer.MEDIA_ERROR_UNKNOWN == what) {
            if ("2048x1024".equals(getCurResolution())) {
                Log.d("Vpai_CameraControlView", "change to 1920X960");
                mHandler.sendEmptyMessage(MSG_CHANGE_CAMERA_RESOLUTION);
                putCurResolution("1920x960");
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mOldResolution = "";
                        stopPreview();
                        startPreview();
                    }
                });
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // A VTP device still marked 4K-capable is marked not capable once and its VTP
            // resolution lowered. The recording stops without the record_ok toast, and onActivate
            // rebuilds the preview.
            boolean isHas4K = preferences.getBoolean("CAMERA_SUPPORT_4K", true);

            if (mCurVPaiDevice.isVTPDevice() && isHas4K) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("CAMERA_SUPPORT_4K", false);
                editor.putString("CAMERA_VTP_RESOLUTION_VP751_M02", "1920x960");
                editor.commit();
                VPaiApplication.showToast(R.string.warning_do_not_support_4k);
                mStopRecordAuto = true;
                mCameraView.onPause();
                mCameraView.getPlayer().flush();
                stopLocalRecord();
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onActivate();
                    }
                });
            }
        }

        // Returning true tells MediaPlayer the error was handled.
        return true;
    }

    // Broadcast mode status call back
    @Override
    public void onLivestreamStatusCallback(String url, int status) {
        // Forwarded only when a callback is registered. A connected media port then restarts the
        // preview and starts the live clock with the simplified bar.
        Log.d("Vpai_CameraControlView", "received livestream status: " + status + " connected with wifi camera");
        if (mOnLiveStreamStatusCallback != null) {
            mOnLiveStreamStatusCallback.onLiveStreamStatusChanged(status);
            if (mCurVPaiDevice.isMediaConnect()) {
                mCurVPaiDevice.startPreview(new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String s) {
                    }
                });
                toggleControlView(false);
                startLiveTimer();
            }
        }
    }

    public void setOnLiveStreamStatusCallback(OnLiveStreamStatusCallback callback) {
        mOnLiveStreamStatusCallback = callback;
    }

    /**
     * Probes microphone access by briefly starting a 48 kHz stereo 16-bit AudioRecord. An
     * IllegalStateException on start means no access. The recorder is released either way.
     */
    private boolean hasAudioRecordPermission() {
        int minBufferSize = AudioRecord.getMinBufferSize(48000,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioCapture = new AudioRecord(MediaRecorder.AudioSource.MIC, 48000,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

        boolean hasAudioPer = true;
        try {
            audioCapture.startRecording();
            audioCapture.stop();
        } catch (IllegalStateException e) {
            hasAudioPer = false;
        }
        audioCapture.release();
        Log.d(TAG, "hasAudioRecordPermission:" + hasAudioPer);
        return hasAudioPer;
    }

    /**
     * Time-lapse toggle. It starts or stops a phone recording with time scale 1 and flips mLapse
     * and the button when that succeeds. It returns -1 only without a media link; refusals inside
     * toggleLocalRecord still return 0.
     */
    public int toggleLapse() {
        int ret = 0;
        Log.d(TAG, "toggleLapse mode:" + mCameraMode);
        if (!isCameraConnected(false, true)) {
            ret = -1;
        } else if (toggleLocalRecord(1) == 0) {
            if (mLapse == 0) {
                mLapse = 1;
                mButtonRecord.setImageResource(R.drawable.btn_lapse_stop);
                toggleControlView(false);
            } else {
                mLapse = 0;
                mButtonRecord.setImageResource(R.drawable.btn_mode_lapse);
                toggleControlView(true);
            }
        }
        return ret;
    }

    /**
     * Queues the control-bar change 20 ms later. Removing the pending one first means the last
     * call within that window wins. The message is handled as MSG_REFRESH_CONTROL_VIEW.
     */
    public void toggleControlView(boolean forceShow) {
        mHandler.removeMessages(MSG_HIDE_CONTROL_VIEW);
        if (forceShow) {
            Message msg = mHandler.obtainMessage(MSG_HIDE_CONTROL_VIEW, 1, 0);
            mHandler.sendMessageDelayed(msg, 20);
        } else {
            Message msg = mHandler.obtainMessage(MSG_HIDE_CONTROL_VIEW, 0, 0);
            mHandler.sendMessageDelayed(msg, 20);
        }
    }

    /**
     * True for a USB device or a device without an SD card, the same cases toggleRecord sends to
     * the phone.
     */
    private boolean canLocalRecord() {
        return mCurVPaiDevice != null
                && (mCurVPaiDevice.isUSBDevice() || !mCurVPaiDevice
                        .hasSDCard());
    }

    /**
     * Record toggle. It records on the phone for a USB device, a device without a card, or while a
     * phone recording runs; otherwise the camera records to its card. It returns -1 when not
     * connected, -2 for low camera battery, and otherwise 0.
     */
    public int toggleRecord() {
        int ret = 0;

        if (!checkCameraConnected(true, true)) {
            VPaiApplication.showToast(R.string.error_not_connect_camera);
            ret = -1;
        } else if (mCurVPaiDevice.isUSBDevice()
                || !mCurVPaiDevice.hasSDCard() || mRecorder != null) {
            // use phone storage
            toggleLocalRecord(0);
        } else {
            // use sdcard
            if (mCurVPaiDevice.mDeviceInfo.externalpower == 0
                    && mCurVPaiDevice.mDeviceInfo.remainbattery < 10) {
                // The card path refuses to start below 10% camera battery while on internal power.
                VPaiApplication.showToast(R.string.device_battery_recorder);
                ret = -2;
            } else {
                // The result comes back through onStartRecordCallback and onStopRecordCallback.
                mCurVPaiDevice.toggleRecord(null, null);
                // set enable false to foolproof
                mButtonRecord.setEnabled(false);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mButtonRecord.setEnabled(true);
                    }
                }, 1000);
            }
        }

        return ret;
    }

    /* Check whether sdcard of device is inserted or not */
    public boolean checkHasSDCard() {

        // True only for a device that is not USB and reports an SD card.
        if (mCurVPaiDevice == null || mCurVPaiDevice.isUSBDevice()
                || !mCurVPaiDevice.isUSBDevice() && !mCurVPaiDevice.hasSDCard()) {
            return false;
        }

        return true;
    }

    /**
     * Starts a phone recording when none runs, otherwise stops it. timeScale 0 is video with audio
     * and 1 is time-lapse without audio. It returns -1 when battery or storage refuse, and 0
     * otherwise, even before a VTP recording has actually started.
     */
    private int toggleLocalRecord(int timeScale) {
        int ret = 0;
        if (mRecorder == null) {
            // Both refusals reset mRecordStatus so the UI stays idle.
            if (((VPaiApplication)mMainActivity.getApplication()).checkThreshold()) {
                mRecordStatus = 0;
                VPaiApplication.showToast(R.string.battery_low_cannot_recorder);
                return -1;
            }
            if (Util.getAvailableSpace(Config.cameraDirectory) < MINIMUM_AVAILABLE_STORAGE) {
                mRecordStatus = 0;
                VPaiApplication.showToast(R.string.recorder_low_storage);
                return -1;
            }

            // The recorder is assigned before it starts, so mRecorder != null counts as recording
            // from here on.
            mRecorder = new FlexibleRecorder();
            toggleControlView(false);
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy_MM_dd_HH_mm_ss");
            // The name is "V" plus a yyyy_MM_dd_HH_mm_ss timestamp plus ".mp4", in the camera
            // folder.
            recordFileName = Config.cameraDirectory + "/" + "V"
                    + dateFormat.format(date) + ".mp4";
            if (mIs180VrOn) {
                // Add tag "_V3D" for 180 file.
                recordFileName = recordFileName.substring(0,
                        recordFileName.length() - 4) + "_V3D.mp4";
            }
            mRecorder.setOutput(recordFileName, 1);
            mRecorder.setTimeScale(timeScale);
            // The recorder writes to the .tmp name, whose length the recording tick watches.
            mRecordingFile = new File(recordFileName + ".tmp");
            String curResolution = getCurResolution();
            // Example: "2048x1024" splits into width 2048 and height 1024, and the video is set up
            // at 25 fps with a 4 * 1024 * 1024 bit rate.
            String[] resolution = curResolution.split("x");
            int width = Integer.parseInt(resolution[0]);
            int height = Integer.parseInt(resolution[1]);
            mRecorder.configureVideo(width, height, 25,
                    4 * 1024 * 1024, MediaFormat.MIMETYPE_VIDEO_AVC, true);
            Log.d(TAG, "recording width:" + width + ",height:" + height);

            if (timeScale == 1) {
                // lapse mode, do not record audio
            } else {
                if (hasAudioRecordPermission()) {
                    mRecorder.configureAudio(MediaCodecInfo.CodecProfileLevel.AACObjectLC, 48000,
                            60 * 1000, 1, MediaFormat.MIMETYPE_AUDIO_AAC, false);
                } else {
                    VPaiApplication.showToast(R.string.audio_record_disable);
                }
            }

            // VTP devices record at the stored VTP resolution. 3840x1920 and 2880x1440 count as 4K
            // for the 600-second limit.
            if (mCurVPaiDevice.isVTPDevice()) {
                if ((width == 3840 && height == 1920) ||
                        (width == 2880 && height == 1440)) {
                    mIs4kRecording = true;
                } else {
                    mIs4kRecording = false;
                }

                // 1920x1280 records right away; other sizes first switch the camera's stream.
                if (width == 1920 && height == 1280) {
                    mRecorder
                            .startRecording(new LocalRecorderStatusListener(recordFileName));
                } else {
                    mStopRecordAuto = false;
                    // The order is: stop the preview, set the VTP resolution, wait 300 ms, start
                    // the preview, then start recording and rerun onActivate on the UI thread.
                    // Each step starts only from the previous step's reply.
                    mCurVPaiDevice.stopPreview(new DeviceMessageCallback() {

                        @Override
                        public void onMessageResult(String strData) {
                            mCurVPaiDevice.setVtpResolution(width, height,
                                    new DeviceMessageCallback() {

                                        @Override
                                        public void onMessageResult(
                                                String strData) {
                                            try {
                                                // Thread.sleep blocks whichever thread delivers this
                                                // reply for 300 ms before the preview restarts.
                                                Thread.sleep(300);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            mCurVPaiDevice
                                                    .startPreview(new DeviceMessageCallback() {

                                                        @Override
                                                            public void onMessageResult(
                                                                String strData) {
                                                            mRecorder
                                                                    .startRecording(new LocalRecorderStatusListener(
                                                                            recordFileName));
                                                            mMainActivity
                                                                    .runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            onActivate();
                                                                        }
                                                                    });
                                                        }
                                                    });
                                        }

                                    });
                        }
                    });
                }
            } else {
                // Devices that are not VTP record the current stream as it is.
                mRecorder
                        .startRecording(new LocalRecorderStatusListener(recordFileName));
            }
        } else {
            stopLocalRecord();
        }
        return ret;
    }

    /**
     * Stops and clears the phone recording and restores the full controls. VTP devices go back to
     * a 1920x960 preview through the stop, set and start chain. Without a recorder it does
     * nothing, and it always returns 0.
     */
    private int stopLocalRecord() {
        if (mRecorder != null) {
            mRecorder.stopRecording();
            mRecordStatus = 0;
            mRecorder = null;
            mRecordingFile = null;
            toggleControlView(true);
            if (mCurVPaiDevice != null && mCurVPaiDevice.isVTPDevice()) {
                mCurVPaiDevice.stopPreview(new DeviceMessageCallback() {

                    @Override
                    public void onMessageResult(String strData) {
                        mCurVPaiDevice.setVtpResolution(1920, 960,
                                new DeviceMessageCallback() {

                                    @Override
                                    public void onMessageResult(String strData) {
                                        mCurVPaiDevice
                                                .startPreview(new DeviceMessageCallback() {

                                                    @Override
                                                    public void onMessageResult(
                                                            String strData) {
                                                        Log.d(TAG,
                                                                "stopLocalRecord startPreview");
                                                    }
                                                });
                                    }

                                });
                    }
                });
            }
        }
        return 0;
    }

    /**
     * Asks the camera's media port to stop recording. The reply is ignored and 0 is returned.
     */
    public int stopRecord() {
        if (checkCameraConnected(false, true)
                && mCurVPaiDevice.isMediaConnect()) {
            mCurVPaiDevice.mediaPortConn.stopRecord(new DeviceMessageCallback() {
                @Override
                public void onMessageResult(String strData) {

                }
            });
        }
        return 0;
    }

    /**
     * Starts the video preview for mCurVPaiDevice. It returns -1 without a device or media link,
     * and 0 otherwise. The resolution is sent only when it differs from mOldResolution.
     */
    public int startPreview() {
        int ret = 0;
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        String curResolution = getCurResolution();
        if (mCurVPaiDevice == null) {
            Log.d(TAG, "startPreview no device.");
            ret = -1;
        } else {
            // connectDevice is called first; the checks below decide whether the media link is
            // already up.
            mCurVPaiDevice.connectDevice(this, this, false);
            if (!checkCameraConnected(false, true)) {
                Log.d(TAG, "startPreview wait mediaport connected.");
                ret = -1;
            } else if (!mCurVPaiDevice.isMediaConnect()) {
                ret = -1;
            } else {
                Log.d(TAG, "mOldResolution:" + mOldResolution + "..."
                        + "curResolution:" + curResolution);
                // Example: an old value of "" and a current "1920x960" sends setResolution(1920,
                // 960) and stores it; a second call with the same value sends nothing.
                if (!mOldResolution.equals(curResolution)) {
                    mOldResolution = curResolution;
                    try {
                        String[] wh = curResolution.split("x");
                        int width = Integer.parseInt(wh[0]);
                        int height = Integer.parseInt(wh[1]);
                        mCurVPaiDevice.setResolution(width, height,
                                new DeviceMessageCallback() {
                                    @Override
                                    public void onMessageResult(String strData) {
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // When not recording, VTP devices are resumed and set to 1920x960 for the preview.
                if (mCurVPaiDevice.isVTPDevice() && !isRecording()) {
                    mCurVPaiDevice.setVtpResume(new DeviceMessageCallback() {
                        @Override
                        public void onMessageResult(String strData) {

                        }
                    });
                    mCurVPaiDevice.setVtpResolution(1920,
                            960, new DeviceMessageCallback() {

                                @Override
                                public void onMessageResult(String strData) {

                                }
                            });
                }

                // USB devices preview without audio. Others follow CAMERA_AUDIO_FLAG, which is off
                // by default.
                int audioOn = 1;
                if (mCurVPaiDevice.isUSBDevice()) {
                    audioOn = 0;
                } else {
                    audioOn = sharedPreferences.getBoolean("CAMERA_AUDIO_FLAG",
                            false) ? 1 : 0;
                }
                mCurVPaiDevice.setAudioOn(audioOn, null);

                mCurVPaiDevice.startPreview(new DeviceMessageCallback() {

                    @Override
                    public void onMessageResult(String strData) {
                        DeviceMessageResult msgResult = DeviceMessage
                                .parse(strData);
                        // On success, 1016 (MSG_STOP_BUFFERING_INFO, the same value as
                        // MSG_CODE_PREVIEW_STARTED) is queued 1 s later. The progress bar is also
                        // hidden right away on the UI thread.
                        mHandler.removeMessages(MSG_STOP_BUFFERING_INFO);
                        if (msgResult != null && msgResult.ret == 0) {
                            mHandler.sendEmptyMessageDelayed(
                                    MSG_STOP_BUFFERING_INFO, 1000);
                        }
                        mMainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCameraView.setVisibility(View.VISIBLE);
                                mCameraView.mProgressBar
                                        .setVisibility(View.GONE);
                            }
                        });
                        // 1001 is also MSG_CODE_TIMEOUT, so a preview reply cancels the pending
                        // connect timeout.
                        mHandler.removeMessages(MSG_DELAY_TRY_RESTART_VIDEO);
                    }
                });
                mCameraView.startVideo(null, mCurVPaiDevice);
                // Player errors come back to onError for the resolution fallback.
                mCameraView.getPlayer().setOnErrorListener(this);
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPreviewContent();
                    }
                });
                Log.d(TAG, "startPreview started.");
            }
        }
        return ret;
    }

    /**
     * Stops the device preview. While live, only the live content is shown and the video stays. It
     * returns -1 when not media-connected.
     */
    public int stopPreview() {
        int ret = 0;
        if (mLiveStreamBroadcastLiving) {
            showLiveStreamContent();
        } else {
            mCameraView.onDestroy();
            mCameraView.setVisibility(View.INVISIBLE);
            mCameraView.mProgressBar.setVisibility(View.INVISIBLE);
            dismissControlTopView();
        }
        stopCountdown();
        if (!checkCameraConnected(false, true)) {
            ret = -1;
        } else if (mCurVPaiDevice.isMediaConnect()) {
            mCurVPaiDevice.stopPreview(null);
        }
        return ret;
    }

    /**
     * Photo capture. It needs storage permission and 50 MiB of free space. It disables the record
     * and recent buttons, arms a 6-second timeout and sends takePicture at the photo resolution
     * for the module. It returns 0 only when the request is sent.
     */
    public int takePicture() {
        int ret = -1;

        boolean isGrantedWriteStoragePermission = Util.isAppliedPermission(
                mMainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean isGrantedReadStoragePermission = Util.isAppliedPermission(
                mMainActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Without both permissions only the request is made; the next press takes the photo.
        if (!isGrantedWriteStoragePermission
                || !isGrantedReadStoragePermission) {
            Util.requestEachRxPermission(mMainActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            if (isCameraConnected(false, true)) {
                // show fail info if phone storage is low
                if (Util.getAvailableSpace(Config.cameraDirectory) < 50 * 1024 * 1024L) {
                    VPaiApplication.showToast(R.string.takepic_low_storage);
                } else {
                    ret = 0;
                    mButtonRecord.setEnabled(false);
                    mButtonRecent.setClickable(false);
                    // 1012 is MSG_CODE_TAKEPIC_TIMEOUT, so the record button comes back after 6 s
                    // if no reply arrives.
                    mHandler.sendEmptyMessageDelayed(
                            MSG_TAKE_PICTURE_TIMEOUT, 6000);
                    SharedPreferences sharedPreferences = PreferenceManager
                            .getDefaultSharedPreferences(getContext());
                    // The photo size is the stored value for the module's key, otherwise
                    // "3840x1920".
                    String defaultResolution = "3840x1920";
                    if ((mCurVPaiDevice.mDeviceInfo != null) && !(TextUtils.isEmpty(mCurVPaiDevice.mDeviceInfo.module))) {
                        if (mCurVPaiDevice.mDeviceInfo.module.equalsIgnoreCase("VP751 M01")) {
                            defaultResolution = sharedPreferences
                                    .getString(
                                            "CAMERA_VTP_RESOLUTION_PHOTO_VP751_M01",
                                            "3072x1536");
                        } else if (mCurVPaiDevice.mDeviceInfo.module.equalsIgnoreCase("VP751 M02")) {
                            defaultResolution = sharedPreferences
                                    .getString(
                                            "CAMERA_VTP_RESOLUTION_PHOTO_VP751_M02",
                                            "3840x1920");
                        }
                    }

                    int width = 0;
                    int height = 0;
                    String[] wh = defaultResolution.split("x");
                    width = Integer.parseInt(wh[0]);
                    height = Integer.parseInt(wh[1]);
                    // Example: 5760x2880 counts as high quality, so the popup, sound and slow
                    // climb start before the camera replies; 3840x1920 waits for the reply.
                    if ((width == 5760 && height == 2880) || (width == 4608 && height == 2304)) {
                        mTakePicHighQuality = true;
                        if (mActivate) {
                            if (mDownloadProgressView.getVisibility() != View.VISIBLE) {
                                int[] location = new int[2];
                                mMainView.getGalleryLocationOnScreen(location);
                                mDownloadProgressView.initStranslateAnimation(location[0],
                                        location[1]);
                                mDownloadProgressView.showPopupWindow(null);
                            }
                            SoundPoolUtil.playSound4Takepicture();
                        }
                        mHandler.removeMessages(MSG_TAKE_PICTURE_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(
                                MSG_TAKE_PICTURE_TIMEOUT, 6000);
                        mHandler.sendEmptyMessage(MSG_UPDATE_CAPTURE_PROGRESS);
                    } else {
                        mTakePicHighQuality = false;
                    }
                    // The reply is handled in takePicOnMsgResult.
                    mCurVPaiDevice.takePicture(width, height,
                            new DeviceMessageCallback() {
                                @Override
                                public void onMessageResult(
                                        final String strData) {
                                    takePicOnMsgResult(strData);
                                }
                            });
                }
            }
        }
        return ret;
    }

    /**
     * Finishes a capture from the camera's reply. A null reply resets the UI and a non-zero ret
     * reports an error. On success the photo is reached in one of three ways: a thumbnail from the
     * device URL, a local VTP path, or download and delete.
     */
    private void takePicOnMsgResult(final String strData) {
        TakePictureResult result = DeviceMessage.parseTakePictureResult(strData);
        if (result == null) {
            Log.e(TAG, "not receive takepic response");
            mDownloadProgressView.setUnVisibility();
            mHandler.removeMessages(MSG_UPDATE_CAPTURE_PROGRESS);
            mHandler.removeMessages(MSG_TAKE_PICTURE_TIMEOUT);
            mButtonRecord.setEnabled(true);
        } else if (result.ret != 0) {
            // A high-quality capture that is already showing progress is finished by 1014 before
            // the error shows.
            if (mTakePicHighQuality) {
                mHandler.removeMessages(MSG_UPDATE_CAPTURE_PROGRESS);
                mHandler.removeMessages(MSG_UPDATE_CAPTURE_PROGRESS_AGAIN);
                mHandler.sendEmptyMessage(MSG_UPDATE_CAPTURE_PROGRESS_AGAIN);
            }
            printError(result.ret, null);
        } else {
            // The popup is shown here only when neither the shutter callback nor the high-quality
            // path has shown it.
            if (!mHasTakingPicktureCmd && !mTakePicHighQuality) {
                if (mActivate) {
                    if (mDownloadProgressView.getVisibility() != View.VISIBLE) {
                        int[] location = new int[2];
                        mMainView.getGalleryLocationOnScreen(location);
                        mDownloadProgressView.initStranslateAnimation(location[0], location[1]);
                        mDownloadProgressView.showPopupWindow(null);
                    }
                    SoundPoolUtil.playSound4Takepicture();
                }
                mHandler.removeMessages(MSG_TAKE_PICTURE_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(MSG_TAKE_PICTURE_TIMEOUT, 6000);
                mHandler.sendEmptyMessage(MSG_UPDATE_CAPTURE_PROGRESS);
            }
            mHasTakingPicktureCmd = false;
            Log.d(TAG, "result.flag: " + result.flag + ", isSmalleye1684: " + mCurVPaiDevice.isSmalleye1684()
                    + ", module: " + mCurVPaiDevice.mDeviceInfo.module + ", "
                    + mCurVPaiDevice.version);
            // Default path: the photo stays on the camera. The bar finishes, and a 320x320
            // thumbnail loads from its download URL into onBitmapLoaded.
            if (result.flag != 1 && !mCurVPaiDevice.isSmalleye1684()) {
                mHandler.removeMessages(MSG_UPDATE_CAPTURE_PROGRESS);
                mHandler.removeMessages(MSG_UPDATE_CAPTURE_PROGRESS_AGAIN);
                mHandler.sendEmptyMessage(MSG_UPDATE_CAPTURE_PROGRESS_AGAIN);
                VPaiPicasso
                        .localPicasso(getContext())
                        .load(mCurVPaiDevice.getDownloadUrl(result.url))
                        .placeholder(R.drawable.remotefile)
                        .error(R.drawable.remotefile).resize(320, 320)
                        .centerCrop().into(this);
            } else if (mCurVPaiDevice.isVTPDevice()) {
                // A VTP device with flag 1 or isSmalleye1684() finishes the bar 2 s later. Here
                // result.url is read as a phone path.
                mHandler.removeMessages(MSG_UPDATE_CAPTURE_PROGRESS_AGAIN);
                mHandler.sendEmptyMessageDelayed(
                        MSG_UPDATE_CAPTURE_PROGRESS_AGAIN, 2000);
                if (!TextUtils.isEmpty(result.url)
                        && FeatureFlags.localPhotoEnabled) {
                    // The new file is media-scanned, then tagged as a panorama using its decoded
                    // width and height.
                    Uri mediaUri = Uri.fromFile(new File(result.url));
                    Intent mediaScanIntent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            mediaUri);
                    mMainActivity.sendBroadcast(mediaScanIntent);
                    try {
                        Log.d(TAG, "result.url:" + result.url + "...uri:"
                                + mediaUri);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        ParcelFileDescriptor parcelFileDescriptor = mMainActivity.getContentResolver()
                                .openFileDescriptor(mediaUri, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor
                                .getFileDescriptor();
                        BitmapFactory.decodeFileDescriptor(fileDescriptor, null,
                                options);
                        parcelFileDescriptor.close();
                        int photoW = options.outWidth;
                        int photoH = options.outHeight;
                        JpegInsertTag insertTag = new JpegInsertTag();
                        insertTag.addPanoTag(result.url, photoW, photoH);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    VPaiPicasso
                            .localPicasso(getContext())
                            .load("file://" + result.url)
                            .placeholder(R.drawable.remotefile)
                            .error(R.drawable.remotefile).resize(320, 320)
                            .centerCrop().into(this);
                } else if (TextUtils.isEmpty(result.url)) {
                    mMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mButtonRecord.setEnabled(true);
                            mButtonRecent.setClickable(true);
                        }
                    });
                }
            } else {
                // Other devices with flag 1 or isSmalleye1684() download the photo and delete it
                // on the camera.
                downloadAndDeleteFile(result.url);
            }
        }
    }

    /**
     * Picasso target for the recent button. A loaded thumbnail grows into place, and both outcomes
     * then ask the camera for its file list.
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        Log.d("Vpai_CameraControlView", "got sd thumb: onBitmapLoaded" + bitmap);
        mButtonRecent.setImageBitmap(bitmap);
        final ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF,0.5f, ScaleAnimation. RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);
        mButtonRecent.startAnimation(anim);
        requestSDFile();
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        Log.d("Vpai_CameraControlView", "got sd thumb: onBitmapFailed");
        requestSDFile();
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    /**
     * Starts a broadcast. USB devices encode locally through a LiveStreamer fed by
     * onVideoDataCallback; other devices get all parameters passed on. It returns -1 without a
     * device, and 0 otherwise, including when nothing starts because the media link is down.
     */
    public int startLiveStream(final String inputSurfaceName, final String title, final int width, final int height, final String desc, final long startTimeMillis, final DeviceMessage.DeviceMessageCallback cb) {
        Log.d("Vpai_CameraControlView", "startLiveStream: " + inputSurfaceName + "______" + title);

        if(mCurVPaiDevice == null) {
            return -1;
        }

        if(!mCurVPaiDevice.isMediaConnect()) {
            return 0;
        }

        if (mCurVPaiDevice.isUSBDevice()) {
            // A second call while streaming does nothing.
            if (mStreamer == null) {
                boolean useCamera2 = true;
                mStreamer = new LiveStreamer();

                mStreamer.setStreamerStatusCb(mMyLiveCb);

                mStreamer.setLiveStreamingInfo(title, desc, Long.toString(startTimeMillis));
                mStreamer.setOutput(inputSurfaceName, 2);

                String[] wh = getCurResolution().split("x");
                int curWidth = Integer.parseInt(wh[0]);
                int curHeight = Integer.parseInt(wh[1]);

                // When the stream size differs from the stored preview size, the device is asked
                // for the stream size first.
                if((curWidth != width) || (curHeight != height)) {
                    setResolution(width, height);
                }

                mStreamer.configureVideo(width, height, 25, 4 * 1024 * 1024, "video/avc", useCamera2);
                Log.d("Vpai_CameraControlView", "live streaming width:"+width+",height:"+height);

                if(hasAudioRecordPermission()) {
                    mStreamer.configureAudio(2, 48000, 60 * 1000, 1, "audio/mp4a-latm", false);
                } else {
                    VPaiApplication.showToast(R.string.audio_record_disable);
                }
                mStreamer.startStreaming(cb);

                Log.d("Vpai_CameraControlView", "will start preview for live stream:"+mCurVPaiDevice);

                // Set before startPreview so onVideoDataCallback feeds the streamer from the first
                // frame.
                mLiveStreamBroadcastLiving = true;

                mCurVPaiDevice.startPreview(new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String result) {

                    }
                });

                toggleControlView(false);
                startLiveTimer();
            }
            return 0;
        } else {
            mCurVPaiDevice.startLiveStream(inputSurfaceName, title, width, height, desc, startTimeMillis, cb);
            return 0;
        }
    }

    /**
     * Stops the broadcast and the live clock. On USB it stops the local streamer and preview and,
     * when one was running, answers cb with {"ret":0} itself. Other devices relay the camera's
     * reply to cb. The device status then goes back to 1.
     */
    public int stopLiveStream(final String id, final DeviceMessage.DeviceMessageCallback cb) {
        if(mCurVPaiDevice == null) {
            return -1;
        }

        stopLiveTimer();

        if (mCurVPaiDevice.isUSBDevice()) {
            if (mStreamer != null) {
                mStreamer.stopStreaming(cb);
                mStreamer = null;

                stopPreview();
                if(null != cb)
                {
                    // The local path builds its own success reply, so callers handle both paths
                    // alike.
                    JSONObject resp = new JSONObject();
                    try {
                        resp.put("ret",0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    cb.onMessageResult(resp.toString());
                }
            }
        } else {
            if(mCurVPaiDevice.isMediaConnect()) {
                mCurVPaiDevice.stopLiveStream(id, new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String result) {
                        if(cb != null) {
                            cb.onMessageResult(result);
                        }
                    }
                });
            }
        }

        if(mCurVPaiDevice != null) {
            mCurVPaiDevice.updateDeviceStatus(1);
        }

        return 0;
    }

    /**
     * Sends a size to a media-connected device and ignores the reply. It returns -1 without a
     * device.
     */
    public int setResolution(final int w,final int h) {
        if(mCurVPaiDevice == null) {
            return -1;
        }

        if(mCurVPaiDevice.isMediaConnect()) {
            mCurVPaiDevice.setResolution(w, h, new DeviceMessage.DeviceMessageCallback() {
                @Override
                public void onMessageResult(String result) {

                }
            });
        }
        return 0;
    }

    /**
     * Queries the broadcast state. On USB without a streamer the page is not live, so the preview
     * restarts on the handler. Other devices are asked, and their reply is not used here.
     */
    public int getLivestreamStatus(final DeviceMessage.DeviceMessageCallback cb) {
        if(mCurVPaiDevice == null) {
            Log.w("Vpai_CameraControlView","no device connected");
            return -1;
        } else {
            if (mCurVPaiDevice.isUSBDevice()) {
                if (mStreamer != null) {
                    mStreamer.getLivestreamStatus(cb);
                }
                else {
                    Log.d("Vpai_CameraControlView","preview mode");
                    mLiveStreamBroadcastLiving = false;

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showPreviewContent();
                            startPreview();
                        }
                    });
                }
            } else {
                if (mCurVPaiDevice.isMediaConnect()) {
                    mCurVPaiDevice.getLiveStreamStatus(new DeviceMessage.DeviceMessageCallback() {
                        @Override
                        public void onMessageResult(String result) {

                        }
                    });
                }
            }
        }
        return 0;
    }

    /**
     * The projection was changed by a gesture in the player: the buttons are updated and the
     * switcher closed.
     */
    @Override
    public void onProjectModeChange(int mode) {
        changeProjectionModeViews(mode);
        if (mDisplayModeSwitcher != null) {
            mDisplayModeSwitcher.closePopup();
        }
    }

    /**
     * A tap on the video toggles the player-mode bar, unless the simplified bar is shown.
     */
    @Override
    public void onClick(MotionEvent e) {
        if (checkCameraConnected(false, true)) {
            if (mDisplayModeSwitcher != null) {
                mDisplayModeSwitcher.closePopup();
            }
            if(!mControlSimpled) {
                toggleControlTopView(mPlayerModeView);
            }
        }
    }

    /**
     * Hides both top panels at once and cancels any fade in progress.
     */
    private void dismissControlTopView() {
        mPlayerModeView.clearAnimation();
        mPlayerModeView.setVisibility(View.GONE);
        mPickerBack.clearAnimation();
        mPickerBack.setVisibility(View.GONE);
    }

    /**
     * Keeps the player-mode bar and the effect picker exclusive: a tap on one fades the other out
     * first. Opening the picker from the mode bar waits for that fade to end and then calls this
     * again.
     */
    private void toggleControlTopView(View topview) {
        if (topview == mPlayerModeView) {
            if (mPlayerModeView.getVisibility() == View.VISIBLE) {
                showPlayerModeView(View.GONE);
            } else if (mPickerBack.getVisibility() == View.VISIBLE) {
                mFadeOutAnimation.start(mPickerBack);
            } else {
                showPlayerModeView(View.VISIBLE);
            }
        } else if (topview == mPickerBack) {
            if (mPickerBack.getVisibility() == View.VISIBLE) {
                mFadeOutAnimation.start(mPickerBack);
            } else if (mPlayerModeView.getVisibility() == View.VISIBLE) {
                showPlayerModeView(View.GONE);
                mFadeOutAnimation.setAnimationEndListener(new FadeAnimation.onAnimationEnd() {
                    @Override
                    public void onAnimationEnd() {
                        toggleControlTopView(mPickerBack);
                    }
                });
            } else {
                mFadeInAnimation.start(mPickerBack);
            }
        }
    }

    /**
     * Leaves full screen. It sets the orientation by device type, brings back the action bar and
     * control bar, sets the VR and VR180 display modes back to 101, and restores the full-screen
     * button and battery icon. mCurVPaiDevice must be set.
     */
    public  void exitFullScreen() {
        mIsFullScreen = false;


        Config config = Config.getInstance();
        config.setLandscape(mMainActivity,mCurVPaiDevice.isUSBDevice());

        if (Build.VERSION.SDK_INT >= 19) {
            // On API 19 and later the page sits below the status bar and the top view below the
            // action bar.
            setY(VPaiApplication.statusBarHeight);

            if (mCameraTopView != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCameraTopView.getLayoutParams();
                params.topMargin = (int) getResources().getDimension(R.dimen.actionbar_height);
                mCameraTopView.setLayoutParams(params);
            }
        }
        
        ActionBar actionBar = mMainActivity.getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        UIUtils.exitFullScreen(mMainActivity);
        mMainView.setNaviBarVisibility(View.VISIBLE);
        mControlview.setVisibility(View.VISIBLE);
        mCameraView.setRenderOffset(0, mControlViewHeight);

        if (checkCameraConnected(false, true)) {
            // The player-mode bar returns visible only if the full controls were showing.
            showPlayerModeView(mControlSimpled ? View.INVISIBLE : View.VISIBLE);
        }

        if (mDisplayModeViews[1].isSelected() || mCameraView.getDisplayMode() == 102) {
            mCameraView.setDisplayMode(101);
            mDisplayModeViews[1].setSelect(false);
        }

        if (mDisplayModeViews[2].isSelected() || mCameraView.getDisplayMode() == 103) {
            mCameraView.setDisplayMode(101);
            mDisplayModeViews[2].setSelect(false);
            mVR180Switch.setImageResource(R.drawable.vr180_off);
        }

        mFullScreenView.setImageResource(R.drawable.fullscreen);
        if(isUsbCamera())  {
            mFullScreenView.setVisibility(View.INVISIBLE);
        } else {
            mFullScreenView.setVisibility(View.VISIBLE);
        }

        if (checkCameraConnected(false, true) && (mCurVPaiDevice != null)
            && !mCurVPaiDevice.isUSBDevice()) {
            mBatteryView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Enters full screen: sensor landscape, no action bar or control bar, and the video drawn with
     * no offset. In display mode 102 the battery and full-screen button are hidden as well.
     */
    private void fullScreen() {
        mIsFullScreen = true;

        mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) ;

        ActionBar actionBar = mMainActivity.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        if (Build.VERSION.SDK_INT >= 19) {
            setY(0);
            if (mCameraTopView != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCameraTopView.getLayoutParams();
                params.topMargin = 0;
                mCameraTopView.setLayoutParams(params);
            }
        }

        UIUtils.fullScreen(mMainActivity);
        mMainView.setNaviBarVisibility(View.GONE);

        dismissControlTopView();
        mControlview.setVisibility(View.GONE);
        mCameraView.setRenderOffset(0, 0);
        mDisplayModeSwitcher.closePopup();

        if (mCameraView.getDisplayMode() == 102) {
            mBatteryView.setVisibility(View.INVISIBLE);
            mFullScreenView.setVisibility(View.INVISIBLE);
        }
        mFullScreenView.setImageResource(R.drawable.small_screen_black);
    }
    /**
     * Maps two flags to a stored mode: both gives 3, first only gives 2, second only gives 1.
     * Callers pass touch first and motion second. With neither set, Config keeps its old mode,
     * which is written back to preferences.
     */
    private void updateInteractiveMode(boolean mbGyro, boolean mbTouch) {
        if (mbGyro && mbTouch) {
            Config.getInstance().setDisplayMode(3);
            mCameraView.setInteractiveMode(3);
        } else if (mbGyro) {
            Config.getInstance().setDisplayMode(2);
            mCameraView.setInteractiveMode(2);
        } else if (mbTouch) {
            Config.getInstance().setDisplayMode(1);
            mCameraView.setInteractiveMode(1);
        }

        SharedPreferences.Editor edit = PreferenceManager
                .getDefaultSharedPreferences(getContext()).edit();
        edit.putInt("player_interactive_mode", Config.getInstance().getDisplayMode());
        edit.apply();
    }

    /**
     * Turns an error code into a message and posts it as MSG_CODE_ERROR. A code of 0 does nothing,
     * and codes not listed use the generic storage error. It always returns 0.
     */
    private int printError(int errorCode, String component) {
        String errorString;
        if (0 != errorCode) {
            switch (errorCode) {
                case -101:
                    errorString = getResources().getString(R.string.err_download_photo_with_no_authorization);
                    break;
                case -100:
                    errorString = getResources().getString(R.string.err_download_photo_from_camera);
                    break;
                case -40:
                    errorString = getResources().getString(R.string.device_battery_recorder);
                    break;
                case -5:
                    errorString = getResources().getString(R.string.record_too_short);
                    break;
                case -4:
                    errorString = getResources().getString(R.string.err_mediarecorder_storage_not_enough);
                    break;
                case -3:
                    errorString = getResources().getString(R.string.err_mediarecorder_storage);
                    break;
                default:
                    errorString = getResources().getString(R.string.err_mediarecorder_storage);
                    break;
            }

            Log.e("Vpai_CameraControlView", "errorString : " + errorString);
            Message msg = Message.obtain();
            // shows the error text on the UI thread
            msg.what = MSG_CODE_ERROR;
            msg.obj = errorString;
            mHandler.sendMessage(msg);
        }
        return 0;
    }

    /**
     * Stops a running broadcast by type. Type 1 goes through YouTubeLiveHelper and then
     * stopLiveStream; others call stopLiveStream directly, after which type 0 ends the event and
     * type 2 finishes at once. Failures show a toast with the reply's ret, or 404 when the reply
     * cannot be parsed.
     */
    private void stopLocalLiveStream() {
        if (mLiveStreamBroadcastLiving) {
            if (mLiveStreamType == 1) {
                mProgressDialog.setMessage(getResources().getString(R.string.livestream_stopping_youtube));
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
                YouTubeLiveHelper.stopBroadcast(mLiveStreamBroadcastId,new YouTubeLiveHelper.LiveStopCallback(){
                    @Override
                    public void onStopLiveResult(boolean result) {
                        stopLiveStream(mLiveStreamBroadcastId, new DeviceMessage.DeviceMessageCallback() {
                            @Override
                            public void onMessageResult(String result) {
                                Log.d("Vpai_CameraControlView","stopLive facebook resp: "+result);
                                DeviceMessage.DeviceMessageResult resp = DeviceMessage.parse(result);

                                if(resp==null || resp.ret != 0)
                                {
                                    int ret;
                                    if(resp==null) ret = 404;
                                    else ret = resp.ret;

                                    VPaiApplication.toast.show(getResources().getString(R.string.livestream_stopped_err,""+ret));
                                }

                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mProgressDialog.isShowing()) {
                                            mProgressDialog.dismiss();
                                        }

                                        // The reset runs on the handler's thread because the reply
                                        // may come from elsewhere.
                                        onLivingStreamStopped();
                                    }
                                });
                            }
                        });
                    }

                    public void onNotLogin() {

                    }

                    public void onNoLivePermission() {

                    }
                });
            } else {
                stopLiveStream(mLiveStreamBroadcastId, new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String result) {

                        Log.d("Vpai_CameraControlView","stopLive resp: "+result);
                        DeviceMessage.DeviceMessageResult resp = DeviceMessage.parse(result);

                        if(resp==null || resp.ret != 0)
                        {
                            int ret;
                            if(resp==null) ret = 404;
                            else ret = resp.ret;
                            VPaiApplication.toast.show(getResources().getString(R.string.livestream_stopped_err,""+ret));
                        }

                        if(mMainActivity!=null) {
                            mMainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                    }

                                    // Types other than 0 and 2 only dismiss the progress dialog
                                    // here.
                                    switch (mLiveStreamType) {
                                        case 0:
                                            new StopLiveStreamEventAsyncTask().execute(mLiveStreamBroadcastId);
                                            break;
                                        case 2:
                                            onLivingStreamStopped();
                                            break;
                                        default:
                                            break;
                                    }

                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds a stop-confirmation dialog unless one is already showing. Confirming shows a progress
     * dialog (except for type 2) and stops the broadcast.
     */
    private void showStopLiveDialog() {
        if (mShowliveDlg == null || !mShowliveDlg.isShowing()) {
            VPaiDialog.Builder builder = new VPaiDialog.Builder(getContext());
            builder.setTitle(getResources().getString(R.string.tips));
            builder.setMessage(getResources().getString(R.string.livestream_stop_confirm));

            builder.setPositiveButton(R.string.stop_live,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (mLiveStreamType != 2) {
                                mProgressDialog
                                        .setMessage(getResources()
                                                .getString(
                                                        R.string.livestream_stopping_camera));
                                if (!mProgressDialog
                                        .isShowing()) {
                                    mProgressDialog.show();
                                }
                            }
                            stopLocalLiveStream();
                            mShowliveDlg.dismiss();
                        }
                    });

            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mShowliveDlg.dismiss();
                        }
                    });

            mShowliveDlg = builder.create();
            mShowliveDlg.show();
        }
    }

    /**
     * Returns to the preview after a broadcast ends. mOldResolution is cleared so startPreview
     * resends the resolution.
     */
    private void onLivingStreamStopped() {

        VPaiApplication.showToast(R.string.livestream_stopped);
        mLiveStreamBroadcastLiving = false;
        toggleControlView(true);
        showPreviewContent();
        mOldResolution = "";
        startPreview();
    }

    /**
     * Opens the live events page in an outside app when Google services are present.
     */
    private void showLiveHistory() {
        if (YouTubeApi.hasGoogleService(getContext())) {
            Uri uri = Uri.parse("https://www.youtube.com/my_live_events");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ((Activity)getContext()).startActivity(it);
        } else {
            VPaiApplication.showToast(R.string.err_not_install_google_service);
        }
    }

    /**
     * Fades the player-mode bar in or out. Showing it also schedules the auto-hide 6000 ms later,
     * replacing any earlier one.
     */
    public void showPlayerModeView(int visibility) {
        if (visibility == View.VISIBLE) {
            mFadeInAnimation.start(mPlayerModeView);
        } else {
            mDisplayModeSwitcher.closePopup();
            mFadeOutAnimation.start(mPlayerModeView);
        }

        if (visibility == View.VISIBLE) {
            // hide the player mode bar again after a while
            mHandler.removeMessages(MSG_HIDE_PLAYERMODE_VIEW);
            Message msg = Message.obtain();
            msg.what = MSG_HIDE_PLAYERMODE_VIEW;
            msg.arg1 = visibility;
            mHandler.sendMessageDelayed(msg, 6000);
        }
    }

    /**
     * Starts the 10-second battery loop in the handler.
     */
    public void refreshBattery() {
        mHandler.sendEmptyMessage(MSG_REFRESH_BATTERY);
    }

    /**
     * USB devices count as recording while a phone recorder exists; other devices while
     * mRecordStatus is 2.
     */
    public boolean isRecording() {
        if(mCurVPaiDevice != null && mCurVPaiDevice.isUSBDevice()) {
            return mRecorder != null;
        } else {
            return mRecordStatus == 2;
        }
    }

    /**
     * Turning the screen off stops only a phone-side recording.
     */
    public void onScreenEvent(boolean isScreenOn) {
        Log.e("Vpai_CameraControlView", "onScreenEvent screenOn : " + isScreenOn);
        if (!isScreenOn) {
            if (null != mRecorder) {
                stopLocalRecord();
                Log.d("Vpai_CameraControlView", "screen off to stopRecording()");
            }
        }
    }

    /**
     * While the page is active, the volume keys act as the record button and are consumed. A press
     * is accepted at most every 200 ms and once per key-down, and not in live mode or while the
     * record button is disabled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("Vpai_CameraControlView", "onKeyDown() keyCode=" + keyCode);
        if (((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) && mActivate) {
            if ((System.currentTimeMillis() - mKeyDownTime) > 200 && (mCameraMode != 3) && checkCameraConnected(false, true) && !mIsVolumeKeyDown) {
                if(mButtonRecord.isEnabled()){
                    mKeyDownTime = System.currentTimeMillis();
                    mIsVolumeKeyDown = true;
                    switch (mCameraMode) {
                        case 0:
                            onClickTogglelapse();
                            break;
                        case 1:
                            onClickToggleRecord();
                            break;
                        case 2:
                            // On a USB device with preview stopped and a recorder active, only a
                            // toast is shown, as with the record button.
                            if (OTGSupportPhoneManager.instance().isStopPrevView() && mCurVPaiDevice.isUSBDevice() && (mRecorder != null)) {
                                VPaiApplication.showToast(R.string.can_not_takepicture);
                            } else {
                                onClickTakePicture();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }
    /**
     * Same countdown logic as onClickToggleRecord, but a running time-lapse (mLapse 1) is stopped
     * at once.
     */
    private void onClickTogglelapse() {
        int tempCountdownNum = mCountdownNum;
        stopCountdown();
        if (mCountdownDelay == 0 || mLapse == 1) {
            toggleLapse();
        } else if (mCountdownDelay > 0) {
            if (tempCountdownNum == 0) {
                //打开延时
                mButtonRecord.setImageResource(R.drawable.btn_lapse_stop);
                mCountdownNum = mCountdownDelay;
                showCDAnimation(mCountdownDelay);
            }
        }
    }
    /**
     * Releasing a volume key allows the next press. The key is consumed even when the page is
     * inactive.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("Vpai_CameraControlView", "onKeyUp() keyCode=" + keyCode);
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            mIsVolumeKeyDown =  false;
            return true;
        }
        return false;
    }


    /**
     * Inflates the platform picker once. Two entries are hidden according to FeatureFlags, and all
     * four report their clicks to onClick.
     */
    private void initLiveStreamPlatformPopupWindow() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLiveStreamPlatformPopupWindowParentView = inflater.inflate(R.layout.livestream_platform_selector, null);
        View layoutFacebook = mLiveStreamPlatformPopupWindowParentView.findViewById(R.id.livestream_platform_facebook);
        View layoutGooglePlus = mLiveStreamPlatformPopupWindowParentView.findViewById(R.id.livestream_platform_youtube);
        View rtmpView = mLiveStreamPlatformPopupWindowParentView.findViewById(R.id.livestream_platform_rtmp);
        View layoutWeibo = mLiveStreamPlatformPopupWindowParentView.findViewById(R.id.livestream_platform_weibo);
        if(!FeatureFlags.supportWeibo) {
            layoutWeibo.setVisibility(GONE);
        }
        if (!FeatureFlags.supportRtmp) {
            rtmpView.setVisibility(GONE);
        }
        // 设置按钮监听
        layoutFacebook.setOnClickListener(this);
        layoutGooglePlus.setOnClickListener(this);
        rtmpView.setOnClickListener(this);
        layoutWeibo.setOnClickListener(this);
    }

    /**
     * Opens a new popup around the stored content, sized to its measured height. Its bottom offset
     * is the control bar height plus the tab height minus the status bar height.
     */
    private void showLiveStreamPlatformPopupWindow(View anchor) {
        dismissControlTopView();

        mLiveStreamPlatformPopupWindowParentView.measure(MeasureSpec.makeMeasureSpec(anchor.getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int y = mLiveStreamPlatformPopupWindowParentView.getMeasuredHeight();
        int x = mLiveStreamPlatformPopupWindowParentView.getMeasuredWidth();
        mLiveStreamPlatformPopupWindow = new PopupWindow(mLiveStreamPlatformPopupWindowParentView, ViewGroup.LayoutParams.MATCH_PARENT, y);
        mLiveStreamPlatformPopupWindow.setFocusable(true);
        mLiveStreamPlatformPopupWindow.setTouchable(true);
        mLiveStreamPlatformPopupWindow.setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(0x0000000);
        // 设置弹出窗体的背景
        mLiveStreamPlatformPopupWindow.setBackgroundDrawable(dw);
        mLiveStreamPlatformPopupWindow.setAnimationStyle(R.style.PopupAnimation_up);
        mLiveStreamPlatformPopupWindow.update();
        // 显示在控制栏和标签栏的上方
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        mLiveStreamPlatformPopupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, (int)(getResources().getDimension(R.dimen.control_bar_height) + getResources().getDimension(R.dimen.tab_heigh) - VPaiApplication.statusBarHeight));
    }

    /**
     * @param cameraMode 0 缩时拍摄  1 视频录制  2 拍照  3 直播
     */
    public void setCameraMode(int cameraMode) {
        // An unknown mode returns before mCameraMode changes, though the countdown has already
        // been stopped and its controls shown.
        mCountdownIcon.setVisibility(View.VISIBLE);
        mCountdownText.setVisibility(View.VISIBLE);
        stopCountdown();
        switch (cameraMode) {
            case 0:
                mButtonRecord.setImageResource(R.drawable.btn_mode_lapse);
                break;
            case 2:
                mButtonRecord.setImageResource(R.drawable.btn_shutter);
                break;
            case 1:
                mButtonRecord.setImageResource(R.drawable.btn_start_record);
                break;
            case 3:
                mButtonRecord.setImageResource(R.drawable.btn_mode_live);
                mCountdownIcon.setVisibility(View.GONE);
                mCountdownText.setVisibility(View.GONE);
                break;
            default:
                return;
        }
        mCameraMode = cameraMode;
    }

    /**
     * Passes the filter and the stream rotation straight to the video view.
     */
    public void setFilterMode(int filterModel, int livestreamRotate) {
        mCameraView.setFilterMode(filterModel, livestreamRotate);
    }



    /**
     * Posts the live clock update. While live the bar is simplified and the status reads LIVE plus
     * the formatted seconds; with isLiving false the full bar returns.
     */
    private void updateLiveTime(final boolean isLiving, final int interval) {
        final boolean liveStreamBroadcastLiving = mLiveStreamBroadcastLiving && isLiving;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                toggleControlView(!liveStreamBroadcastLiving);
                if (liveStreamBroadcastLiving) {
                    String statusTextInfo = "<font color=" + "#ffffff" + " size=" + "24px" + ">" + "LIVE " + "</font>" + "&ensp;" + Util.secToTime(interval);
                    mRecordStatusText.setText(Html.fromHtml(statusTextInfo));
                }
            }
        });
    }

    /**
     * Replaces any old timer. A new LiveTimerTask counts from 0, ticking every 1000 ms starting
     * now.
     */
    private void startLiveTimer() {
        if (null != mLiveTimer) {
            mLiveTimer.cancel();
        }
        mCancelLiveTimer = false;
        mLiveTimer = new Timer();
        mLiveTimer.scheduleAtFixedRate(new LiveTimerTask(), 0, 1000);
    }

    /**
     * Cancels the timer, flags any tick already running to skip, and restores the full control
     * bar.
     */
    private void stopLiveTimer() {
        if (null != mLiveTimer) {
            mLiveTimer.cancel();
            mCancelLiveTimer = true;
        }
        updateLiveTime(false, 0);
    }

    /**
     * Returns false without a device.
     */
    private boolean isUsbCamera() {
        return mCurVPaiDevice != null ? mCurVPaiDevice.isUSBDevice() : false;
    }

    /**
     * Runs on the Timer thread; updateLiveTime posts the view work to the handler.
     */
    private class LiveTimerTask extends TimerTask {
        private int interval = 0;

        @Override
        public void run() {
            if (!mCancelLiveTimer) {
                updateLiveTime(true, interval ++);
            }
        }
    }

    /**
     * Ends the broadcast event through YouTubeApi off the UI thread, with a progress dialog shown
     * until onPostExecute.
     */
    private class StopLiveStreamEventAsyncTask extends AsyncTask<String, Void, Void> {
        String broadcastId = null;
        boolean isOk = false;
        int errCode = -1;

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getResources().getString(R.string.livestream_stopping_youtube));
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // Only the first id passed to execute is used.
            broadcastId = params[0];
            try {
                YouTubeApi.endEvent(broadcastId);
                isOk = true;
            } catch (GoogleJsonResponseException e) {
                errCode = e.getStatusCode();
                if (null != e) {
                    String errMsg = e.getMessage();
                    Log.d("Vpai_CameraControlView", "GoogleJsonResponseException:" + errMsg);
                    if (errMsg != null && errMsg.contains("redundantTransition")) {
                        errCode = -1;
                    }
                }
            } catch (Exception e) {
                errCode = -2;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // errCode -1: ended, or already ended (redundantTransition); any other API error keeps
            // its HTTP status, a non-Google exception is -2, and both show the error toast.
            if (isOk || errCode == -1) {
                onLivingStreamStopped();
            } else {
                VPaiApplication.toast.show(getResources().getString(R.string.livestream_stopped_err, "" + errCode));
            }
        }
    }


    /**
     * Receives callbacks from the phone recorder for one output file. The file name is used for
     * the media scan when recording stops.
     */
    private class LocalRecorderStatusListener implements RecorderStatusListener {
        String mFilename;

        public LocalRecorderStatusListener(String filename) {
            mFilename = filename;
        }

        @Override
        public void onError(String errInfo, boolean autoMode) {
        }

        @Override
        public void onInfo(String info, boolean autoMode) {
        }

        /**
         * Recorder started. Status 0 syncs the mode (auto mode gives time-lapse 0, otherwise video
         * 1), tells the camera, plays the sound and resets the tick. Other statuses restore the
         * controls and report the error.
         */
        @Override
        public void onStart(final int status, boolean autoMode) {
            Log.d("Vpai_CameraControlView", "Recorder onStart status = " + status);
            if (status == 0) {
                int mode = autoMode ? 0 : 1;
                if (mCameraMode != mode) {
                    final int finalMode = mode;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCameraModeAdapter.setSelected(null, finalMode);
                        }
                    });
                }

                mCameraMode = mode;
                toggleControlView(false);
                // mCurVPaiDevice.startRecord is sent and its reply ignored.
                mCurVPaiDevice.startRecord(new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String result) {
                    }
                });
                if (mRecordStatus != 2) {
                    SoundPoolUtil.playSound4Record();   //开始录像
                    mRecordStatus = 2;
                }

                // -1 makes the first tick, at second 0, run the storage and battery checks.
                mCheckStorageTime = -1;
                // Message MSG_CODE_START_RECORD carries elapsed seconds in arg1; 0 here resets the
                // display at start.
                Message msg = Message.obtain();
                msg.what = MSG_CODE_START_RECORD;
                msg.arg1 = 0;
                mHandler.sendMessage(msg);
                if (null != mCurVPaiDevice) { //录像状态
                    mCurVPaiDevice.updateDeviceStatus(2);
                }
            } else {
                toggleControlView(true);
                printError(status, null);
                if (null != mCurVPaiDevice) {
                    mCurVPaiDevice.updateDeviceStatus(1);
                }
            }
        }

        /**
         * Recorder stopped. It acts only with a control-connected device: it tells the camera,
         * then on status 0 scans the file and updates the recent button on the handler.
         */
        @Override
        public void onStop(int status, boolean autoMode) {
            Log.d("Vpai_CameraControlView", "Recorder onStop status = " + status);
            if (null != mCurVPaiDevice && mCurVPaiDevice.isCtrlConnect()) {
                mCurVPaiDevice.stopRecord(new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String result) {
                    }
                });

                if (status == 0) {
                    mRecordStatus = 0;
                    SoundPoolUtil.playSound4StopRecord();

                    /*
					 * update media database
					 */
                    final int mode = autoMode ? 0 : 1;
                    if (FeatureFlags.supportMediaScan && null != mFilename) {
                        try {
                            Uri uri = Uri.fromFile(new File(mFilename));
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                            mMainActivity.sendBroadcast(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (VPaiApplication.isAppOnForeground()) {
                                // In the background only record_stopped is shown and mHasClicked
                                // is left unchanged.
                                if (!mStopRecordAuto) {
                                    VPaiApplication.showToast(R.string.record_ok);
                                }
                                mHasClicked = true;
                            } else {
                                VPaiApplication.showToast(R.string.record_stopped);
                            }
                            mCameraModeAdapter.setSelected(null, mode);
                            toggleControlView(true);
                            // Same local folder scan as in MSG_REFRESH_CONTROL_VIEW, but without
                            // the repeat-path check.
                            if(FeatureFlags.supportFileScanner && !checkHasSDCard()) {
                                if (mFileScanner == null) {
                                    mFileScanner = new FileScanner() {
                                        @Override
                                        public void onResult(int errCode, String errMsg, ArrayList<FileInfo> file_list) {
                                            mFileScanner.generateHeaderId(file_list);
                                        }

                                        @Override
                                        public void onResultList(List<FileInfo> list) {
                                            if (list != null && list.size() > 0) {
                                                FileInfo file = list.get(0);
                                                if (file.fileType == 2) {
                                                    String videoPath = file.getFullPath();
                                                    Log.d("Vpai_CameraControlView", " getView() video Path=" + videoPath);
                                                    ThumbnailCacheManager.instance().getThumbnail(videoPath, videoPath, 3);
                                                    ThumbnailCacheManager.instance().addThumbnailCacheListener(new ThumbnailCacheManager.ThumbnailCacheListener() {
                                                        @Override
                                                        public void onThumbnailCacheDone(String identifer, String path, int targetSize, Bitmap thumb) {
                                                            Log.d("Vpai_CameraControlView", " getView() onThumbnailCacheDone" + identifer + "..." + path + "..." + targetSize + "..." + thumb);
                                                            if (!videoPath.equals(path)) {
                                                                return;
                                                            }
                                                            ThumbnailCacheManager.instance().removeThumbnailCacheListener(this);
                                                            if (null != thumb && !thumb.isRecycled()) {
                                                                mButtonRecent.setImageBitmap(thumb);
                                                                ScaleAnimation anim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                                                anim.setDuration(500);
                                                                mButtonRecent.startAnimation(anim);
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    String path = "file://" + file.getFullPath();
                                                    VPaiPicasso.localPicasso(getContext())
                                                            .load(path)
                                                            .resize(320, 320)
                                                            .centerCrop()
                                                            .into(CameraControlView.this);
                                                }
                                            }
                                        }
                                    };
                                }
                                mFileScanner.startScanner(CAMERA_PATH, false);
                            }
                        }
                    });
                } else {
					/*
					 * 停止失败
					 */
                    printError(status, null);
                    CameraControlView.this.toggleControlView(true);
                }

                // Reset so the next recording's first tick checks at once.
                mCheckStorageTime = -1;
                if (null != mCurVPaiDevice) { //停止录像状态
                    mCurVPaiDevice.updateDeviceStatus(1);
                }
            }

        }

        /**
         * Progress tick in milliseconds while recording. It is turned into whole seconds (65400 ms
         * gives arg1 65), and the mode follows autoMode.
         */
        @Override
        public void onRecordingTime(long times, boolean autoMode) {
            Log.d("Vpai_CameraControlView", "onRecordingTime times = " + times / 1000);
            // Ticks that arrive before the status reaches 2 are dropped.
            if (mRecordStatus == 2) {
                Message msg = Message.obtain();
                msg.what = MSG_CODE_START_RECORD;
                msg.arg1 = (int) (times / 1000);
                mHandler.sendMessage(msg);
                final int mode = autoMode ? 0 : 1;
                if (mCameraMode != mode) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCameraModeAdapter.setSelected(null, mode);
                        }
                    });
                }
                mCameraMode = mode;
                toggleControlView(false);
            }
        }

    }

}
