/*
 * Drives the camera page of a pager. It finds cameras on the network or over USB, connects a video
 * view to the chosen one, and turns buttons, menu entries and volume keys into preview, photo,
 * recording and live-stream requests sent through the camera's web-socket controller. Discovery
 * passes server lists to a callback that picks a camera and posts MSG_CODE_FOUND_DEVICE, and the
 * socket callbacks then move mConnectStatus between disconnected, connecting and connected. For a
 * USB camera, recording and streaming run on the phone in FlexibleRecorder and LiveStreamer, fed
 * by onVideoDataCallback; for a network camera the same requests go to the device. Camera
 * callbacks post most view changes to mHandler, and the pager and activity lifecycle calls start
 * and stop preview, location updates and discovery.
 */
package com.pelvevan.vpai.camera;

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
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.usbtunnel.UsbTunnel;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.pelvevan.vpai.Config;
import com.pelvevan.vpai.MainActivity;
import com.pelvevan.vpai.R;
import com.pelvevan.vpai.VPaiMainView;
import com.pelvevan.vpai.VrPlayer.VideoView;
import com.pelvevan.vpai.VrPlayer.WebSocketMediaPlayer;
import com.pelvevan.vpai.camera.LiveStreamer.StreamerStatusCb;
import com.pelvevan.vpai.live.YouTubeLiveController;
import com.pelvevan.vpai.gallery.RemoteFileActivity;
import com.pelvevan.vpai.update.DeviceInfo;
import com.pelvevan.vpai.util.DownloadTask;
import com.pelvevan.vpai.util.HttpDownloadManager;
import com.pelvevan.vpai.util.HttpDownloadManager.OnDownloadListener;
import com.pelvevan.vpai.util.NetworkListener;
import com.pelvevan.vpai.util.NetworkListener.ServerFoundCallBack;
import com.pelvevan.vpai.util.NetworkListener.ServerInfo;
import com.pelvevan.vpai.util.OTGSupportPhoneManager;
import com.pelvevan.vpai.util.SocialShareUtil;
import com.pelvevan.vpai.util.SoundPoolUtil;
import com.pelvevan.vpai.util.Util;
import com.pelvevan.vpai.websocket.MediaWebSocketClient;
import com.pelvevan.vpai.websocket.MediaWebSocketClient.OnWebsocketMessageCallback;
import com.pelvevan.vpai.websocket.MyWebSockeController;
import com.pelvevan.vpai.websocket.MyWebSocketListener;
import com.pelvevan.vpai.widget.ConnectViewPager;
import com.pelvevan.vpai.widget.ConnectViewPager.OnClickWifiButtonListener;
import com.pelvevan.vpai.widget.DisplayModeSwitcher;
import com.pelvevan.vpai.widget.DisplayModeSwitcher.DisplayModeSwitchListener;
import com.pelvevan.vpai.widget.DownloadProgressView;
import com.pelvevan.vpai.widget.DownloadProgressView.MyAnimationListener;
import com.pelvevan.vpai.widget.HorizontalImageText;
import com.pelvevan.vpai.widget.IPagerView;
import com.pelvevan.vpai.widget.ToastUtil;
import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.RecorderStatusListener;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for every button and popup entry wired in initView. It is also
 * the MyWebSocketListener that receives the controller's connect, preview, record, photo and
 * video-data callbacks, and the IGestureListener that the video view reports taps and projection
 * changes to.
 */
