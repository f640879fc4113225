package com.privaria.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import com.squareup.picasso.Target;
import com.pelvevan.vpai.R;
import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.privaria.Config;
import com.privaria.FeatureFlags;
import com.privaria.VPaiApplication;
import com.privaria.VPaiMainView;
import com.privaria.VrPlayer.VideoView;
import com.privaria.camera.adapter.ModeAdapter;
import com.privaria.camera.animation.FadeAnimation;
import com.privaria.camera.animation.VerticalBgFadeAnimation;
import com.privaria.common.ThumbnailCacheManager;
import com.privaria.device.DeviceInfo;
import com.privaria.device.DeviceMessage;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.device.VPaiDeviceConnectionListener;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.FileScanner;
import com.privaria.util.NetworkListener;
import com.privaria.util.SoundPoolUtil;
import com.privaria.util.Util;
import com.privaria.util.VPaiPicasso;
import com.privaria.util.WifiHideAPI;
import com.privaria.widget.ConnectViewPager;
import com.privaria.widget.DisplayModeSwitcher;
import com.privaria.widget.DownloadProgressView;
import com.privaria.widget.HorizontalImageText;
import com.privaria.widget.IPagerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraControlView extends IPagerView
        implements MediaPlayer.OnErrorListener, View.OnClickListener,
        Target, IGestureListener, DeviceMessage.DeviceMessageCallback, MediaPortListener, VPaiDeviceConnectionListener {

    private final String TAG = "Vpai_CameraControlView";
    private static final String CAMERA_PATH = Config.cameraDirectory;
    private VideoView mCameraView;
    private ImageView mCameraSdAlbumView;
    private HorizontalImageText mInteractiveModeTouchView;
    private HorizontalImageText mInteractiveModeMotionView;
    private ImageView mFullScreenView;
    private ImageView mBatteryView;
    private ConnectViewPager mConnectView;
    private ModeAdapter mCameraModeAdapter;
    private RecyclerView mCameraModeView;
    private TextView mRecordStatusText;
    private CircleImageView mButtonRecent;
    private ImageView mButtonRecord;
    private ImageView mButtonTakePicture;
    private View mPlayerModeView;
    private DownloadProgressView mDownloadProgressView;
    private HorizontalImageText[] mDisplayModeViews = new HorizontalImageText[3];
    private DisplayModeSwitcher mDisplayModeSwitcher;
    private ImageView mVR180Switch;

    private FadeAnimation mFadeOutAnimation;
    private VerticalBgFadeAnimation mControlBgFadeAnimation;

    private VPaiMainView mMainView;
    boolean mIsUSBCamera = false;

    private boolean mHasClicked = false;
    private boolean mActivate = false;
    private int mRecordStatus = 0;
    private int mCameraMode = 2;

    private int mRecordTime = 0;
    private boolean mCancelWifiConnection = false;

    private boolean mIsFullScreen = false;
    private boolean mControlSimpled = false;
    /**
     * Static, so the current device outlives and is shared across instances of this view.
     */
    static VPaiDevice mCurVPaiDevice = null;
    private boolean mHasTakingPicktureCmd = false;

    private final int VIDEO_FPS_CONSTANT = 25;
    private final int VIDEO_BITRATE_CONSTANT = 4194304;
    private final String VIDEO_MIME = "video/avc";
    private final int AUDIO_CHANNELS = 2;
    private final int AUDIO_SAMPLERATE = 48000;
    private final int AUDIO_BITRATE = 60000;
    private final String AUDIO_MIME = "audio/mp4a-latm";
    private File mRecordingFile = null;
    private FlexibleRecorder mRecorder = null;
    private Object mRecorderObjLock = new Object();
    private LiveStreamer mStreamer = null;
    private int mLapse = 0;
    private String mOldResolution = "";
    private boolean mDeviceDiscoveryInit = false;
    private int mLiveStreamType = 0;
    private String mLiveStreamBroadcastId = null;
    private String mLiveStreamBroadcastTitle = null;
    private long mLiveStreamBroadcastPublishTime = 0L;
    private String mLiveStreamBroadcastWatchUrl = null;
    private boolean mLiveStreamBroadcastLiving = false;
    private boolean mIs180VrOn = false;
    private ProgressDialog mProgressDialog = null;
    private AlertDialog mShowliveDlg = null;
    private boolean mIsVolumeKeyDown = false;
    private long mKeyDownTime = 0L;
    private int mCheckStorageTime = 0;
    private boolean mAnimationEnded = true;
    private boolean mTakePicHighQuality = false;
    private boolean mIs4kRecording = false;
    private boolean mStopRecordAuto = false;

    private OnLiveStreamStatusCallback mOnLiveStreamStatusCallback;
    private NetworkListener mNetworkListener;
    private LocationManager mLocationManager;
    private Activity mMainActivity;
    private String loadLocalThumbnailUrl;
    private FileInfo mFirstFile;
    private FileScanner mFileScanner;

    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            try {
                // getLastKnownLocation throws SecurityException without location permission. That
                // is logged and no update is made.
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
     * A Handler built without a Looper uses the looper of the thread that creates this view, so
     * all cases run on that thread.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // MSG_CODE_FOUND_DEVICE: connect to the newly found device
                case 1002: {
                    Log.i(TAG, "MSG_CODE_FOUND_DEVICE, mActivate:" + mActivate);

                    mHandler.removeMessages(1001);
                    if (mLiveStreamBroadcastLiving) {
                        Log.d(TAG, "mLiveStreamBroadcastLiving:" + mLiveStreamBroadcastLiving);
                        showLiveStreamContent();
                    } else {
                        // The progress bar stays visible until 1016 reports the stream is shown.
                        mCameraView.mProgressBar.setVisibility(View.VISIBLE);

                        showPreviewContent();

                        // mCurVPaiDevice is static, so every instance of this view sees the device
                        // stored here. It is stored even while the view is inactive, but the
                        // connection below only starts when mMainView is set and mActivate is
                        // true.
                        mCurVPaiDevice = (VPaiDevice) msg.obj;
                        if (mCurVPaiDevice.hasSDCard()) {
                            mCameraSdAlbumView.setVisibility(View.VISIBLE);
                        } else {
                            mCameraSdAlbumView.setVisibility(View.GONE);
                            mHasClicked = false;
                        }
                        if (mMainView != null && mActivate) {
                            RemoteCameraConnectManager.instance().connectCurDevice(mCurVPaiDevice, true,
                                    CameraControlView.this, CameraControlView.this);
                            mIsUSBCamera = mCurVPaiDevice.isUSBDevice();

                            if (mIsUSBCamera) {
                                // USB devices get first page 0 and hide the full-screen button.
                                // Other devices get page 1. The timeout toast under 1001 only
                                // appears while page 1 is the current item.
                                mConnectView.saveFirstPage(0);
                                mFullScreenView.setVisibility(View.INVISIBLE);
                            } else {
                                mConnectView.saveFirstPage(1);
                                mFullScreenView.setVisibility(View.VISIBLE);
                            }

                            if (Config.getInstance().isSupport180()) {
                                mVR180Switch.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                }
                case 1001:
                    Log.i(TAG, "MSG_CODE_TIMEOUT");
                    // This is the reverse of the found-device case. A timeout throws away any
                    // queued 1002, so a device reported just before the timeout is not connected
                    // after the view has already switched to no-preview.
                    mHandler.removeMessages(1002);
                    if (mConnectView.getCurrentItem() == 1) {
                        VPaiApplication.showToast(R.string.connect_timeout);
                    }

                    showNoPreviewContent();
                    break;

                case 1006:
                    Log.d(TAG, "MSG_CODE_MEDIA_CONNECTED");
                    mCameraView.mProgressBar.setVisibility(View.VISIBLE);
                    break;

                case 1000: {
                    String errinfo = (String) msg.obj;
                    Log.d(TAG, "MSG_CODE_ERROR: " + errinfo);
                    // The record-error path restores mode and controls only when the status was 2.
                    // mRecordStatus always returns to 0.
                    if (mRecordStatus == 2) {
                        setCameraMode(mCameraMode);
                        toggleControlView(true);
                    }
                    mRecordStatus = 0;
                    VPaiApplication.toast.show(errinfo);
                    break;
                }
                // record completed
                case 1004: {
                    VPaiApplication.showToast(R.string.record_ok);
                    mHasClicked = true;
                    setCameraMode(mCameraMode);
                    toggleControlView(true);
                    break;
                }

                // record time tick: update the label and check storage, file size, battery and the 4K limit
                case 1005: {
                    Log.d(TAG, "recordtime: " + msg.arg1);
                    String timeval = Util.secToTime(msg.arg1);
                    mRecordStatusText.setText(Html.fromHtml("<small><font color=#ff0000>\u25cf </font></small>&ensp;"
                            + timeval));

                    synchronized (this ) {
                        if ((mRecorder != null) && (mRecordingFile != null)) {
                            // Storage, file size and battery are checked once per new whole
                            // minute, not on every tick. For example, arg1 = 125 gives mins = 2,
                            // so the check runs if mCheckStorageTime is 0 or 1 and then records 2.
                            // The next check comes at arg1 = 180.
                            int mins = msg.arg1 / 60;
                            if (mins > mCheckStorageTime) {
                                final long spaceleft = Util.getAvailableSpace(Config.cameraDirectory);
                                Log.d(TAG, "file size:" + mRecordingFile.length() + ",max size:1937768448");
                                // Recording stops when getAvailableSpace drops below 300000000 or
                                // the file reaches 1937768448 bytes. If both hold, only the
                                // low-storage toast is shown.
                                if ((spaceleft < 300000000L) ||
                                        (mRecordingFile.length() >= 1937768448L)) {
                                    stopLocalRecord();
                                    if (spaceleft < 300000000L) {
                                        VPaiApplication.showToast(R.string.recorder_low_storage);
                                    } else {
                                        VPaiApplication.toast.show("recording stopped because file is too large");
                                    }
                                }

                                int battery_percent = Util.getBatteryLevel( getContext());
                                if (battery_percent <= 5) {
                                    VPaiApplication.showToast(R.string.battery_low_cannot_recorder);
                                    stopLocalRecord();
                                }
                                mCheckStorageTime = mins;
                            }

                            // Unlike the storage check, this test runs on every tick. The flag is
                            // cleared before stopping so the 600-second limit fires only once.
                            // mStopRecordAuto records that the stop was automatic.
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
                case 1007: {
                    mBatteryView.setVisibility(View.INVISIBLE);
                    dismissControlTopView();
                    showNoPreviewContent();
                    stopCountdown();
                    break;
                }

                // refresh the battery icon every 10 seconds
                case 1008: {
                    // Removing any queued refresh first keeps a single 10-second loop alive no
                    // matter how often 1008 is posted. The loop ends, and the icon is hidden, once
                    // the device is USB, gone or no longer control-connected.
                    mHandler.removeMessages(1008);
                    if ((mCurVPaiDevice != null) && mCurVPaiDevice.isCtrlConnect()) {
                        boolean controlConnected = checkCameraConnected(true, false);
                        if (controlConnected && mActivate) {
                            DeviceInfo deviceInfo = mCurVPaiDevice.mDeviceInfo;
                            if (deviceInfo != null) {
                                // externalpower 1 or 2 shows the adapter icon. For 0 the level is
                                // remainbattery / 25 with integer division: 24 gives battery0, 60
                                // gives 2 (battery2), and 75 to 100 give battery3. Any other
                                // externalpower value leaves the icon as it was.
                                switch (deviceInfo.externalpower) {
                                    case 1:
                                    case 2: {
                                        mBatteryView.setImageResource(R.drawable.battery_adp);
                                        break;
                                    }
                                    case 0: {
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

                            if (!mIsFullScreen) {
                                if ((mCurVPaiDevice != null) && !mCurVPaiDevice.isUSBDevice()) {
                                    mBatteryView.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        if ((mCurVPaiDevice != null) && !mCurVPaiDevice.isUSBDevice()) {
                            mHandler.sendEmptyMessageDelayed(1008, 10000);
                        } else {
                            mBatteryView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        mBatteryView.setVisibility(View.INVISIBLE);
                        Log.d(TAG, "RemoteCameraConnectManager has destory");
                    }
                    break;
                }

                case 1009: {
                    if (mLiveStreamBroadcastLiving) {
                        showLiveStreamContent();
                    } else {
                        showNoPreviewContent();
                    }
                    stopCountdown();
                    break;
                }
                case 1010: {
                    String message = getContext().getString(R.string.change_camera_resolution) + "1920x960";
                    VPaiApplication.toast.show(message);
                    break;
                }

                case 1011: {
                    // Hide control view
                    if (mActivate && (mPlayerModeView != null)) {
                        if (mPlayerModeView.getVisibility() == View.VISIBLE) {
                            mFadeOutAnimation.start(mPlayerModeView);
                            mDisplayModeSwitcher.closePopup();
                        }
                    }
                    // Dropping queued hide messages after the fade starts keeps a second fade from
                    // running on an already hidden view.
                    mHandler.removeMessages(1011);
                    break;
                }
                // dismiss the progress view and enable the record button again
                case 1012: {
                    // While the view is inactive, this retries every 1000 ms. That way the record
                    // button is still re-enabled and the progress view hidden once the view
                    // becomes active again.
                    mHandler.removeMessages(1012);
                    if (mActivate) {
                        if (mDownloadProgressView.getVisibility() == View.VISIBLE) {
                            mDownloadProgressView.setUnVisibility();
                        }
                        mButtonRecord.setEnabled(true);
                        Log.d(TAG, "TakePicture() Timeout to setEnable button");
                    } else {
                        mHandler.sendEmptyMessageDelayed(1012, 1000);
                    }
                    break;
                }
                case 1013: {
                    // Progress moves up by one per step, and the delay grows with progress: 50 ms
                    // at 0, 149 ms at 99. The loop stops at 100, or as soon as the progress view
                    // is no longer visible.
                    if (mDownloadProgressView.getVisibility() == View.VISIBLE) {
                        int progress = mDownloadProgressView.getProgress();
                        if (progress < 100) {
                            mDownloadProgressView.setProgress(progress+1);
                            mHandler.sendEmptyMessageDelayed(1013, progress+50);
                        }
                    }
                    break;
                }
                case 1014: {
                    // Each step adds 30 every 100 ms. Starting from 0 it shows 30, 60 and 90; the
                    // fourth step reaches 120, which is clamped to 100 and finishes. Finishing
                    // posts 1012 to hide the view and re-enable the record button.
                    mHandler.removeMessages(1014);
                    int progress = mDownloadProgressView.getProgress();
                    progress = progress + 30;
                    if (progress > 100) {
                        mDownloadProgressView.setProgress(100);
                        mHandler.sendEmptyMessage(1012);
                        VPaiApplication.showToast(R.string.takepic_ok);
                        mButtonRecent.setClickable(true);
                        mHasClicked = true;
                    } else {
                        mDownloadProgressView.setProgress(progress);
                        mHandler.sendEmptyMessageDelayed(1014, 100);
                    }
                    break;
                }
                case 1016: {
                    if (mCurVPaiDevice != null) {
                        mIsUSBCamera = mCurVPaiDevice.isUSBDevice();
                        if (!mIsFullScreen) {
                            // Orientation is left alone in full screen so it does not override the
                            // full-screen layout.
                            Config.getInstance().setLandscape(mMainActivity, mIsUSBCamera);
                        }
                        mCameraView.setVisibility(View.VISIBLE);
                        mCameraView.mProgressBar.setVisibility(View.GONE);
                    }
                    break;
                }
                // arg1 == 1 shows the full controls, arg1 == 0 the simplified ones
                case 1015: {
                    Log.d(TAG, "## MSG_REFRESH_CONTROL_VIEW   " + msg.arg1);
                    // Only arg1 == 0 marks the controls as simplified; any value other than 1
                    // hides them.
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

                        // The scanner is created once and reused. Scanning only happens when the
                        // local gallery is enabled and there is no SD card.
                        if (FeatureFlags.localGalleryEnabled && !checkHasSDCard()) {
                            if (mFileScanner == null) {
                                mFileScanner = new FileScanner() {

                                    @Override
                                    public void onResult(int client, String path,
                                            ArrayList<FileInfo> fInfos) {

                                        // onResult only assigns header ids. The recent-button
                                        // thumbnail is driven by onResultList.
                                        mFileScanner.generateHeaderId(fInfos);
                                    }

                                    @Override
                                    public void onResultList(List<FileInfo> fInfos) {
                                        if (fInfos != null && fInfos.size() > 0) {

                                            mFirstFile = fInfos.get(0);
                                            // fileType 2 is loaded through ThumbnailCacheManager.
                                            // Every other type is loaded as a photo through
                                            // Picasso into this view, which is itself the Target.
                                            if (mFirstFile.fileType == 2) {
                                                String videoPath = mFirstFile.getFullPath();
                                                // Remembering the last loaded path stops each rescan
                                                // from reloading and re-animating the recent button
                                                // when the newest file is unchanged.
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
                                                                        if (bitmap != null && !bitmap.isRecycled()) {
                                                                            mButtonRecent
                                                                                    .setImageBitmap(bitmap);
                                                                            // The thumbnail grows from zero to full size around
                                                                            // its own centre over 500 ms.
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
                                                String photoPath = "file:// "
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
                                                // The photo is cropped to 320x320. The bitmap
                                                // arrives through this class's Target callbacks, not
                                                // here.
                                                VPaiPicasso.localPicasso(getContext()).load(photoPath)
                                                        .resize(320, 320)
                                                        .centerCrop()
                                                        .into(CameraControlView.this);
                                            }
                                        } else {
                                            // An empty or null result resets the button to the
                                            // default icon and clears mFirstFile.
                                            mFirstFile = null;
                                            mButtonRecent.setImageResource(R.drawable.remotefile);
                                        }

                                    }
                                };
                            }
                            mFileScanner.startScanner(CAMERA_PATH, false);
                        }

                        mButtonTakePicture.setVisibility(View.VISIBLE);
                        mRecordStatusText.setVisibility(View.INVISIBLE);
                    } else {
                        mCameraModeView.setVisibility(View.INVISIBLE);
                        mButtonRecent.setVisibility(View.INVISIBLE);
                        mButtonTakePicture.setVisibility(View.INVISIBLE);

                        mRecordStatusText.setVisibility(View.VISIBLE);
                        dismissControlTopView();
                    }

                    if (!mIsFullScreen && mControlBgFadeAnimation != null) {
                        mControlBgFadeAnimation.start(mControlSimpled);
                    }
                    if (mCameraModeAdapter != null) {
                        mCameraModeAdapter.showDotView(!mControlSimpled);
                    }

                    // The record icon is only swapped when no animation is running. Mode 1 is
                    // video, 0 is lapse and 3 is live; mode 2, the initial value, keeps its icon.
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
                case 1017: {
                    mHandler.removeMessages(msg.what);
                    // Only a message with arg1 other than 1 reports the disconnect. It queues a
                    // copy with arg1 = 1 one second later. That copy reports nothing; it only
                    // clears pending 1017 messages.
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

            // Only the first USB device in the list is taken. A USB device in the notification
            // skips the Wi-Fi SSID matching entirely.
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
            // Mode 3, the default, locks both touch and motion. Mode 2 frees motion and mode 1
            // frees touch. The setting is applied again on every discovery notification, even one
            // that triggers no connection.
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
                // handed to the 1002 handler.
                if ((foundUsbDevice != null) && foundUsbDevice.needConnect()) {
                    mHandler.removeMessages(1001);
                    mHandler.removeMessages(1002);
                    Message message = mHandler.obtainMessage(1002, foundUsbDevice);
                    mHandler.sendMessage(message);
                }
            } else {
                // An already-connected USB camera blocks any switch to a Wi-Fi device.
                if ((mCurVPaiDevice != null) && mCurVPaiDevice.isUSBDevice()) {
                    if (checkCameraConnected(true, true)) {
                        canOpenCamera = false;   // USB camera has been connected.
                    }
                }

                if (canOpenCamera) {
                    String ssid = null;
                    // While the hotspot is on, ssid stays null and selection falls through to the
                    // first named device.
                    if (!WifiHideAPI.isWifiApEnabled( getContext())) {   // Try to get SSID when tethering is disabled.
                        ConnectivityManager connectivityManager = (ConnectivityManager) getContext()
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (connectivityManager != null) {
                            NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
                            // With no active network the method returns early. Even the fallback
                            // device is then not connected.
                            if (networkinfo == null) {
                                return;
                            }
                            ssid = networkinfo.getExtraInfo();
                            if (ssid != null) {
                                // replace removes "720vpai-" wherever it occurs. Quotes become
                                // spaces and the ends are trimmed, so "\"720vpai-ABC\"" becomes
                                // ABC. The result is matched as a substring of serialNo, and the
                                // first match wins.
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

                    // mCancelWifiConnection only blocks this Wi-Fi path; USB hotplug connections
                    // above ignore it. needConnect() keeps an already-chosen device from being
                    // reconnected.
                    if ((matchedDevice != null) && !mCancelWifiConnection &&
                            matchedDevice.needConnect()) {
                        Log.d(TAG, "need open new VPaiDevice:" + matchedDevice);
                        mHandler.removeMessages(1001);
                        mHandler.removeMessages(1002);
                        Message message = mHandler.obtainMessage(1002, matchedDevice);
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
                // A missing ret reads as -1 and a missing status as 2. Both count as not live,
                // which switches to preview and starts it.
                int ret = jObject.optInt("ret", -1);
                int status = jObject.optInt("status", 2);

                if ((ret == 0) && (status != 2)) {
                    Log.d(TAG, " live mode");
                    mLiveStreamBroadcastLiving = true;
                    // getString throws if streamid is absent. That jumps to the catch block after
                    // the living flag was set, so showLiveStreamContent is not called. A
                    // publishtime that is not a number keeps the previous publish time.
                    mLiveStreamBroadcastId = jObject.getString("streamid");
                    mLiveStreamBroadcastTitle = jObject.optString("title", null);
                    try {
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

            // This runs even after unparsable JSON. In live mode 3 the full controls are shown
            // only while no broadcast is running.
            if (mCameraMode == 3) {
                toggleControlView(!mLiveStreamBroadcastLiving);
            }
        }
    };

    private LiveStreamer.StreamerStatusCb mMyLiveCb = new LiveStreamer.StreamerStatusCb() {
        @Override
        public void onLiveStreamStatusChanged(int ret) {
            Log.d(TAG, "StreamerStatusCb:" + ret);
            if (mOnLiveStreamStatusCallback != null) {
                mOnLiveStreamStatusCallback.onLiveStreamStatusChanged(ret);
            }
        }
    };

    private boolean mCancelLiveTimer = false;

    public CameraControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The context must be an Activity, or this cast throws. It is kept for orientation changes
        // in 1016.
        mMainActivity = (Activity) context;
        mInitialized = true;
        initView();

        // SoundPoolUtil is initialised after initView, using this view's context.
        SoundPoolUtil.init(this.getContext());
    }

}
