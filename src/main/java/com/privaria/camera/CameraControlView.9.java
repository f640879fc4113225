package com.privaria.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.squareup.picasso.Target;
import com.pelvevan.vpai.R;
import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.RecorderStatusListener;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.Config;
import com.privaria.FeatureFlags;
import com.privaria.VPaiApplication;
import com.privaria.VrPlayer.VideoView;
import com.privaria.camera.adapter.ModeAdapter;
import com.privaria.common.ThumbnailCacheManager;
import com.privaria.device.DeviceMessage;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.device.VPaiDeviceConnectionListener;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.FileScanner;
import com.privaria.util.OTGSupportPhoneManager;
import com.privaria.util.SoundPoolUtil;
import com.privaria.util.Util;
import com.privaria.util.VPaiPicasso;
import com.privaria.widget.IPagerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraControlView extends IPagerView implements MediaPlayer.OnErrorListener, View.OnClickListener, Target, IGestureListener, DeviceMessage.DeviceMessageCallback, MediaPortListener, VPaiDeviceConnectionListener {
    private static final String  CAMERA_PATH            = Config.cameraDirectory;
    static VPaiDevice            mCurVPaiDevice         = null;
    private              int     mRecordStatus          = 0;
    private              boolean mStopRecordAuto        = false;
    private              int     mLapse                 = 0;
    Handler mHandler;

    private int       mCameraMode;       // 0 缩时拍摄 1 视频录制 2 拍照 3 直播
    private Activity  mMainActivity;
    private ImageView mButtonRecord;
    private CircleImageView mButtonRecent;

    private boolean mActivate;

    private VideoView mCameraView;
    private FlexibleRecorder mRecorder;
    private ProgressDialog   mProgressDialog;
    private boolean    mHasClicked;
    private ImageView  mCountdownIcon;
    private TextView   mCountdownText;
    private ModeAdapter mCameraModeAdapter;
    private TextView    mRecordStatusText;

    private FileScanner mFileScanner;

    private View mLiveStreamPlatformPopupWindowParentView;
    private PopupWindow mLiveStreamPlatformPopupWindow;

    private Timer mLiveTimer;
    private boolean mCancelLiveTimer;
    private boolean mLiveStreamBroadcastLiving;
    private long mKeyDownTime;
    private boolean mIsVolumeKeyDown = false;
    private int mCheckStorageTime;
    private int mCountdownDelay;
    private int mCountdownNum;

    public void onScreenEvent(boolean isScreenOn) {
        Log.e("Vpai_CameraControlView", "onScreenEvent screenOn : " + isScreenOn);
        // Turning the screen off stops a local recording if a recorder exists. Turning it on does
        // nothing.
        if (!isScreenOn) {
            if (null != mRecorder) {
                stopLocalRecord();
                Log.d("Vpai_CameraControlView", "screen off to stopRecording()");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("Vpai_CameraControlView", "onKeyDown() keyCode=" + keyCode);
        if (((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) && mActivate) {
            // Volume keys act as the shutter: they need a 200 ms gap since the last accepted
            // press, and mIsVolumeKeyDown (cleared in onKeyUp) blocks auto-repeat while the key is
            // held. Live mode (3) is never triggered this way.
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
                            // On a USB device with preview stopped, a toast is shown, and
                            // onClickTakePicture is still called afterwards.
                            if (OTGSupportPhoneManager.instance().isStopPrevView() && mCurVPaiDevice.isUSBDevice() && (mRecorder != null)) {
                                VPaiApplication.showToast(R.string.can_not_takepicture);
                            }
                            onClickTakePicture();
                            break;
                        default:
                            break;
                    }
                }
            }
            // Volume keys are always consumed while this page is active, even when ignored, so
            // they never change the volume here.
            return true;
        } else {
            return false;
        }
    }
    private void onClickTogglelapse() {
        // The count is saved before stopCountdown so the branch below sees the value from before
        // the stop. A nonzero value means this press only cancelled a running countdown; zero
        // means a new countdown starts.
        int tempCountdownNum = mCountdownNum;
        stopCountdown();
        // With no delay set, or with mLapse at 1, the press toggles lapse at once without a
        // countdown.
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
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("Vpai_CameraControlView", "onKeyUp() keyCode=" + keyCode);
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            mIsVolumeKeyDown =  false;
            return true;
        }
        return false;
    }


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

    private void showLiveStreamPlatformPopupWindow(View anchor) {
        dismissControlTopView();

        // The content is measured at no more than the anchor's width so its natural height can
        // size the popup window.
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
        // The y offset lifts the popup above both the control bar and the tab bar. The status bar
        // height is taken off because the offset is measured from the bottom.
        mLiveStreamPlatformPopupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, (int)(getResources().getDimension(R.dimen.control_bar_height) + getResources().getDimension(R.dimen.tab_heigh) - VPaiApplication.statusBarHeight));
    }

    /**
     * @param cameraMode 0 缩时拍摄  1 视频录制  2 拍照  3 直播
     */
    public void setCameraMode(int cameraMode) {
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
                // An unknown mode returns before mCameraMode is stored, so the previous mode stays
                // in force. The countdown has still been stopped and its views shown.
                return;
        }
        mCameraMode = cameraMode;
    }

    public void setFilterMode(int filterModel, int livestreamRotate) {
        mCameraView.setFilterMode(filterModel, livestreamRotate);
    }



    private void updateLiveTime(final boolean isLiving, final int interval) {
        // The flag is read now, on the timer thread, so the posted UI update uses the live state
        // from when the tick happened, not from when the handler runs it.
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

    private void startLiveTimer() {
        // Any earlier timer is cancelled so only one task counts. Each new task counts from 0
        // again.
        if (null != mLiveTimer) {
            mLiveTimer.cancel();
        }
        mCancelLiveTimer = false;
        mLiveTimer = new Timer();
        // The first tick runs at once and then one tick per second, so the shown time goes 0, 1, 2
        // seconds.
        mLiveTimer.scheduleAtFixedRate(new LiveTimerTask(), 0, 1000);
    }

    private void stopLiveTimer() {
        if (null != mLiveTimer) {
            mLiveTimer.cancel();
            mCancelLiveTimer = true;
        }
        // This runs even when no timer exists, so the controls are always restored and the LIVE
        // text stops updating.
        updateLiveTime(false, 0);
    }

    private boolean isUsbCamera() {
        // With no current device this reports false.
        return mCurVPaiDevice != null ? mCurVPaiDevice.isUSBDevice() : false;
    }

    private class LiveTimerTask extends TimerTask {
        private int interval = 0;

        @Override
        public void run() {
            // Timer.cancel does not stop a tick that is already running, so this flag drops any
            // tick that arrives after stopLiveTimer and keeps the LIVE text from coming back.
            if (!mCancelLiveTimer) {
                // Post-increment: the first tick shows 0 seconds.
                updateLiveTime(true, interval ++);
            }
        }
    }

    private class StopLiveStreamEventAsyncTask extends AsyncTask<String, Void, Void> {
        String broadcastId = null;
        boolean isOk = false;
        int errCode = -1;

        @Override
        protected void onPreExecute() {
            // The dialog is shown only if it is not already up, so a dialog that is already
            // showing is reused.
            mProgressDialog.setMessage(getResources().getString(R.string.livestream_stopping_youtube));
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // params[0] must be the broadcast id to end.
            broadcastId = params[0];
            try {
                YouTubeApi.endEvent(broadcastId);
                isOk = true;
            } catch (GoogleJsonResponseException e) {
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
            // errCode starts at -1 and only a non-Google exception sets it to -2, so any
            // GoogleJsonResponseException, including redundantTransition, is handled here as a
            // stopped stream. Only -2 shows the error toast.
            if (isOk || errCode == -1) {
                onLivingStreamStopped();
            } else {
                VPaiApplication.toast.show(getResources().getString(R.string.livestream_stopped_err, "" + errCode));
            }
        }
    }

    public interface OnLiveStreamStatusCallback {
        void onLiveStreamStatusChanged(int status);
    }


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

        @Override
        public void onStart(final int status, boolean autoMode) {
            Log.d("Vpai_CameraControlView", "Recorder onStart status = " + status);
            if (status == 0) {
                // autoMode maps to mode 0 (lapse); otherwise the mode is 1 (video).
                int mode = autoMode ? 0 : 1;
                if (mCameraMode != mode) {
                    final int finalMode = mode;
                    // Adapter changes are posted to the UI thread, while mCameraMode is set
                    // directly on the callback thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCameraModeAdapter.setSelected(null, finalMode);
                        }
                    });
                }

                mCameraMode = mode;
                toggleControlView(false);
                mCurVPaiDevice.startRecord(new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String result) {
                    }
                });
                // mRecordStatus 2 means recording. The start sound plays only on the change into
                // that state, not on a repeated onStart.
                if (mRecordStatus != 2) {
                    SoundPoolUtil.playSound4Record();   //开始录像
                    mRecordStatus = 2;
                }

                mCheckStorageTime = -1;
                // Message 1005 carries elapsed seconds in arg1; 0 here resets the display at
                // start.
                Message msg = Message.obtain();
                msg.what = 1005;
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

        @Override
        public void onStop(int status, boolean autoMode) {
            Log.d("Vpai_CameraControlView", "Recorder onStop status = " + status);
            // All stop handling, including resetting mRecordStatus and device status, happens only
            // while the control connection is up.
            if (null != mCurVPaiDevice && mCurVPaiDevice.isCtrlConnect()) {
                mCurVPaiDevice.stopRecord(new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String result) {
                    }
                });

                if (status == 0) {
                    // mRecordStatus goes back to 0 only when the stop succeeds; a failed stop
                    // leaves it unchanged.
                    mRecordStatus = 0;
                    SoundPoolUtil.playSound4StopRecord();

                    /*
					 * update media database
					 */
                    final int mode = autoMode ? 0 : 1;
                    if (FeatureFlags.supportMediaScan && null != mFilename) {
                        try {
                            Uri uri = Uri.fromFile(new File(mFilename));
                            // The media scanner broadcast makes the finished file visible to other
                            // apps' media queries.
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                            mMainActivity.sendBroadcast(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the main process marks mHasClicked; other processes just report
                            // that recording stopped. The "record ok" toast is skipped when the
                            // stop was automatic.
                            if (VPaiApplication.isMainProcess()) {
                                if (!mStopRecordAuto) {
                                    VPaiApplication.showToast(R.string.record_ok);
                                }
                                mHasClicked = true;
                            } else {
                                VPaiApplication.showToast(R.string.record_stopped);
                            }
                            mCameraModeAdapter.setSelected(null, mode);
                            toggleControlView(true);
                            if(FeatureFlags.supportFileScanner && checkHasSDCard()) {
                                // The scanner is created once and reused for every later stop.
                                if (mFileScanner == null) {
                                    mFileScanner = new FileScanner() {
                                        @Override
                                        public void onResult(int errCode, String errMsg, ArrayList<FileInfo> file_list) {
                                            mFileScanner.generateHeaderId(file_list);
                                        }

                                        @Override
                                        public void onResultList(List<FileInfo> list) {
                                            if (list != null && list.size() > 0) {
                                                // Only the first entry of the result list is used
                                                // for the recent-item button.
                                                FileInfo file = list.get(0);
                                                // fileType 2 takes its thumbnail from
                                                // ThumbnailCacheManager; any other type is loaded
                                                // through Picasso into this view, which acts as the
                                                // Target.
                                                if (file.fileType == 2) {
                                                    String videoPath = file.getFullPath();
                                                    Log.d("Vpai_CameraControlView", " getView() video Path=" + videoPath);
                                                    ThumbnailCacheManager.instance().getThumbnail(videoPath, videoPath, 3);
                                                    ThumbnailCacheManager.instance().addThumbnailCacheListener(new ThumbnailCacheManager.ThumbnailCacheListener() {
                                                        @Override
                                                        public void onThumbnailCacheDone(String identifer, String path, int targetSize, Bitmap thumb) {
                                                            Log.d("Vpai_CameraControlView", " getView() onThumbnailCacheDone" + identifer + "..." + path + "..." + targetSize + "..." + thumb);
                                                            // A recycled bitmap cannot be drawn, so it is
                                                            // skipped.
                                                            if (null != thumb && !thumb.isRecycled()) {
                                                                mButtonRecent.setImageBitmap(thumb);
                                                                ScaleAnimation anim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                                                anim.setDuration(500);
                                                                mButtonRecent.startAnimation(anim);
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    String path = "file://" + " " + file.getFullPath();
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

                mCheckStorageTime = -1;
                if (null != mCurVPaiDevice) { //停止录像状态
                    mCurVPaiDevice.updateDeviceStatus(1);
                }
            }

        }

        @Override
        public void onRecordingTime(long times, boolean autoMode) {
            Log.d("Vpai_CameraControlView", "onRecordingTime times = " + times / 1000);
            // Progress is reported only while mRecordStatus is 2, so ticks that arrive after a
            // stop are ignored.
            if (mRecordStatus == 2) {
                Message msg = Message.obtain();
                msg.what = 1005;
                // times is in milliseconds and is sent as whole seconds; 65400 ms becomes arg1 =
                // 65.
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
