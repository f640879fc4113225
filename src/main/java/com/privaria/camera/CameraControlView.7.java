package com.privaria.camera;
import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import com.squareup.picasso.Target;
import com.pelvevan.vpai.R;
import com.pelvevan.vpailib.mediarecorder.JpegInsertTag;
import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.privaria.Config;
import com.privaria.FeatureFlags;
import com.privaria.VPaiApplication;
import com.privaria.VPaiMainView;
import com.privaria.VrPlayer.VideoView;
import com.privaria.device.DeviceMessage;
import com.privaria.device.DeviceMessage.DeviceMessageCallback;
import com.privaria.device.DeviceMessage.DeviceMessageResult;
import com.privaria.device.DeviceMessage.TakePictureResult;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.device.VPaiDeviceConnectionListener;
import com.privaria.util.SoundPoolUtil;
import com.privaria.util.Util;
import com.privaria.util.VPaiPicasso;
import com.privaria.widget.DownloadProgressView;
import com.privaria.widget.IPagerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Pager page that drives the camera preview, local or on-device recording, time-lapse and still
 * capture for the current device. It also receives player errors, clicks, gestures, device
 * replies, media-port events, connection events and the loaded thumbnail as a Picasso Target.
 */
public class CameraControlView extends IPagerView implements
        MediaPlayer.OnErrorListener, View.OnClickListener, Target,
        IGestureListener, DeviceMessage.DeviceMessageCallback,
        MediaPortListener, VPaiDeviceConnectionListener {
    private static final String TAG = "Vpai_CameraControlView";

    private Activity mMainActivity;
    private VPaiMainView mMainView;

    /**
     * Static, so every instance of this view shares one current device. Most paths check it for
     * null before use.
     */
    static VPaiDevice mCurVPaiDevice = null;

    private static final int MSG_DELAY_TRY_RESTART_VIDEO = 1001;

    // timeout after which the capture controls are restored
    private static final int MSG_TAKE_PICTURE_TIMEOUT = 1012;
    private static final int MSG_UPDATE_CAPTURE_PROGRESS = 1013;
    private static final int MSG_UPDATE_CAPTURE_PROGRESS_AGAIN = 1014;

    private static final int MSG_HIDE_CONTROL_VIEW = 1015;
    private static final int MSG_STOP_BUFFERING_INFO = 1016;

    /**
     * 300 * 1000 * 1000 = 300,000,000 bytes of free phone storage are required before a local
     * recording may start.
     */
    private static final long MINIMUM_AVAILABLE_STORAGE = 300 * 1000 * 1000;

    private int mRecordStatus;
    private boolean mActivate;

    /**
     * 0 while no time-lapse recording is running, 1 while one is.
     */
    private int mLapse;

    private ImageView mButtonRecord;
    private CircleImageView mButtonRecent;
    private VideoView mCameraView;
    private FlexibleRecorder mRecorder;

    private File mRecordingFile;
    private boolean mIs180VrOn;
    private boolean mIs4kRecording;
    private boolean mStopRecordAuto;
    /**
     * When set, the next successful capture reply skips the shutter feedback. Each success resets
     * it.
     */
    private boolean mHasTakingPicktureCmd;
    private DownloadProgressView mDownloadProgressView;
    private boolean mTakePicHighQuality;
    private String mOldResolution;
    private boolean mLiveStreamBroadcastLiving;
    private String recordFileName;
    private int mCameraMode;
    Handler mHandler;

    /**
     * Probes microphone access by opening a 48 kHz stereo 16-bit recorder and starting it.
     * startRecording throws IllegalStateException when the recorder could not be initialised,
     * which is read as "no permission".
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
        // Released on both outcomes so the probe never keeps the microphone.
        audioCapture.release();
        Log.d(TAG, "hasAudioRecordPermission:" + hasAudioPer);
        return hasAudioPer;
    }

    /**
     * Returns -1 only when no camera is connected. A local-record start that fails still returns
     * 0, but leaves the lapse state unchanged.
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

    public void toggleControlView(boolean forceShow) {
        // Drops any pending show/hide request so only the latest one takes effect. arg1 carries 1
        // for show and 0 for hide.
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
     * Local recording is possible only for a USB device or for a device without an SD card.
     */
    private boolean canLocalRecord() {
        return mCurVPaiDevice != null
                && (mCurVPaiDevice.isUSBDevice() || !mCurVPaiDevice
                        .hasSDCard());
    }

    /**
     * Returns 0 on success, -1 when no camera is connected, and -2 when the device is on battery
     * below 10 with no external power.
     */
    public int toggleRecord() {
        int ret = 0;

        // A running phone recording (mRecorder != null) always goes to the local path, so it can
        // be stopped even if the device has reported an SD card since.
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
                VPaiApplication.showToast(R.string.device_battery_recorder);
                ret = -2;
            } else {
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

        // True only for a non-USB device that reports an SD card.
        if (mCurVPaiDevice == null || mCurVPaiDevice.isUSBDevice()
                || !mCurVPaiDevice.isUSBDevice() && !mCurVPaiDevice.hasSDCard()) {
            return false;
        }

        return true;
    }

    /**
     * Starts a phone-side recording when none is running, otherwise stops it. Returns -1 when the
     * battery threshold or storage check fails, and 0 otherwise, including while the VTP start
     * sequence is still pending.
     */
    private int toggleLocalRecord(int timeScale) {
        int ret = 0;
        if (mRecorder == null) {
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

            mRecorder = new FlexibleRecorder();
            toggleControlView(false);
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy_MM_dd_HH_mm_ss");
            // The name pattern is "V" + yyyy_MM_dd_HH_mm_ss + ".mp4" inside
            // Config.cameraDirectory. With 180 VR on, the last 4 characters (".mp4") are replaced
            // by "_V3D.mp4".
            recordFileName = Config.cameraDirectory + "/" + "V"
                    + dateFormat.format(date) + ".mp4";
            if (mIs180VrOn) {
                // Add tag "_V3D" for 180 file.
                recordFileName = recordFileName.substring(0,
                        recordFileName.length() - 4) + "_V3D.mp4";
            }
            mRecorder.setOutput(recordFileName, 1);
            mRecorder.setTimeScale(timeScale);
            // Refers to the output name with ".tmp" appended, not to the final .mp4.
            mRecordingFile = new File(recordFileName + ".tmp");
            String curResolution = getCurResolution();
            // The resolution must be in "WxH" form, e.g. "1920x960" gives width 1920 and height
            // 960. There is no catch here, so any other form throws.
            String[] resolution = curResolution.split("x");
            int width = Integer.parseInt(resolution[0]);
            int height = Integer.parseInt(resolution[1]);
            // 25 fps, and 4 * 1024 * 1024 = 4,194,304 as the bit rate argument.
            mRecorder.configureVideo(width, height, 25,
                    4 * 1024 * 1024, MediaFormat.MIMETYPE_VIDEO_AVC, true);
            Log.d(TAG, "recording width:" + width + ",height:" + height);

            // Audio is configured only for normal recording. A missing microphone permission
            // records video only and shows a toast.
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

            // mIs4kRecording is set only for VTP devices: true for 3840x1920 or 2880x1440.
            if (mCurVPaiDevice.isVTPDevice()) {
                if ((width == 3840 && height == 1920) ||
                        (width == 2880 && height == 1440)) {
                    mIs4kRecording = true;
                } else {
                    mIs4kRecording = false;
                }

                // At 1920x1280 recording starts on the running preview. Any other size first goes
                // through stop preview, set VTP resolution, wait, and start preview.
                if (width == 1920 && height == 1280) {
                    mRecorder
                            .startRecording(new LocalRecorderStatusListener(recordFileName));
                } else {
                    mStopRecordAuto = false;
                    // Each step is issued from the previous step's reply, so the resolution
                    // changes only while the preview is stopped. Recording starts only after the
                    // preview is back.
                    mCurVPaiDevice.stopPreview(new DeviceMessageCallback() {

                        @Override
                        public void onMessageResult(String strData) {
                            mCurVPaiDevice.setVtpResolution(width, height,
                                    new DeviceMessageCallback() {

                                        @Override
                                        public void onMessageResult(
                                                String strData) {
                                            try {
                                                // Blocks the reply thread for 300 ms between the
                                                // resolution change and the new preview.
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
                                                            // onActivate is posted to the UI thread because this
                                                            // reply arrives through the device callback.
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
                mRecorder
                        .startRecording(new LocalRecorderStatusListener(recordFileName));
            }
        } else {
            stopLocalRecord();
        }
        return ret;
    }

    /**
     * Always returns 0. Does nothing when no local recording is running.
     */
    private int stopLocalRecord() {
        if (mRecorder != null) {
            mRecorder.stopRecording();
            mRecordStatus = 0;
            mRecorder = null;
            mRecordingFile = null;
            toggleControlView(true);
            // VTP devices go back to the 1920x960 preview through the same stop, set and start
            // chain used when recording began.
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
     * Stops the device-side recording through the media port. The reply is ignored and the result
     * is always 0.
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
     * Returns -1 when there is no device, or when the camera or its media port is not connected
     * yet. connectDevice is requested first either way.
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
            mCurVPaiDevice.connectDevice(this, this, false);
            if (!checkCameraConnected(false, true)) {
                Log.d(TAG, "startPreview wait mediaport connected.");
                ret = -1;
            } else if (!mCurVPaiDevice.isMediaConnect()) {
                ret = -1;
            } else {
                Log.d(TAG, "mOldResolution:" + mOldResolution + "..."
                        + "curResolution:" + curResolution);
                // The resolution is sent only when it differs from the last one. mOldResolution is
                // updated before parsing, so a malformed value is not retried on every preview.
                // mOldResolution must not be null here.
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
                // Outside a recording, a VTP device is resumed and set back to the 1920x960
                // preview size that stopLocalRecord also restores.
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

                // USB devices always stream without audio. Others follow the CAMERA_AUDIO_FLAG
                // preference, which defaults to off.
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
                        // A successful start schedules MSG_STOP_BUFFERING_INFO after 1000 ms. Any
                        // earlier one is cancelled first, so repeated starts leave a single
                        // pending message.
                        mHandler.removeMessages(MSG_STOP_BUFFERING_INFO);
                        if (msgResult != null && msgResult.ret == 0) {
                            mHandler.sendEmptyMessageDelayed(
                                    MSG_STOP_BUFFERING_INFO, 1000);
                        }
                        // View changes from this reply are posted to the UI thread.
                        mMainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mCameraView.setVisibility(View.VISIBLE);
                                mCameraView.mProgressBar
                                        .setVisibility(View.GONE);
                            }
                        });
                        // Any pending retry is cancelled whatever the reply said.
                        mHandler.removeMessages(MSG_DELAY_TRY_RESTART_VIDEO);
                    }
                });
                mCameraView.startVideo(null, mCurVPaiDevice);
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
     * Returns -1 when the camera is not connected. The view teardown and countdown stop happen
     * before that check, so they run in every case.
     */
    public int stopPreview() {
        int ret = 0;
        // During a live broadcast the player is kept and the live content is shown instead.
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
     * Returns 0 only when a capture command was sent. Otherwise it returns -1, including right
     * after asking for storage permission, so the user has to trigger the capture again.
     */
    public int takePicture() {
        int ret = -1;

        boolean isGrantedWriteStoragePermission = Util.isAppliedPermission(
                mMainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean isGrantedReadStoragePermission = Util.isAppliedPermission(
                mMainActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (!isGrantedWriteStoragePermission
                || !isGrantedReadStoragePermission) {
            Util.requestEachRxPermission(mMainActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            // A capture needs at least 50 * 1024 * 1024 = 52,428,800 free bytes on the phone.
            if (isCameraConnected(false, true)) {
                // show fail info if phone storage is low
                if (Util.getAvailableSpace(Config.cameraDirectory) < 50 * 1024 * 1024L) {
                    VPaiApplication.showToast(R.string.takepic_low_storage);
                } else {
                    ret = 0;
                    // Both buttons stay blocked until the reply or the 6000 ms timeout.
                    mButtonRecord.setEnabled(false);
                    mButtonRecent.setClickable(false);
                    mHandler.sendEmptyMessageDelayed(
                            MSG_TAKE_PICTURE_TIMEOUT, 6000);
                    SharedPreferences sharedPreferences = PreferenceManager
                            .getDefaultSharedPreferences(getContext());
                    // Only modules "VP751 M01" (preference default 3072x1536) and "VP751 M02"
                    // (default 3840x1920) read a stored size. Every other module uses 3840x1920.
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
                    // 5760x2880 and 4608x2304 count as high quality. Their progress popup and
                    // shutter sound start at once instead of waiting for the reply.
                    if ((width == 5760 && height == 2880) || (width == 4608 && height == 2304)) {
                        mTakePicHighQuality = true;
                        // The popup and sound appear only while this page is active.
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
                        // Restarts the 6000 ms timeout from this point.
                        mHandler.removeMessages(MSG_TAKE_PICTURE_TIMEOUT);
                        mHandler.sendEmptyMessageDelayed(
                                MSG_TAKE_PICTURE_TIMEOUT, 6000);
                        mHandler.sendEmptyMessage(MSG_UPDATE_CAPTURE_PROGRESS);
                    } else {
                        mTakePicHighQuality = false;
                    }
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
     * Handles the capture reply. If the reply cannot be parsed, the progress and timeout are
     * cleared and the record button is enabled again. A nonzero ret reports the error, and
     * high-quality captures move to the second progress stage.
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
            if (mTakePicHighQuality) {
                mHandler.removeMessages(MSG_UPDATE_CAPTURE_PROGRESS);
                mHandler.removeMessages(MSG_UPDATE_CAPTURE_PROGRESS_AGAIN);
                mHandler.sendEmptyMessage(MSG_UPDATE_CAPTURE_PROGRESS_AGAIN);
            }
            printError(result.ret, null);
        } else {
            // Normal-quality captures show their feedback here, once the device has confirmed.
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
            // A flag other than 1, on a device that is not Smalleye1684, means the photo is on the
            // device. Its thumbnail is loaded from the download URL as a 320x320 centre crop into
            // this Target.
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
                // For VTP devices result.url is a phone-side path. The second progress stage is
                // posted after 2000 ms.
                mHandler.removeMessages(MSG_UPDATE_CAPTURE_PROGRESS_AGAIN);
                mHandler.sendEmptyMessageDelayed(
                        MSG_UPDATE_CAPTURE_PROGRESS_AGAIN, 2000);
                if (!TextUtils.isEmpty(result.url)
                        && FeatureFlags.localPhotoEnabled) {
                    // The media scan broadcast makes the new file visible to other apps.
                    Uri mediaUri = Uri.fromFile(new File(result.url));
                    Intent mediaScanIntent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            mediaUri);
                    mMainActivity.sendBroadcast(mediaScanIntent);
                    try {
                        Log.d(TAG, "result.url:" + result.url + "...uri:"
                                + mediaUri);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Only the width and height are decoded. No pixel memory is allocated.
                        options.inJustDecodeBounds = true;
                        ParcelFileDescriptor parcelFileDescriptor = mMainActivity.getContentResolver()
                                .openFileDescriptor(mediaUri, "r");
                        FileDescriptor fileDescriptor = parcelFileDescriptor
                                .getFileDescriptor();
                        BitmapFactory.decodeFileDescriptor(fileDescriptor, null,
                                options);
                        int photoW = options.outWidth;
                        int photoH = options.outHeight;
                        // The decoded size is passed with the path to write the pano tag into the
                        // JPEG.
                        JpegInsertTag insertTag = new JpegInsertTag();
                        insertTag.addPanoTag(result.url, photoW, photoH);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    VPaiPicasso
                            .localPicasso(getContext())
                            .load("file://" + result.url)
                            .placeholder(R.drawable.remotefile)
                            .error(R.drawable.remotefile).resize(320, 320)
                            .centerCrop().into(this);
                } else if (TextUtils.isEmpty(result.url)) {
                    // An empty path gets no thumbnail, so the buttons are enabled again here.
                    mMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mButtonRecord.setEnabled(true);
                            mButtonRecent.setClickable(true);
                        }
                    });
                }
            } else {
                // Every remaining case goes through downloadAndDeleteFile with the reported URL.
                downloadAndDeleteFile(result.url);
            }
        }
    }
}