public class CameraControlView extends IPagerView implements View.OnClickListener, MyWebSocketListener,
        IGestureListener {
    private final Context mCxt;
    /**
     * Looked up in every constructor before initView. onActivate reads last-known fixes from it
     * and registers mLocationListener, and onDeactivate unregisters that listener.
     */
    private final LocationManager mLocationManager;
    private VideoView mCameraView;
    /**
     * Null until onWebSocketConnectted takes it from the player. Each command wrapper checks it
     * for null, so a command issued before a connection is dropped without effect.
     */
    MyWebSockeController mWebSocketController = null;
    private ImageView mButtonRecord, mButtonTakePicture, mButtonRecent;
    private TextView mTxtTakePictureCountdown;
    private ConnectViewPager mConnectView;
    private View mPreviewView;
    private View mPlayerModeView;
    private MainActivity mMainActivity;
    /**
     * True between onActivate and onDeactivate. Auto-connect on discovery, the battery refresh,
     * title changes, download progress and volume-key shots all require it.
     */
    private boolean mActivate = false;
    /**
     * Request code for CreateLiveStreamActivity. onActivityResult reads the broadcast extras only
     * for this code together with RESULT_OK.
     */
    private static final int REQUEST_CODE_REQUEST_LIVESTREAM = 2001;
    /**
     * Delay in milliseconds before MSG_CODE_TIMEOUT fires. Finding a device removes the pending
     * message, so it fires only when 20 s pass without one.
     */
    private static final int MESSAGE_TIMEOUT = 20 * 1000;

    /**
     * Camera status
     */
    private static final int PLAYER_STATUS_DISCONNECT = 0;
    private static final int PLAYER_STATUS_CONNECTING = 1;
    private static final int PLAYER_STATUS_CONNECTED = 2;
    private static final int PLAYER_STATUS_LIVING = 3;
    /**
     * States of the camera-side recorder. isRecording uses mRecordStatus for network cameras,
     * while for a USB camera only a non-null mRecorder counts.
     */
    private static final int RECORD_STATUS_NOT_START = 0;
    private static final int RECORD_STATUS_STARTING = 1;
    private static final int RECORD_STATUS_STARTED = 2;
    /**
     * Becomes CONNECTING in connectToVpai and CONNECTED in onWebSocketConnectted. It returns to
     * DISCONNECT on socket loss, or in onActivate when a network camera has no Wi-Fi.
     */
    private int mConnectStatus = PLAYER_STATUS_DISCONNECT;
    private int mPreviewStatus = 0;
    private int mRecordStatus = RECORD_STATUS_NOT_START;
    /**
     * what codes for mHandler. Several are removed before being sent again, so a repeated request
     * replaces a pending copy instead of adding another.
     */
    public static final int MSG_CODE_ERROR = 1000;
    public static final int MSG_CODE_TIMEOUT = 1001;
    public static final int MSG_CODE_FOUND_DEVICE = 1002;
    public static final int MSG_CODE_START_PREVIEW = 1003;
    public static final int MSG_CODE_STOP_RECORD = 1004;
    public static final int MSG_CODE_START_RECORD = 1005;
    public static final int MSG_CODE_MEDIA_CONNECTED = 1006;
    public static final int MSG_CODE_MEDIA_DISCONNECTED = 1007;
    public static final int MSG_REFRESH_BATTERY = 1008;
    public static final int MSG_CODE_STOP_PREVIEW = 1009;
    public static final int MSG_HIDE_PLAYERMODE_VIEW = 1011;
    public static final int MSG_CHANGE_CAMERA_RESOLUTION = 1010;
    public static final int MSG_CODE_TAKEPIC_DELAY = 1012;
    /**
     * Advances the download bar by 1 every 100 ms, up to 50, while a photo is being taken and no
     * real download progress exists yet.
     */
    public static final int MSG_CODE_TAKING_PICTURE_WORKAROUND = 1013;
    /**
     * Battery refresh period. MSG_REFRESH_BATTERY re-sends itself with this delay, so once started
     * it polls every 10 s until onActivityDestroy removes it.
     */
    private static final int MSG_REFRESH_BATTERY_TIME = 10 * 1000;
    /**
     * Request code for the system Wi-Fi settings screen, which the connect pager's Wi-Fi button
     * opens.
     */
    public static final int REQUEST_CODE_OPEN_WIFI = 1;
    /**
     * Encoder settings for phone-side capture of a camera stream, passed to both FlexibleRecorder
     * and LiveStreamer.
     */
    private static final int VIDEO_FPS_CONSTANT = 25;
    private static final int VIDEO_BITRATE_CONSTANT = 4194304;// 4 << 20;
    private static final String VIDEO_MIME = "video/avc";

    /**
     * Audio encoder settings for the same capture. The sample rate also sizes the microphone probe
     * in hasAudioRecordPermission.
     */
    private static final int AUDIO_CHANNELS = 2;
    private static final int AUDIO_SAMPLERATE = 48000;
    private static final int AUDIO_BITRATE = 60 * 1000;
    private static final String AUDIO_MIME = "audio/mp4a-latm";

    /**
     * The file that the phone-side recording grows, checked for size once a minute. It is set and
     * cleared together with mRecorder.
     */
    private File mRecordingFile = null;
    /**
     * Non-null while a phone-side recording is in progress, either for a USB camera or for a
     * network camera that reported no card. onVideoDataCallback feeds it every video packet.
     */
    private FlexibleRecorder mRecorder = null;
    /**
     * Phone-side live streamer for a USB camera, created by startLiveStream and dropped by
     * stopLiveStream. While it exists and a broadcast is live, video packets go to it instead of
     * the player.
     */
    private LiveStreamer mStreamer = null;
    /**
     * Resolution last sent to the camera by startPreview or adopted in onStartPreviewCallback.
     * Clearing it makes the next doPlay reset the player and the next startPreview send the size
     * again.
     */
    private String mOldResolution = "";

    /* VPai Device Discovery */
    private NetworkListener mNetworkListener;
    private boolean mDeviceDiscoveryInit = false;

    /* Live Stream Status */
    private OnLiveStreamStatusCallback mOnLiveStreamStatusCallback;
    /**
     * Platform type from the broadcast result. Type 0 ends the event through
     * StopLiveStreamEventAsyncTask and shows the share and history buttons; type 1 ends it through
     * YouTubeLiveController and hides them.
     */
    private int mLiveStreamType = 0;
    private String mLiveStreamBroadcastId = null;
    private String mLiveStreamBroadcastTitle = null;
    private long mLiveStreamBroadcastPublishTime = 0;
    private String mLiveStreamBroadcastWatchUrl = null;
    /**
     * When true, the live page replaces the preview, the capture buttons are hidden and video
     * packets feed mStreamer. It is set from activity results, from the live-status reply and by
     * startLiveStream.
     */
    private boolean mLiveStreamBroadcastLiving = false;

    /**
     * One shared indeterminate, non-cancelable progress dialog, built in initView and reused for
     * every stop-live step.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Kept so that a second tap while the confirm dialog is showing does not open another one.
     */
    private AlertDialog mShowliveDlg = null;

    private PopupWindow mCountdownPopupWindow;
    /**
     * Seconds still to count before the shot. 0 means shoot at once, and countdown() decrements it
     * on each tick.
     */
    private int mCountdownNum;
    private DisplayModeSwitcher mDisplayModeSwitcher;
    private DownloadProgressView mDownloadProgressView;
    /**
     * -1 until onBatteryLow is first called, then 1 for low and 0 otherwise. A low value blocks
     * phone-side recording from starting.
     */
    private int mBatteryLow = -1;
    /**
     * Together with mKeyDownTime, limits volume-key shots to one per press and none within 200 ms
     * of the last one.
     */
    private boolean mIsVolumeKeyDown = false;
    private long mKeyDownTime = 0;
    /**
     * Minute of recording whose storage check has already run. MyListener resets it to -1 so the
     * check also runs at minute 0.
     */
    private int mCheckStorageTime = 0;

    private TextView mRecordStatusText;
    private ImageView mBatteryView;
    private View mLiveStreamPlatformPopupWindowParentView;
    private PopupWindow mLiveStreamPlatformPopupWindow;
    /**
     * Each constructor stores the context, looks up the location service and inflates the layout
     * through initView.
     */
    public CameraControlView(Context context) {
        super(context);
        mCxt = context;
        mLocationManager = (LocationManager) mCxt.getSystemService(Context.LOCATION_SERVICE);
        initView();
    }

    public CameraControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCxt = context;
        mLocationManager = (LocationManager) mCxt.getSystemService(Context.LOCATION_SERVICE);
        initView();
    }

    public CameraControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCxt = context;
        mLocationManager = (LocationManager) mCxt.getSystemService(Context.LOCATION_SERVICE);
        initView();
    }

    /**
     * Forwards every new fix to the camera through updateLocationInfo. When a provider is enabled,
     * its last known fix is forwarded as well.
     */
    private LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            // getLastKnownLocation throws SecurityException when location permission is missing;
            // the fix is then skipped and the error is only logged.
            try {
                Location location = mLocationManager.getLastKnownLocation(provider);
                updateLocationInfo(location);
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

    private static final String TAG = "Vpai_CameraControlView";
    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * this view. Camera callbacks post view changes here instead of touching the views directly.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // obj carries a message string from printError. The record button is reset only when a
            // recording was running, but the status always returns to not started.
            case MSG_CODE_ERROR: {
                String error = (String) msg.obj;
                Log.d(TAG, "MSG_CODE_ERROR: " + error);
                if (mRecordStatus == RECORD_STATUS_STARTED) {
                    mRecordStatusText.setVisibility(View.GONE);
                    mButtonRecord.setImageDrawable(getContext().getResources().getDrawable(
                            R.drawable.btn_start_record));
                }
                mRecordStatus = RECORD_STATUS_NOT_START;
                Toast.makeText(mMainActivity, error, Toast.LENGTH_SHORT).show();
            }
                break;
            // Discovery found nothing in time. Any pending found-device message is dropped and the
            // unconnected page is shown; the toast appears only when the connect pager is on item
            // 1.
            case MSG_CODE_TIMEOUT:
                Log.i(TAG, "MSG_CODE_TIMEOUT");
                mHandler.removeMessages(MSG_CODE_FOUND_DEVICE);
                if (mConnectView.getCurrentItem() == 1) {
                    Toast.makeText(getContext(), getContext().getString(R.string.connect_timeout),
                            Toast.LENGTH_SHORT).show();
                }
                showUnConnectedWifiContent();
                break;
            // Discovery or reconnect has chosen a camera. In live mode the live page is shown
            // instead of connecting.
            case MSG_CODE_FOUND_DEVICE:
                Log.i(TAG,"MSG_CODE_FOUND_DEVICE");
                mHandler.removeMessages(MSG_CODE_TIMEOUT);
                if(mLiveStreamBroadcastLiving) {
                    showLiveStreamContent();
                } else {
                    if(mConnectStatus!=PLAYER_STATUS_CONNECTED) {
                        mCameraView.mProgressBar.setVisibility(View.VISIBLE);
                    }
                    showPreviewContent();
                    Log.d(TAG, "mConnectStatus:" + mConnectStatus + ", mActivate:" + mActivate);
                    // Connects only from the disconnected state, while the page is active and a
                    // server has been chosen, so repeated found messages do not restart a
                    // connection.
                    if (mConnectStatus == PLAYER_STATUS_DISCONNECT && mActivate && mMainView!=null && mMainView.mConnectedServerInfo!=null) {
                        // connectToVpai starts the video from the media URL, and then the control
                        // connection opens. For the usbdevice entry it goes through the USB tunnel
                        // URL, locks reverse portrait and saves pager page 0; otherwise it uses IP
                        // and port and saves page 1.
                        connectToVpai();
                        NetworkListener.ServerInfo info = mMainView.mConnectedServerInfo;
                        if(info!=null) {
                            if(info.ipAddr.equals("usbdevice")) {
                                String url = UsbTunnel.getInstance().getServerUrl(info.ipAddr, "" + info.ctrlPort);
                                RemoteCameraConnectManager.instance().connectServer(url);
                                ((Activity)getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                                Config.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                                mConnectView.saveFirstPage(0);
                            } else {
                                RemoteCameraConnectManager.instance().connectServer(mMainView.mConnectedServerInfo.ipAddr, mMainView.mConnectedServerInfo.ctrlPort);
                                mConnectView.saveFirstPage(1);
                            }
                        }
                    }
                }
                break;
            // First preview answer from the camera. The video shows, the spinner hides, the mode
            // bar appears for 6 s and the connect timeout is cancelled.
            case MSG_CODE_START_PREVIEW:
                mCameraView.setVisibility(View.VISIBLE);
                mCameraView.mProgressBar.setVisibility(View.GONE);
                showPlayerModeView(View.VISIBLE);
                mHandler.removeMessages(MSG_CODE_TIMEOUT);
                break;
            case MSG_CODE_STOP_RECORD: {
                mRecordStatusText.setVisibility(View.GONE);
                Toast.makeText(getContext(), getContext().getString(R.string.record_ok),
                        Toast.LENGTH_SHORT).show();
                mButtonRecord.setImageDrawable(getContext().getResources().getDrawable(
                        R.drawable.btn_start_record));
            }
                break;
            // arg1 is the elapsed recording time in seconds, shown through Util.secToTime. The
            // button switches to its stop image on every tick.
            case MSG_CODE_START_RECORD: {
                Log.d(TAG, "recordtime: " + msg.arg1);
                mRecordStatusText.setVisibility(View.VISIBLE);
                String timeval = Util.secToTime(msg.arg1);
                Log.d(TAG, "timeval=" + timeval);
                mRecordStatusText.setText(timeval);
                mButtonRecord.setImageDrawable(getContext().getResources().getDrawable(
                        R.drawable.btn_stop_record));
                synchronized (this) {
                    if (mRecorder != null && mRecordingFile != null) {
                        // The storage check runs once per new minute. Example: after onStart sets
                        // mCheckStorageTime to -1, arg1 0 gives minute 0 > -1, so the check runs
                        // and 0 is stored; the next check comes at arg1 60.
                        int minute = msg.arg1 / 60;
                        if (minute > mCheckStorageTime) {
                            long availSize = Util.getAvailableSpace(Config.cameraDir);
                            Log.d(TAG, "file size:" + mRecordingFile.length() + ",max size:1937768448");
                            // Stops the phone-side recording when free space is below 300000000 or
                            // the temporary file reaches 1937768448 bytes. Nulling the fields also
                            // stops onVideoDataCallback from feeding the recorder.
                            if (availSize < 300000000L
                                    || mRecordingFile.length() >= 1937768448L) {
                                mRecorder.stopRecording();
                                mRecorder = null;
                                mRecordingFile = null;
                                if (availSize < 300000000L) {
                                    Toast.makeText(mCxt, R.string.recorder_low_storage,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(mCxt, "recording stopped because file is too large",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                            mCheckStorageTime = minute;
                        }
                    }
                }
            }
                break;
            // The media socket is up but no frame has been shown yet, so the spinner stays until
            // MSG_CODE_START_PREVIEW.
            case MSG_CODE_MEDIA_CONNECTED:
                Log.d(TAG, "MSG_CODE_MEDIA_CONNECTED");
                mCameraView.mProgressBar.setVisibility(View.VISIBLE);
                break;
            // The disconnect toast is skipped for a USB camera. The countdown is cancelled so that
            // no shot fires after the camera is gone.
            case MSG_CODE_MEDIA_DISCONNECTED:
                mBatteryView.setVisibility(View.INVISIBLE);
                mPlayerModeView.setVisibility(View.GONE);
                if(!RemoteCameraConnectManager.instance().isUsbCamera()) {
                    Toast.makeText(getContext(), getContext().getString(R.string.error_disconnect), Toast.LENGTH_SHORT)
                        .show();
                }
                showUnConnectedWifiContent();
                stopCountdown();
                break;
            case MSG_REFRESH_BATTERY: {
                // Re-arms the 10 s loop before any early exit, so polling continues while
                // disconnected or while the manager is missing.
                mHandler.removeMessages(MSG_REFRESH_BATTERY);
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_BATTERY, MSG_REFRESH_BATTERY_TIME);
                if (RemoteCameraConnectManager.instance() == null) {
                    Log.d(TAG, "RemoteCameraConnectManager has destory");
                    break;
                }
                if (mConnectStatus == PLAYER_STATUS_CONNECTED && mActivate) {
                    DeviceInfo recDeviceInfo = RemoteCameraConnectManager.instance().getRecDeviceInfo();
                    if (recDeviceInfo != null) {
                        int remainBattery = recDeviceInfo.remainbattery;
                        // A reported card size of 0 hides the recent-files button; any other size
                        // shows it.
                        if (recDeviceInfo.sdsize == 0) {
                            setRecentBtnVisible(false);
                        } else {
                            setRecentBtnVisible(true);
                        }
                        // With externalpower 0 the icon follows the charge: up to 21 gives
                        // battery0, 22 to 50 battery1, 51 to 90 battery2 and above 90 battery3, so
                        // 35 picks battery1. Values 1 and 2 show the adapter icon, and any other
                        // value leaves the icon as it was.
                        switch (recDeviceInfo.externalpower) {
                        case 0:
                            if (remainBattery <= 21) {
                                mBatteryView.setImageResource(R.drawable.battery0);
                            } else if (remainBattery > 21 && remainBattery <= 50) {
                                mBatteryView.setImageResource(R.drawable.battery1);
                            } else if (remainBattery > 50 && remainBattery <= 90) {
                                mBatteryView.setImageResource(R.drawable.battery2);
                            } else if (remainBattery > 90) {
                                mBatteryView.setImageResource(R.drawable.battery3);
                            }
                            break;
                        case 1:
                        case 2:
                            mBatteryView.setImageResource(R.drawable.battery_adp);
                        }
                        Log.d(TAG, "refresh externalpower=" + recDeviceInfo.externalpower + ",battery=" + remainBattery);
                    }
                    // Icon visibility is decided here only outside full screen; fullScreen has its
                    // own rule for the battery icon.
                    if (!mIsFullScreen) {
                        checkBatteryStatus();
                    }
                } else {
                    // When the page is inactive but still connected, the icon is left as it is.
                    if (mConnectStatus != PLAYER_STATUS_CONNECTED) {
                        mBatteryView.setVisibility(View.INVISIBLE);
                    }
                }
            }
                break;
            // The camera has stopped the preview. Unless a broadcast is live, the connect page
            // returns and the video and mode bar hide.
            case MSG_CODE_STOP_PREVIEW:
                if(mLiveStreamBroadcastLiving) {
                    showLiveStreamContent();
                } else {
                    mConnectView.setVisibility(View.VISIBLE);
                    mCameraView.setVisibility(View.GONE);
                    mCameraView.mProgressBar.setVisibility(View.GONE);
                    mPlayerModeView.setVisibility(View.GONE);
                }
                stopCountdown();
                break;
            // Sent by onVideoError after it falls back to the smaller resolution; the toast names
            // 1920x960.
            case MSG_CHANGE_CAMERA_RESOLUTION: {
                String string = getContext().getString(R.string.change_camera_resolution) + "1920x960";
                Toast.makeText(mMainActivity, string, Toast.LENGTH_LONG).show();
                break;
            }
            // Fires 6 s after showPlayerModeView. The bar is hidden only if the page is still
            // active and the bar visible, and the display-mode popup closes with it.
            case MSG_HIDE_PLAYERMODE_VIEW:
                if (mActivate && mPlayerModeView != null && mPlayerModeView.getVisibility() == View.VISIBLE) {
                    mPlayerModeView.setVisibility(View.GONE);
                    mDisplayModeSwitcher.closePopup();
                }
                mHandler.removeMessages(MSG_HIDE_PLAYERMODE_VIEW);
                break;
            // Shutter watchdog. takePicture arms it for 6 s, and a download start or capture start
            // arms it for 10 s, so the button comes back even if no answer arrives. While the page
            // is inactive it polls every second and does its work only once the page is active
            // again.
            case MSG_CODE_TAKEPIC_DELAY:
                mHandler.removeMessages(MSG_CODE_TAKEPIC_DELAY);
                if (!mActivate) {
                    mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKEPIC_DELAY, 1000);
                    break;
                }
                // On phones where OTGSupportPhoneManager stops the preview during a shot, the
                // preview is restarted here.
                if (OTGSupportPhoneManager.instance().isStopPrevView() && mWebSocketController != null) {
                    mWebSocketController.startPreview();
                }
                if (mDownloadProgressView.getVisibility() == View.VISIBLE)
                    mDownloadProgressView.setUnVisibility();
                mButtonTakePicture.setEnabled(true);
                Log.d(TAG, "TakePicture() Timeout to setEnable button");
                break;
            // The bar climbs only while it is shown and below 50; real download progress takes
            // over from there.
            case MSG_CODE_TAKING_PICTURE_WORKAROUND:
                int progress;
                if (mDownloadProgressView.getVisibility() == View.VISIBLE) {
                    progress = mDownloadProgressView.getProgress();
                    if (progress < 50) {
                        mDownloadProgressView.setProgress(++progress);
                        sendEmptyMessageDelayed(MSG_CODE_TAKING_PICTURE_WORKAROUND, 100);
                    }
                }
                break;
            }
        }
    };

    private ArrayList<ServerInfo> mVPaiDeviceList = null;
    /**
     * Discovery callback; the stored list is replaced on each notify. When disconnected, it picks
     * a USB camera first, then the one whose serial matches the Wi-Fi name, then the first entry
     * with a serial and a name, and posts MSG_CODE_FOUND_DEVICE.
     */
    private ServerFoundCallBack mVpaiDiscoveryFoundCallBack = new ServerFoundCallBack() {
        @Override
        public void serverNotify(ArrayList<ServerInfo> serverInfo, boolean serverListHasChange) {
            mVPaiDeviceList = serverInfo;
            Log.d(TAG, "serverNotify mVPaiDevicelist size = " + mVPaiDeviceList.size());
            for (ServerInfo info : serverInfo) {
                Log.d(TAG, "serverNotify info ipAddr = " + info.ipAddr + " name = " + info.name);
            }
            if (mConnectStatus == PLAYER_STATUS_DISCONNECT) {
                String myWifiSerialNo = null;
                for (ServerInfo info : serverInfo) { // check USB device first
                    if(info.ipAddr.equals("usbdevice")) {
                        Log.d(TAG, "set new  mConnectedServerInfo");
                        mMainView.mConnectedServerInfo = info;
                        // Clearing both pending messages before sending one keeps a single
                        // found-device message in the queue and stops the timeout.
                        mHandler.removeMessages(MSG_CODE_TIMEOUT);
                        mHandler.removeMessages(MSG_CODE_FOUND_DEVICE);
                        mHandler.sendEmptyMessage(MSG_CODE_FOUND_DEVICE);
                        return;
                    }
                }
                ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                if (connManager != null) {
                    // With no active network, no network camera is chosen in this round.
                    NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
                    if (activeNetInfo == null) {
                        return;
                    }
                    // For Wi-Fi the extra info is the quoted network name. The prefix is removed,
                    // the quotes become spaces and the result is trimmed, so the quoted prefix
                    // followed by 1234 becomes 1234.
                    String name = activeNetInfo.getExtraInfo();
                    if (name != null) {
                        name = name.replace("720vpai-", "");
                        name = name.replaceAll("\"", " ");
                        name = name.trim();
                        myWifiSerialNo = name;
                    }
                }
                ServerInfo mySerialNoServerinfo = null;
                // Serial matching runs only when a network name was found.
                if (myWifiSerialNo != null && !myWifiSerialNo.isEmpty()) {
                    for (ServerInfo info : serverInfo) {
                        if (info.serialNo != "" && info.name != "") {
                            Log.d(TAG, "info.serialNo = " + info.serialNo + " info.name = " + info.name);
                            // the Wi-Fi name without its "720vpai-" prefix is part of the serial number
                            if (info.serialNo.contains(myWifiSerialNo)) {
                                mySerialNoServerinfo = info;
                                break;
                            }
                        }
                    }
                }
                ServerInfo selectedServerinfo = mySerialNoServerinfo;
                if (mySerialNoServerinfo == null) {
                    for (ServerInfo info : serverInfo) { // get first camera from serverlist
                        if (info.serialNo != "" && info.name != "") {
                            selectedServerinfo = info;
                            break;
                        }
                    }
                }
                // After a cancel on the connect page, no network camera is auto-picked until the
                // Wi-Fi button is pressed or a disconnect resets the flag. A USB device is picked
                // above regardless of the flag.
                if (selectedServerinfo != null && !mCancelWifiConnection) {
                    Log.d(TAG, "set new  mConnectedServerInfo = " + selectedServerinfo.ipAddr + " name "
                            + selectedServerinfo.name);
                    mMainView.mConnectedServerInfo = selectedServerinfo;
                    mHandler.removeMessages(MSG_CODE_TIMEOUT);
                    mHandler.removeMessages(MSG_CODE_FOUND_DEVICE);
                    mHandler.sendEmptyMessage(MSG_CODE_FOUND_DEVICE);
                }
            } else { // a USB device replaces a connected network device
                // disconnectVpai ends the current session. onWebSocketDisconnected then calls
                // reconnectVPaiIfExist, which prefers the usbdevice entry.
                for (ServerInfo info : serverInfo) {
                    if (info.ipAddr.equals("usbdevice")) {
                        if (mMainView.mConnectedServerInfo == null 
                                || mMainView.mConnectedServerInfo.ipAddr.equals("usbdevice")) {
                            break;
                        }
                        Log.d(TAG, "disconnect ipAddr " + mMainView.mConnectedServerInfo.ipAddr + " and Connect to "
                                + info.ipAddr);
                        disconnectVpai();
                        break;
                    }
                }
            }
        }
    };

    /**
     * Picks the next camera after a disconnect: the last usbdevice entry in the list, or else the
     * first entry. An empty list leaves the view disconnected until discovery reports again.
     */
    private void reconnectVPaiIfExist() {
        Log.d(TAG, "reconnectVPaiIfExist size = " + mVPaiDeviceList.size());
        if (mVPaiDeviceList.size() != 0) {
            ServerInfo info = mVPaiDeviceList.get(0);
            for (ServerInfo tempinfo : mVPaiDeviceList) {
                if(tempinfo.ipAddr.equals("usbdevice")) {
                    info = tempinfo;
                }
            }
            // switch to a USB device if present, else to the first device
            mMainView.mConnectedServerInfo = info;
            Log.d(TAG, "Auto switch to Device: " + mMainView.mConnectedServerInfo.ipAddr);
            mHandler.removeMessages(MSG_CODE_TIMEOUT);
            mHandler.removeMessages(MSG_CODE_FOUND_DEVICE);
            mHandler.sendEmptyMessage(MSG_CODE_FOUND_DEVICE);
        }
    }

    /**
     * While live, the title reads stop-live in a highlight colour, and tapping it arrives as
     * android.R.id.home. The menu is stored so that setTakePictureBtnVisible can toggle the
     * countdown item later.
     */
    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        if (mLiveStreamBroadcastLiving) {
            setActionBarMidtitleAndUpIndicator(getResources().getString(R.string.stop_live), true);
        } else {
            setActionBarMidtitleAndUpIndicator(getResources().getString(R.string.livestream), false);
        }
        inflater.inflate(R.menu.camera_control_view, menu);
        synchronized (this) {
            mMenu = menu;
        }
        return true;
    }

    /**
     * Countdown and settings need a connected preview and are reported as handled only then. The
     * home entry, which is the title, opens the platform picker or the stop dialog but is never
     * reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = false;
        int id = item.getItemId();
        Log.d(TAG, "id="+id);
        switch (id) {
        case R.id.camera_countdown:
            if (isCameraConnected()) {
                showCountdownMenu(this);
                handle = true;
            }
            break;
        case R.id.camera_setting:
            if (isCameraConnected()) {
                Intent intent = new Intent(getContext(), SettingActivity.class);
                getContext().startActivity(intent);
                handle = true;
            }
            break;
        case android.R.id.home:
            if (isCameraConnected()) {
                if (mLiveStreamBroadcastLiving) {
                    showStopLiveDialog();
                } else {
                    showLiveStreamPlatformPopupWindow(mControlview);
                }
            }
            break;
        }
        return handle;
    }

    /**
     * Any running countdown is cancelled first. Picking 5 or 10 sets mCountdownNum and starts the
     * countdown at once. The popup sits at the top right, just below the status bar and action
     * bar.
     */
    private void showCountdownMenu(View v) {
        stopCountdown();
        View countdownMenu = inflate(getContext(), R.layout.menu_countdown, null);
        View imgTimer5 = countdownMenu.findViewById(R.id.btn_menu_contdown_5);
        imgTimer5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCountdownNum = 5;
                mButtonTakePicture.setImageResource(R.drawable.btn_takepicture_countdown);
                mCountdownPopupWindow.dismiss();
                onClickTakePicture();
            }
        });
        View imgTimer10 = countdownMenu.findViewById(R.id.btn_menu_contdown_10);
        imgTimer10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCountdownNum = 10;
                mButtonTakePicture.setImageResource(R.drawable.btn_takepicture_countdown);
                mCountdownPopupWindow.dismiss();
                onClickTakePicture();
            }
        });
        mCountdownPopupWindow = new PopupWindow(countdownMenu, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mCountdownPopupWindow.setFocusable(true);
        mCountdownPopupWindow.setTouchable(true);
        mCountdownPopupWindow.setOutsideTouchable(true);
        mCountdownPopupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mCountdownPopupWindow.update();
        Rect contentFrame = new Rect();
        mMainActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(contentFrame);
        // The top of the visible frame is the status bar height; adding the action bar height
        // places the popup right under the bar.
        int titleH = contentFrame.top;
        int abH = mMainActivity.getActionBar().getHeight();
        mCountdownPopupWindow.showAtLocation(v, Gravity.RIGHT | Gravity.TOP, 0, titleH + abH);
    }

    /**
     * mCountdownNum decides the shot: 0 shoots now, 5 or 10 start the countdown, and any other
     * value just resets.
     */
    private void onClickTakePicture() {
        if (mCountdownNum == 0) {
            stopCountdown();
            takePicture();
        } else if (mCountdownNum == 5 || mCountdownNum == 10) {
            countdown();
        } else {
            stopCountdown();
        }
    }

    /**
     * Each tick shows the current number, decrements it and re-posts itself after 1 s. Starting at
     * 5, the label shows 5, 4, 3, 2, 1, and the sixth tick, about 5 s after the first, finds 0 and
     * shoots. Losing the connection in the middle of the count cancels it without a shot.
     */
    private void countdown() {
        if (!isCameraConnected()) {
            stopCountdown();
        } else if (mCountdownNum > 0) {
            mButtonTakePicture.setImageResource(R.color.bg_transparent);
            mTxtTakePictureCountdown.setText(String.valueOf(mCountdownNum--));
            // Removing first keeps a single tick pending even if countdown is called again early.
            mHandler.removeCallbacks(mCountdownWork);
            mHandler.postDelayed(mCountdownWork, 1000L);
        } else {
            takePicture();
            stopCountdown();
        }
    }

    /**
     * Cancels the pending tick, clears the label and restores the shutter image. It also runs on
     * disconnect and when the preview stops.
     */
    private void stopCountdown() {
        mHandler.removeCallbacks(mCountdownWork);
        mCountdownNum = 0;
        mTxtTakePictureCountdown.setText("");
        mButtonTakePicture.setImageResource(R.drawable.btn_takepicture);
    }

    private Runnable mCountdownWork = new Runnable() {
        @Override
        public void run() {
            countdown();
        }
    };

    /**
     * Confirm dialog for ending a broadcast. Confirming sends stopLiveStream with a JSON reply
     * callback: ret 0 goes on to end the event on its platform, while any other ret or unparseable
     * JSON shows the error toast with that code.
     */
    private void showStopLiveDialog() {
        if (mShowliveDlg == null || !mShowliveDlg.isShowing()){
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),AlertDialog.THEME_HOLO_DARK);
            builder.setTitle(getResources().getString(R.string.tips));
            builder.setMessage(getResources().getString(R.string.livestream_stop_confirm));
            builder.setPositiveButton(R.string.stop_live, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mProgressDialog.setMessage(getResources().getString(R.string.livestream_stopping_camera));
                    if (!mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                    }
                    stopLiveStream(mLiveStreamBroadcastId, new OnWebsocketMessageCallback() {
                        @Override
                        public void onMessageResult(String msg) {
                            // Stays -1 when the reply is not JSON, so the error toast then shows
                            // -1.
                            int result = -1;
                            try {
                                JSONObject jsonObj = new JSONObject(msg);
                                result = jsonObj.optInt("ret", -1);
                                if (result == 0){
                                    if (mMainActivity == null){
                                        return;
                                    }
                                    // The platform step touches views and dialogs, so it runs on
                                    // the UI thread.
                                    mMainActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Type 0 ends the event with the blocking API in an
                                            // AsyncTask. Type 1 uses YouTubeLiveController, whose
                                            // result is posted back to mHandler.
                                            if (mLiveStreamType == 0){
                                                new StopLiveStreamEventAsyncTask().execute(mLiveStreamBroadcastId);
                                            } else if(mLiveStreamType == 1) {
                                                mProgressDialog.setMessage(getResources().getString(R.string.livestream_stopping_youtube));
                                                if(!mProgressDialog.isShowing()) {
                                                    mProgressDialog.show();
                                                }
                                                YouTubeLiveController.stopLive(mLiveStreamBroadcastId, new YouTubeLiveController.StopLiveCallback() {

                                                    public void onNotLogin() {
                                                    }

                                                    public void onNoLivePermission() {
                                                    }

                                                    @Override
                                                    public void onStopLiveResult(boolean success) {
                                                        mHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if(mProgressDialog.isShowing()) {
                                                                    mProgressDialog.dismiss();
                                                                }
                                                                ToastUtil.show(getContext(), getResources().getString(R.string.livestream_stopped), Toast.LENGTH_SHORT);
                                                                // After stopping, the controls return and
                                                                // mOldResolution is cleared so that doPlay resets
                                                                // the player; doPlay's status query then restarts
                                                                // the preview.
                                                                mLiveStreamBroadcastLiving = false;

                                                                mControlview.setVisibility(View.VISIBLE);
                                                                setTakePictureBtnVisible(true);
                                                                setRecordBtnVisible(true);
                                                                if(RemoteCameraConnectManager.instance().isUsbCamera()) {

                                                                }
                                                                showPreviewContent();
                                                                mOldResolution = "";
                                                                doPlay();
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        }
                                    });
                                } else {
                                    if(mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                    }
                                    ToastUtil.show(getContext(), getResources().getString(R.string.livestream_stopped_err, "" + result), Toast.LENGTH_SHORT);
                                }
                            } catch (JSONException e) {
                                Log.d(TAG, "stopLiveStream: " + e.getMessage());
                                if(mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                }
                                ToastUtil.show(getContext(), getResources().getString(R.string.livestream_stopped_err, "" + result), Toast.LENGTH_SHORT);
                            }
                        }
                    });
                    // The dialog closes as soon as the request is sent; the reply arrives later
                    // through the callback.
                    mShowliveDlg.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mShowliveDlg.dismiss();
                }
            });
            mShowliveDlg = builder.create();
            mShowliveDlg.show();
        }
    }

    /**
     * Ends a type-0 broadcast off the main thread. errCode is the HTTP status of a
     * GoogleJsonResponseException, -1 when that exception's message contains redundantTransition,
     * or -2 for any other exception.
     */
    private class StopLiveStreamEventAsyncTask extends AsyncTask<String, Void, Void> {
        String broadcastId = null;
        boolean isOk = false;
        int errCode     = -1;

        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getResources().getString(R.string.livestream_stopping_youtube));
            if(!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }
            
        @Override
        protected Void doInBackground(String... arg0) {
            broadcastId = arg0[0];
            try {
                YouTubeApi.endEvent(broadcastId);
                isOk = true;
            } catch (GoogleJsonResponseException e) {
                errCode = e.getStatusCode();
                if(e != null) {
                    String msg = e.getMessage();
                    Log.d(TAG, "GoogleJsonResponseException:" + msg);
                    if(msg != null) {
                        // This message is accepted like success, because onPostExecute treats
                        // errCode -1 as a stopped broadcast.
                        if(msg.contains("redundantTransition")) {
                            errCode = -1;
                        }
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
            if(mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // Same restore steps as the type-1 path: show the controls, clear mOldResolution and
            // call doPlay to return to preview.
            if(isOk || errCode == -1) {
                ToastUtil.show(getContext(), getResources().getString(R.string.livestream_stopped), Toast.LENGTH_SHORT);
                mLiveStreamBroadcastLiving = false;

                mControlview.setVisibility(View.VISIBLE);
                setTakePictureBtnVisible(true);
                setRecordBtnVisible(true);
                if(RemoteCameraConnectManager.instance().isUsbCamera()) {

                }
                showPreviewContent();
                mOldResolution = "";
                doPlay();
            } else {
                ToastUtil.show(getContext(), getResources().getString(R.string.livestream_stopped_err, "" + errCode), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Does nothing while the page is inactive, so a hidden page cannot overwrite the bar. Live
     * titles are wrapped in an HTML font tag for colour. The home button is enabled without the up
     * arrow, so a title tap reaches onOptionsItemSelected as android.R.id.home.
     */
    private void setActionBarMidtitleAndUpIndicator(String title, boolean islive) {
        if (mActivate == false)   return;
        ActionBar bar = ((Activity) getContext()).getActionBar();
        if (bar != null) {
             Log.d(TAG, "bar != null");
             if(islive){
                 bar.setTitle(Html.fromHtml("<font color='#D1AF65'>" + title + "</font>"));
             } else{
                 bar.setTitle(title);
             }
            bar.setDisplayShowTitleEnabled(true);
            bar.setDisplayShowHomeEnabled(false);
            bar.setHomeButtonEnabled(true);
            bar.setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Order matters. The video view resumes, location is read and subscribed, mActivate turns
     * true, discovery is asked to broadcast and a known but unconnected control server is
     * reconnected; only then is the content chosen from the live flag and the connection state.
     */
    @Override
    public void onActivate() {
        Log.d(TAG, "onActivate() mConnectStatus = " + mConnectStatus + " mMainView.mConnectedServerInfo = "
                + mMainView.mConnectedServerInfo);
        mCameraView.onResume(mMainActivity);
        try {
            List<String> providers = mLocationManager.getProviders(true);
            Location location = null;
            String locationProvider = null;
            // GPS is preferred over the network provider. With neither enabled the location stays
            // null and nothing is sent.
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                locationProvider = LocationManager.GPS_PROVIDER;
                location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                locationProvider = LocationManager.NETWORK_PROVIDER;
                location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } else {
                Log.d(TAG, "can not get the location information");
            }
            if (locationProvider != null) {
                // Updates arrive at most every 10000 ms and only after a move of 2 metres.
                mLocationManager.requestLocationUpdates(locationProvider, 10000, 2, mLocationListener);
            }
            updateLocationInfo(location);
        } catch (SecurityException e) {
            Log.e(TAG, "getLastKnownLocation SecurityException: ", e);
        }
        mActivate = true;
        // A network camera cannot stay connected without Wi-Fi, so the status drops to
        // disconnected here.
        if (RemoteCameraConnectManager.instance() != null && !RemoteCameraConnectManager.instance().isUsbCamera()
                && !isWifiNetworkConnected()) {
            mConnectStatus = PLAYER_STATUS_DISCONNECT;
        }
        mNetworkListener.requestServerBroadcast();

        // The control connection is reopened when a server has been chosen but the web server link
        // is down. A USB camera goes through the tunnel URL and locks reverse portrait.
        if(mMainView.mConnectedServerInfo!=null && !RemoteCameraConnectManager.instance().isConnectWebServer()) {
            if(RemoteCameraConnectManager.instance().isUsbCamera()) {
                String url = UsbTunnel.getInstance().getServerUrl(mMainView.mConnectedServerInfo.ipAddr, ""+ mMainView.mConnectedServerInfo.ctrlPort);
                RemoteCameraConnectManager.instance().connectServer(url);
                ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                Config.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                mConnectView.saveFirstPage(0);
            } else {
                RemoteCameraConnectManager.instance().connectServer(mMainView.mConnectedServerInfo.ipAddr, mMainView.mConnectedServerInfo.ctrlPort);
            }
        }
        if(mLiveStreamBroadcastLiving) {
            // live mode
            showLiveStreamContent();
            mControlview.setVisibility(View.GONE);
        } else if (mConnectStatus == PLAYER_STATUS_DISCONNECT && mMainView.mConnectedServerInfo != null) {
            connectToVpai();
        } else if (mConnectStatus == PLAYER_STATUS_CONNECTING) {
            mHandler.removeMessages(MSG_CODE_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, MESSAGE_TIMEOUT);
        } else if (mConnectStatus == PLAYER_STATUS_CONNECTED) {
            doPlay();
        }
    }

    /**
     * Stored preview size in WIDTHxHEIGHT form, 1920x960 by default. Several methods split it on
     * x, so stored values must keep that form; for example, 2048x1024 gives 2048 and 1024.
     */
    private String getCurResolution() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("CAMERA_RESOLUTION",
                "1920x960");
    }

    /**
     * commit writes synchronously, so the next getCurResolution reads the new value at once.
     */
    private void putCurResolution(String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putString("CAMERA_RESOLUTION", value);
        editor.commit();
    }

    /**
     * Resets and restarts the player only when the stored resolution differs from the last one
     * sent, which drops frames of the old size. It does not update mOldResolution; startPreview
     * does that, reached through the live-status reply.
     */
    private void doPlay() {
        String curResolution = getCurResolution();
        Log.d(TAG, "doPlay mOldResolution:" + mOldResolution + ", curResolution:" + curResolution);
        if (!mOldResolution.equals(curResolution)) {
            if (mCameraView.getPlayer() != null && mCameraView.getPlayer().getPlayer() != null) {
                Log.d(TAG, "resetplayer");
                ((WebSocketMediaPlayer) mCameraView.getPlayer().getPlayer()).resetPlayer();
                ((WebSocketMediaPlayer) mCameraView.getPlayer().getPlayer()).start();
            }
        }
        getLivestreamStatus(mLiveStatusCb);
    }

    /**
     * Pauses the video view only if the page was active. A USB camera that is recording or
     * streaming on the phone keeps its preview, because those need its packets; in every other
     * case the preview stops. The player is then flushed and any countdown cancelled.
     */
    @Override
    public void onDeactivate() {
        Log.d(TAG, "onDeactivate()");
        if (mActivate) {
            mCameraView.onPause(mMainActivity);
        }
        mActivate = false;
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(mLocationListener);
        }

        if(!RemoteCameraConnectManager.instance().isUsbCamera() || (mRecorder == null && mStreamer == null)) {
            stopPreview();
        }

        if (mCameraView.getPlayer() != null && mCameraView.getPlayer().getPlayer() != null) {
            ((WebSocketMediaPlayer) mCameraView.getPlayer().getPlayer()).flush();
        }
        mDownloadProgressView.setUnVisibility();
        if (mCountdownNum > 0) {
            stopCountdown();
        }
    }

    /**
     * Deactivates only if active, so a page the pager has already deactivated is not paused twice.
     */
    @Override
    public void onActivityPause() {
        Log.d(TAG, "onActivityPause()");
        if(mActivate) {
            onDeactivate();
        }
    }

    /**
     * Discovery is asked to broadcast on every resume, but the page reactivates only if it was
     * inactive.
     */
    @Override
    public void onAcitvityResume() {
        Log.d(TAG, "onAcitvityResume()");
        mNetworkListener.requestServerBroadcast();
        if(!mActivate) {
            onActivate();
        }
    }

    /**
     * Stops any active recording, on the phone for a USB camera and on the camera otherwise. Then
     * it stops the preview, the battery loop and discovery, and finally destroys the video view.
     */
    @Override
    public void onActivityDestroy() {
        Log.d(TAG, "onActivityDestroy()");
        if(isRecording()) {
            if(RemoteCameraConnectManager.instance().isUsbCamera()) {
                synchronized (this) {
                    if (mRecorder != null) {
                        mRecorder.stopRecording();
                        mRecorder = null;
                        mRecordingFile = null;
                        Log.d(TAG, "stopRecording()");
                    }
                }
            } else {
                stopRecord();
            }
        }
        stopPreview();
        mHandler.removeMessages(MSG_REFRESH_BATTERY);
        if(mNetworkListener != null) {
            mNetworkListener.deinit();
            mNetworkListener = null;
        }
        mCameraView.onDestroy();
    }

    @Override
    public void onActivityStart() {
        Log.d(TAG, "onActivityStart()");
    }

    @Override
    public void onActivityStop() {
        Log.d(TAG, "onActivityStop()");
    }

    /**
     * In landscape, back leaves full screen and is consumed; otherwise the caller handles it.
     */
    @Override
    public boolean onBackPressed() {
        boolean handle = false;
        if (mMainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            exitFullScreen();
            handle = true;
        }
        return handle;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // From the Wi-Fi settings screen only RESULT_CANCELED is handled. With Wi-Fi up, discovery
        // is requested again, the connecting page shows and the 20 s timeout is armed; without
        // Wi-Fi a toast says so.
        if (requestCode == REQUEST_CODE_OPEN_WIFI && resultCode == Activity.RESULT_CANCELED) {
            if (!isWifiNetworkConnected()) {
                Toast.makeText(getContext(), getContext().getString(R.string.wifi_not_enabled), Toast.LENGTH_LONG)
                        .show();
            } else {
                mNetworkListener.requestServerBroadcast();
                showConnecttingWifiContent();
                mHandler.removeMessages(MSG_CODE_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, MESSAGE_TIMEOUT);
            }
        } else if (requestCode == REQUEST_CODE_REQUEST_LIVESTREAM && resultCode == Activity.RESULT_OK) {
            mLiveStreamType = data.getIntExtra("broadcast_publish_type", 0);
            mLiveStreamBroadcastId = data.getStringExtra("broadcast_id");
            mLiveStreamBroadcastTitle = data.getStringExtra("broadcast_title");
            mLiveStreamBroadcastPublishTime = data.getLongExtra("broadcast_publish_time", 0);
            mLiveStreamBroadcastWatchUrl = data.getStringExtra("broadcast_watch_url");
            mLiveStreamBroadcastLiving = data.getBooleanExtra("broadcast_living", false);
            if(!mLiveStreamBroadcastLiving) {
                mOldResolution = "";
            }
        }
    }

    public boolean getActivate() {
        return this.mActivate;
    }

    /**
     * Counts as connected only when the socket is up and the spinner has been hidden by a preview
     * start. A false result also shows the not-connected toast, so callers need no message of
     * their own.
     */
    private boolean isCameraConnected() {
        boolean ok = (mConnectStatus == PLAYER_STATUS_CONNECTED && mCameraView.mProgressBar.getVisibility() != View.VISIBLE);
        if (!ok) {
            // One Toast is reused, so repeated taps update it rather than queue copies.
            if (mCameraConnect != null){
                mCameraConnect.setText(R.string.error_not_connect_camera);
            } else{
                mCameraConnect = Toast.makeText(getContext(), getContext().getString(R.string.error_not_connect_camera),
                        Toast.LENGTH_SHORT);
            }
            mCameraConnect.show();
        }
        return ok;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.fullscreen:
            if (mIsFullScreen) {
                exitFullScreen();
            } else {
                fullScreen();
            }
            break;
        case R.id.btn_live_history:
            showLiveHistory();
            break;

        case R.id.btn_live_share:
            shareLiveUrl();
            break;

        case R.id.btn_record:
            if (isCameraConnected()) {
                toggleRecord();
            }
            break;
        case R.id.btn_takepicture:
            if (isCameraConnected()) {
                // A phone for which OTGSupportPhoneManager stops the preview during shots cannot
                // take a picture while a USB camera is recording on the phone.
                if (OTGSupportPhoneManager.instance().isStopPrevView() && RemoteCameraConnectManager.instance().isUsbCamera() && mRecorder!=null) {
                    Toast.makeText(getContext(), getContext().getString(R.string.can_not_takepicture),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                onClickTakePicture();
            }
            break;
        case R.id.btn_recent:
            // The recent-files screen needs the camera's web server link. Without that link, a
            // connected camera gets the control-port toast and an unconnected one gets the
            // not-connected toast from isCameraConnected.
            if (RemoteCameraConnectManager.instance().isConnectWebServer()) {
                Log.d(TAG, "R.id.btn_recent");
                Intent intent = new Intent(mMainActivity, RemoteFileActivity.class);
                mMainActivity.startActivity(intent);
            } else {
                if (isCameraConnected()) {
                    Toast
                            .makeText(getContext(), getContext().getString(R.string.error_not_connect_ctrlport),
                                    Toast.LENGTH_SHORT).show();
                }
            }
            break;
        // Needs Google services. While live, the button offers to stop the broadcast; while
        // recording, it refuses; otherwise it opens the create screen with type 0 and waits for a
        // result.
        case R.id.livestream_platform_youtube: {
            mLiveStreamPlatformPopupWindow.dismiss();
            if(YouTubeApi.hasGoogleService(getContext())) {
                if(mLiveStreamBroadcastLiving) {
                    showStopLiveDialog();
                } else {
                    if(isRecording()) {
                        Toast.makeText(getContext(), getResources().getString(R.string.livestream_to_stop_recording), Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(getContext(), CreateLiveStreamActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putInt("type", 0);
                        intent.putExtras(bundle);
                        ((Activity)getContext()).startActivityForResult(intent, REQUEST_CODE_REQUEST_LIVESTREAM);
                    }
                }
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.err_not_install_google_service), Toast.LENGTH_SHORT).show();
            }
            break;
        }
        // Opens the same create screen with type 1, without the services check or the recording
        // check.
        case R.id.livestream_platform_facebook: {
            mLiveStreamPlatformPopupWindow.dismiss();
            Intent intent = new Intent(getContext(), CreateLiveStreamActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("type", 1);
            intent.putExtras(bundle);
            ((Activity)getContext()).startActivityForResult(intent, REQUEST_CODE_REQUEST_LIVESTREAM);
            break;
        }
        case R.id.displaymode_panorama:
            if (isCameraConnected()) {
                mDisplayModeViews[0].setVisibility(View.INVISIBLE);
                mDisplayModeSwitcher.showSwitcher();
            }
            break;
        // Toggles display mode 102. Turning it off returns to 101 and shows the full-screen
        // button. Turning it on forces motion input on and enters full screen, or hides the
        // battery and full-screen buttons if already in full screen.
        case R.id.displaymode_vr:
            if (isCameraConnected()) {
                if (mDisplayModeViews[1].isSelected()) {
                    mDisplayModeViews[1].setSelect(false);
                    mCameraView.setDisplayMode(101);
                    mFullScreenView.setVisibility(View.VISIBLE);
                    if (mConnectStatus == PLAYER_STATUS_CONNECTED) {
                        checkBatteryStatus();
                    }
                } else {
                    mDisplayModeViews[1].setSelect(true);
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
            }
            break;
        // Touch input can always be switched on but can be switched off only while motion is on,
        // so at least one input mode stays selected.
        case R.id.interactivemode_touch:
            if (isCameraConnected()
                    && (!mInteractiveModeTouchView.isSelected() || mInteractiveModeMotionView.isSelected())) {
                mInteractiveModeTouchView.setSelect(mInteractiveModeTouchView.isSelected() ? false : true);
                updateInteractiveMode(mInteractiveModeTouchView.isSelected(), mInteractiveModeMotionView.isSelected());
            }
            break;
        case R.id.interactivemode_motion:
            if (isCameraConnected()
                    && (!mInteractiveModeMotionView.isSelected() || mInteractiveModeTouchView.isSelected())) {
                // Motion input cannot be switched off while in display mode 102.
                if (mInteractiveModeMotionView.isSelected() && mCameraView.getDisplayMode() == 102) {
                    break;
                }
                mInteractiveModeMotionView.setSelect(mInteractiveModeMotionView.isSelected() ? false : true);
                updateInteractiveMode(mInteractiveModeTouchView.isSelected(), mInteractiveModeMotionView.isSelected());
            }
            break;
        }
    }

    /**
     * Must run before the lifecycle callbacks, since mMainView and mMainActivity are used without
     * null checks on most paths.
     */
    public void init(View mainView, Activity activity) {
        mMainView = (VPaiMainView) mainView;
        mMainActivity = (MainActivity) activity;
    }

    private VPaiMainView mMainView;
    /**
     * Starts only from the disconnected state and always returns 0. The status becomes CONNECTING
     * even when the media URL is null, in which case no video starts.
     */
    private int connectToVpai() {
        Log.d(TAG, "connectToVpai(), mConnectStatus=" + mConnectStatus);
        if (mConnectStatus != PLAYER_STATUS_DISCONNECT) {
            Log.d(TAG, "connectToVpai(), mConnectStatus != PLAYER_STATUS_DISCONNECT  return");
            return 0;
        }
        mConnectStatus = PLAYER_STATUS_CONNECTING;
        String url = RemoteCameraConnectManager.instance().getMediaServerUrl();
        Log.d(TAG, "VideoView Connect to url: " + url);
        if (url != null) {
            mCameraView.startVideo(Uri.parse(url));
            mCameraView.mProgressBar.setVisibility(View.VISIBLE);
            showPreviewContent();
        }
        return 0;
    }

    /**
     * The result arrives through onWebSocketDisconnected, which clears state and picks the next
     * camera.
     */
    private int disconnectVpai() {
        if (mWebSocketController != null) {
            mWebSocketController.disconnect();
        }
        return 0;
    }

    /**
     * Set by the cancel button and cleared by the Wi-Fi button and on every disconnect. While it
     * is set, discovery does not auto-pick a network camera.
     */
    private boolean mCancelWifiConnection = false;

    /**
     * Shows the no-Wi-Fi connect page and hides the camera, live and preview layers.
     */
    public void showUnConnectedWifiContent() {
        mConnectView.showUnConnectedWifiContent();
        mConnectView.setVisibility(View.VISIBLE);
        mCameraView.setVisibility(View.INVISIBLE);
        mLiveView.setVisibility(View.INVISIBLE);
        mPreviewView.setVisibility(View.INVISIBLE);
        setActionBarMidtitleAndUpIndicator(getResources().getString(R.string.livestream), false);
    }

    private String getConnectedWifiSsid() {
        WifiManager wifimanager = ((WifiManager) getContext().getApplicationContext().getSystemService(
                Context.WIFI_SERVICE));
        WifiInfo wifiinfo = wifimanager.getConnectionInfo();
        return wifiinfo.getSSID();
    }

    public void showConnecttingWifiContent() {
        mConnectView.showConnecttingWifiContent();
        mConnectView.setVisibility(View.VISIBLE);
        mCameraView.setVisibility(View.INVISIBLE);
        mLiveView.setVisibility(View.INVISIBLE);
        mPreviewView.setVisibility(View.INVISIBLE);
    }

    /**
     * The connect flag is passed to the pager, which picks its own content; the camera layer hides
     * either way.
     */
    public void showConnectContent(boolean connect) {
        setActionBarMidtitleAndUpIndicator(getResources().getString(R.string.livestream), false);
        mLiveView.setVisibility(View.INVISIBLE);
        mPreviewView.setVisibility(View.INVISIBLE);
        mConnectView.setVisibility(View.VISIBLE);
        mConnectView.showConnectContent(connect);
        if (connect) {
            mConnectView.setVisibility(View.VISIBLE);
            mCameraView.setVisibility(View.INVISIBLE);
        } else {
            mConnectView.setVisibility(View.VISIBLE);
            mCameraView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Puts the preview layer and the video on top, hides the connect and live layers, and resets
     * the bar title to the live-stream entry.
     */
    public void showPreviewContent() {
        setActionBarMidtitleAndUpIndicator(getResources().getString(R.string.livestream), false);
        mConnectView.setVisibility(View.INVISIBLE);
        mLiveView.setVisibility(View.INVISIBLE);
        mPreviewView.setVisibility(View.VISIBLE);
        mCameraView.setVisibility(View.VISIBLE);
    }

    /**
     * The publish time, in epoch milliseconds, is formatted for the live page. Type 1 hides the
     * share and history buttons and type 0 shows them.
     */
    public void showLiveStreamContent() {
        mLiveTitleTxtView.setText(mLiveStreamBroadcastTitle);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mLiveStreamBroadcastPublishTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd HH:mm");
        String date = sdf.format(calendar.getTime());
        mLiveTimeTxtView.setText(getResources().getString(R.string.livestream_publish_time, date));
        mPreviewView.setVisibility(View.INVISIBLE);
        mConnectView.setVisibility(View.INVISIBLE);
        mLiveView.setVisibility(View.VISIBLE);
        if(mLiveStreamType == 1) {
            findViewById(R.id.layout_live_share_history).setVisibility(View.INVISIBLE);
        } else if(mLiveStreamType == 0) {
            findViewById(R.id.layout_live_share_history).setVisibility(View.VISIBLE);
        }
        setActionBarMidtitleAndUpIndicator(getResources().getString(R.string.stop_live), true);
    }

    /**
     * Takes the controller from the player and marks the camera connected. It then asks for live
     * status, so the reply picks live or preview, and re-enables the shutter on the UI thread.
     */
    @Override
    public int onWebSocketConnectted() {
        Log.d(TAG, "onWebSocketConnectted()");
        mWebSocketController = mCameraView.getPlayer().getController();
        mConnectStatus = PLAYER_STATUS_CONNECTED;
        getLivestreamStatus(mLiveStatusCb);
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mButtonTakePicture.setEnabled(true);
                if(RemoteCameraConnectManager.instance().isUsbCamera()) {

                }
            }
        });
        return 0;
    }

    /**
     * Releases the controller, marks the camera disconnected and clears the cancel flag. The
     * dropped camera is removed from the device list and the chosen server cleared before
     * reconnectVPaiIfExist runs, so the same camera is not picked again at once. View cleanup is
     * posted to mHandler.
     */
    @Override
    public int onWebSocketDisconnected() {
        Log.e(TAG, "onWebSocketDisconnected()");
        if (mCameraView.getPlayer() != null) {
            mCameraView.getPlayer().releaseController();
        }
        mConnectStatus = PLAYER_STATUS_DISCONNECT;
        mCancelWifiConnection = false;
        // Breaks right after removing, so the loop does not continue over the changed list.
        for (ServerInfo info : mVPaiDeviceList) {
            if (info.ipAddr.equals(mMainView.mConnectedServerInfo.ipAddr)) {
                mVPaiDeviceList.remove(info);
                Log.d(TAG, "Remove from mVPaiDeviceList ipAddr = " + info.ipAddr + " left size = "
                        + mVPaiDeviceList.size());
                break;
            }
        }
        mMainView.mConnectedServerInfo = null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    if (mRecorder != null) {
                        mRecorder.stopRecording();
                        mRecorder = null;
                        mRecordingFile = null;
                        Log.d(TAG, "onWebSocketDisconnected() to stopRecording()");
                    }
                }
                mDownloadProgressView.hideWindow();
                mCameraView.setVisibility(View.GONE);
                mBatteryView.setVisibility(View.INVISIBLE);
                mPlayerModeView.setVisibility(View.GONE);
                if (mIsFullScreen) {
                    exitFullScreen();
                }
                Toast.makeText(getContext(), getContext().getString(R.string.error_disconnect), Toast.LENGTH_SHORT)
                        .show();
                showUnConnectedWifiContent();
                // A camera-side recording ends with the link, so its UI resets. A live broadcast
                // also ends on the phone side and the controls come back.
                if (mRecordStatus == RECORD_STATUS_STARTED) {
                    mRecordStatus = RECORD_STATUS_NOT_START;
                    mRecordStatusText.setVisibility(View.GONE);
                    mButtonRecord.setImageDrawable(getContext().getResources().getDrawable(
                            R.drawable.btn_start_record));
                }
                if(mLiveStreamBroadcastLiving) {
                    mLiveStreamBroadcastLiving = false;
                    mControlview.setVisibility(View.VISIBLE);
                    setTakePictureBtnVisible(true);
                    setRecordBtnVisible(true);
                    if(RemoteCameraConnectManager.instance().isUsbCamera()) {
                        
                    }
                }
            }
        });
        reconnectVPaiIfExist();
        return 0;
    }

    /**
     * Only logs; the connection state is not changed here.
     */
    @Override
    public int onWebSocketError() {
        Log.d(TAG, "onWebSocketError() ");
        return 0;
    }

    /**
     * MSG_CODE_START_PREVIEW is posted even on failure, so the spinner always hides. On success, a
     * different device resolution that the phone supports is adopted unless a broadcast is live.
     * Example: stored 1920x960 and device 2048x1024 store 2048x1024 and set mOldResolution to it,
     * so startPreview will not send it again.
     */
    @Override
    public void onStartPreviewCallback(int status, String deviceResolution) {
        Log.d(TAG, "StartPreview Callback ret = " + status);
        mHandler.sendEmptyMessage(MSG_CODE_START_PREVIEW);
        if (status == 0) {
            if (deviceResolution != null) {
                String phoneResolution = getCurResolution();
                if (!deviceResolution.equals(phoneResolution)) {
                    if (SettingActivity.isPhoneResolutionSupported(deviceResolution)) {
                        if(!mLiveStreamBroadcastLiving) {
                            putCurResolution(deviceResolution);
                            mOldResolution = deviceResolution;
                        }
                        Log.d(TAG, "deviceResolution = " + deviceResolution + " phoneResolution = " + phoneResolution);
                    }
                }
            }
        } else {
            printError(status);
        }
    }

    @Override
    public void onStopPreviewCallback(int status) {
        Log.d(TAG, "StopPreview Callback ret = " + status);
        mHandler.sendEmptyMessage(MSG_CODE_STOP_PREVIEW);
    }

    /**
     * Status 0 means the camera records: the shutter hides, the start sound plays once and the
     * timer shows the device's time. -3 with a no-sdcard message toggles phone-side recording, and
     * -40 reports a low camera battery. Other codes restore the shutter and go through printError;
     * -3 with any other message shows nothing.
     */
    @Override
    public void onStartRecordCallback(int status, int time, String error) {
        Log.d(TAG, "StartRecord Callback ret = " + status + " recordtime = " + time);
        if (status == 0) {
            setTakePictureBtnVisible(false);
            if (mRecordStatus != RECORD_STATUS_STARTED) {
                SoundPoolUtil.playSound4Record();
                mRecordStatus = RECORD_STATUS_STARTED;
            }
            Message message = Message.obtain();
            message.what = MSG_CODE_START_RECORD;
            message.arg1 = time;
            mHandler.sendMessage(message);
        } else if (status == -3) {
            if (error != null && error.toLowerCase().contains("no sdcard")) {
                // the camera has no card: record the stream on the phone instead
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this) {
                        if (mRecorder == null) {
                            // Phone-side recording refuses to start on a low phone battery or with
                            // less than 300000000 free. It resets the status so the button can be
                            // used again.
                            if(isBatteryLow()) {
                                mRecordStatus = RECORD_STATUS_NOT_START;
                                Toast.makeText(mCxt, 
                                        getResources().getString(R.string.battery_low_cannot_recorder), 
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (Util.getAvailableSpace(Config.cameraDir) < 300000000L) {
                                mRecordStatus = RECORD_STATUS_NOT_START;
                                Toast.makeText(mCxt, R.string.recorder_low_storage, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            
                            mRecorder = new FlexibleRecorder();
                            Date date = new Date();
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                            // The file is named V plus a yyyy_MM_dd_HH_mm_ss timestamp and .mp4
                            // under Config.cameraDir. mRecordingFile points at that path plus
                            // .tmp, which is the file the size check reads.
                            String filePath = Config.cameraDir + "/V" + formatter.format(date) + ".mp4";
                            mRecorder.setOutput(filePath, 1);
                            mRecordingFile = new File(filePath + ".tmp");
                            
                            int width, height;
                            String resolution = getCurResolution();
                            String[] resolallay = resolution.split("x");
                            // Example: the stored 1920x960 splits into width 1920 and height 960
                            // for the video encoder.
                            width = Integer.parseInt(resolallay[0]);
                            height = Integer.parseInt(resolallay[1]);
                            
                            mRecorder.configureVideo(width, height, VIDEO_FPS_CONSTANT, VIDEO_BITRATE_CONSTANT, VIDEO_MIME, true);
                            
                            Log.d(TAG, "recording width:" + width + ",height:" + height);
                            // Audio is added only when the microphone probe succeeds; otherwise
                            // the recording is video-only and a toast says so.
                            if (hasAudioRecordPermission()) {
                                mRecorder.configureAudio(AUDIO_CHANNELS, AUDIO_SAMPLERATE,
                                        AUDIO_BITRATE, 1, AUDIO_MIME, false);
                            } else {
                                Toast.makeText(mCxt, getResources().getString(R.string.audio_record_disable),
                                        Toast.LENGTH_SHORT).show();
                            }
                            mRecorder.startRecording(new MyListener());
                        } else {
                            mRecorder.stopRecording();
                            mRecordStatus = RECORD_STATUS_NOT_START;
                            mRecorder = null;
                            mRecordingFile = null;
                        }
                        }
                    }
                });
            }
        } else if (status == -40) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getContext(), getContext().getString(R.string.recorder_err_low_battery),
                            Toast.LENGTH_LONG).show();
                }

            });
        } else {
            setTakePictureBtnVisible(true);
            printError(status);
        }
    }

    /**
     * Both 0 and -5 end the recording and restore the shutter; -5 reports a recording that was too
     * short instead of success. Other codes restore the shutter and go through printError.
     */
    @Override
    public void onStopRecordCallback(int status, String error) {
        Log.d(TAG, "StopRecord Callback ret = " + status);
        if (status == 0) {
            setTakePictureBtnVisible(true);
            mRecordStatus = RECORD_STATUS_NOT_START;
            SoundPoolUtil.playSound4StopRecord();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRecordStatusText.setVisibility(View.GONE);
                    Toast.makeText(getContext(), getContext().getString(R.string.record_ok), Toast.LENGTH_SHORT)
                            .show();
                    mButtonRecord.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_start_record));
                }
            });

        } else if (status == -5) {
            setTakePictureBtnVisible(true);
            mRecordStatus = RECORD_STATUS_NOT_START;
            SoundPoolUtil.playSound4StopRecord();
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mRecordStatusText.setVisibility(View.GONE);
                    Toast.makeText(getContext(), getContext().getString(R.string.record_too_short), Toast.LENGTH_SHORT)
                            .show();
                    mButtonRecord.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_start_record));
                }
            });
        } else {
            setTakePictureBtnVisible(true);
            printError(status);
        }
    }

    /**
     * Set when onTakingPicture has already played the shutter sound, so the result callback does
     * not play it twice.
     */
    private boolean mIsTakepictureSoundPlayed = false;

    /**
     * Downloads a photo that was just taken, through the server's forward URL, then asks the
     * camera to delete it. The start shows the progress popup with a 10 s shutter watchdog,
     * progress moves the bar in steps of 10, and the end restores the preview, the shutter and the
     * popup.
     */
    private void downloadAndDeleteFile(String remoteurl) {
        String url = RemoteCameraConnectManager.instance().getServerDownloadUrl(remoteurl);
        Log.d(TAG, "onTakePictureCallback remoteurl: " + remoteurl + ", forward url: " + url);
        // The local name is everything after the last slash; for example, a URL ending in
        // /P001.jpg gives P001.jpg. The same name is sent in the delete request.
        final String filename = url.substring(url.lastIndexOf("/") + 1);
        DownloadTask task = new DownloadTask(filename, url, new OnDownloadListener() {

            @Override
            public void onDownloadStart(DownloadTask task) {
                Log.d(TAG, "onDownloadStart");
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivate
                                && mDownloadProgressView.getVisibility() != View.VISIBLE) {
                            int[] location = new int[2];
                            mMainView.getGalleryLocationOnScreen(location);
                            mDownloadProgressView.initStranslateAnimation(location[0], location[1]);
                            mDownloadProgressView.showPopupWindow(null);
                        }
                        mHandler.removeMessages(MSG_CODE_TAKEPIC_DELAY);
                        // Restarts the watchdog from the start of the download.
                        mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKEPIC_DELAY, 10000);
                    }
                });
            }

            @Override
            public void onDownloadEnd(DownloadTask task, boolean downloadResult) {
                Log.d(TAG, "onDownloadEnd success: " + downloadResult);
                if (downloadResult) {
                    // The camera's copy is deleted only after a successful download. A failure
                    // keeps the copy and shows a toast.
                    RemoteCameraConnectManager.instance().requestDeleteRemoteFile(filename);
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(mMainActivity, mMainActivity.getString(R.string.err_download_photo_from_camera),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivate) {
                            if (OTGSupportPhoneManager.instance().isStopPrevView() && mWebSocketController != null) {
                                mWebSocketController.startPreview();
                            }
                            // hidePopupWindow returns false when it does not animate; in that case
                            // the shutter is re-enabled directly instead of in onAnimationEnd.
                            boolean isHide = mDownloadProgressView.hidePopupWindow(new MyAnimationListener() {
                                @Override
                                public void onAnimationEnd() {
                                    Log.d(TAG, "onAnimationEnd() setEanble");
                                    mButtonTakePicture.setEnabled(true);
                                    mHandler.removeMessages(MSG_CODE_TAKEPIC_DELAY);
                                }
                            });
                            if (!isHide) {
                                Log.d(TAG, "isHide==false to setEanble");
                                mButtonTakePicture.setEnabled(true);
                                mDownloadProgressView.setUnVisibility();
                                mHandler.removeMessages(MSG_CODE_TAKEPIC_DELAY);
                            }
                            Toast.makeText(mMainActivity, mMainActivity.getString(R.string.takepic_ok),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Log.d(TAG, "mActivate==false to setEanble");
                            mButtonTakePicture.setEnabled(true);
                            mDownloadProgressView.setUnVisibility();
                            mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKEPIC_DELAY, 100);
                        }
                    }

                });
            }

            @Override
            public void onDownloadProgress(DownloadTask task, final int progress) {
                // Only multiples of 10 are applied, and never below the current bar, so the slow
                // climb to 50 is not pulled back. Example: with the bar at 37, progress 30 is
                // ignored and 40 is shown.
                if (progress % 10 == 0) {
                    Log.w(TAG, "onDownloadProgress oprogress: " + progress);
                    mMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mActivate && mDownloadProgressView.getProgress() <= progress) {
                                mDownloadProgressView.setProgress(progress);
                            }
                        }
                    });
                }
            }
        });
        HttpDownloadManager.instance().requestDownload(task);
    }

    /**
     * Stops the slow progress climb. On success the shutter sound plays unless onTakingPicture
     * already played it; command 1 then downloads the photo, and any other command releases the
     * shutter at once. On failure the shutter is released and the error goes through printError.
     */
    @Override
    public void onTakePictureCallback(int status, final String filename, final int command) {
        Log.d(TAG, "takepicture Callback ret = " + status + " filename = " + filename);
        mHandler.removeMessages(MSG_CODE_TAKING_PICTURE_WORKAROUND);
        if (status == 0) {
            if (!mIsTakepictureSoundPlayed)
                SoundPoolUtil.playSound4Takepicture();
            mIsTakepictureSoundPlayed = false;
            mMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (command == 1) {
                        downloadAndDeleteFile(filename);
                    } else {
                        mHandler.removeMessages(MSG_CODE_TAKEPIC_DELAY);
                        mHandler.sendEmptyMessage(MSG_CODE_TAKEPIC_DELAY);
                    }
                }
            });
        } else {
            mHandler.removeMessages(MSG_CODE_TAKEPIC_DELAY);
            mHandler.sendEmptyMessage(MSG_CODE_TAKEPIC_DELAY);
            printError(status);
        }
    }

    /**
     * State 0 marks the moment of capture. The sound plays, a USB camera shows the progress popup,
     * the 10 s shutter watchdog starts and the progress climb begins.
     */
    @Override
    public void onTakingPicture(int state) {
        final boolean isUsbCamera = RemoteCameraConnectManager.instance().isUsbCamera();
        if (state == 0) {
            SoundPoolUtil.playSound4Takepicture();
            mIsTakepictureSoundPlayed = true;
            mMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActivate
                            && isUsbCamera
                            && mDownloadProgressView.getVisibility() != View.VISIBLE) {
                        int[] location = new int[2];
                        mMainView.getGalleryLocationOnScreen(location);
                        mDownloadProgressView.initStranslateAnimation(location[0], location[1]);
                        mDownloadProgressView.showPopupWindow(null);
                    }
                    mHandler.removeMessages(MSG_CODE_TAKEPIC_DELAY);
                    mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKEPIC_DELAY, 10000);
                }
            });
            mHandler.sendEmptyMessage(MSG_CODE_TAKING_PICTURE_WORKAROUND);
        }
    }

    /**
     * Only state -1 shows a message; other states are ignored.
     */
    @Override
    public void onToastCommand(final int state) {
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(state) {
                case -1:
                    Toast.makeText(getContext(), getContext().getString(R.string.device_toast), Toast.LENGTH_LONG).show();
                    break;
                }
            }
        });
    }

    @Override
    public void onSeekCallback(int status) {
        Log.d(TAG, "onSeekCallback()  ret = " + status);
        if (status != 0) {
            printError(status);
        }
    }

    @Override
    public void onVideoInfoCallback(int status) {
        Log.d(TAG, "onVideoInfoCallback()  ret = " + status);
        if (status != 0) {
            printError(status);
        }
    }

    /**
     * Copies the remaining bytes once, advancing the buffer. While live with a streamer, packets
     * go to the streamer instead of the player; otherwise they go to the player, and only while
     * the page is active. The recorder gets every packet regardless of page or live state.
     */
    @Override
    public void onVideoDataCallback(ByteBuffer buffer, int flag, int len, int second) {
        byte[] pesdata = new byte[buffer.remaining()];
        buffer.get(pesdata);
        if(mLiveStreamBroadcastLiving && mStreamer!=null) {
            mStreamer.feedPesData(pesdata, pesdata.length, true, second);
        } else if (mActivate) {
            ((WebSocketMediaPlayer) mCameraView.getPlayer().getPlayer()).writeRawData(pesdata, flag, len, second);
        }
        if (mRecorder != null) {
            mRecorder.feedPesData(pesdata, pesdata.length, true, second);
        }
    }

    /**
     * Error 1 at 2048x1024 falls back to 1920x960. It shows a toast and stores the new size, then
     * on the UI thread clears mOldResolution, stops the preview and calls doPlay, whose status
     * reply restarts the preview at the new size.
     */
    @Override
    public void onVideoError(int error) {
        Log.d(TAG, "onVideoError: " + error);
        if (1 == error && "2048x1024".equals(getCurResolution())) {
            Log.d(TAG, "change to 1920X960");
            mHandler.sendEmptyMessage(MSG_CHANGE_CAMERA_RESOLUTION);
            putCurResolution("1920x960");
            mMainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mOldResolution = "";
                    stopPreview();
                    doPlay();
                }

            });
        }
    }

    @Override
    public void onLiveStreamStatusChanged(int status) {
        Log.d(TAG, "onLiveStreamStatusChanged status" + status);
        if (mOnLiveStreamStatusCallback != null) {
            mOnLiveStreamStatusCallback.onLiveStreamStatusChanged(status);
        }
    }

    /**
     * Reply to a live-status query. ret 0 with a status other than 2 means live, and a missing
     * status counts as 2. Example: ret 0 with status 1 and a streamid enters live mode, while ret
     * 0 alone starts the preview.
     */
    private MediaWebSocketClient.OnWebsocketMessageCallback mLiveStatusCb = new MediaWebSocketClient.OnWebsocketMessageCallback() {
        @Override
        public void onMessageResult(String msg) {
            int result = -1;
            try {
                JSONObject jsonObj = new JSONObject(msg);
                result = jsonObj.optInt("ret", -1);
                int status = jsonObj.optInt("status", 2);
                if (result == 0 && status!=2) {
                    // live mode
                    Log.d(TAG, " live mode");
                    mLiveStreamBroadcastLiving = true;
                    // getString throws when streamid is missing. By then the flag is already true,
                    // and the catch only matches the controls to it.
                    mLiveStreamBroadcastId = jsonObj.getString("streamid");
                    mLiveStreamBroadcastTitle = jsonObj.optString("title", null);
                    try {
                        // The time arrives as a string; a non-numeric value keeps the previous
                        // time.
                        String strPublishTime = jsonObj.optString("publishtime", "0");
                        mLiveStreamBroadcastPublishTime = Long.parseLong(strPublishTime);
                    } catch(NumberFormatException e) {
                        e.printStackTrace();
                    }
                    showLiveStreamContent();
                } else {
                    // preview mode
                    Log.d(TAG, " preview mode");
                    mLiveStreamBroadcastLiving = false;
                    showPreviewContent();
                    startPreview();
                }
                // Live hides the control bar and every capture button. Preview shows the bar and
                // the shutter and record buttons, and leaves the recent button to the battery
                // refresh.
                if(mLiveStreamBroadcastLiving) {
                    mControlview.setVisibility(View.GONE);
                    setTakePictureBtnVisible(false);
                    setRecordBtnVisible(false);
                    setRecentBtnVisible(false);
                } else {
                    mControlview.setVisibility(View.VISIBLE);
                    setTakePictureBtnVisible(true);
                    setRecordBtnVisible(true);
                }
            } catch (JSONException e) {
                Log.w(TAG, "onMessage bad json: message = " + msg);
                if(mLiveStreamBroadcastLiving) {
                    mControlview.setVisibility(View.GONE);
                    setTakePictureBtnVisible(false);
                    setRecordBtnVisible(false);
                    setRecentBtnVisible(false);
                } else {
                    mControlview.setVisibility(View.VISIBLE);
                    setTakePictureBtnVisible(true);
                    setRecordBtnVisible(true);
                    if(RemoteCameraConnectManager.instance().isUsbCamera()) {
                    }
                }
            }
        }
    };

    private Toast mCameraConnect = null;
    /**
     * Forwards the local streamer's status to the same listener that the controller feeds.
     */
    private StreamerStatusCb mMyLiveCb = new StreamerStatusCb() {
        @Override
        public void onLiveStreamStatusChanged(int status) {
            Log.d(TAG, "StreamerStatusCb:" + status);
            if(mOnLiveStreamStatusCallback != null) {
                mOnLiveStreamStatusCallback.onLiveStreamStatusChanged(status);
            }
        }
    };

    public static interface OnLiveStreamStatusCallback {
        void onLiveStreamStatusChanged(int status);
    }

    public void setOnLiveStreamStatusCallback(OnLiveStreamStatusCallback cb) {
        mOnLiveStreamStatusCallback = cb;
    }

    /**
     * Sent only when there is a fix and a controller; fixes that arrive earlier are not queued.
     */
    private void updateLocationInfo(Location location) {
        if (location != null && mWebSocketController != null) {
            mWebSocketController.updateLocation(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Closes the control connection; the outcome arrives through onWebSocketDisconnected.
     */
    public void release() {
        if (mWebSocketController != null) {
            mWebSocketController.disconnect();
        }
    }

    /**
     * Probes microphone access by starting and stopping a 48000 Hz stereo 16-bit AudioRecord. An
     * IllegalStateException from startRecording means no access. The recorder is released in both
     * cases.
     */
    private boolean hasAudioRecordPermission() {
        boolean result = true;
        int minBufferSize = AudioRecord.getMinBufferSize(AUDIO_SAMPLERATE, AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, AUDIO_SAMPLERATE,
                AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
        try {
            record.startRecording();
            record.stop();
        } catch (IllegalStateException e) {
            result = false;
        }
        record.release();
        Log.d(TAG, "hasAudioRecordPermission:" + result);
        return result;
    }

    /**
     * Three cases, in order. A running phone-side recording stops; a USB camera that is not
     * recording on the device starts a phone-side recording; otherwise the camera is asked to
     * toggle. Returns -1 when a low battery or low storage blocks the start, else 0.
     */
    public int toggleRecord() {
        synchronized (this) {
            if (mRecorder != null) {
                mRecorder.stopRecording();
                mRecorder = null;
                mRecordingFile = null;
            } else if(RemoteCameraConnectManager.instance().isUsbCamera() && mRecordStatus != RECORD_STATUS_STARTED) {
                if (mRecorder == null) {
                    if(isBatteryLow()) {
                        Toast.makeText(mCxt, 
                                getResources().getString(R.string.battery_low_cannot_recorder), 
                                Toast.LENGTH_SHORT).show();
                        return -1;
                    }
                    if (Util.getAvailableSpace(Config.cameraDir) < 300000000L) {
                        Toast.makeText(mCxt, R.string.recorder_low_storage, Toast.LENGTH_SHORT).show();
                        return -1;
                    }
                    
                    mRecorder = new FlexibleRecorder();
                    Date date = new Date();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
                    String filePath = Config.cameraDir + "/V" + formatter.format(date) + ".mp4";
                    mRecorder.setOutput(filePath, 1);
                    mRecordingFile = new File(filePath + ".tmp");
                    
                    int width, height;
                    String resolution = getCurResolution();
                    String[] resolallay = resolution.split("x");
                    width = Integer.parseInt(resolallay[0]);
                    height = Integer.parseInt(resolallay[1]);
                    
                    mRecorder.configureVideo(width, height, VIDEO_FPS_CONSTANT, VIDEO_BITRATE_CONSTANT, VIDEO_MIME, true);
                    
                    Log.d(TAG, "recording width:" + width + ",height:" + height);
                    if (hasAudioRecordPermission()) {
                        mRecorder.configureAudio(AUDIO_CHANNELS, AUDIO_SAMPLERATE,
                                AUDIO_BITRATE, 1, AUDIO_MIME, false);
                    } else {
                        Toast.makeText(mCxt, getResources().getString(R.string.audio_record_disable),
                                Toast.LENGTH_SHORT).show();
                    }
                    mRecorder.startRecording(new MyListener());
                }
            } else if (mWebSocketController != null) {
                mWebSocketController.toggleRecord();
            }
        }
        return 0;
    }

    public int startRecord() {
        if (mWebSocketController != null) {
            mWebSocketController.startRecord();
        }
        return 0;
    }

    public int stopRecord() {
        if (mWebSocketController != null) {
            mWebSocketController.stopRecord();
        }
        return 0;
    }

    /**
     * Sends the resolution to the camera only when it changed since the last send. Audio is off
     * for a USB camera and otherwise follows the CAMERA_AUDIO_FLAG setting, which defaults to off.
     * The spinner is posted before the start request, and MSG_CODE_START_PREVIEW hides it.
     */
    public int startPreview() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        String resolution = getCurResolution();
        if (!mOldResolution.equals(resolution)) {
            mOldResolution = resolution;
            int width = 0;
            int height = 0;
            String[] resolallay = resolution.split("x");
            width = Integer.parseInt(resolallay[0]);
            height = Integer.parseInt(resolallay[1]);
            if (mWebSocketController != null) {
                mWebSocketController.setResolution(width, height);
            }
        }
        if(RemoteCameraConnectManager.instance().isUsbCamera()) {
            setAudioOn(0);
        } else {
            setAudioOn(sp.getBoolean("CAMERA_AUDIO_FLAG", false) ? 1 : 0);
        }
        Log.d(TAG,"will start preview mWebSocketController:"+mWebSocketController);
        if (mWebSocketController != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCameraView.mProgressBar.setVisibility(View.VISIBLE);
                }
            });
            mWebSocketController.startPreview();
        }
        return 0;
    }

    public int stopPreview() {
        if (mWebSocketController != null) {
            mWebSocketController.stopPreview();
        }
        return 0;
    }

    /**
     * Sends the shot and stops the preview on phones that need it stopped during a shot. It then
     * disables the shutter and arms a 6 s watchdog that re-enables it if no answer comes. With no
     * controller nothing happens.
     */
    public int takePicture() {
        if (mWebSocketController != null) {
            Log.d(TAG, "takePicture()");
            mWebSocketController.takePicture();

            if (OTGSupportPhoneManager.instance().isStopPrevView() && mWebSocketController != null) {
                Log.d(TAG, "takePicture() >>>> stopPreview");
                mWebSocketController.stopPreview();
            }
            mButtonTakePicture.setEnabled(false);
            Log.d(TAG, "takePicture() setEnabled(false)");
            mHandler.sendEmptyMessageDelayed(MSG_CODE_TAKEPIC_DELAY, 6000);
        }
        return 0;
    }

    public int setAudioOn(int on) {
        if (mWebSocketController != null) {
            mWebSocketController.setAudioOn(on);
        }
        return 0;
    }

    /**
     * Forwards to the camera; the result comes back through onSeekCallback.
     */
    public int seek(int id, int value) {
        if (mWebSocketController != null) {
            mWebSocketController.seek(id, value);
        }
        return 0;
    }

    /**
     * Forwards to the camera; the result comes back through onVideoInfoCallback.
     */
    public int getVideoInfo() {
        if (mWebSocketController != null) {
            mWebSocketController.getVideoInfo();
        }
        return 0;
    }

    public int disconnect() {
        if (mWebSocketController != null) {
            mWebSocketController.disconnect();
        }
        return 0;
    }

    /**
     * For a USB camera, a LiveStreamer is built and started on the phone, the preview is started
     * so onVideoDataCallback has packets to route to it, and the capture controls are hidden. A
     * call while a streamer already exists does nothing. For a network camera the request is
     * forwarded.
     */
    public int startLiveStream(String url, String broadcastId, int width, int height, String title, long publishTime,
            OnWebsocketMessageCallback cb) {
        if(RemoteCameraConnectManager.instance().isUsbCamera()) {
            if(mStreamer==null) {
                mStreamer = new LiveStreamer();
                mStreamer.setStreamerStatusCb(mMyLiveCb);
                mStreamer.setLiveStreamingInfo(broadcastId, title, Long.toString(publishTime));
                mStreamer.setOutput(url, 2);
    
                int width1, height1;
                String resolution = getCurResolution();
                String[] resolallay = resolution.split("x");
                width1 = Integer.parseInt(resolallay[0]);
                height1 = Integer.parseInt(resolallay[1]);
                // Example: a stored 1920x960 with a request for 2048x1024 sends
                // setResolution(2048, 1024) to the camera; the stored preference is not changed.
                if(width1 != width || height1 != height) {
                    setResolution(width, height);
                }
                
                mStreamer.configureVideo(width, height, VIDEO_FPS_CONSTANT, VIDEO_BITRATE_CONSTANT, VIDEO_MIME, true);
    
                Log.d(TAG, "live streaming width:" + width + ",height:" + height);
                if (hasAudioRecordPermission()) {
                    mStreamer.configureAudio(AUDIO_CHANNELS, AUDIO_SAMPLERATE, AUDIO_BITRATE, 
                            1, AUDIO_MIME, false);
                } else {
                    Toast.makeText(mCxt, getResources().getString(R.string.audio_record_disable),
                                Toast.LENGTH_SHORT).show();
                }
                mStreamer.startStreaming(cb);
                Log.d(TAG,"will start preview for live stream:" + mWebSocketController);
                mLiveStreamBroadcastLiving = true;
                if (mWebSocketController != null) {
                    mWebSocketController.startPreview();
                }
                mControlview.setVisibility(View.GONE);
                setTakePictureBtnVisible(false);
                setRecordBtnVisible(false);
                setRecentBtnVisible(false);
            }
        } else {
            if (mWebSocketController != null) {
                mWebSocketController.startLiveStream(url, broadcastId, width, height, title, publishTime, cb);
            }
        }
        return 0;
    }

    /**
     * For a USB camera, the streamer stops with the callback, is dropped, and the preview stops.
     * For a network camera the request is forwarded.
     */
    public int stopLiveStream(String broadcastId, OnWebsocketMessageCallback cb) {
        if(RemoteCameraConnectManager.instance().isUsbCamera()) {
            if(mStreamer!=null) {
                mStreamer.stopStreaming(cb);
                mStreamer = null;
                stopPreview();
            }
        } else if (mWebSocketController != null) {
            mWebSocketController.stopLiveStream(broadcastId, cb);
        }
        return 0;
    }

    public int setResolution(int width, int height) {
        if (mWebSocketController != null) {
            mWebSocketController.setResolution(width, height);
        }
        return 0;
    }

    /**
     * A USB camera without a streamer answers locally as preview mode: the controls are shown and
     * the preview start is posted, and cb is not called. A USB camera with a streamer, or a
     * network camera, answers through cb.
     */
    public int getLivestreamStatus(OnWebsocketMessageCallback cb) {
        if(RemoteCameraConnectManager.instance().isUsbCamera()) {
            if(mStreamer!=null) {
                mStreamer.getLivestreamStatus(cb);
            } else {
                Log.d(TAG, "preview mode");
                mLiveStreamBroadcastLiving = false;
                mControlview.setVisibility(View.VISIBLE);
                setTakePictureBtnVisible(true);
                setRecordBtnVisible(true);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showPreviewContent();
                        startPreview();
                    }
                });
            }
        } else if (mWebSocketController != null) {
            mWebSocketController.getLiveStreamStatus(cb);
        }
        return 0;
    }

    public VPaiMainView getMainView() {
        return mMainView;
    }

    private HorizontalImageText mInteractiveModeMotionView;
    private HorizontalImageText mInteractiveModeTouchView;

    /**
     * Keeps the projection buttons in step with a change made on the video view.
     */
    @Override
    public void onProjectModeChange(final int flag) {
        changeProjectionModeViews(flag);
        if (mDisplayModeSwitcher != null) {
            mDisplayModeSwitcher.closePopup();
        }
    }

    /**
     * A tap on the video toggles the mode bar while connected; showing it starts the 6 s
     * auto-hide.
     */
    @Override
    public void onClick(MotionEvent e) {
        if (mConnectStatus == PLAYER_STATUS_CONNECTED) {
            if (mDisplayModeSwitcher != null) {
                mDisplayModeSwitcher.closePopup();
            }
            if (mPlayerModeView.getVisibility() == View.VISIBLE) {
                mPlayerModeView.setVisibility(View.GONE);
            } else {
                showPlayerModeView(View.VISIBLE);
            }
        }
    }

    /**
     * Built once from initView. Both platform entries route to this view's onClick, the background
     * is black at alpha 0xd0, and outside taps dismiss the popup.
     */
    private void initLiveStreamPlatformPopupWindow() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mLiveStreamPlatformPopupWindowParentView = layoutInflater.inflate(R.layout.livestream_platform_selector, null);
        View platformFacebook = mLiveStreamPlatformPopupWindowParentView
                .findViewById(R.id.livestream_platform_facebook);
        View platformYoutube = mLiveStreamPlatformPopupWindowParentView.findViewById(R.id.livestream_platform_youtube);

        mLiveStreamPlatformPopupWindow = new PopupWindow();
        mLiveStreamPlatformPopupWindow.setContentView(mLiveStreamPlatformPopupWindowParentView);
        mLiveStreamPlatformPopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mLiveStreamPlatformPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mLiveStreamPlatformPopupWindow.setFocusable(true);
        mLiveStreamPlatformPopupWindow.setAnimationStyle(R.style.PopupAnimation);

        ColorDrawable dw = new ColorDrawable(0xd0000000);
        mLiveStreamPlatformPopupWindow.setBackgroundDrawable(dw);
        mLiveStreamPlatformPopupWindow.setOutsideTouchable(true);

        platformFacebook.setOnClickListener(this);
        platformYoutube.setOnClickListener(this);
    }

    /**
     * measure(0, 0) asks for the natural size. The popup is centred over parent with its bottom at
     * parent's top. Example: parent at x 0, width 1080 and top 1500, with popup width 1080 and
     * height 400, gives x 0 and y 1100.
     */
    private void showLiveStreamPlatformPopupWindow(View parent) {
        mLiveStreamPlatformPopupWindowParentView.measure(0, 0);
        int popupHeight = mLiveStreamPlatformPopupWindowParentView.getMeasuredHeight();
        int popupWidth = mLiveStreamPlatformPopupWindowParentView.getMeasuredWidth();

        int[] location = new int[2];
        int x, y;
        parent.getLocationOnScreen(location);

        x = location[0] + parent.getWidth() / 2 - popupWidth / 2;
        y = location[1] - popupHeight;
        mLiveStreamPlatformPopupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * Set in onCreateOptionsMenu and null until then, so the visibility toggles check it first.
     */
    private Menu mMenu;

    /**
     * Keeps reverse portrait for a USB camera and uses plain portrait otherwise, saving either in
     * Config. The bars and controls return, display mode 102 drops to 101, and the battery icon is
     * checked again when connected.
     */
    public void exitFullScreen() {
        mIsFullScreen = false;
        if(RemoteCameraConnectManager.instance().isUsbCamera()) {
            mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            Config.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else {
            mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Config.getInstance().setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Clears the flags that fullScreen set with OR. A flag that is already clear stays clear.
        int uiFlag = mMainActivity.getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiFlag &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiFlag &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            uiFlag &= ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        mMainActivity.getWindow().getDecorView().setSystemUiVisibility(uiFlag);
        mMainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ActionBar bar = mMainActivity.getActionBar();
        if (bar != null) {
            bar.show();
        }
        mMainView.setNaviBarVisibility(View.VISIBLE);
        mControlview.setVisibility(View.VISIBLE);
        if (mConnectStatus == PLAYER_STATUS_CONNECTED) {
            showPlayerModeView(View.VISIBLE);
        }
        if (mDisplayModeViews[1].isSelected() || mCameraView.getDisplayMode() == 102) {
            mCameraView.setDisplayMode(101);
            mDisplayModeViews[1].setSelect(false);
        }
        mFullScreenView.setImageResource(R.drawable.fullscreen);
        mFullScreenView.setVisibility(View.VISIBLE);
        if (mConnectStatus == PLAYER_STATUS_CONNECTED) {
            checkBatteryStatus();
        }
    }

    /**
     * Set by fullScreen and cleared by exitFullScreen. While it is true, the battery refresh
     * leaves the icon's visibility alone.
     */
    private boolean mIsFullScreen;
    private ImageView mFullScreenView;

    /**
     * The icon shows only when the battery is above 0 and the module name does not contain
     * smalleye. Without device info the charge counts as 0 and the icon hides.
     */
    private void checkBatteryStatus() {
        DeviceInfo recDeviceInfo = RemoteCameraConnectManager.instance().getRecDeviceInfo();
        int remainBattery = 0;
        String module_name = null;
        if (recDeviceInfo != null) {
            remainBattery = recDeviceInfo.remainbattery;
            module_name = recDeviceInfo.module;
            int version = recDeviceInfo.version;
        }
        if (remainBattery > 0) {
            if (module_name != null && module_name.toLowerCase().contains("smalleye")) {
                mBatteryView.setVisibility(View.GONE);
            } else {
                mBatteryView.setVisibility(View.VISIBLE);
            }
        } else {
            mBatteryView.setVisibility(View.GONE);
        }
    }

    /**
     * Switches to landscape and hides the action bar, the system bars and the window title. The
     * flags are OR-ed into the current ones so exitFullScreen can clear them. In display mode 102
     * the battery and full-screen buttons hide too.
     */
    private void fullScreen() {
        mIsFullScreen = true;
        mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ActionBar bar = mMainActivity.getActionBar();
        if (bar != null) {
            bar.hide();
        }
        int uiFlag = mMainActivity.getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiFlag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiFlag |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            uiFlag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        mMainActivity.getWindow().getDecorView().setSystemUiVisibility(uiFlag);
        mMainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mMainView.setNaviBarVisibility(View.GONE);
        mControlview.setVisibility(View.GONE);
        mPlayerModeView.setVisibility(View.GONE);
        mDisplayModeSwitcher.closePopup();
        if (mCameraView.getDisplayMode() == 102) {
            mBatteryView.setVisibility(View.INVISIBLE);
            mFullScreenView.setVisibility(View.INVISIBLE);
        }
        mFullScreenView.setImageResource(R.drawable.small_screen_black);
    }

    private LinearLayout mControlview;
    private Button mLiveHistoryBtn;
    private Button mLiveShareBtn;
    private TextView mLiveTitleTxtView;
    private TextView mLiveTimeTxtView;

    /**
     * Both inputs selected give capture mode 3, touch only gives 2 and motion only gives 1, saved
     * to Config and to the view. Both off changes nothing; the click handlers keep at least one
     * input on.
     */
    private void updateInteractiveMode(boolean touch, boolean imu) {
        if (touch && imu) {
            Config.getInstance().setCaptureMode(3);
            mCameraView.setInteractiveMode(3);
        } else if (touch) {
            Config.getInstance().setCaptureMode(2);
            mCameraView.setInteractiveMode(2);
        } else if (imu) {
            Config.getInstance().setCaptureMode(1);
            mCameraView.setInteractiveMode(1);
        }
    }

    /**
     * Index 0 is the projection button and index 1 the display-mode 102 toggle.
     */
    private HorizontalImageText[] mDisplayModeViews = new HorizontalImageText[2];
    private View mLiveView;

    /**
     * Maps the projection flag to a switcher index: 0 to 0, 2 to 1 and 1 to 2.
     * onDisplayModeSelected maps choices 1, 2 and 3 back to flags 0, 2 and 1. The flag is saved in
     * Config.
     */
    private void changeProjectionModeViews(int flag) {
        if (flag == 0) {
            mDisplayModeViews[0].changeView(R.drawable.panorama_normal, R.drawable.panorama_selected,
                    R.string.str_panorama);
            mDisplayModeSwitcher.setCurrentMode(0);
        } else if (flag == 2) {
            mDisplayModeViews[0].changeView(R.drawable.fisheye_normal, R.drawable.crystalball_ing,
                    R.string.str_crystalball);
            mDisplayModeSwitcher.setCurrentMode(1);
        } else if (flag == 1) {
            mDisplayModeViews[0].changeView(R.drawable.asteroid_normal, R.drawable.asteroid_selected,
                    R.string.str_asteroid);
            mDisplayModeSwitcher.setCurrentMode(2);
        }
        Config.getInstance().setFlag(flag);
    }

    /**
     * Inflates the layout into this view, wires every button, restores the input and projection
     * modes from Config, starts discovery and builds the platform popup. With Wi-Fi up, it shows
     * the connecting page and arms the 20 s timeout.
     */
    private void initView() {
        Log.d(TAG, "initView() ");
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.camera_control_view, this);
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mConnectView = (ConnectViewPager) findViewById(R.id.view_connect);
        mConnectView.setOnClickWifiButtonListener(new OnClickWifiButtonListener() {
            @Override
            public void onClick(int id) {
                switch(id) {
                case R.id.btn_connect_wifi:
                        mCancelWifiConnection = false;
                        mMainActivity
                        .startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), REQUEST_CODE_OPEN_WIFI);
                        break;
                case R.id.btn_cancel_wifi:
                        mCancelWifiConnection = true;
                        showUnConnectedWifiContent();
                        mHandler.removeMessages(MSG_CODE_TIMEOUT);
                        break;
                }
            }
        });

        mLiveView = findViewById(R.id.view_livestream);
        mLiveTitleTxtView = (TextView) findViewById(R.id.txtview_live_title);
        mLiveTimeTxtView = (TextView) findViewById(R.id.txtview_live_time);
        mLiveHistoryBtn = (Button) findViewById(R.id.btn_live_history);
        mLiveHistoryBtn.setOnClickListener(this);
        mLiveShareBtn = (Button) findViewById(R.id.btn_live_share);
        mLiveShareBtn.setOnClickListener(this);

        mPreviewView = findViewById(R.id.view_preview);
        mRecordStatusText = (TextView) findViewById(R.id.record_status);
        mBatteryView = (ImageView) findViewById(R.id.battery);
        mPlayerModeView = findViewById(R.id.player_mode_view);

        mFullScreenView = (ImageView) findViewById(R.id.fullscreen);
        mFullScreenView.setOnClickListener(this);

        mCameraView = (VideoView) findViewById(R.id.camera_view);
        mCameraView.setWebSocketListener(this);
        mCameraView.setOnGestureListener(this);

        mDisplayModeViews[0] = (HorizontalImageText) findViewById(R.id.displaymode_panorama);
        mDisplayModeViews[0].setOnClickListener(this);
        mDisplayModeViews[1] = (HorizontalImageText) findViewById(R.id.displaymode_vr);
        mDisplayModeViews[1].setOnClickListener(this);
        mDisplayModeViews[0].setSelect(true);

        mInteractiveModeTouchView = (HorizontalImageText) findViewById(R.id.interactivemode_touch);
        mInteractiveModeTouchView.setOnClickListener(this);
        mInteractiveModeMotionView = (HorizontalImageText) findViewById(R.id.interactivemode_motion);
        mInteractiveModeMotionView.setOnClickListener(this);

        // Capture mode 3 selects both inputs, 2 touch only and 1 motion only; any other value
        // leaves both selected.
        int mode = Config.getInstance().getCaptureMode();
        boolean select1 = true, select2 = true;
        if (mode == 3) {
            select1 = true;
            select2 = true;
        } else if (mode == 2) {
            select1 = true;
            select2 = false;
        } else if (mode == 1) {
            select1 = false;
            select2 = true;
        }
        mInteractiveModeTouchView.setSelect(select1);
        mInteractiveModeMotionView.setSelect(select2);
        updateInteractiveMode(select1, select2);

        mControlview = (LinearLayout) findViewById(R.id.control_view);
        mButtonRecord = (ImageView) findViewById(R.id.btn_record);
        mButtonRecord.setOnClickListener(this);
        mTxtTakePictureCountdown = (TextView) findViewById(R.id.txt_takepicture_countdown);
        mButtonTakePicture = (ImageView) findViewById(R.id.btn_takepicture);
        mButtonTakePicture.setOnClickListener(this);
        mButtonRecent = (ImageView) findViewById(R.id.btn_recent);
        mButtonRecent.setOnClickListener(this);
        // Dims the background while pressed and returns false, so the click still fires.
        mButtonRecent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.getBackground().setAlpha(100);
                    break;
                case MotionEvent.ACTION_UP:
                    v.getBackground().setAlpha(255);
                    break;
                }
                return false;
            }
        });
        // Stays hidden until a battery refresh reports a card size other than 0.
        mButtonRecent.setVisibility(View.GONE);
        mNetworkListener = new NetworkListener();
        if (!mDeviceDiscoveryInit) {
        mDeviceDiscoveryInit = true;
        mNetworkListener.init(getContext(), mVpaiDiscoveryFoundCallBack);
        // Without Wi-Fi the connect page waits for the user; with Wi-Fi the timeout covers the
        // first discovery.
        if (!isWifiNetworkConnected()) {
            showConnectContent(false);
        } else {
            showConnectContent(true);
            mHandler.removeMessages(MSG_CODE_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, MESSAGE_TIMEOUT);
        }
        }

        mDisplayModeSwitcher = (DisplayModeSwitcher) findViewById(R.id.displsy_mode_switcher);
        mDisplayModeSwitcher.setOnDisplayModeSwitchListener(new DisplayModeSwitchListener() {
            @Override
            public void onDisplayModeSelected(int i) {
                Log.d(TAG, "setOnDisplayModeSwitchListener() i=" + i);
                // Switcher choices 1, 2 and 3 set projection flags 0, 2 and 1.
                if (i == 1) {
                    mCameraView.setProjectionMode(0);
                    changeProjectionModeViews(0);
                } else if (i == 2) {
                    mCameraView.setProjectionMode(2);
                    changeProjectionModeViews(2);
                } else if (i == 3) {
                    mCameraView.setProjectionMode(1);
                    changeProjectionModeViews(1);
                }
            }
        });
        mDisplayModeSwitcher.setOtherParentView(mDisplayModeViews[0]);
        mCameraView.setProjectionMode(Config.getInstance().getFlag());
        changeProjectionModeViews(Config.getInstance().getFlag());

        mDownloadProgressView = (DownloadProgressView) findViewById(R.id.download_progress);

        PowerManager pm = (PowerManager)getContext().getSystemService(Context.POWER_SERVICE);
        initLiveStreamPlatformPopupWindow();
    }

    /**
     * Showing the bar restarts the 6 s auto-hide by replacing any pending hide message.
     */
    public void showPlayerModeView(int visibility) {
        mPlayerModeView.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            mHandler.removeMessages(MSG_HIDE_PLAYERMODE_VIEW);
            Message msg = Message.obtain();
            msg.what = MSG_HIDE_PLAYERMODE_VIEW;
            msg.arg1 = visibility;
            mHandler.sendMessageDelayed(msg, 6000);
        }
    }

    /**
     * True only for an active Wi-Fi network in the CONNECTED state.
     */
    public boolean isWifiNetworkConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            NetworkInfo info = connManager.getActiveNetworkInfo();
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI
                    && info.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Status listener for phone-side recording, shared by both places that start a
     * FlexibleRecorder.
     */
    private class MyListener implements RecorderStatusListener {
        @Override
        public void onStart(int status) {
            Log.d(TAG, "Recorder onStart status = " + status);
            if (status == 0) {
                setTakePictureBtnVisible(false);
                if (mRecordStatus != RECORD_STATUS_STARTED) {
                    SoundPoolUtil.playSound4Record();
                    mRecordStatus = RECORD_STATUS_STARTED;
                }
                // -1 makes the first tick, at 0 s, run the storage check.
                mCheckStorageTime = -1;
                Message message = Message.obtain();
                message.what = MSG_CODE_START_RECORD;
                message.arg1 = 0;
                mHandler.sendMessage(message);
            } else {
                setTakePictureBtnVisible(true);
                printError(status);
            }
        }

        @Override
        public void onStop(int status) {
            Log.d(TAG, "Recorder onStop status = " + status);
            if (status == 0) {
                mRecordStatus = RECORD_STATUS_NOT_START;
                SoundPoolUtil.playSound4StopRecord();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRecordStatusText.setVisibility(View.GONE);
                        Toast.makeText(getContext(), getContext().getString(R.string.record_ok), Toast.LENGTH_SHORT)
                                .show();
                        mButtonRecord.setImageDrawable(getContext().getResources().getDrawable(
                                R.drawable.btn_start_record));
                    }
                });
            } else {
                printError(status);
            }
            mCheckStorageTime = -1;
            setTakePictureBtnVisible(true);
        }

        @Override
        public void onRecordingTime(long times) {
            Log.d(TAG, "onRecordingTime times = " + (times / 1000));
            if (mRecordStatus == RECORD_STATUS_STARTED) {
                Message message = Message.obtain();
                message.what = MSG_CODE_START_RECORD;
                // times is in milliseconds; for example, 125400 becomes arg1 125, which is minute
                // 2 for the storage check.
                message.arg1 = (int) (times / 1000);
                mHandler.sendMessage(message);
                setTakePictureBtnVisible(false);
            }
        }
    }

    /**
     * Only -5, -4 and -3 become MSG_CODE_ERROR messages, and other codes are ignored. Always
     * returns 0.
     */
    private int printError(int status) {
        if (status != 0) {
            String errorString;
            switch (status) {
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
                return 0;
            }
            Log.e(TAG, "errorString : " + errorString);
            Message message = Message.obtain();
            message.what = MSG_CODE_ERROR;
            message.obj = errorString;
            mHandler.sendMessage(message);
        }
        return 0;
    }

    private void resetRecordViewStatus() {
        mRecordStatusText.setText("");
        mRecordStatusText.setVisibility(View.GONE);
        mButtonRecord.setImageDrawable(getContext().getResources().getDrawable(R.drawable.btn_start_record));
    }

    /**
     * Opens the account's live events page in a viewer when Google services are present, and shows
     * a toast otherwise.
     */
    private void showLiveHistory(){
        if(YouTubeApi.hasGoogleService(getContext())) {
            Uri uri = Uri.parse("https://www.youtube.com/my_live_events");
            Intent it = new Intent(Intent.ACTION_VIEW,uri);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ((Activity)getContext()).startActivity(it);
        } else {
            Toast.makeText(getContext(), getResources().getString(R.string.err_not_install_google_service), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares a watch link built from the current broadcast id.
     */
    private void shareLiveUrl() {
        String url = "http://www.youtube.com/watch?v=" + mLiveStreamBroadcastId;
        SocialShareUtil.instance().shareLink2Others((Activity)getContext(), getResources().getString(R.string.share_live_watch_msg, url));
    }

    /**
     * Starts the battery loop, or makes it run at once.
     */
    public void refreshBattery() {
        mHandler.sendEmptyMessage(MSG_REFRESH_BATTERY);
    }

    /**
     * A USB camera records on the phone, so only mRecorder counts; a network camera uses
     * mRecordStatus.
     */
    public boolean isRecording() {
        if(RemoteCameraConnectManager.instance().isUsbCamera()) {
            return mRecorder != null;
        }
        return mRecordStatus == RECORD_STATUS_STARTED;
    }

    /**
     * Screen off stops a phone-side USB recording and the preview; screen on restarts the preview.
     */
    public void onScreenEvent(boolean screenOn) {
        Log.e(TAG, "onScreenEvent screenOn : " + screenOn);
        if(RemoteCameraConnectManager.instance().isUsbCamera()) {
            if (!screenOn && mRecorder != null) {
                mRecorder.stopRecording();
                mRecorder = null;
                mRecordingFile = null;
                Log.d(TAG, "screen off to stopRecording()");
            }
        }
        if (screenOn) {
            startPreview();
        } else {
            stopPreview();
        }
    }

    public void onBatteryLow(boolean isLow) {
        mBatteryLow = (isLow?1:0);
    }

    public boolean isBatteryLow() {
        return mBatteryLow == 1;
    }

    /**
     * True while no battery level has been reported yet.
     */
    public boolean isGetBatteryLevel() {
        return mBatteryLow == -1;
    }

    /**
     * Volume keys act as the shutter while the page is active and not recording. Each press gives
     * at most one shot, more than 200 ms after the last, and only when connected and the shutter
     * is enabled; presses at 0 and 150 ms give one shot. The key is consumed even without a shot,
     * so the volume does not change.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = false;
        Log.d(TAG, "onKeyDown() keyCode=" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (mActivate && !isRecording()) {
                long current = System.currentTimeMillis();
                if (current - mKeyDownTime > 200 && mConnectStatus == PLAYER_STATUS_CONNECTED && !mIsVolumeKeyDown && mButtonTakePicture.isEnabled()) {
                    mKeyDownTime = current;
                    mIsVolumeKeyDown = true;
                    onClickTakePicture();
                }
                handle = true;
            }
        }
        return handle;
    }

    /**
     * Releasing either volume key re-arms the shutter key, and the key is always consumed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handle = false;
        Log.d(TAG, "onKeyUp() keyCode=" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mIsVolumeKeyDown = false;
            handle = true;
        }
        return handle;
    }

    /**
     * Posted to mHandler so callbacks can call it. It also shows or hides the countdown menu item
     * once the menu exists.
     */
    private void setTakePictureBtnVisible(final boolean open) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (open) {
                    mButtonTakePicture.setVisibility(View.VISIBLE);
                    if (mMenu != null && mMenu.findItem(R.id.camera_countdown) != null)
                        mMenu.findItem(R.id.camera_countdown).setVisible(true);
                } else {
                    mButtonTakePicture.setVisibility(View.GONE);
                    if (mMenu != null && mMenu.findItem(R.id.camera_countdown) != null)
                        mMenu.findItem(R.id.camera_countdown).setVisible(false);
                }
            }
        });
    }

    /**
     * Posted to mHandler, like the shutter toggle.
     */
    private void setRecordBtnVisible(final boolean open) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (open) {
                    mButtonRecord.setVisibility(View.VISIBLE);
                } else {
                    mButtonRecord.setVisibility(View.GONE);
                }
            }
        });
    }
    private void setRecentBtnVisible(final boolean open) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (open) {
                    mButtonRecent.setVisibility(View.VISIBLE);
                } else {
                    mButtonRecent.setVisibility(View.GONE);
                }
            }
        });
    }

}
