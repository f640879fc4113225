package com.privaria.camera;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import com.squareup.picasso.Target;
import com.pelvevan.vpai.R;
import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.Config;
import com.privaria.FeatureFlags;
import com.privaria.VPaiApplication;
import com.privaria.VPaiMainView;
import com.privaria.VrPlayer.VideoView;
import com.privaria.common.util.FileMediaType;
import com.privaria.device.DeviceMessage;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.device.VPaiDeviceConnectionListener;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.PhotoActivity;
import com.privaria.gallery.VideoActivity;
import com.privaria.util.OTGSupportPhoneManager;
import com.privaria.util.Util;
import com.privaria.widget.DisplayModeSwitcher;
import com.privaria.widget.HorizontalImageText;
import com.privaria.widget.IPagerView;

/*
 * Main UI for camera control
 */
public class CameraControlView extends IPagerView implements MediaPlayer.OnErrorListener, View.OnClickListener,
        Target, IGestureListener, DeviceMessage.DeviceMessageCallback,
        MediaPortListener, VPaiDeviceConnectionListener {
    private PopupWindow mLiveStreamPlatformPopupWindow;
    private Activity mMainActivity;
    private DisplayModeSwitcher mDisplayModeSwitcher;
    private int mCountdownDelay;
    private int mCountdownNum;
    private ImageView mButtonRecord;
    private ImageView mFullScreenView;
    private ImageView mVR180Switch;
    private ImageView mBatteryView;
    private HorizontalImageText[] mDisplayModeViews;
    private HorizontalImageText mInteractiveModeTouchView;
    private HorizontalImageText mInteractiveModeMotionView;
    private boolean mIs180VrOn;
    private boolean mLiveStreamBroadcastLiving;
    private int mCameraMode;
    public ViewGroup mControlview;
    private VideoView mCameraView;
    private FlexibleRecorder mRecorder;
    private LinearLayout mPickerBack;
    private int mRecordStatus;
    private boolean mHasClicked = false;
    private boolean mIsFullScreen;
    private FileInfo mFirstFile;
    private VPaiMainView mMainView;
    /**
     * Shared by every instance. Several handlers check it for null before asking whether the
     * device is USB.
     */
    static VPaiDevice mCurVPaiDevice = null;

    /**
     * Same check as checkCameraConnected(), but also shows the "not connected" toast when it
     * fails. Callers then just stop handling the click.
     */
    private boolean isCameraConnected(boolean requirePreviewStreaming, boolean requireRtspStreaming) {
        if (!checkCameraConnected(requirePreviewStreaming, requireRtspStreaming)) {
            VPaiApplication.showToast(R.string.error_not_connect_camera);
            return false;
        }
        return true;
    }

    /**
     * Maps the panorama mode to a projection mode: 0 gives 1, 1 gives 2, and any other value gives
     * 0. The video view and the mode buttons get the same value, so they stay in step.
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
                // The icon is set for the new state before the flag flips. With the flag off, the
                // "on" icon is shown and then mIs180VrOn becomes true.
                if (mIs180VrOn)
                    mVR180Switch.setImageResource(R.drawable.vr180_off);
                else
                    mVR180Switch.setImageResource(R.drawable.vr180_on);
                mIs180VrOn = !mIs180VrOn;
                break;
            case R.id.btn_effect:
                if (!isCameraConnected(false, true))
                    break;
                toggleControlTopView(mPickerBack);
                break;
            case R.id.btn_record:
                if (!isCameraConnected(false, true))
                    break;
                // Camera modes: 1 records video, 2 takes a photo, 0 records a time-lapse, 3
                // handles the live stream. Any other value ignores the tap.
                switch (mCameraMode) {
                    case 1:
                        // When RECORD_AUDIO is missing, this tap only asks for the permission. The
                        // user has to tap again after granting it.
                        if (!Util.isAppliedPermission(mMainActivity, Manifest.permission.RECORD_AUDIO)) {
                            Util.requestEachRxPermission(mMainActivity, Manifest.permission.RECORD_AUDIO);
                        } else
                            onClickToggleRecord();
                        break;
                    case 2:
                        if (!isCameraConnected(false, true))
                            break;
                        // A USB device with a recorder active and preview stopped cannot take a
                        // picture. The user only gets a toast.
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
                if (mFirstFile == null) {
                    VPaiApplication.showToast(R.string.no_file);
                    break;
                }
                // The newest SD card file is opened only when all of these hold: preview is
                // connected, an SD card is present, mHasClicked is set, and the device is not USB.
                // Otherwise the newest local file is opened.
                if (checkCameraConnected(true, false) && checkHasSDCard() && mHasClicked
                        && mCurVPaiDevice != null && !mCurVPaiDevice.isUSBDevice()) {
                    // A null url means the remote entry has not finished loading yet.
                    if (mFirstFile.url != null) {
                        openSDFile();
                    } else {
                        VPaiApplication.showToast(R.string.sd_first_file_loading);
                    }
                } else {
                    openLocalFile();
                }

                break;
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
                        // These statics are set before the launch so the started activity can
                        // reach the device and this view. Type 0 here and type 1 below pick the
                        // platform.
                        CreateLiveStreamActivity.sVPaiDevice = mCurVPaiDevice;
                        CreateLiveStreamActivity.sCameraControlView = this;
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
                if (FeatureFlags.panoramaSwitchEnabled) {
                    // With the switcher enabled, the panorama button is hidden while the switcher
                    // is shown. Without it, one tap moves straight to the next projection.
                    mDisplayModeViews[0].setVisibility(View.INVISIBLE);
                    mDisplayModeSwitcher.showSwitcher();
                } else
                    onClickMode();
                break;
            case R.id.displaymode_vr:
                if (!isCameraConnected(false, true))
                    break;
                // Toggles between display mode 101 (VR off) and 102 (VR on).
                if (mDisplayModeViews[1].isSelected()) {
                    if (Config.getInstance().isSupport180()) {
                        mVR180Switch.setVisibility(View.VISIBLE);
                    }
                    mDisplayModeViews[1].setSelect(false);
                    mCameraView.setDisplayMode(101);
                    // A USB camera never gets the full-screen button back when leaving VR.
                    if (isUsbCamera()) {
                        mFullScreenView.setVisibility(View.INVISIBLE);
                    } else {
                        mFullScreenView.setVisibility(View.VISIBLE);
                    }
                    exitFullScreen();
                    // The battery indicator comes back only for a connected device that is not
                    // USB.
                    if (checkCameraConnected(false, true) && mCurVPaiDevice != null
                            && !mCurVPaiDevice.isUSBDevice()) {
                        mBatteryView.setVisibility(View.VISIBLE);
                    }
                } else {
                    mVR180Switch.setVisibility(View.GONE);
                    mDisplayModeViews[1].setSelect(true);
                    mCameraView.setDisplayMode(102);
                    // Entering VR forces motion control on. Touch keeps its current state.
                    mInteractiveModeMotionView.setSelect(true);
                    updateInteractiveMode(mInteractiveModeTouchView.isSelected(), true);
                    if (!mIsFullScreen) {
                        fullScreen();
                    } else {
                        // Already full screen, so these controls are hidden here directly.
                        mBatteryView.setVisibility(View.INVISIBLE);
                        mFullScreenView.setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case R.id.interactivemode_touch:
                if (!isCameraConnected(false, true))
                    break;
                // Touch can always be switched on. It can be switched off only while motion is
                // selected, so at least one interactive mode stays on.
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
                    // At least one of touch and motion stays selected, for the same reason as the
                    // touch button.
                    mInteractiveModeMotionView
                            .setSelect(mInteractiveModeMotionView.isSelected() ? false : true);
                    updateInteractiveMode(mInteractiveModeTouchView.isSelected(),
                            mInteractiveModeMotionView.isSelected());
                }
                break;
        }
    }

    private void onClickToggleRecord() {
        // Read before stopCountdown(), so the test below sees whether a countdown was running at
        // the time of the tap.
        int countdown = mCountdownNum;
        stopCountdown();
        // The tap toggles recording at once in three cases: there is no countdown delay, a
        // recorder already exists, or the status is 2.
        if (mCountdownDelay == 0 || mRecorder != null || mRecordStatus == 2) {
            toggleRecord();
        } else if (mCountdownDelay > 0 && countdown == 0) {
            mButtonRecord.setImageResource(R.drawable.btn_video_stop);
            mCountdownNum = mCountdownDelay;
            showCDAnimation(mCountdownDelay);
        }
    }

    private void openSDFile() {
        Intent it = new Intent();
        // fileType 1 opens the photo viewer and 2 opens the video player. Anything else falls back
        // to a generic ACTION_VIEW intent.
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
            // The stereo flag is always set explicitly, so the player never has to rely on a
            // default.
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
        // Any failure to start the viewer is only logged. The tap then has no visible effect.
        try {
            it.putExtra("cloud_gallery_key", false);
            getContext().startActivity(it);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init(VPaiMainView mainView, Activity mainActivity) {
        mMainView = mainView;
        mMainActivity = mainActivity;


        // From KitKat on, the top control bar is moved down by the action bar height. The cast
        // assumes its parent is a FrameLayout. If the view is absent, nothing changes.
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

    private void updateLocationInfo(Location location) {
        // The location is sent only when it is non-null and the camera is connected with its media
        // channel up. Otherwise the update is dropped.
        if (location != null && checkCameraConnected(false, true) && mCurVPaiDevice != null && mCurVPaiDevice.isMediaConnect())
            mCurVPaiDevice.updateLocation(location.getLatitude(),
                    location.getLongitude(), null);
    }
}
