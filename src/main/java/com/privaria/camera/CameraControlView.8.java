package com.privaria.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.pelvevan.vpai.R;
import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.VPaiMainView;
import com.privaria.VrPlayer.VideoView;
import com.privaria.youtube.YouTubeLiveHelper;
import com.privaria.camera.animation.FadeAnimation;
import com.privaria.device.DeviceMessage;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.device.VPaiDeviceConnectionListener;
import com.privaria.util.UIUtils;
import com.privaria.widget.DisplayModeSwitcher;
import com.privaria.widget.HorizontalImageText;
import com.privaria.widget.IPagerView;
import com.privaria.widget.VPaiDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraControlView extends IPagerView implements MediaPlayer.OnErrorListener, View.OnClickListener, Target, IGestureListener, DeviceMessage.DeviceMessageCallback ,MediaPortListener, VPaiDeviceConnectionListener {

    /**
     * Static, so every instance shares it. A null value means no device, and the public
     * live-stream methods then return -1.
     */
    static VPaiDevice mCurVPaiDevice = null;

    private Activity mMainActivity;
    private VPaiMainView mMainView;

    private int mControlViewHeight;
    public ViewGroup mControlview;

    private CircleImageView mButtonRecent;
    private ImageView mFullScreenView;
    private ImageView mBatteryView;
    private RelativeLayout mCameraTopView;
    private ImageView mVR180Switch;

    private HorizontalImageText[] mDisplayModeViews;
    private View mPlayerModeView;
    private LinearLayout mPickerBack;

    private FadeAnimation mFadeInAnimation;
    private FadeAnimation mFadeOutAnimation;

    private DisplayModeSwitcher mDisplayModeSwitcher;


    private VideoView mCameraView;

    private boolean mIsFullScreen;

    private boolean mControlSimpled;

    private FlexibleRecorder mRecorder;

    private LiveStreamer mStreamer;


    private int mRecordStatus;


    private String mOldResolution;

    private int mLiveStreamType;
    private AlertDialog mShowliveDlg;
    private ProgressDialog mProgressDialog;

    private String mLiveStreamBroadcastId;
    private boolean mLiveStreamBroadcastLiving;

    /**
     * The view is its own Picasso Target. Picasso holds targets weakly, so the load result still
     * arrives because this view stays alive.
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        Log.d("Vpai_CameraControlView", "got sd thumb: onBitmapLoaded" + bitmap);
        mButtonRecent.setImageBitmap(bitmap);
        // Grows from nothing to full size about the view's center over 500 ms.
        final ScaleAnimation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF,0.5f, ScaleAnimation. RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);
        mButtonRecent.startAnimation(anim);
        requestSDFile();
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        Log.d("Vpai_CameraControlView", "got sd thumb: onBitmapFailed");
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    private LiveStreamer.StreamerStatusCb mMyLiveCb;
    Handler mHandler;

    /**
     * Returns -1 when no device is set and 0 otherwise, even when the media link is down and
     * nothing starts. On USB a second call while mStreamer exists does nothing. Other devices do
     * their own streaming.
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
            if (mStreamer == null) {
                boolean useCamera2 = true;
                mStreamer = new LiveStreamer();

                mStreamer.setStreamerStatusCb(mMyLiveCb);

                mStreamer.setLiveStreamingInfo(title, desc, Long.toString(startTimeMillis));
                mStreamer.setOutput(inputSurfaceName, 2);

                // getCurResolution must be "WIDTHxHEIGHT", so "1920x1080" gives 1920 and 1080. A
                // string without "x" or with non-numeric parts throws here.
                String[] wh = getCurResolution().split("x");
                int curWidth = Integer.parseInt(wh[0]);
                int curHeight = Integer.parseInt(wh[1]);

                // The camera is changed only when its size differs, and setResolution skips it
                // when the media link is down, so the stream may still be set to a size the camera
                // is not using.
                if((curWidth != width) || (curHeight != height)) {
                    setResolution(width, height);
                }

                // 25 is passed with 4 * 1024 * 1024 = 4,194,304 as the rate values. "video/avc" is
                // the H.264 MIME type.
                mStreamer.configureVideo(width, height, 25, 4 * 1024 * 1024, "video/avc", useCamera2);
                Log.d("Vpai_CameraControlView", "live streaming width:"+width+",height:"+height);

                // Without the audio permission the stream still starts, video only, and the user
                // gets a toast.
                if(hasAudioRecordPermission()) {
                    mStreamer.configureAudio(2, 48000, 60 * 1000, 1, "audio/mp4a-latm", false);
                } else {
                    VPaiApplication.showToast(R.string.audio_record_disable);
                }
                mStreamer.startStreaming(cb);

                Log.d("Vpai_CameraControlView", "will start preview for live stream:"+mCurVPaiDevice);

                // Set before the preview starts. stopLocalLiveStream does nothing unless this flag
                // is true.
                mLiveStreamBroadcastLiving = true;

                mCurVPaiDevice.startPreview(new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String result) {

                    }
                });

                // The control bar stays hidden while live. onLivingStreamStopped shows it again.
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
     * Returns -1 only when no device is set. The live timer is stopped before anything else on
     * every other path, even when the stream itself is not stopped.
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

                // On the USB path the callback gets stopStreaming's result and then a made-up
                // {"ret":0}. If mStreamer is already null, the callback is never called.
                stopPreview();
                if(null != cb)
                {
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
            // When the media link is down, nothing is stopped and the callback is never called.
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
     * On USB with no streamer this counts as preview mode: it clears the living flag and restarts
     * the preview through mHandler, and cb is never called. For other devices the status reply is
     * dropped and cb is also never called.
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

    @Override
    public void onProjectModeChange(int mode) {
        changeProjectionModeViews(mode);
        if (mDisplayModeSwitcher != null) {
            mDisplayModeSwitcher.closePopup();
        }
    }

    /**
     * Taps do nothing until a camera is connected. In simplified mode they only close the popup.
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
     * Running fades are cancelled first so a fade-in cannot bring either view back after it is
     * hidden.
     */
    private void dismissControlTopView() {
        mPlayerModeView.clearAnimation();
        mPlayerModeView.setVisibility(View.GONE);
        mPickerBack.clearAnimation();
        mPickerBack.setVisibility(View.GONE);
    }

    /**
     * The player mode bar and the picker are never shown together. When asked for the picker while
     * the bar is up, the bar fades out first, and this method runs again once that fade ends.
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
     * Needs mCurVPaiDevice to be non-null, because it is used before any null check.
     */
    public  void exitFullScreen() {
        mIsFullScreen = false;


        Config config = Config.getInstance();
        config.setLandscape(mMainActivity,mCurVPaiDevice.isUSBDevice());

        // From API 19 the view moves below the status bar and the top overlay below the action
        // bar. fullScreen sets both back to 0.
        if (Build.VERSION.SDK_INT >= 19) {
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
        // Shifting the picture down by the control bar height keeps it out from under the
        // controls. Full screen uses an offset of 0.
        mCameraView.setRenderOffset(0, mControlViewHeight);

        if (checkCameraConnected(false, true)) {
            showPlayerModeView(mControlSimpled ? View.INVISIBLE : View.VISIBLE);
        }

        // Modes 102 and 103, tied to mode views 1 and 2, are used only in full screen. Leaving
        // full screen drops back to 101 and clears their selection.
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
     * Undoes exitFullScreen step by step and locks the screen to sensor landscape.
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

        // In mode 102 the battery icon and the full-screen button are hidden as well.
        if (mCameraView.getDisplayMode() == 102) {
            mBatteryView.setVisibility(View.INVISIBLE);
            mFullScreenView.setVisibility(View.INVISIBLE);
        }
        mFullScreenView.setImageResource(R.drawable.small_screen_black);
    }
    /**
     * Both inputs give mode 3 (1 | 2), gyro alone gives 2, and touch alone gives 1. With neither
     * set the mode is left alone, but the current mode is still saved.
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
     * A code of 0 posts nothing. Unknown codes fall back to the same storage message as -3. Always
     * returns 0.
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
            msg.what = 1000;
            msg.obj = errorString;
            mHandler.sendMessage(msg);
        }
        return 0;
    }

    /**
     * Does nothing unless a broadcast is marked as living. Type 1 ends the YouTube broadcast
     * first, then stops the stream whatever the result was.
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

                                // A reply that can't be parsed is shown as error 404, so the toast
                                // always carries a code.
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

                                        onLivingStreamStopped();
                                    }
                                });
                            }
                        });
                    }

                    // Not being logged in or lacking live permission leaves the progress dialog
                    // showing and the stream running.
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

                        // The dialog and views are touched only inside the posted runnable, never
                        // directly in the device callback.
                        if(mMainActivity!=null) {
                            mMainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                    }

                                    // Type 0 finishes through StopLiveStreamEventAsyncTask and
                                    // type 2 calls onLivingStreamStopped directly. Any other type
                                    // stops the stream without resetting the views.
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
     * The check stops a second dialog from stacking on one already showing.
     */
    private void showStopLiveDialog() {
        if (mShowliveDlg == null || !mShowliveDlg.isShowing()) {
            VPaiDialog.Builder builder = new VPaiDialog.Builder(getContext());
            builder.setTitle(getResources().getString(R.string.tips));
            builder.setMessage(getResources().getString(R.string.livestream_stop_confirm));

            builder.setPositiveButton(R.string.stop_live,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Type 2 gets no progress dialog. Type 1 changes this message to the
                            // YouTube one in stopLocalLiveStream.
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
     * Resets the live state and returns the screen to preview.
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
     * The context must be an Activity, or the cast throws.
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
     * Any value other than VISIBLE, such as GONE or INVISIBLE, fades the bar out and closes the
     * mode popup.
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
            mHandler.removeMessages(1011);
            Message msg = Message.obtain();
            msg.what = 1011;
            msg.arg1 = visibility;
            mHandler.sendMessageDelayed(msg, 6000);
        }
    }

    public void refreshBattery() {
        mHandler.sendEmptyMessage(1008);
    }

    /**
     * For USB devices, recording means a recorder object exists. Otherwise it depends on the
     * status reported by the device.
     */
    public boolean isRecording() {
        if(mCurVPaiDevice != null && mCurVPaiDevice.isUSBDevice()) {
            return mRecorder != null;
        } else {
            return mRecordStatus == 2;
        }
    }
}
