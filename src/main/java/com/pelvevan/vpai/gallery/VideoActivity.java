package com.pelvevan.vpai.gallery;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevan.vpai.Config;
import com.pelvevan.vpai.R;
import com.pelvevan.vpai.VrPlayer.VrMediaPlayer;
import com.pelvevan.vpai.camera.RemoteCameraConnectManager;
import com.pelvevan.vpai.cloud.CloudConfig;
import com.pelvevan.vpai.util.DownloadTask;
import com.pelvevan.vpai.util.HttpDownloadManager;
import com.pelvevan.vpai.util.HttpRequestManager;
import com.pelvevan.vpai.util.SocialShareUtil;
import com.pelvevan.vpai.websocket.MyWebSocketListener;
import com.pelvevan.vpai.widget.DisplayModeSwitcher;
import com.pelvevan.vpai.widget.HorizontalImageText;
import com.pelvevan.vpai.widget.TabPageView;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.IOnPrepareMediaCallback;
import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoActivity extends Activity implements
		MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
		View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
		RemoteCameraConnectManager.OnRemoteFileListChange, IGestureListener {
	private static final String TAG = "Vpai_VideoActivity";
	private Context mContext;

	private SharedPreferences mSharedPreferences;
	/**
	 * 1 while the position is within 500 ms of the end, otherwise 0. Set only by updateProgress().
	 */
	private int mPlaybackCompleted = 0;
	private boolean mPrepared = false;
	private Surface mSurface = null;
    private int mDisyplayMode;
    private int mInteractiveMode;
    private int mProjectionMode;

	private Resources mRes;
	// Intent extra keys
	public static final String KEY_REMOTE = "VIDEO_REMOTE";
	public static final String KEY_FILE_NAME = "key_file_name";
	public static final String KEY_FILE_TIME = "key_file_time";
	public static final String KEY_FILE_SIZE = "key_file_size";

	private TabPageView[] mModeViews = new TabPageView[2];
	private TabPageView mVrView;
	private boolean mRemote = false;
	private String mActionbarTitle = "";
	private int mOriginalOrientation;
	private boolean mRemoteCloud = false;
    private boolean mShowCtrlBar = true;
	private boolean mIsFullScreen = false;
	private Uri mIntentUri;
	/**
	 * False only while a remote delete request is waiting for its response or timeout.
	 */
	private boolean mDeleteRespone = true;
	private String mFileName;
	private String mCurrentName;
	private AlertDialog mDeleteDialog;
	private long mFileSize = 0;
	private int mMarginBottom = 0;
	
	private TextView mMotionView;
	private TextView mTouchView;
	private TextView mTouchMotionView;

	private VrMediaPlayer mVrMediaPlayer;
	private SphericalMediaPlayer mSphericalMediaPlayer;

	private SeekBar mPlayerSeekBar;
	private TextView mDuration;
	private TextView mTime;

	// player mode layout
	private View mPlayerModeView;
	private ImageView mFullScreen;
	private ImageView mDownloadView;
	private ImageView mDeleteView;
	private ImageView mPlayerSettingView;
	private ProgressBar mProgressBar;
	private ImageView mStartPlayer;

	private View mPlayerSystembar;
	private View mTitleLayoutView;
	
	private SquareProgressBar mDownloadProgressbar;
	private TextView mDownloadProgressbarText;

	protected static final int MSG_PROGRESS = 272;
	protected static final int MSG_DURATION = 273;

	protected static final int MSG_HIDE_VIDEO_CONTROL = 275;
	protected static final int MSG_HIDE_CONTROL_BOTTOMBAR = 276;
	private static final int MSG_DELETE_FILE_FINISH_TIMEOUT = 277;
	private static final int MSG_DELETE_FILE_FINISH = 278;
	private SharePopupWindow mSharePopupWindow;

	// Auto hide control bar delay
	protected static final int SHOW_PLAY_CTRL_DELAY_TIME = 6 * 1000; // 6 seconds

	private View mVideoControlBarView;

	private DisplayModeSwitcher mDisplayModeSwitcher;
	private HorizontalImageText[] mDisplayModeViews = new HorizontalImageText[2];
	private HorizontalImageText mInteractiveModeTouchView;
	private HorizontalImageText mInteractiveModeMotionView;

    private FileInfo mFileInfo;
    private int getScreenRotation() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        int rotation = 0;

        try {
            // Rotation is read reflectively. Any failure leaves 0, which maps to portrait below.
            rotation = (Integer) display.getClass().getDeclaredMethod("getRotation").invoke(display);
        } catch (Exception e) {
            // Ignore Exception
        }

        return rotation;
    }

    private int getScreenOrientation() {
        int rotation = getScreenRotation();
        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        switch (rotation) {
        case Surface.ROTATION_0:
            break;
        case Surface.ROTATION_90:
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            break;
        case Surface.ROTATION_180:
            // Reverse orientations need API 8. Below that, 180 degrees stays portrait and 270
            // degrees falls back to plain landscape. Unknown rotations give UNSPECIFIED.
            if (Build.VERSION.SDK_INT >= 8)
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            break;
        case Surface.ROTATION_270:
            if (Build.VERSION.SDK_INT >= 8)
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            else
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            break;
        default:
            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            break;
        }

        return orientation;
    }

	protected final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS:
				// The next tick is queued before updateProgress() runs, so when updateProgress()
				// sees the player stopped, its removeMessages(MSG_PROGRESS) cancels this tick and
				// polling ends. Swapping the two lines would leave polling running after playback
				// stops.
				sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
				updateProgress();
				break;
			case MSG_DURATION:
				mPlayerSeekBar.setMax(msg.arg1);
				mDuration.setText(stringForTime(msg.arg1));
				break;
			case MSG_HIDE_VIDEO_CONTROL:
				// Only the non-full-screen control bar uses this timer. In full screen the bars
				// are hidden by MSG_HIDE_CONTROL_BOTTOMBAR.
				if (!mIsFullScreen) {
					doHideShowVideoControl();
				}
				break;
			case MSG_HIDE_CONTROL_BOTTOMBAR:
				// The flag is cleared even outside full screen, although hidePlayerSystembar()
				// only hides views in full screen.
				mShowCtrlBar = false;
				hidePlayerSystembar();
				break;
			case MSG_DELETE_FILE_FINISH_TIMEOUT:
				if (mDeleteRespone == false) {
					mProgressBar.setVisibility(View.INVISIBLE);
					RemoteCameraConnectManager.instance()
							.removeOnRemoteFileListChange(VideoActivity.this);
					Toast.makeText(mContext,
							mContext.getString(R.string.tip_delete_fail),
							Toast.LENGTH_SHORT).show();
					mDeleteRespone = true;
				}
				break;
			case MSG_DELETE_FILE_FINISH:
				mProgressBar.setVisibility(View.INVISIBLE);
				RemoteCameraConnectManager.instance()
						.removeOnRemoteFileListChange(VideoActivity.this);
				mDeleteRespone = true;
				int delRet = (Integer) msg.arg1;
				// A response code of 0 means the camera deleted the file, and the activity closes.
				// Any other code keeps it open with a failure toast.
				if (delRet == 0) {
					Toast.makeText(mContext,
							getString(R.string.tip_delete_success),
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(mContext,
							getString(R.string.tip_delete_fail),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	private HttpDownloadManager.OnDownloadListener mOnDownloadListener = new HttpDownloadManager.OnDownloadListener() {
        @Override
        public void onDownloadStart(DownloadTask task) {
            // Download callbacks are posted to mHandler so the progress views are only touched on
            // the thread that created the handler, the activity's main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDownloadProgressbar.setVisibility(View.VISIBLE);
                    mDownloadProgressbarText.setVisibility(View.VISIBLE);
                    mDownloadProgressbar.setProgress(0);
                    mDownloadProgressbarText.setText("" + 0 + "%");
                }
            });
        }
        
        @Override
        public void onDownloadEnd(DownloadTask task, boolean succeed) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDownloadProgressbar.setVisibility(View.GONE);
                    mDownloadProgressbarText.setVisibility(View.GONE);
                    int nid = succeed?R.string.download_success:R.string.download_error;
                    String downloadTip = getResources().getString(nid);
                    Toast.makeText(getApplicationContext(), downloadTip, Toast.LENGTH_SHORT).show();
                }
            });
        }
        
        @Override
        public void onDownloadProgress(DownloadTask task, int progress) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDownloadProgressbar.setVisibility(View.VISIBLE);
                    mDownloadProgressbarText.setVisibility(View.VISIBLE);
                    // Shows the task's own progress value; the progress argument is not used.
                    int per = task.getProgress();
                    mDownloadProgressbar.setProgress(per);
                    String progressString =  getString(R.string.download_progress) + ": " + per + "%";
                    mDownloadProgressbarText.setText(progressString);
                }
            });
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content is set, so it comes before
		// super.onCreate() and setContentView(). The current rotation is locked here and stored so
		// exitFullScreen() can restore it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mOriginalOrientation = getScreenOrientation();
		setRequestedOrientation(mOriginalOrientation);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		mContext = this;

		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplication());
		mRes = getResources();

		setContentView(R.layout.activity_video);

		// handleIntent() must run before initView(), which reads mRemote and mActionbarTitle. When
		// the intent has no data, finish() is called but onCreate still continues.
		handleIntent(getIntent());

        // The player must exist before initView(), because initView() calls
        // updateInteractiveMode(), which dereferences mSphericalMediaPlayer.
        initSphericalMediaPlayer();
		initView();

		Log.d(TAG, "--------onCreate() mIntentUri=" + mIntentUri);
	}
	
	private void initView() {
		mPlayerSystembar = findViewById(R.id.id_player_system_bar);

		mPlayerModeView = findViewById(R.id.player_mode_view);
		mDisplayModeViews[0] = (HorizontalImageText) findViewById(R.id.displaymode_panorama);
		mDisplayModeViews[0].setOnClickListener(this);

		mDisplayModeViews[1] = (HorizontalImageText) findViewById(R.id.displaymode_vr);
		mDisplayModeViews[1].setOnClickListener(this);
		mDisplayModeViews[0].setSelect(true);
		int dispMode = Config.instance().getDisplayMode();
		// 102: stereo (VR) display mode
		mDisplayModeViews[1].setSelect(dispMode == 102);


		mInteractiveModeTouchView = (HorizontalImageText) findViewById(R.id.interactivemode_touch);
		mInteractiveModeTouchView.setOnClickListener(this);
		mInteractiveModeMotionView = (HorizontalImageText) findViewById(R.id.interactivemode_motion);
		mInteractiveModeMotionView.setOnClickListener(this);

		boolean isMotionChecked = true;
		boolean isTouchChecked = true;
		int intactMode = Config.instance().getInteractiveMode();
		// interactive modes: 1 motion, 2 touch, 3 motion with touch
		if (intactMode == 2) {
            // Stereo display forces both touch and motion on, even when the stored mode is touch
            // only. This matches the rule in onClick that keeps motion selected while stereo is
            // active.
            if (dispMode == 102) {
                isMotionChecked = true;
                isTouchChecked = true;
            } else {
                isMotionChecked = false;
                isTouchChecked = true;
            }
		} else if (intactMode == 1) {
			isMotionChecked = true;
			isTouchChecked = false;
		} else {
			isMotionChecked = true;
			isTouchChecked = true;
		}
		mInteractiveModeTouchView.setSelect(isTouchChecked);
		mInteractiveModeMotionView.setSelect(isMotionChecked);
		updateInteractiveMode(isTouchChecked, isMotionChecked);

		mVideoControlBarView = findViewById(R.id.video_bar_bottom);
		mDuration = (TextView) findViewById(R.id.video_duration);
		mTime = (TextView) findViewById(R.id.video_time);

		mPlayerSeekBar = (SeekBar) findViewById(R.id.player_seekbar);
		mPlayerSeekBar.setOnSeekBarChangeListener(this);
		mPlayerSeekBar.setMax(0);
		mPlayerSeekBar.setProgress(0);

		mStartPlayer = (ImageView) findViewById(R.id.video_play);
		mStartPlayer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doPauseResume();
				mHandler.removeMessages(MSG_HIDE_CONTROL_BOTTOMBAR);
				mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BOTTOMBAR,
						SHOW_PLAY_CTRL_DELAY_TIME);
			}
		});

		mFullScreen = (ImageView) findViewById(R.id.video_activity_fullscreen);
		mFullScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHandler.removeMessages(MSG_HIDE_CONTROL_BOTTOMBAR);
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					fullScreen();
				} else {
					exitFullScreen();
				}
			}
		});
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mFullScreen.setImageResource(R.drawable.fullscreen);
		} else {
			mFullScreen.setImageResource(R.drawable.small_screen_black);
		}

		mDownloadView = (ImageView) findViewById(R.id.id_download);
		if (mRemote == false) {
			mDownloadView.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_share));
		}
		mDownloadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRemote) {
					// Playback is paused before the storage check so the download does not compete
					// with streaming.
					pausePlay();
					
                    long freeStorage = com.pelvevan.vpai.util.Util
                            .getAvailableSpace(Config.cameraDir);
                    // Keeps a 300,000,000-byte reserve on the camera storage. For example, a 500
                    // MB file downloads only if more than 800,000,000 bytes are free. The product
                    // fits in an int and is then widened to long for the subtraction.
                    if (mFileSize > (freeStorage - 300 * 1000 * 1000)) {
                        Toast.makeText(mContext, R.string.download_low_storage, Toast.LENGTH_SHORT).show();
                    } else {
                        downloadFile();
                    }
				} else {
					shareVideo(mIntentUri.toString());
				}
			}
		});
		mDeleteView = (ImageView) findViewById(R.id.id_delete);
		mDeleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteCureentFile();
			}
		});

		mPlayerSettingView = (ImageView) findViewById(R.id.id_player_setting);
		mPlayerSettingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayerModeView.getVisibility() == View.VISIBLE) {
					mPlayerModeView.setVisibility(View.GONE);
					mPlayerSettingView
							.setImageResource(R.drawable.ic_player_setting);
					mDisplayModeSwitcher.closePopup();
				} else {
					mPlayerModeView.setVisibility(View.VISIBLE);
					mPlayerSettingView
							.setImageResource(R.drawable.ic_player_setting_ing);
				}
			}
		});

		mPlayerModeView.setVisibility(View.GONE);
		mDownloadProgressbar = (SquareProgressBar) findViewById(R.id.download_progressbar);
		mDownloadProgressbarText = (TextView) findViewById(R.id.download_progress);
		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		mSharePopupWindow = new SharePopupWindow(this, this);

		mTitleLayoutView = findViewById(R.id.video_title_layout);
		TextView titleView = (TextView) findViewById(R.id.file_title);
		titleView.setText(mActionbarTitle);
		findViewById(R.id.back_image).setOnClickListener(this);
		findViewById(R.id.back_text).setOnClickListener(this);

		mDisplayModeSwitcher = (DisplayModeSwitcher) findViewById(R.id.displsy_mode_switcher);
		mDisplayModeSwitcher.setOnDisplayModeSwitchListener(new DisplayModeSwitcher.DisplayModeSwitchListener() {
			@Override
			public void onDisplayModeSelected(int index) {
				// switcher index -> projection mode (0 panorama, 1 asteroid, 2 crystal ball)
				switch (index) {
				case 1:
					mSphericalMediaPlayer.setProjectionMode(0);
					changeProjectionModeViews(0);
					break;
				case 2:
					mSphericalMediaPlayer.setProjectionMode(2);
					changeProjectionModeViews(2);
					break;
				case 3:
					mSphericalMediaPlayer.setProjectionMode(1);
					changeProjectionModeViews(1);
					break;
				}
			}
		});
		mDisplayModeSwitcher.setOtherParentView(mDisplayModeViews[0]);

        changeProjectionModeViews(Config.instance().getProjectionMode());
	}

	private void initSphericalMediaPlayer() {
        mVrMediaPlayer = new VrMediaPlayer();
        mVrMediaPlayer.init();
		mVrMediaPlayer.setPreparedListener(this);

		mSphericalMediaPlayer = (SphericalMediaPlayer) findViewById(R.id.spherical_media_player);
		mSphericalMediaPlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface,
					int width, int height) {
				mSphericalMediaPlayer
						.surfaceAvailable(surface, width, height, 0);
				mSphericalMediaPlayer.setInteractiveMode(Config.instance().getInteractiveMode());
				mSphericalMediaPlayer.setProjectionMode(Config.instance().getProjectionMode());
				mSphericalMediaPlayer.setDisplayMode(Config.instance().getDisplayMode());
			}
	
			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
					int width, int height) {
				Log.d(TAG, "onSurfaceTextureSizeChanged()");
				mSphericalMediaPlayer.updatePending(width, height);
			}
	
			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				// Returning false means the SurfaceTexture is not released by TextureView on
				// return; releaseResources() on the spherical player handles teardown instead.
				mSphericalMediaPlayer.releaseResources();
				return false;
			}
	
			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}
		});
		mSphericalMediaPlayer.setOnPrepareMediaCallback(new IOnPrepareMediaCallback() {
			@Override
			public void onPrepareMedia() {
				// The decode surface only exists once the spherical renderer asks for media, so
				// playback is started from here rather than from onCreate.
				mSurface = mSphericalMediaPlayer.getVideoDecodeSurface();
				mVrMediaPlayer.setSurface(mSurface);
				if (mIntentUri != null)
					startVideo(mIntentUri);
			}
	
		});
		mSphericalMediaPlayer.setOnGestureListener(this);
        mSphericalMediaPlayer.setProjectionMode(Config.instance().getProjectionMode());
	}

	private void changeProjectionModeViews(int mode) {
	    // Projection mode maps to a switcher slot: 0 to slot 0, 2 to slot 1, 1 to slot 2. Any
	    // other mode leaves the views unchanged but is still stored in Config.
	    if (mode == 0) {
	        mDisplayModeViews[0].changeView(R.drawable.panorama_normal, R.drawable.panorama_selected, R.string.str_panorama);
	        mDisplayModeSwitcher.setCurrentMode(0);
	    } else if (mode == 2) {
	        mDisplayModeViews[0].changeView(R.drawable.fisheye_normal, R.drawable.crystalball_ing, R.string.str_crystalball);
	        mDisplayModeSwitcher.setCurrentMode(1);
	    } else if (mode == 1) {
	        mDisplayModeViews[0].changeView(R.drawable.asteroid_normal, R.drawable.asteroid_selected, R.string.str_asteroid);
	        mDisplayModeSwitcher.setCurrentMode(2);
	    }
	    Config.instance().setProjectionMode(mode);
	}

	private void updateInteractiveMode(boolean isTouchChecked, boolean isMotionChecked) {
        // Modes are 3 for both, 2 for touch, and 1 for motion. With neither checked, the previous
        // mode is kept in both Config and the player.
        if (isTouchChecked && isMotionChecked) {
            Config.instance().setInteractiveMode(3);
            mSphericalMediaPlayer.setInteractiveMode(3);
        } else if (isTouchChecked) {
            Config.instance().setInteractiveMode(2);
            mSphericalMediaPlayer.setInteractiveMode(2);
        } else if (isMotionChecked) {
            Config.instance().setInteractiveMode(1);
            mSphericalMediaPlayer.setInteractiveMode(1);
        }
	}

	public void startVideo(Uri uri) {
		if (uri != null) {
			Log.d(TAG, "VideoView startVideo url = " + uri.toString());
			mVrMediaPlayer.openRemoteFile(uri.toString(), mWebSocketListener);
			mVrMediaPlayer.prepare();
			mVrMediaPlayer.getPlayer().setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
					Log.d(TAG, "onVideoSizeChanged() width=" + width + ", height=" + height);
				}
			});
			// Covers a surface that already exists when startVideo() is called again.
			if (mSurface != null) {
				mVrMediaPlayer.setSurface(mSurface);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_image:
		case R.id.back_text:
			if (mIsFullScreen) {
				exitFullScreen();
			} else {
				finish();
			}
			break;
		case R.id.displaymode_panorama:
			mDisplayModeSwitcher.showSwitcher();
			break;
		case R.id.displaymode_vr:
		    // 101: monoscopic, 102: stereo
		    int displayMode = 101;
            if (mDisplayModeViews[1].isSelected()) {
                mDisplayModeViews[1].setSelect(false);
            } else {
                // Turning stereo on also forces motion on and enters full screen. Turning it off
                // leaves the interaction mode and the screen mode as they are.
                displayMode = 102;
                mDisplayModeViews[1].setSelect(true);
                mInteractiveModeMotionView.setSelect(true);
                boolean isTouchChecked = mInteractiveModeTouchView.isSelected();
                updateInteractiveMode(isTouchChecked, true);
                if (!mIsFullScreen) {
                    fullScreen();
                }
            }
            mSphericalMediaPlayer.setDisplayMode(displayMode);
            Config.instance().setDisplayMode(displayMode);
			break;
		case R.id.interactivemode_touch:
			// The touch toggle is ignored when touch is the only selected mode, so at least one
			// interaction mode always stays selected. updateInteractiveMode() changes nothing when
			// neither is selected.
			if (!(mInteractiveModeTouchView.isSelected() && !mInteractiveModeMotionView.isSelected())) {
				mInteractiveModeTouchView.setSelect(!mInteractiveModeTouchView.isSelected());
				updateInteractiveMode(mInteractiveModeTouchView.isSelected(), mInteractiveModeMotionView.isSelected());
			}
			break;
		case R.id.interactivemode_motion:
			// Motion cannot be turned off when it is the only selected mode, or while the display
			// is stereo (102). Stereo viewing keeps motion on.
			if (!(mInteractiveModeMotionView.isSelected() 
					&& (!mInteractiveModeTouchView.isSelected() || mSphericalMediaPlayer.getDisplayMode() == 102))) {
				boolean toChecked = mInteractiveModeMotionView.isSelected() ? false : true;
				mInteractiveModeMotionView.setSelect(toChecked);
				updateInteractiveMode(mInteractiveModeTouchView.isSelected(), mInteractiveModeMotionView.isSelected());
			}
			break;
		case R.id.share_to_facebook:
			if (!com.pelvevan.vpai.util.Util.isNetworkAvailable(this)) {
				Toast.makeText(this,
						getString(R.string.error_network_not_available),
						Toast.LENGTH_SHORT).show();
				break;
			}
			showVideoShareWindow(1);
			break;
		case R.id.share_to_youtube:
			if (!com.pelvevan.vpai.util.Util.isNetworkAvailable(this)) {
				Toast.makeText(this,
						getString(R.string.error_network_not_available),
						Toast.LENGTH_SHORT).show();
				break;
			}
			showVideoShareWindow(2);
			break;
		case R.id.share_to_weixin:
			if (!com.pelvevan.vpai.util.Util.isNetworkAvailable(this)) {
				Toast.makeText(this,
						getString(R.string.error_network_not_available),
						Toast.LENGTH_SHORT).show();
				break;
			}
			CloudConfig.LoginUser lu = CloudConfig.curUser();
			if (lu == null || !lu.isCloudLogin()) {
				Toast.makeText(this,
						getString(R.string.msg_err_not_login_cloud),
						Toast.LENGTH_LONG).show();
				break;
			}
			showVideoShareWindow(5);
			break;
        case R.id.share_to_vpaicloud:
            if (!com.pelvevan.vpai.util.Util.isNetworkAvailable(this)) {
                Toast.makeText(this, getString(R.string.error_network_not_available), Toast.LENGTH_SHORT).show();
                break;
            }
            CloudConfig.LoginUser cloudUser = CloudConfig.curUser();
            if (cloudUser != null && cloudUser.isCloudLogin()) {
                showVideoShareWindow(3);
                break;
            }
            Toast.makeText(this, getString(R.string.msg_err_not_login_cloud), Toast.LENGTH_LONG).show();
            break;
		case R.id.share_to_others:
			showVideoShareWindow(4);
			break;
		default:
			break;
		}
	}

    /**
     * Shares the current video: type 4 shares directly to other apps,
     * any other type opens the video editor for that share target.
     * @param type share target
     */
    private void showVideoShareWindow(int type) {
        FileInfo fileinfo = new FileInfo();
        fileinfo.fileType = 2;
        fileinfo.name = mCurrentName;
        File file = new File(fileinfo.getFullPath());
        if(type == 4) {
            SocialShareUtil.instance().shareVideo2Others(this, Uri.fromFile(file));
        } else {
            Intent it = new Intent(this, EditVideoActivity.class);
            it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            it.putExtra("share_type", type);
            startActivity(it);
        }
        mSharePopupWindow.dismiss();
    }

	private void changeModeStatus(int id) {
		for (TabPageView v : mModeViews) {
			if (v.getId() == id) {
				v.setTabSelect(true);
			} else {
				v.setTabSelect(false);
			}
		}
	}

	private void pausePlay() {
		MediaPlayer player = mVrMediaPlayer.getPlayer();
		if (player.isPlaying()) {
			// While the player still reports playing but the position is within 500 ms of the end,
			// this rewinds to 0 and restarts progress polling instead of pausing.
			if (mPlaybackCompleted == 1) {
				player.seekTo(0);
				mPlaybackCompleted = 0;
				mHandler.removeMessages(MSG_PROGRESS);
				mHandler.sendEmptyMessage(MSG_PROGRESS);
			} else {
				mVrMediaPlayer.onPause();
				updatePausePlay();
				mHandler.removeMessages(MSG_PROGRESS);
			}
		}
	}

	private void doPauseResume() {
        MediaPlayer player = mVrMediaPlayer.getPlayer();
		if (player.isPlaying()) {
			// Same rule as pausePlay(): near the end, a tap rewinds to 0 rather than pausing. When
			// not playing, the tap resumes and restarts the one-second progress polling.
			if (mPlaybackCompleted == 1) {
				player.seekTo(0);
				mPlaybackCompleted = 0;
				mHandler.removeMessages(MSG_PROGRESS);
				mHandler.sendEmptyMessage(MSG_PROGRESS);
			} else {
				mVrMediaPlayer.onPause();
				updatePausePlay();
				mHandler.removeMessages(MSG_PROGRESS);
			}
		} else {
			mVrMediaPlayer.onResume();
			updatePausePlay();
			mHandler.sendEmptyMessage(MSG_PROGRESS);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotating to landscape enters full screen, and rotating to portrait leaves it. Other
		// orientation values change nothing.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			fullScreen();
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			exitFullScreen();
		}
	}

	public void exitFullScreen() {
		mIsFullScreen = false;
		// The flag is cleared first so doHideShowSystembar() takes its show branch, making the
		// bars visible and scheduling their auto-hide.
		mShowCtrlBar = false;
		doHideShowSystembar();

		setRequestedOrientation(mOriginalOrientation);
		int newUIOption = getWindow().getDecorView().getSystemUiVisibility();
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			// Each XOR flips the same flag that fullScreen() sets with OR, on the same API levels.
			newUIOption ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			newUIOption ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if (android.os.Build.VERSION.SDK_INT >= 18) {
			newUIOption ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		getWindow().getDecorView().setSystemUiVisibility(newUIOption);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		mFullScreen.setImageResource(R.drawable.fullscreen);
	}

	private void fullScreen() {
		mIsFullScreen = true;
		mShowCtrlBar = true;
				
		// Full screen always locks to landscape and schedules the bar auto-hide after 6 s.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		int newUIOption = getWindow().getDecorView().getSystemUiVisibility();
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			newUIOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			newUIOption |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if (android.os.Build.VERSION.SDK_INT >= 18) {
			newUIOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		getWindow().getDecorView().setSystemUiVisibility(newUIOption);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		mFullScreen.setImageResource(R.drawable.small_screen_black);
		mHandler.removeMessages(MSG_HIDE_CONTROL_BOTTOMBAR);
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BOTTOMBAR,
				SHOW_PLAY_CTRL_DELAY_TIME);
	}


	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mVrMediaPlayer != null) {
			int duration = mVrMediaPlayer.getPlayer().getDuration();
			Log.d(TAG, "---onPrepared()->getDuration() duration=" + duration);
			// A non-positive duration is not sent, so the seek bar max stays 0 and the duration
			// label keeps its previous text.
			if (duration > 0) {
				Message msg = mHandler.obtainMessage(MSG_DURATION, duration, 0);
				mHandler.sendMessage(msg);
			}
			// Schedules the first auto-hide of the control bars 6 s after preparation, and the
			// first progress tick 1 s after.
			mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BOTTOMBAR,
					SHOW_PLAY_CTRL_DELAY_TIME);
			mHandler.sendEmptyMessageDelayed(MSG_PROGRESS, 1000);
			mPrepared = true;
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		return false;
	}

	private MyWebSocketListener mWebSocketListener = null;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes every touch delivered to this listener.
		return true;
	}

    @Override
    public void onProjectModeChange(int projectionMode) {
        changeProjectionModeViews(projectionMode);
        if (mDisplayModeSwitcher != null) {
            mDisplayModeSwitcher.closePopup();
        }
    }

    @Override
    public void onClick(MotionEvent e) {
		// In full screen a tap toggles the system bar. doHideShowSystembar() reads mShowCtrlBar
		// before it is flipped, so a true value hides the bars and leaves the flag false.
		if (mIsFullScreen) {
            doHideShowSystembar();
            mShowCtrlBar = !mShowCtrlBar;
            mHandler.removeMessages(MSG_HIDE_VIDEO_CONTROL);
		} else {
			doHideShowVideoControl();
		}
        if (mDisplayModeSwitcher != null) {
            mDisplayModeSwitcher.closePopup();
        }
    }

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		// Called on first start as well, so playback and progress polling also begin from here.
		if (mVrMediaPlayer != null) {
			mVrMediaPlayer.onResume();
			updatePausePlay();
			mHandler.sendEmptyMessage(MSG_PROGRESS);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
		// Mirrors pausePlay(): near the end the video is rewound instead of paused.
		MediaPlayer player = mVrMediaPlayer.getPlayer();
		if (player.isPlaying()) {
			Log.d(TAG, "onPause() playing to pause");
			if (mPlaybackCompleted == 1) {
				player.seekTo(0);
				mPlaybackCompleted = 0;
				mHandler.removeMessages(MSG_PROGRESS);
				mHandler.sendEmptyMessage(MSG_PROGRESS);
			} else {
				mVrMediaPlayer.onPause();
				updatePausePlay();
				mHandler.removeMessages(MSG_PROGRESS);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mVrMediaPlayer.onDestroy();
		mSphericalMediaPlayer.onDestroy();
		// The file-list listener is removed here only for remote files with no delete still
		// pending.
		if (mDeleteRespone && mRemote) {
			RemoteCameraConnectManager.instance().removeOnRemoteFileListChange(
					this);
		}
	}

	@Override
	public void onBackPressed() {
		if (mIsFullScreen) {
			exitFullScreen();
		} else {
			finish();
		}
	}

	private void updatePausePlay() {
		MediaPlayer player = mVrMediaPlayer.getPlayer();
		if (player != null && player.isPlaying() && mPlaybackCompleted == 0) {
			mStartPlayer.setImageResource(R.drawable.btn_pause);
		} else {
			mStartPlayer.setImageResource(R.drawable.btn_play);
		}

	}

	private String stringForTime(long timeMs) {
		// Example: 3725000 ms gives 3725 s, shown as "1:02:05". 65000 ms gives "01:05". Hours are
		// not wrapped.
		int totalSeconds = (int) timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds)
					.toString();
		} else {
			return String.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	private void updateProgress() {
        MediaPlayer player = mVrMediaPlayer.getPlayer();
		if (player != null) {
			int progress = player.getCurrentPosition();
			int duration = player.getDuration();
			// A position within 500 ms of the duration counts as finished. For example, a duration
			// of 60000 and a position of 59600 leave 400, so mPlaybackCompleted becomes 1. A
			// duration of 0 never counts as finished.
			if (duration != 0 && duration - progress < 500) {
				mPlaybackCompleted = 1;
			} else {
				mPlaybackCompleted = 0;
			}

			// Clamps the display to the duration when the reported position reaches or passes it.
			// An unknown duration (0 or less) shows the raw position.
			if (duration <= 0 || duration - progress > 0) {
				mTime.setText(stringForTime(progress));
				mPlayerSeekBar.setProgress(progress);
			} else {
				mTime.setText(stringForTime(duration));
				mPlayerSeekBar.setProgress(duration);
			}

			if (player.isPlaying()) {
				mStartPlayer.setImageResource(R.drawable.btn_pause);
			} else {
				// Once prepared, a stopped player is shown as finished: the seek bar jumps to its
				// max and the time label shows the full duration.
				if(mPrepared) {
					int max = mPlayerSeekBar.getMax();
					mPlayerSeekBar.setProgress(max);
					mTime.setText(stringForTime(max));
				}
				mStartPlayer.setImageResource(R.drawable.btn_play);
				mHandler.removeMessages(MSG_PROGRESS);
				Log.d(TAG, "updateProgress() play stop");
			}
		}
	}

	private void doHideShowSystembar() {
		// When true, this hides the bars and also collapses an open player-mode panel and its
		// popup. When false, it shows the bars in front of the player and restarts the 6 s
		// auto-hide.
		if (mShowCtrlBar) {
			if (mPlayerModeView.getVisibility() == View.VISIBLE) {
				mPlayerSettingView
						.setImageResource(R.drawable.ic_player_setting);
				mPlayerModeView.setVisibility(View.GONE);
				mDisplayModeSwitcher.closePopup();
			}
			mPlayerSystembar.setVisibility(View.INVISIBLE);
			mVideoControlBarView.setVisibility(View.INVISIBLE);
			mTitleLayoutView.setVisibility(View.INVISIBLE);
		} else {
			mPlayerSystembar.bringToFront();
			mPlayerSystembar.setVisibility(View.VISIBLE);
			mVideoControlBarView.bringToFront();
			mVideoControlBarView.setVisibility(View.VISIBLE);
			mTitleLayoutView.setVisibility(View.VISIBLE);
			mHandler.removeMessages(MSG_HIDE_CONTROL_BOTTOMBAR);
			mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROL_BOTTOMBAR,
					SHOW_PLAY_CTRL_DELAY_TIME);
		}
	}

	private void doHideShowVideoControl() {
		if (mVideoControlBarView.getVisibility() == View.VISIBLE) {
			mVideoControlBarView.setVisibility(View.INVISIBLE);
			mHandler.removeMessages(MSG_HIDE_VIDEO_CONTROL);
		} else {
			mVideoControlBarView.bringToFront();
			mVideoControlBarView.setVisibility(View.VISIBLE);
			mHandler.removeMessages(MSG_HIDE_VIDEO_CONTROL);
			mHandler.sendEmptyMessageDelayed(MSG_HIDE_VIDEO_CONTROL,
					SHOW_PLAY_CTRL_DELAY_TIME);
		}
	}

	public void hidePlayerSystembar() {
		if (mIsFullScreen) {
			mPlayerSystembar.setVisibility(View.INVISIBLE);
			if (mPlayerModeView.getVisibility() == View.VISIBLE) {
				mPlayerSettingView
						.setImageResource(R.drawable.ic_player_setting);
				mPlayerModeView.setVisibility(View.GONE);
				mDisplayModeSwitcher.closePopup();
			}
			mVideoControlBarView.setVisibility(View.INVISIBLE);
			mTitleLayoutView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		int progress = seekBar.getProgress();
		// Seeks only when the finger is lifted; onProgressChanged ignores drags, so moving the
		// thumb does not seek.
		if (mVrMediaPlayer.getPlayer() != null) {
			mVrMediaPlayer.getPlayer().seekTo(progress);
		}
	}

	private void handleIntent(Intent intent) {
		mIntentUri = intent.getData();
		Log.i(TAG, "mIntentUri = " + mIntentUri);
		if (mIntentUri == null) {
			finish();
		} else {
            mFileInfo = new FileInfo();
            mFileInfo.fileType = 1;
			mRemoteCloud = intent.getBooleanExtra(
                    "cloud_gallery_key", false);
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
			// A "file" scheme means a local video. Any other scheme is treated as a remote camera
			// file, named by the KEY_FILE_NAME extra.
			if (mIntentUri.getScheme().compareTo("file") == 0) {
				mRemote = false;
				String path = mIntentUri.toString().replace("file://", "");
				File file = new File(path);
				mCurrentName = file.getName();
				mActionbarTitle = Util.name2DateString(file.getName());
				if (mActionbarTitle == null) {
					mActionbarTitle = format.format(new Date(file.lastModified()));
				}
				mFileSize = intent.getLongExtra(KEY_FILE_SIZE, 0);
                mFileInfo.name = mFileName;
                mFileInfo.path = path;
			} else {
				mRemote = true;
				mFileName = intent.getStringExtra(KEY_FILE_NAME);
				mActionbarTitle = Util.name2DateString(mFileName);
				if (mActionbarTitle == null) {
					// The time extra is used only when positive. Otherwise the raw file name
					// becomes the title, and with no name the title stays empty.
					if (intent.getLongExtra(KEY_FILE_TIME, 0) > 0) {
						mActionbarTitle = format.format(new Date(intent.getLongExtra(KEY_FILE_TIME, 0)));
					} else if (mFileName != null) {
						mActionbarTitle = mFileName;
					}
				}
                mFileInfo.url = mIntentUri.toString();
                mFileInfo.name = mFileName;
			}
			// Both branches end up reading the size extra here, defaulting to 0 when absent.
			mFileSize = intent.getLongExtra(KEY_FILE_SIZE, 0);
			mFileInfo.lsize = mFileSize;
			Log.d(TAG, "mFileSize=" + mFileSize);
			invalidateOptionsMenu();
		}
	}

	private void setActionBarMidtitleAndUpIndicator(String msg, int iconResId) {
		ActionBar actionbar = getActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);

		if (actionbar != null) {
		    if (android.os.Build.VERSION.SDK_INT >= 18) {
		        actionbar.setHomeAsUpIndicator(iconResId);
		    }
			actionbar.setTitle(R.string.back);
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setDisplayShowHomeEnabled(false);
			TextView midTitle = new TextView(this);
			midTitle.setText(msg);
			midTitle.setTextColor(Color.WHITE);
			midTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.title_size));

			ActionBar.LayoutParams params = new ActionBar.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER);
			actionbar.setCustomView(midTitle, params);
			actionbar.setDisplayShowCustomEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
		}

		return true;
	}


	private int dip2px(float dipValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// The 0.5 rounds to the nearest pixel. For example, 3 dp at density 1.5 gives 4.5 + 0.5,
		// which is 5 px.
		return (int) (dipValue * scale + 0.5f);
	}

	public void shareVideo(String url) {
		if (mRemoteCloud) {
			mSharePopupWindow.showShareItem(4, false);
		} else {
			mSharePopupWindow.showShareItem(31, true);
		}
		mSharePopupWindow.showAtLocation(mPlayerSystembar, Gravity.BOTTOM, 0,
				Util.dip2px(mContext, 40.0f));
	}

	private void downloadFile() {
	    Log.d(TAG, "downloadFile() url=" + mFileInfo.url + ", name=" + mFileInfo.name + ",lsize=" + mFileInfo.lsize);
        // Any existing task for the same URL is cancelled first, even when the file turns out to
        // be already downloaded.
        DownloadTask task = HttpDownloadManager.instance().getDownloadTask(mFileInfo.url);
        if (task != null) {
            HttpDownloadManager.instance().cancelDownload(task);
        }
        if (com.pelvevan.vpai.util.Util.isFileExist(mFileInfo.getFullPath())) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.already_downloaded), Toast.LENGTH_SHORT).show();
        } else {
            task = new DownloadTask(mFileInfo.name, mFileInfo.url, mOnDownloadListener);
            // The FileInfo is registered against the task before the request starts, so it is
            // already in the map when callbacks arrive.
            HttpDownloadManager.instance().getDownloadInfos().put(task, mFileInfo);
            HttpDownloadManager.instance().requestDownload(task);
        }
	}

	private void deleteCureentFile() {
		// Prevents stacking a second confirmation dialog while one is showing.
		if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 2);
		builder.setTitle(R.string.delete_dlg_title);
		builder.setMessage(R.string.delete_dlg_msg);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								mProgressBar.setVisibility(View.VISIBLE);
								// Remote playback is stopped and this activity registered for the
								// file-list callback before the delete request is sent, so a fast
								// response is not missed.
								if (mRemote) {
									if (mVrMediaPlayer != null) {
										mVrMediaPlayer.stop();
									}
									RemoteCameraConnectManager.instance()
											.addOnRemoteFileListChange(
													VideoActivity.this);
									// Marks a remote delete as pending. The 20 s timeout message
									// only reports failure while this is still false. Both the
									// timeout and the response set it back to true and unregister
									// this listener.
									mDeleteRespone = false;
									doDeleteRemoteFile();
								} else {
									String path = mIntentUri.toString()
											.replace("file://", "");
									File file = new File(path);
									if (delFile(file)) {
										Toast.makeText(
												mContext,
												getString(R.string.tip_delete_success),
												Toast.LENGTH_SHORT).show();
										mProgressBar
												.setVisibility(View.INVISIBLE);
										finish();
									} else {
										mProgressBar
												.setVisibility(View.INVISIBLE);
										Toast.makeText(
												mContext,
												getString(R.string.tip_delete_fail),
												Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
						mDeleteDialog.dismiss();
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDeleteDialog.dismiss();
					}
				});

		mDeleteDialog = builder.create();
		mDeleteDialog.show();
	}

	private boolean delFile(File file) {
		boolean result = true;
		try {
			// A file that no longer exists counts as deleted. An exception while deleting counts
			// as failure.
			if (file.exists()) {
				result = file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	private void doDeleteRemoteFile() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject deleteFile = new JSONObject();
					deleteFile.put("action", "deletefiles");
					JSONArray fileList = new JSONArray();
					JSONObject f = new JSONObject();
					// Request shape: {"action":"deletefiles","list":[{"filename":<mFileName>}]},
					// with a single entry for the file being shown.
					f.put("filename", mFileName);
					fileList.put(f);
					deleteFile.put("list", fileList);
					if (HttpRequestManager.instance() != null) {
						Log.d(TAG, "doDeleteFile() send " + deleteFile.toString());
						HttpRequestManager.instance().requestWebSocket(
								deleteFile.toString());
					}
					// The timeout is armed even when no HttpRequestManager instance exists, so the
					// spinner is cleared and a failure toast shown after 20000 ms in every case.
					mHandler.removeMessages(MSG_DELETE_FILE_FINISH_TIMEOUT);
					mHandler.sendEmptyMessageDelayed(
							MSG_DELETE_FILE_FINISH_TIMEOUT, 20000);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onRemoteFileListChange(int type, List<FileInfo> fileList) {
	}

	@Override
	public void onDeleteFileResponse(int ret) {
		Log.d(TAG, "onDeleteFileResponse() ret=" + ret);
		Message msg = new Message();
		msg.what = MSG_DELETE_FILE_FINISH;
		msg.obj = ret;
		// The handler reads only arg1. obj carries the same code boxed as an Integer.
		msg.arg1 = ret;
		mHandler.sendMessage(msg);
	}

	public void saveInteractiveMode(int mode) {
		if (mSharedPreferences != null) {
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putInt("key_preferences_interactive_mode", mode);
			editor.commit();
		}
	}
}
