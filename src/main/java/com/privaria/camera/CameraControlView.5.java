package com.privaria.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.squareup.picasso.Target;
import com.pelvevan.vpai.R;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.privaria.Config;
import com.privaria.FeatureFlags;
import com.privaria.VPaiApplication;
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
import com.privaria.gallery.RemoteFileActivity;
import com.privaria.util.NetworkListener;
import com.privaria.util.Util;
import com.privaria.util.WifiHideAPI;
import com.privaria.widget.ConnectViewPager;
import com.privaria.widget.DisplayModeSwitcher;
import com.privaria.widget.DownloadProgressView;
import com.privaria.widget.HorizontalImageText;
import com.privaria.widget.IPagerView;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Hosts the camera screen: a connect pager with a tab indicator while no preview is shown, and the
 * live video with its control bar, display-mode, interactive-mode, filter and beauty pickers once
 * a preview is shown.
 */
public class CameraControlView extends IPagerView implements MediaPlayer.OnErrorListener, View.OnClickListener,
        Target, IGestureListener, DeviceMessage.DeviceMessageCallback, MediaPortListener, VPaiDeviceConnectionListener{

	private VideoView mCameraView;
	
	private ImageView mButtonRecord;
	private ImageView mButtonTakePicture;
	private CircleImageView mButtonRecent;

	private View mPreviewView;
	private TextView mRecordStatusText;
	private TextView mCDAnimateView;
	private ImageView mBatteryView;
	public ViewGroup mControlview;
	private View mPlayerModeView;
	private RelativeLayout mCameraTopView;
	private Activity mMainActivity;

    private ImageView mSettingView;
    private ImageView mCameraSdAlbumView;
	private ImageView mFullScreenView;
	private ImageView mVR180Switch;
	
	private RelativeLayout mActionBarView;

	
	private LinearLayout mPickerBack;
	
	/**
	 * Index 0 is the panorama button, whose icon follows the projection mode. Index 1 is VR and
	 * index 2 is VR180; only 0 and 1 get click listeners here.
	 */
	private HorizontalImageText[] mDisplayModeViews = new HorizontalImageText[3];
	private HorizontalImageText mInteractiveModeTouchView;
	private HorizontalImageText mInteractiveModeMotionView;

    private DisplayModeSwitcher mDisplayModeSwitcher;
	private DownloadProgressView mDownloadProgressView;

    /**
     * Static, so every instance shares one current device. Settings and the SD album receive it
     * through their own static fields rather than through the intent.
     */
    static VPaiDevice mCurVPaiDevice = null;

	private LocationManager mLocationManager;

	private int mControlViewHeight;
	private FadeAnimation mFadeInAnimation;
	private FadeAnimation mFadeOutAnimation;
	private VerticalBgFadeAnimation mControlBgFadeAnimation;

	private GridView mBeautyView;
	private RelativeLayout mBeautyPicker;
	private FilterPickView mFilterPicker;
	private BeautyAdapter mBeautyModeAdapter;
    private FilterAdapter mFilterPickerAdapter;

    /* ModePicker */
    private ModeAdapter mCameraModeAdapter;
    private RecyclerView mCameraModeView;

    private ConnectViewPager mConnectView;

    private ImageView mCountdownIcon;
    private TextView mCountdownText;

    private NetworkListener mNetworkListener;
    private NetworkListener.DeviceFoundCallBack mVpaiDiscoveryFoundCallBack;
    private boolean mDeviceDiscoveryInit;
    private ProgressDialog mProgressDialog;
    private CircleTabView mCircleTabView;

    private boolean mHasClicked;
    private int mCameraMode;
    private boolean mCancelWifiConnection;
    private boolean mControlSimpled;

    Handler mHandler;

    private void initView() {
		Util.debugTimeUP("Vpai_CameraControlView", "##  initView -- >> ");

        mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, so it is not part of this view's layout. Whoever uses the
        // action bar has to attach it.
        mActionBarView = (RelativeLayout) inflater.inflate(R.layout.actionbar_preview, null);

        mCountdownIcon = (ImageView) mActionBarView.findViewById(R.id.actionbar_countdown);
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

		mSettingView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                if(!isCameraConnected(true, true)){
                    return;
                }
                // The static handoff has to be set before the activity starts, because the intent
                // carries no device.
                SettingActivity.sVPaiDeviceArgument = mCurVPaiDevice;
				Intent intent = new Intent(getContext(), SettingActivity.class);
				getContext().startActivity(intent);
			}
		});

        mCameraSdAlbumView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the SD album only when a device is set and reports a card; every other
                // case only shows a toast.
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

        // Inflates into this view. Every findViewById below depends on this step having run first.
        inflater.inflate(R.layout.camera_control_view, this);

        Util.debugTimeUP("Vpai_CameraControlView", "##  inflated layout");

        mCameraTopView = (RelativeLayout) findViewById(R.id.camera_toplayout);

        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);

        mCircleTabView = (CircleTabView)findViewById(R.id.tab_circle);
        mConnectView = (ConnectViewPager)findViewById(R.id.view_connect);
        // The pager and the circle indicator start on the same page, and TabController keeps them
        // in step from then on.
        int ct = mConnectView.getFirstPage();
        mConnectView.setCurrentItem(ct);
        mConnectView.addOnPageChangeListener(new TabController(mConnectView, mCircleTabView));
        mCircleTabView.tabSelect(ct);
        mConnectView.setOnClickWifiButtonListener(new ConnectViewPager.OnClickWifiButtonListener() {
            @Override
            public void onClick(int prestyle) {
                switch (prestyle) {
                    case R.id.btn_connect_wifi:
                        mCancelWifiConnection = false;
                        // Request code 1; the result comes back to the hosting activity, not to
                        // this view.
                        mMainActivity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 1);
                        break;
                    case R.id.btn_cancel_wifi:
                        // This flag decides which connect content showNoPreviewContent builds. The
                        // pending 1001 is also dropped so that it cannot fire after the user has
                        // cancelled.
                        mCancelWifiConnection = true;
                        showNoPreviewContent();
                        mHandler.removeMessages(1001);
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
        mDisplayModeViews[2] = (HorizontalImageText) findViewById(R.id.displaymode_vr180);
		// Panorama starts selected, whatever projection mode is restored below.
		mDisplayModeViews[0].setSelect(true);

		mInteractiveModeTouchView = (HorizontalImageText) findViewById(R.id.interactivemode_touch);
		mInteractiveModeTouchView.setOnClickListener(this);
		mInteractiveModeMotionView = (HorizontalImageText) findViewById(R.id.interactivemode_motion);
		mInteractiveModeMotionView.setOnClickListener(this);
		// Stored mode: 1 = motion only, 2 = touch only, anything else = both
		int interactiveMode = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("player_interactive_mode",
                    3);
		// Both interactive modes default to on. Values 1 and 2 switch one of them off.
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

		// Offset equals control bar height minus action bar height, truncated to int. For example,
		// 120.0 px minus 56.0 px shifts the rendered picture by 64 px.
		mControlViewHeight = (int) (getResources().getDimension(R.dimen.control_bar_height)
                - getResources().getDimension(R.dimen.actionbar_height));
		mCameraView.setRenderOffset(0, mControlViewHeight);

        mCameraModeView = (RecyclerView)findViewById(R.id.camera_mode);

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

		// Restores the last stored projection mode so the view and the buttons start out in
		// agreement.
		mCameraView.setProjectionMode(Config.getInstance().getPanoramaMode());
		changeProjectionModeViews(Config.getInstance().getPanoramaMode());
		mDownloadProgressView = (DownloadProgressView) findViewById(R.id.download_progress);

		Util.debugTimeUP("Vpai_CameraControlView", "##  initView -- -- ");

        // Until discovery has been started, the connect pager is shown in place of an empty
        // preview.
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
        // A null view selects the stored mode by index alone.
        mCameraModeAdapter.setSelected(null, mCameraMode);

        freshActionBar();
		Util.debugTimeUP("Vpai_CameraControlView", "##  initView << -- ");
	}

    /**
     * Runs only once per instance. Message 1001 is sent after 20 s only when Wi-Fi is already
     * connected, and any pending 1001 is removed first so at most one is queued.
     */
    public void initNetworkListener(){
        if(!mDeviceDiscoveryInit) {
            mDeviceDiscoveryInit = true;
            mNetworkListener.init(getContext(), mVpaiDiscoveryFoundCallBack);
            if(WifiHideAPI.isWifiNetworkConnected(getContext())){
                mHandler.removeMessages(1001);
                mHandler.sendEmptyMessageDelayed(1001, 20 * 1000);
            }
        }
    }

	/**
	 * Second half of setup, kept out of initView. The filter and beauty adapters exist only after
	 * this runs, and the beauty grid listener set in initView calls both, so this must run before
	 * that grid can be tapped.
	 */
	public void setupDelay() {
		Util.debugTimeUP("Vpai_CameraControlView", "##  IdleHandler -> ");
        mFilterPickerAdapter = new FilterAdapter(mFilterPicker, this);
        // Drops the filter entry at index 1, so the positions passed to the click listener below
        // count from the shortened list.
        mFilterPickerAdapter.remove(1);
        mFilterPickerAdapter.setOnItemClickListener(new FilterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                // True only for i == 2, the only position that shows the beauty grid; every other
                // filter hides it.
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

		final GestureDetector mGestureDetector = new GestureDetector(getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        // Swipes count as handled only while the full controls are shown and the
                        // mode adapter returns 0 for the scroll distance.
                        return !mControlSimpled && (mCameraModeAdapter.onScroll(distanceX) == 0);
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
						return false;
					}

				});

		// Always returns false so the buttons and the mode list still get their normal clicks and
		// scrolling; the detector only watches the events.
		OnTouchListener onTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!mControlSimpled) {
                    mGestureDetector.onTouchEvent(event);
                }
                return false;
            }
        };

		View view = findViewById(R.id.control_top);
		// Marked clickable so this view takes ACTION_DOWN; otherwise the rest of the gesture would
		// not reach the touch listener and swipes here would never be seen.
		view.setClickable(true);
		view.setOnTouchListener(onTouchListener);

        mCameraModeView.setOnTouchListener(onTouchListener);
		mButtonRecord.setOnTouchListener(onTouchListener);
		mButtonRecent.setOnTouchListener(onTouchListener);
		mButtonTakePicture.setOnTouchListener(onTouchListener);
		// The fade-in and fade-out run for the same 300 ms, so showing and hiding take equal time.
		mFadeInAnimation = new FadeAnimation(0.0f, 1.0f);
		mFadeInAnimation.setDuration(300);
		mFadeOutAnimation = new FadeAnimation(1.0f, 0.0f);
		mFadeOutAnimation.setDuration(300);

		mControlBgFadeAnimation = new VerticalBgFadeAnimation(mControlview, getResources().getColor(R.color.control_bg));
        initLiveStreamPlatformPopupWindow();
		Util.debugTimeUP("Vpai_CameraControlView", "##  IdleHandler <- ");
    }

	/**
	 * Switches the panorama button's icon and label, moves the switcher to the matching slot (mode
	 * 0 to slot 0, mode 2 to slot 1, mode 1 to slot 2), and stores the mode. Any other value is
	 * stored but leaves both views unchanged.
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
	 * Returns to the connect pager. Playback is torn down with onDestroy, the preview and album
	 * icon are hidden, the click latch is reset, the controls are forced visible and any countdown
	 * is stopped.
	 */
	public void showNoPreviewContent() {
        Log.d("Vpai_CameraControlView", ">> showNoPreviewContent");
        // The connect content differs depending on whether Wi-Fi is connected, and the user's
        // cancel choice is passed along with it.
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
	 * Reverse of showNoPreviewContent. The progress bar stays visible until the video view hides
	 * it. When no device is set, the album icon keeps whatever visibility it had before.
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

}
