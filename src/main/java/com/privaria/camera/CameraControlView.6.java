package com.privaria.camera;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.squareup.picasso.Target;
import com.pelvevan.vpai.R;
import com.pelvevan.vpailib.mediarecorder.JpegInsertTag;
import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.VPaiMainView;
import com.privaria.VrPlayer.VideoView;
import com.privaria.FeatureFlags;
import com.privaria.camera.adapter.ModeAdapter;
import com.privaria.device.DeviceInfo;
import com.privaria.device.DeviceMessage;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.device.VPaiDeviceConnectionListener;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.FileScanner;
import com.privaria.util.DownloadTask;
import com.privaria.util.HttpDownloadManager;
import com.privaria.util.SoundPoolUtil;
import com.privaria.util.Util;
import com.privaria.util.VPaiPicasso;
import com.privaria.widget.ConnectViewPager;
import com.privaria.widget.DownloadProgressView;
import com.privaria.widget.IPagerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class CameraControlView extends IPagerView implements
        MediaPlayer.OnErrorListener, View.OnClickListener,
        Target, IGestureListener,
        DeviceMessage.DeviceMessageCallback, MediaPortListener, VPaiDeviceConnectionListener {

    private VideoView mCameraView;
    private Activity mMainActivity;
    private ModeAdapter mCameraModeAdapter;
    public ViewGroup mControlview;
    private ConnectViewPager mConnectView;
    private DownloadProgressView mDownloadProgressView;
    private ImageView mBatteryView;
    private boolean mHasTakingPicktureCmd;
    private boolean mIsFullScreen;
    private VPaiMainView mMainView;
    private boolean mCancelWifiConnection;
    private CircleImageView mButtonRecent;
    private FileScanner mFileScanner;
    private FileInfo mFirstFile;

    private ImageView mButtonRecord;
    private int mRecordStatus = 0;

    private FlexibleRecorder mRecorder;

    Handler mHandler;
    private int mCameraMode;
    private boolean mControlSimpled;

    private boolean mActivate;

    private boolean mLiveStreamBroadcastLiving;

    private boolean mHasClicked;
    private LiveStreamer mStreamer;

    private int mRecordTime;
    private boolean mIs180VrOn;
    private boolean mStopRecordAuto;
    private String mOldResolution;
    private OnLiveStreamStatusCallback mOnLiveStreamStatusCallback;
    /**
     * Static, so the current device is shared by every instance of this view.
     */
    static VPaiDevice mCurVPaiDevice = null;
    boolean mIsUSBCamera;

    public interface OnLiveStreamStatusCallback {
        public void onLiveStreamStatusChanged(int streamStatus);
    }

    @Override
    public int onMediaPortConnectted() {
        Log.d("Vpai_CameraControlView", "onMediaPortConnectted");
        if (mCurVPaiDevice != null) {
            // The first page is 0 for a USB camera and 1 otherwise.
            mConnectView.saveFirstPage(isUsbCamera() ? 0 : 1);
            Config.getInstance().setLandscape(mMainActivity, mCurVPaiDevice.isUSBDevice());
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(getContext());
            // The shutdown time defaults to "5" when no preference is stored, and is sent only
            // while the control port is connected.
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
            // The file scanner is created only when an SD card is present.
            if (checkHasSDCard()) {
                mFileScanner = new FileScanner() {
                    @Override
                    public void onResult(int code, String message,
                                         ArrayList<FileInfo> files) {
                    }

                    @Override
                    public void onResultList(List<FileInfo> mFileList) {
                        // An empty list leaves mFirstFile null and shows the placeholder image on
                        // the recent button.
                        CameraControlView.this.mFirstFile = mFileList.isEmpty() ? null : mFileList.get(0);
                        if (CameraControlView.this.mFirstFile == null) {
                            CameraControlView.this.mButtonRecent.setImageResource(R.drawable.remotefile);
                        }
                    }
                };
            }
            startPreview();
            mHasClicked = false;
        }

        return 0;
    }

    @Override
    public int onMediaPortDisconnected() {
        // A disconnect event while the device still reports its media port as connected is
        // ignored, so the preview is not torn down.
        if (mCurVPaiDevice != null && (mCurVPaiDevice.isMediaConnect())) {
            Log.d("Vpai_CameraControlView", "ignore unknown MediaPortDisconnected event: " + mCurVPaiDevice);
            return 0;
        }
        Log.e("Vpai_CameraControlView", "onMediaPortDisconnected()");
        mConnectView.setCurrentItem(mConnectView.getFirstPage());
        if (mCameraView.getPlayer() != null) {
            mCameraView.getPlayer().stop();
        }
        mCancelWifiConnection = false;
        // mRecorder is checked and stopped while holding this object's lock.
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
        // Pending 1016 messages are removed and mRecordStatus is reset to 0 (idle) so a later
        // connection starts from a clean state.
        mHandler.removeMessages(1016);
        mRecordStatus = 0;
        // A live broadcast hides the control view, so it is shown again when the stream ends.
        if (mLiveStreamBroadcastLiving) {
            mLiveStreamBroadcastLiving = false;
            mControlview.setVisibility(View.VISIBLE);
        }
        if (mCurVPaiDevice != null) {
            mCurVPaiDevice.updateDeviceStatus(0);
        }
        if (!mHandler.hasMessages(1017)) {
            mHandler.sendEmptyMessage(1017);
        }
        return 0;
    }

    @Override
    public void onStartRecordCallback(int status, int matvId, String matvPath) {
        if (status == 0) {
            // Sound and mode selection run only on the change into state 2 (recording), so a
            // repeated start callback does not play the sound again.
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
            // matvId goes out as arg1 of message 1005 and is also kept in mRecordTime.
            Message msg = Message.obtain();
            msg.what = 1005;
            msg.arg1 = matvId;
            mRecordTime = matvId;
            mHandler.sendMessage(msg);
            if (mCurVPaiDevice != null) {
                mCurVPaiDevice.updateDeviceStatus(2);
            }
        } else if (status == -3) {
            toggleLocalRecord(0);
        } else {
            printError(status, matvPath);
        }
    }

    @Override
    public void onStopRecordCallback(int status, final String matvPath) {
        // Status 0 is a finished recording; the thumbnail of the saved file is loaded into this
        // view, which acts as the Picasso Target.
        if (status == 0) {
            mRecordStatus = 0;
            SoundPoolUtil.playSound4StopRecord();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    VPaiApplication.showToast(R.string.record_ok);
                    mHasClicked = true;
                    setCameraMode(mCameraMode);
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
            // Device status 1 is reported after a stop; 2 is reported while recording and 0 on
            // disconnect.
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
                                    // Each start re-arms message 1012 ten seconds out, so only the
                                    // newest download's timeout is pending.
                                    mHandler.removeMessages(1012);
                                    mHandler.sendEmptyMessageDelayed(1012,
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
                                    // inJustDecodeBounds reads only the width and height, which
                                    // repalcePanoTag needs, without decoding the pixels.
                                    BitmapFactory.Options op = new BitmapFactory.Options();
                                    op.inJustDecodeBounds = true;
                                    ParcelFileDescriptor pfd = mMainActivity
                                            .getContentResolver()
                                            .openFileDescriptor(uri, "r");
                                    FileDescriptor fileDescriptor = pfd
                                            .getFileDescriptor();
                                    BitmapFactory.decodeFileDescriptor(fileDescriptor, null,
                                            op);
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
                                        // hidePopupWindow returns false when there is no animation
                                        // to run; the record button is then enabled here instead
                                        // of in onAnimationEnd.
                                        boolean isHide = mDownloadProgressView
                                                .hidePopupWindow(new DownloadProgressView.MyAnimationListener() {

                                                    @Override
                                                    public void onAnimationEnd() {
                                                        Log.d("Vpai_CameraControlView", "onAnimationEnd() setEanble");
                                                        mButtonRecord.setEnabled(true);
                                                        mHandler.removeMessages(1012);
                                                    }
                                                });
                                        if (!isHide) {
                                            Log.d("Vpai_CameraControlView", "isHide==false to setEanble");
                                            mButtonRecord.setEnabled(true);
                                            mDownloadProgressView.setUnVisibility();
                                            mHandler.removeMessages(1012);
                                        }
                                        VPaiApplication.showToast(R.string.takepic_ok);
                                        mButtonRecent.setClickable(true);
                                        mHasClicked = true;
                                        toggleControlView(true);
                                    } else {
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
                                        int tempprogress = mDownloadProgressView.getProgress();
                                        // Progress only moves forward; an update lower than the
                                        // shown value is ignored.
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

        if (result == null) {
            Log.e("Vpai_CameraControlView", "received null takePic response");
            return;
        }

        if (result.ret == 0) {
            // Flag 1 or a Smalleye1684 device means the photo is pulled from the camera and then
            // deleted there; otherwise message 1014 is sent with any queued 1013 and 1014 removed
            // first.
            if (result.flag == 1
                    || (mCurVPaiDevice != null && mCurVPaiDevice.isSmalleye1684())) {
                downloadAndDeleteFile(result.url);
            } else {
                mHandler.removeMessages(1013);
                mHandler.removeMessages(1014);
                mHandler.sendEmptyMessage(1014);
            }
        } else {
            // error
            printError(result.ret, null);
        }
    }

    @Override
    public void onTakingPicture(int result) {
        if (result == 0) {
            SoundPoolUtil.playSound4Takepicture();
            mHasTakingPicktureCmd = true;
            if (mActivate) {
                if (mDownloadProgressView.getVisibility() != View.VISIBLE) {
                    int[] localtion = new int[2];
                    mMainView.getGalleryLocationOnScreen(localtion);
                    mDownloadProgressView.initStranslateAnimation(localtion[0], localtion[1]);
                    mDownloadProgressView.showPopupWindow(null);
                }
            }
            // Message 1012 is re-armed ten seconds out and 1013 is sent at once after a successful
            // shutter.
            mHandler.removeMessages(1012);
            mHandler.sendEmptyMessageDelayed(1012, 10000);
            mHandler.sendEmptyMessage(1013);
        } else {
            Log.d("Vpai_CameraControlView", "onTakingPicture ret: " + result);
        }
    }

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

    @Override
    public void onDeviceConnectionChanged(VPaiDevice vpaiDevice, DeviceInfo deviceinfo) {
        Log.e("Vpai_CameraControlView", "## onCtrlPortConnection, deviceinfo:" + deviceinfo);
        // Events are handled when they come from the current device, or when the current device's
        // ctrlStatus is 0; with no current device every event is dropped.
        if ((mCurVPaiDevice == null || mCurVPaiDevice != vpaiDevice)
                && (mCurVPaiDevice == null || mCurVPaiDevice.ctrlStatus != 0)) {
            Log.i("Vpai_CameraControlView", "onCtrlPortConnection ignore:" + mCurVPaiDevice);
            return;
        }
        // A null DeviceInfo means the control connection is gone: drop the device, clear
        // mOldResolution so the next preview does not compare against the old one, and leave
        // landscape mode.
        if (deviceinfo == null) {
            // The hasMessages check keeps message 1017 queued at most once when both the media and
            // control ports report loss.
            if (!mHandler.hasMessages(1017)) {
                mHandler.sendEmptyMessage(1017);
            }
            mCurVPaiDevice.unregisterConnCallback(this);
            mCurVPaiDevice = null;
            mOldResolution = "";
            Config.getInstance().setLandscape(mMainActivity, false);
        } else {
            // battery
            Util.getBatteryLevel(getContext());
        }
    }

    @Override
    public void onDeviceInfoChanged(DeviceInfo mDeviceInfo) {
        Log.d("Vpai_CameraControlView", "## onDeviceInfoChanged, deviceinfo:" + mDeviceInfo);
        // Only VTP devices store the new DeviceInfo; other devices refresh the control view with
        // the current simplified setting.
        if (this.mCurVPaiDevice.isVTPDevice()) {
            this.mCurVPaiDevice.mDeviceInfo = mDeviceInfo;
        }
        if (!this.mCurVPaiDevice.isVTPDevice()) {
            toggleControlView(!mControlSimpled);
        }
        refreshBattery();
    }

    @Override
    public void onMessageResult(String messageResult) {
        DeviceMessage.DeviceMessageResult result = DeviceMessage.parse(messageResult);
        if (result == null) {
            return;
        }
        // For a file list, the "list" array is parsed and handed to the scanner; parse errors are
        // only printed.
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
    public void onVideoDataCallback(ByteBuffer data, boolean isVideo, int dataType, int fps) {
        // The bytes are copied once because get() moves the buffer position; the same copy then
        // feeds the live streamer, the local recorder and, only while active, the player.
        byte[] buf = new byte[data.remaining()];
        data.get(buf);
        if (mLiveStreamBroadcastLiving && mStreamer != null) {
            mStreamer.feedPesData(buf, buf.length, true, fps);
        }
        if (mRecorder != null) {
            mRecorder.feedPesData(buf, buf.length, true, fps);
        }
        if (mActivate) {
            mCameraView.getPlayer().writeRawData(buf, 0, dataType, fps);
        }
    }

    // Falls back to a lower resolution when the stream can't be played
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        Log.d("Vpai_CameraControlView", "onVideoError: " + what);
        // Only MEDIA_ERROR_UNKNOWN triggers recovery; a 2048x1024 stream is stepped down to
        // 1920x960 and the preview restarted on the UI thread.
        if (MediaPlayer.MEDIA_ERROR_UNKNOWN == what) {
            if ("2048x1024".equals(getCurResolution())) {
                Log.d("Vpai_CameraControlView", "change to 1920X960");
                mHandler.sendEmptyMessage(1010);
                putCurResolution("1920x960");
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing mOldResolution before the restart keeps the preview from being
                        // taken as already set to this resolution.
                        mOldResolution = "";
                        stopPreview();
                        startPreview();
                    }
                });
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean isHas4K = preferences.getBoolean("CAMERA_SUPPORT_4K", true);

            // A VTP device that still has the 4K flag set gets it cleared for good and its
            // resolution stored as 1920x960, so the step runs only once.
            if (mCurVPaiDevice.isVTPDevice() && isHas4K) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("CAMERA_SUPPORT_4K", false);
                editor.putString("CAMERA_VTP_RESOLUTION_VP751_M02", "1920x960");
                editor.commit();
                VPaiApplication.showToast(R.string.warning_do_not_support_4k);
                // mStopRecordAuto is set before stopping so the recording stop is marked as
                // automatic.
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

        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }

    // Broadcast mode status call back
    @Override
    public void onLivestreamStatusCallback(String url, int status) {
        Log.d("Vpai_CameraControlView", "received livestream status: " + status + " connected with wifi camera");
        // Nothing happens unless a status callback is registered; the preview is restarted only
        // while the media port is connected.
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
}
