package com.privaria.camera;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.squareup.picasso.Target;
import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.privaria.Config;
import com.privaria.VPaiMainView;
import com.privaria.VrPlayer.VideoView;
import com.privaria.camera.adapter.BeautyAdapter;
import com.privaria.camera.adapter.FilterAdapter;
import com.privaria.camera.adapter.ModeAdapter;
import com.privaria.camera.animation.FadeAnimation;
import com.privaria.camera.animation.VerticalBgFadeAnimation;
import com.privaria.device.DeviceMessage;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.device.VPaiDeviceConnectionListener;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.FileScanner;
import com.privaria.util.NetworkListener;
import com.privaria.widget.ConnectViewPager;
import com.privaria.widget.DisplayModeSwitcher;
import com.privaria.widget.DownloadProgressView;
import com.privaria.widget.HorizontalImageText;
import com.privaria.widget.IPagerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.Timer;

public class CameraControlView extends IPagerView implements MediaPlayer.OnErrorListener, View.OnClickListener, Target, IGestureListener,
        DeviceMessage.DeviceMessageCallback, MediaPortListener,VPaiDeviceConnectionListener {

    private final String TAG;
    /**
     * Public compile-time String constants are inlined into the classes that use them, so changing
     * this value or PLAYER_INTERACTIVE_MODE needs those callers rebuilt too.
     */
    public static final String CLOUD_GALLERY_KEY = "cloud_gallery_key";

    /**
     * Request codes tell activity results apart; this one and REQUEST_CODE_REQUEST_LIVESTREAM must
     * keep different values.
     */
    public static final int REQUEST_CODE_OPEN_WIFI = 1;
    /**
     * Message codes are split into two groups further down and their values interleave; a new code
     * must not reuse any value from either group, or handlers cannot tell the messages apart.
     */
    public static final int MSG_CODE_ERROR = 1000;
    public static final int MSG_CODE_TIMEOUT = 1001;
    public static final int MSG_CODE_FOUND_DEVICE = 1002;
    public static final int MSG_CODE_STOP_RECORD = 1004;
    public static final int MSG_CODE_START_RECORD = 1005;
    public static final int MSG_CODE_MEDIA_CONNECTED = 1006;
    public static final int MSG_CODE_MEDIA_DISCONNECTED = 1007;
    public static final int MSG_REFRESH_BATTERY = 1008;
    public static final int MSG_CODE_STOP_PREVIEW = 1009;
    public static final int MSG_HIDE_PLAYERMODE_VIEW = 1011;
    public static final int MSG_CODE_TAKEPIC_TIMEOUT = 1012;
    public static final int MSG_CODE_TAKING_PICTURE_WORKAROUND = 1013;
    public static final int MSG_REFRESH_CONTROL_VIEW = 1015;
    public static final int MSG_DISCONNECTED = 1017;

    public static final int MSG_CHANGE_CAMERA_RESOLUTION = 1010;
    public static final int MSG_CODE_PREVIEW_STARTED = 1016;
    /**
     * Despite the MSG prefix this is a period, not a message code; as a Handler delay in
     * milliseconds it is 10 s.
     */
    private static final int MSG_REFRESH_BATTERY_TIME = 10000;
    public static final int MSG_CODE_TAKE_PICTURE_END_WORKAROUND = 1014;
    public final static String PLAYER_INTERACTIVE_MODE="player_interactive_mode";

    /**
     * java.util.Timer periods are in milliseconds, so the live timer fires once a second.
     */
    private static final int LIVE_TIMER_INTERVAL = 1000;

    private static final int REQUEST_CODE_REQUEST_LIVESTREAM = 2001;


    /**
     * Recording states advance from 0 to 2; STARTING covers the gap between asking to record and
     * recording actually running.
     */
    private static final int RECORD_STATUS_NOT_START = 0;
    private static final int RECORD_STATUS_STARTING = 1;
    private static final int RECORD_STATUS_STARTED = 2;


    private static final int FILTER_MODE_AUTO = 0;

    /**
     * The camera modes are plain ints; mCameraMode should hold one of these four values.
     */
    private static final int CAMERA_MODE_LAPSE = 0;
    private static final int CAMERA_MODE_VIDEO = 1;
    private static final int CAMERA_MODE_PHOTO = 2;
    private static final int CAMERA_MODE_LIVE = 3;

    boolean mIsUSBCamera;
    private boolean mHasClicked;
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
    private ModeAdapter mCameraModeAdapter;
    private RelativeLayout mBeautyPicker;
    private FileInfo mFirstFile;
    private VerticalBgFadeAnimation mControlBgFadeAnimation;
    private FadeAnimation mFadeInAnimation;
    private FadeAnimation mFadeOutAnimation;
    private PopupWindow mCountdownPopupWindow;
    private ImageView mCountdownIcon;
    private TextView mCountdownText;
    private View mLiveView;
    private View mPlayerModeView;
    /**
     * Holds one of the RECORD_STATUS_* values.
     */
    private int mRecordStatus;
    private int mCameraMode;
    private int mCountdownDelay;
    private int mCountdownNum;
    private int mRecordTime;
    private boolean mActivate;
    private boolean mCancelWifiConnection;

    /**
     * These final fields, like TAG, have no initializer, so every constructor must assign each
     * exactly once or the class does not compile.
     */
    private final int VIDEO_FPS_CONSTANT;
    private final int VIDEO_BITRATE_CONSTANT;
    private final String VIDEO_MIME;
    private final int AUDIO_CHANNELS;
    private final int AUDIO_SAMPLERATE;
    private final int AUDIO_BITRATE;
    private final String AUDIO_MIME;


    private File mRecordingFile;
    private String recordFileName;


    private int mControlViewHeight;

    private boolean mIsFullScreen;

    private boolean mControlSimpled;

    private DisplayModeSwitcher mDisplayModeSwitcher;
    private HorizontalImageText mInteractiveModeMotionView;
    private HorizontalImageText mInteractiveModeTouchView;
    private ImageView mFullScreenView;

    private HorizontalImageText[] mDisplayModeViews;
    private DownloadProgressView mDownloadProgressView;


    private boolean mHasTakingPicktureCmd;

    private VPaiMainView mMainView;
    private Activity mMainActivity;

    private NetworkListener mNetworkListener;
    private NetworkListener.DeviceFoundCallBack mVpaiDiscoveryFoundCallBack;
    private boolean mDeviceDiscoveryInit;

    private ConnectViewPager  mConnectView;

    /**
     * The annotation only silences the lint warning on this declaration; it grants no location
     * permission.
     */
    private @SuppressWarnings("MissingPermission")
    LocationManager mLocationManager;

    private LocationListener mLocationListener;

    private LiveStreamer  mStreamer;
    private LiveStreamer.StreamerStatusCb mMyLiveCb;
    private DeviceMessage.DeviceMessageCallback mLiveStatusCb;

    private FileScanner  mFileScanner;


    private FlexibleRecorder  mRecorder;
    private Object mRecorderObjLock;


    private int mLapse;
    private String mOldResolution;

    private int  mLiveStreamType;
    private String mLiveStreamBroadcastId;
    private String mLiveStreamBroadcastTitle;
    private long mLiveStreamBroadcastPublishTime;
    private String mLiveStreamBroadcastWatchUrl;
    private boolean mLiveStreamBroadcastLiving;

    private Timer mLiveTimer;
    private boolean mCancelLiveTimer;

    private PopupWindow mLiveStreamPlatformPopupWindow;
    private View mLiveStreamPlatformPopupWindowParentView;
    private ProgressDialog mProgressDialog;
    private AlertDialog mShowliveDlg;

    private boolean mIs180VrOn;

    private boolean mIsVolumeKeyDown;
    private long mKeyDownTime;


    /**
     * As a delay in milliseconds, 20000 is 20 s.
     */
    private static final int MESSAGE_TIMEOUT = 20000;
    private static final String CAMERA_PATH = Config.cameraDirectory;




    private boolean mAnimationEnded;
    private boolean mTakePicHighQuality;
    private boolean mIs4kRecording;
    private boolean mStopRecordAuto;

    private int mCheckStorageTime;

    Handler mHandler;


    /**
     * Static, so one device reference is shared by every instance of this view and outlives any
     * single one; assigning it here changes it for all.
     */
    static VPaiDevice mCurVPaiDevice = null;

    private String loadLocalThumbnailUrl;
    private Button   mLiveHistoryBtn;
    private Button   mLiveShareBtn;


    public interface OnLiveStreamStatusCallback {
        public void onLiveStreamStatusChanged(int status);
    }


    private com.privaria.camera.CameraControlView.OnLiveStreamStatusCallback mOnLiveStreamStatusCallback;

}
