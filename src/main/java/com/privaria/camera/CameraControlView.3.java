package com.privaria.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.squareup.picasso.Target;
import com.pelvevan.vpai.R;
import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.VrPlayer.VideoView;
import com.privaria.camera.adapter.FilterAdapter;
import com.privaria.common.util.FileMediaType;
import com.privaria.device.DeviceMessage;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.device.VPaiDeviceConnectionListener;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.PhotoActivity;
import com.privaria.gallery.VideoActivity;
import com.privaria.util.NetworkListener;
import com.privaria.util.WifiHideAPI;
import com.privaria.widget.ConnectViewPager;
import com.privaria.widget.DownloadProgressView;
import com.privaria.widget.HorizontalImageText;
import com.privaria.widget.IPagerView;

import java.io.File;
import java.util.List;

public class CameraControlView extends IPagerView implements MediaPlayer.OnErrorListener, View.OnClickListener, Target,
		IGestureListener, DeviceMessage.DeviceMessageCallback, MediaPortListener, VPaiDeviceConnectionListener {
	/**
	 * Static, so every instance and getDevice() share one current device.
	 */
	static VPaiDevice mCurVPaiDevice = null;
	
	private boolean mActivate = false;
	
	private	int mCameraMode;
    
    private NetworkListener mNetworkListener;
    private ImageView mButtonRecord;
    private ImageView mCountdownIcon;
    private TextView mCountdownText;
    public ViewGroup mControlview;
    private VideoView mCameraView;
    private ConnectViewPager mConnectView;
    private int mCountdownDelay,mCountdownNum;
    private TextView mCDAnimateView;
    private PopupWindow mCountdownPopupWindow;
    private RelativeLayout mActionBarView;
    private DownloadProgressView mDownloadProgressView;
    private FilterAdapter mFilterPickerAdapter;
    private FlexibleRecorder mRecorder;
    private LiveStreamer mStreamer;
    private String mOldResolution;
    private int mLiveStreamType;
    private String mLiveStreamBroadcastId;
    private String mLiveStreamBroadcastTitle;
    private long mLiveStreamBroadcastPublishTime;
    private String mLiveStreamBroadcastWatchUrl;
    private boolean mLiveStreamBroadcastLiving;
    private HorizontalImageText mInteractiveModeTouchView;
    private HorizontalImageText mInteractiveModeMotionView;
    private ImageView mVR180Switch;
    private ImageView mFullScreenView;
    private boolean mAnimationEnded;
    boolean mIsUSBCamera= false;
    private FileInfo mFirstFile = null;

	private Activity mMainActivity;
	Handler mHandler;
	
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;

	private void openLocalFile() {
		File file = new File(mFirstFile.getFullPath());
		Intent intent = null;

        // fileType 1 opens the photo viewer and 2 the video viewer. Any other type goes to an
        // external ACTION_VIEW handler with a read grant on the file URI. mFirstFile must be
        // non-null.
        if(mFirstFile.fileType == 1){
			intent = new Intent(getContext(), PhotoActivity.class);
			intent.putExtra("key_photo_path", mFirstFile.path);
			intent.putExtra("key_photo_current", mFirstFile.name);
			intent.putExtra("key_file_size", mFirstFile.lsize);
			intent.setDataAndType(Uri.fromFile(file), FileMediaType.getOpenMIMEType(mFirstFile.fileType));
			intent.putExtra("fileinfo", mFirstFile);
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
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), FileMediaType.getOpenMIMEType(mFirstFile.fileType));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		// A failed start, such as no activity for the MIME type, is only logged.
		try {
			getContext().startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static VPaiDevice getDevice() { 
		return mCurVPaiDevice;
	}

	public CameraControlView(Context context) {
		this(context, null);
	}

	public CameraControlView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	@Override
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Log.d("Vpai_CameraControlView", "onOptionsItemSelected id=" + id);
		switch (id) {
		case android.R.id.home:
			if (isCameraConnected(false, true)) {
				if ( mLiveStreamBroadcastLiving) {
					showStopLiveDialog();
				} else {
					showLiveStreamPlatformPopupWindow(mControlview);
				}
			}
			// Home is handled here but still returns false.
			return false;
		case R.id.camera_countdown:
			if (isCameraConnected(false, true)) {
				showCountdownMenu(CameraControlView.this);
				return true;
			}
			return false;
		case R.id.camera_setting:
			if (isCameraConnected(true, true)) {
				// The device reaches SettingActivity through a static field, set before the
				// activity starts.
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

	private void showCountdownMenu( View anchor ){
		View view = inflate(getContext(), R.layout.menu_countdown, null);
		view.findViewById(R.id.btn_menu_contdown_off).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are zeroed, so the next shutter tap acts at once.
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
        dismissControlTopView();
		// The popup is measured before it exists: width at most the anchor's, height unbounded.
		// The measured height then sizes the window.
		view.measure(View.MeasureSpec.makeMeasureSpec(anchor.getWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int height = view.getMeasuredHeight();
		view.getMeasuredWidth();
		mCountdownPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, height);
		mCountdownPopupWindow.setFocusable(true);
		mCountdownPopupWindow.setTouchable(true);
		mCountdownPopupWindow.setOutsideTouchable(true);
		mCountdownPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mCountdownPopupWindow.setAnimationStyle(R.style.PopupAnimation_down);
		mCountdownPopupWindow.update();

		ActionBar bar = mMainActivity.getActionBar();
		if (bar != null && bar.getCustomView() != null) {
			mCountdownPopupWindow.showAsDropDown(bar.getCustomView(), 0, 0, Gravity.CENTER);
		} else {
			// Without a custom action bar view, the popup is placed at the top-left, below the
			// action bar and status bar heights.
			height = mMainActivity.getActionBar().getHeight();
			mCountdownPopupWindow.showAtLocation(anchor, Gravity.LEFT | Gravity.TOP, 0, height + VPaiApplication.statusBarHeight);
		}
	}
	
	private void onClickTakePicture(){
		// Read before stopCountdown() zeroes it. A tap during a running countdown only cancels it,
		// and a tap with no countdown running starts a new one.
		int mLastCountdownNum = mCountdownNum;
		stopCountdown();
		if( mCountdownDelay == 0 )
			takePicture();
		else if( mCountdownDelay > 0 ){
			// A positive delay starts the countdown, and the mode action runs only from the
			// animation end handler.
			if( mLastCountdownNum == 0 ){
    			mButtonRecord.setImageResource( R.drawable.btn_shutter_off );
				mCountdownNum = mCountdownDelay;
				showCDAnimation( mCountdownDelay );
			}
		}
	}
		
	private void showCDAnimation( final int animaCount ){
		mAnimationEnded = false;
		mCountdownIcon.setClickable(false);
		final ScaleAnimation animationSet = new ScaleAnimation( 0.2f, 2.1f, 0.2f, 2.6f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		animationSet.setRepeatCount(0);
		animationSet.setStartOffset( (long) 50);
		// Each digit scales for 930 ms after a 50 ms start offset, so 5 digits take about 4.9 s.
		animationSet.setDuration( (long) (300 * 3.1) );
		// A one-element array, so the anonymous listener can count finished runs while the local
		// stays final.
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
					aniCount[0]++;
					mCDAnimateView.setVisibility(View.INVISIBLE);
					// The same animation is replayed once per digit until animaCount digits have
					// shown. stopCountdown() sets mCountdownNum to 0, which ends the chain early
					// without firing the mode action. With animaCount 5, the digits 5, 4, 3, 2, 1
					// show, and the action runs after the fifth end.
					if( mCountdownNum> 0 && aniCount[0] < animaCount )
						mCDAnimateView.startAnimation(animationSet );
					else if( aniCount[0] == animaCount ){
						// countdown finished: run the action of the current camera mode
						stopCountdown();
						// Mode 0 toggles lapse, 1 toggles recording and 2 takes a picture. Any
						// other mode does nothing when the countdown ends.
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
	 * Puts back the shutter icon of the current mode and clears mCountdownNum. Mode 3 has no icon
	 * branch and keeps whatever icon is shown.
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
	
	@Override
	public void onActivate() {
		Log.d("Vpai_CameraControlView", "onActivate()");
        // View mode and level are reset to 0 on every activation, before the filter adapter reads
        // them.
        Config.getInstance().setViewMode(0);
        Config.getInstance().setViewLevel(0);
        if(mFilterPickerAdapter!=null) {
            mFilterPickerAdapter.changeView(Config.getInstance().getViewMode());
        }
		requestSDFile();
		toggleControlView(true);
        freshActionBar();
		mCameraView.onResume();
		mActivate = true;
		mNetworkListener.requestServerBroadcast();
		
		try {
			String provider = null;
			Location location = null;
			// GPS is preferred over network. Updates are asked for every 10 s or 2 m.
			// updateLocationInfo still runs with a null location when no provider is enabled.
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
			updateLocationInfo(location);
		} catch (SecurityException e) {
			Log.e("Vpai_CameraControlView", "getLastKnownLocation SecurityException: ", e);
		}
		// Connection, page layout and interactive mode are set only for a device that reports
		// needConnect().
		if (mCurVPaiDevice != null && mCurVPaiDevice.needConnect()) {
			RemoteCameraConnectManager.instance().connectCurDevice(mCurVPaiDevice, false, this, this);
			mIsUSBCamera = mCurVPaiDevice.isUSBDevice();
			// A USB camera opens on page 0 with full screen hidden. Other devices open on page 1.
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
			// With no stored value, 3 falls to the last branch, so touch and motion are both on.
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
		startPreview();
	}
	
	private void requestSDFile () {
		if (mCurVPaiDevice == null) {
			return;
		}
		if (mCurVPaiDevice.isCtrlConnect() && checkHasSDCard()) {
			mCurVPaiDevice.requestGetFileList(this);
		}
	}

	private String getCurResolution() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
				getContext());
		String defaultResolution = "2048x1024";
		String key = "CAMERA_RESOLUTION";

		// VTP devices keep their resolution under a separate key, with a higher default.
		if (mCurVPaiDevice != null && mCurVPaiDevice.isVTPDevice()) {
			defaultResolution = "3840x1920";
			key = "CAMERA_VTP_RESOLUTION_VP751_M02";
		}

		String resolution = sharedPreferences.getString(key, defaultResolution);
		return resolution;
	}

    private void putCurResolution(String res) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("CAMERA_RESOLUTION", res);
        // apply() writes to disk asynchronously. In-process reads see the value at once.
        editor.apply();
    }
	
	@Override
	public void onDeactivate() {
		Log.d("Vpai_CameraControlView", "onDeactivate()");
		mActivate = false;
		
		mDownloadProgressView.setUnVisibility();
		dismissControlTopView();
		mCameraView.onPause();
		mCameraView.getPlayer().flush();
		
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
		// Preview keeps running while a local recorder or streamer still uses it.
		if(mCurVPaiDevice != null && mRecorder == null && mStreamer == null){
			stopPreview();
		}
		
		// A running countdown is cancelled so it cannot fire after the page is left.
		if( mCountdownNum > 0 )
			stopCountdown();
	}

	@Override
	public void onActivityPause() {
        Log.d("Vpai_CameraControlView", "onActivityPause: isAppOnForeground=" + VPaiApplication.isMainProcess());
		// mActivate stops onDeactivate from running twice. onAcitvityResume uses it the same way
		// for onActivate.
		if (mActivate) {
			onDeactivate();
		}
	}

	@Override
	public void onAcitvityResume() {
		Log.d("Vpai_CameraControlView", "onAcitvityResume: isAppOnForeground=" + VPaiApplication.isMainProcess());
		
		mNetworkListener.requestServerBroadcast();
		if (!mActivate) {
			onActivate();
		}
	}

	@Override
	public void onActivityDestroy() {
		Log.d("Vpai_CameraControlView", "onActivityDestroy()");

		// mRecorder is checked again under the lock before the local recording is stopped.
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
		if (mNetworkListener != null) {
			mNetworkListener.deInit();
			mNetworkListener = null;
		}
		mCameraView.onDestroy();
	}

	@Override
	public void onActivityStart() {
        Log.d("Vpai_CameraControlView", "onActivityStart: isAppOnForeground=" + VPaiApplication.isMainProcess());
	}

	@Override
	public void onActivityStop() {
        Log.d("Vpai_CameraControlView", "onActivityStop: isAppOnForeground=" + VPaiApplication.isMainProcess());
		// Recording, live streaming and preview are stopped only when
		// VPaiApplication.isMainProcess() returns false.
		if (!VPaiApplication.isMainProcess()){
			stopLocalRecord();
			stopLocalLiveStream();
			stopPreview();
		}
	}

	@Override
	public boolean onBackPressed() {
		boolean onBackPressed = false;
		// Back is consumed only in landscape, where it leaves full screen.
		if (mMainActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			exitFullScreen();
			onBackPressed = true;
		}
		return onBackPressed;
	}

	@Override
	public void refresh() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
		if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
		    if (!WifiHideAPI.isWifiNetworkConnected(getContext())) {
		    	VPaiApplication.toast.show(R.string.wifi_not_enabled, Toast.LENGTH_LONG);
		    } else {
		    	mNetworkListener.requestServerBroadcast();
		    	showNoPreviewContent();
		    	// Removing any pending 1001 first leaves one delayed message, sent 20 s from the
		    	// latest cancel.
		    	mHandler.removeMessages(1001);
		    	mHandler.sendEmptyMessageDelayed(1001, 20000L);
		    }
		} else if (requestCode == 2001 && resultCode == Activity.RESULT_OK) {
			// Broadcast details come back as extras from request 2001. Device status becomes 3
			// while living and 1 otherwise.
			mLiveStreamType = data.getIntExtra("broadcast_publish_type", 0);
			mLiveStreamBroadcastId = data.getStringExtra("broadcast_id");
			mLiveStreamBroadcastTitle = data.getStringExtra("broadcast_title");
			mLiveStreamBroadcastPublishTime = data.getLongExtra("broadcast_publish_time", 0);
			mLiveStreamBroadcastWatchUrl = data.getStringExtra("broadcast_watch_url");
			mLiveStreamBroadcastLiving = data.getBooleanExtra("broadcast_living", false);
			// Outside a live broadcast, the saved resolution is reset to an empty string.
			if (!mLiveStreamBroadcastLiving) {
				mOldResolution = "";
			}
			if (mCurVPaiDevice != null) {
				mCurVPaiDevice.updateDeviceStatus(mLiveStreamBroadcastLiving ? 3 : 1);
			}
		}
	}

	public boolean getActivate() {
		return mActivate;
	}

    private boolean checkCameraConnected(boolean control, boolean media) {
        // Only the requested links must have status 2. With no device this is always false.
        return mCurVPaiDevice != null && (!control || mCurVPaiDevice.ctrlStatus == 2)
                && ( !media || mCurVPaiDevice.mediaStatus == 2);
    }
}
