/*
 * Shows one panoramic photo, stored locally, on a connected camera or in the cloud, in a spherical
 * player with controls for projection, VR and VR180 display, touch or motion input, filters,
 * saving, sharing, downloading and deleting. onCreate reads the intent into fields and a FileInfo.
 * initView then loads the photo from its URL or path and restores display and input state from
 * Config and preferences. mHandler, created with the activity, is where the work meets: device
 * replies, download progress, delete timeouts, save and decode progress and bar auto-hide all
 * arrive there as messages or posted runnables. In VR full screen the top and bottom bars hide on
 * a timer that cancelBarTimeout resets; opening a panel or popup holds them, and closing it
 * restarts the timer. Display and projection choices are written to Config, so the next instance
 * reopens in the same mode.
 */
package com.privaria.gallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.pelvevan.vpai.R;
import com.pelvevan.vpailib.database.FilterData;
import com.pelvevan.vpailib.mediarecorder.JpegInsertTag;
import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;
import com.privaria.Config;
import com.privaria.FeatureFlags;
import com.privaria.VPaiApplication;
import com.privaria.event.ActivityEventManager;
import com.privaria.camera.FilterPickView;
import com.privaria.camera.RemoteCameraConnectManager;
import com.privaria.camera.adapter.BeautyAdapter;
import com.privaria.camera.adapter.FilterAdapter;
import com.privaria.camera.animation.BarAnimation;
import com.privaria.camera.animation.FadeAnimation;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudService;
import com.privaria.common.util.WorkThread;
import com.privaria.community.event.PublicEvent;
import com.privaria.community.views.ProgressWheel;
import com.privaria.community.views.popup.FuncPopupWindow;
import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;
import com.privaria.util.CaptureImage;
import com.privaria.util.DownloadTask;
import com.privaria.util.HttpDownloadManager;
import com.privaria.util.SocialShareUtil;
import com.privaria.util.UIUtils;
import com.privaria.util.Util;
import com.privaria.util.VPaiPicasso;
import com.privaria.vpaiphoto.VPaiPhotoView;
import com.privaria.widget.DisplayModeSwitcher;
import com.privaria.widget.DownloadDialog;
import com.privaria.widget.HorizontalImageText;
import com.privaria.widget.IDownload;
import com.privaria.widget.VPaiDialog;

import java.io.File;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 图片预览
 */
public class PhotoActivity extends FragmentActivity
		implements
			View.OnClickListener,
			AdapterView.OnItemClickListener,
			FilterAdapter.OnItemClickListener,
			DeviceMessage.DeviceMessageCallback,
			VPaiPhotoView.PlayerModeListener {
	/**
	 * Intent extra keys. handleIntent reads KEY_PHOTO_PATH, KEY_PHOTO_CURRENT, KEY_REMOTE,
	 * KEY_URL_STRING, KEY_FILE_SIZE and KEY_FILE_INFO. PLAYER_INTERACTIVE_MODE is instead the
	 * default-preferences key under which the touch/motion choice is stored.
	 */
	public static final String KEY_PHOTO_PATH = "key_photo_path";
	public static final String KEY_PHOTO_CURRENT = "key_photo_current";
	public static final String KEY_REMOTE = "key_remote";
	public static final String KEY_URL_STRING = "key_url_string";
	public static final String KEY_JSON_STRING = "key_json_string";
	public static final String KEY_BLUR = "key_blur";
	public static final String KEY_FILE_SIZE = "key_file_size";
	public static final String KEY_FILE_INFO = "key_fileinfo";
	public static final String KEY_IS_FACEDETECT_ON = "key_is_facedetect_on";
	public static final String PLAYER_INTERACTIVE_MODE = "player_interactive_mode";

	private static final String TAG = "Vpai_PhotoActivity";

	/**
	 * Private message codes for mHandler. MSG_TOPBOTTOMBAR_OUT hides the bars in VR full screen,
	 * and the two delete codes carry the device's delete reply and the timeout armed by
	 * deleteRemoteFile.
	 */
	private static final int MSG_TOPBOTTOMBAR_OUT = 4100;
	private static final int MSG_DELETE_FILE_FINISH = 278;
	private static final int MSG_DELETE_FILE_FINISH_TIMEOUT = 277;

	/**
	 * Milliseconds the bars stay up in VR full screen before MSG_TOPBOTTOMBAR_OUT hides them;
	 * vrFullScreen uses half of it, 1500 ms.
	 */
	protected static final int PLAY_CTRL_TIMEOUT = 3000;

	/**
	 * True for a photo on the connected device, shown from mUrl. It hides the filter button and
	 * Save, sends delete to the device, makes the download button download, and starts the decode
	 * work thread.
	 */
	private boolean mRemote;
	private String mActionbarTitle = "";

	/**
	 * Set from the cloud_gallery_key extra; it shows the share button, sends delete through
	 * CloudService and picks share mode 6.
	 */
	private boolean mRemoteCloud = false;

	/** start for vr */
	private VPaiPhotoView mVPaiPhotoView;
	private SphericalMediaPlayer mSphericalMediaPlayer;
	/**
	 * Gates the bar auto-hide: cancelBarTimeout and the MSG_TOPBOTTOMBAR_OUT case act only while
	 * this is true.
	 */
	private boolean mIsVrFullScreen = false;
	/**
	 * False only between sending a remote delete request and its reply, timeout or connection
	 * failure; the timeout case reports failure only while it is still false.
	 */
	private boolean mDeleteRespone = true;

	/** end */

	private Context mContext;
	/**
	 * Data Uri from the intent. transForm3D points it at the renamed file, and save, local delete
	 * and the cache invalidation on save all use its path.
	 */
	private Uri mIntentUri;
	private VPaiDevice mCurDevice;

	/**
	 * Describes the current photo for download, cloud delete and cloud share; built in
	 * handleIntent, with its share URL filled in on share.
	 */
	private FileInfo mFileInfo;

	private String mUrl;
	private String mCurrentPath;

	private ProgressWheel mProgressWheel;
	private AlertDialog mSaveDialog;
	private TextView mProgressMessage;
	private View mProgressView;

	/**
	 * Local path, set only when the intent Uri has the file scheme; it stays null for other
	 * schemes, and then initView loads from mUrl.
	 */
	private String mFilePath;
	private String mCurrentName;
	/**
	 * Size from KEY_FILE_SIZE, 0 when absent; it is compared against free space before a remote
	 * download.
	 */
	private long mFileSize = 0;

	private ProgressBar mProgressBar;

	/**
	 * Message code handled by mHandler that syncs the beauty picker and both filter adapters with
	 * the view mode and level held in Config.
	 */
	public static final int SWITCH_FILTER_MODE = 289;

	/**
	 * Show animation for top and bottom bar
	 */
	private BarAnimation mBarAnimationTop;
	private BarAnimation mBarAnimationBottom;

	/**
	 * Registered in onCreate and unregistered in onDestroy; its callback reports delete results by
	 * code.
	 */
	private ActivityEventManager mNotifyReceiver = new ActivityEventManager();

	/**
	 * Created and started in onCreate only for remote photos.
	 */
	private WorkThread mDecodeWorkThread = null;

	/** bottom Bar */
	private View mBarBottom;
	private ImageView mBtnAttach;
	private ImageView mBtnDownload;
	private ImageView mBtnDelete;
	private ImageView mBtnShare;
	private ImageView mBtnFilter;
	private ImageView mBtnModeSetting;

	private ImageView mFaceDetect;

	/** project mode bottom bar */
	private View mBarPlayerMode;

	/** top bar */
	private View mBarTop;
	private FuncPopupWindow mFuncPopupWindow;
	private ImageView mFunc;
	private TextView mSave;

	/** Share */
	private SharePopupWindow mSharePopupWindow;

	/** function */
	private AttachPopupWindow mAttachPopupWindow;

	private DisplayModeSwitcher mDisplayModeSwitcher;

	private SquareProgressBar mDownloadProgressbar;
	private TextView mDownloadProgressbarText;

	/** Filter View */
	private FilterPickView mFilterPicker;
	private RelativeLayout mBeautyPicker;
	private FilterAdapter mFilterPickerAdapter;
	private BeautyAdapter mBeautyModeAdapter;
	private GridView mBeautyView;
	private View mBarFilter;

	/** Animation for Filter Picker */
	private FadeAnimation mFadeInAnimationFilter;
	private FadeAnimation mFadeOutAnimationFilter;
	private FadeAnimation mFadeInAnimationMode;
	private FadeAnimation mFadeOutAnimationMode;
	private AlertDialog mDeleteDialog;

	private OrientationController orientationController = new OrientationController();
	/**
	 * False from message 288 until 279; onBackPressed ignores back meanwhile, so the save dialog
	 * cannot be left half done.
	 */
	private boolean mSaveFinished = true;

	/**
	 * Cleared by message 291 and set again by 290. While it is false, back and the back button
	 * show a toast instead of finishing.
	 */
	public boolean mIsImageFinished = true;

	/**
	 * A DownloadDialog: initView casts it back to set the listener that tags finished downloads.
	 */
	private IDownload iDownload;

	/**
	 * Copied into the FileInfo that showPhotoShareWindow builds, so getFullPath can resolve the
	 * file.
	 */
	private boolean isFromOtherPath = false;

	// 0: Panorama Mode 1: VR Mode 2: VR180 Mode
	private HorizontalImageText mDisplayModeViews[] = new HorizontalImageText[3];
	private HorizontalImageText mInteractiveModeTouchView;
	private HorizontalImageText mInteractiveModeMotionView;

	/**
	 * Built with the no-argument constructor on the thread that creates the activity, so every
	 * case below runs there; other callbacks post here before touching views.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_TOPBOTTOMBAR_OUT :
					// The delayed hide applies only in VR full screen; outside it the message is
					// dropped and the bars stay visible.
					if (mIsVrFullScreen) {
						toggleControlTopView(null);
						mBarAnimationTop.startOut();
						mBarAnimationBottom.startOut();
					}
					break;
				case 291 :
					// image decoding started
					mIsImageFinished = false;
					break;
				case 290 :
					// image decoding finished
					mIsImageFinished = true;
					break;
				case MSG_DELETE_FILE_FINISH_TIMEOUT :
					// A reply that arrives first sets mDeleteRespone true, so a late timeout does
					// nothing.
					if (!mDeleteRespone) {
						mProgressBar.setVisibility(View.INVISIBLE);
						VPaiApplication.showToast(R.string.tip_delete_fail);
						mDeleteRespone = true;
					}
					break;
				case MSG_DELETE_FILE_FINISH : {
					mProgressBar.setVisibility(View.INVISIBLE);
					mDeleteRespone = true;
					// arg1 is the device's ret value; 0 means the file was deleted and the
					// activity closes, and any other value keeps it open with a failure toast.
					if (msg.arg1 == 0) {
						VPaiApplication.showToast(R.string.tip_delete_success);
						finish();
					} else {
						VPaiApplication.showToast(R.string.tip_delete_fail);
					}
					break;
				}
				case SWITCH_FILTER_MODE :
					// Drops further queued copies, so a burst of posts refreshes the views once.
					removeMessages(msg.what);
					toggleFilterView(Config.getInstance().getViewMode());
					mFilterPickerAdapter.setSelected(
							Config.getInstance().getViewMode(),
							Config.getInstance().getViewLevel());
					mBeautyModeAdapter
							.onSelect(Config.getInstance().getViewLevel());
					break;
				case 288 : {
					// saving started
					mSaveFinished = false;
					mProgressMessage.setText(getString(R.string.saving_file));
					mSaveDialog.show();
					break;
				}
				case 279 : {
					// saving finished
					VPaiPicasso.localPicasso(mContext)
							.invalidate("file://" + mIntentUri.getPath());
					ActivityEventManager.sendEvent(mContext, 1);
					mSaveFinished = true;
					mProgressMessage.setText(getString(R.string.save_finish));
					// Keeps the finish text visible for 500 ms, then closes the dialog and
					// re-enables Save, which save() had greyed out.
					new CountDownTimer(500, 500) {
						@Override
						public void onTick(long millisUntilFinished) {
						}
						@Override
						public void onFinish() {
							mSaveDialog.dismiss();
							mSave.setClickable(true);
							mSave.setTextColor(Color.WHITE);
						}
					}.start();
					break;
				}
			}
		}
	};

	/**
	 * viewmode 3 shows the beauty picker without the face-detect icon, and 1 shows both. For any
	 * other mode the picker is hidden, and mFaceDetect keeps whatever visibility it had.
	 */
	private void toggleFilterView(int viewmode) {
		if (viewmode == 3) {
			mFaceDetect.setVisibility(View.GONE);
			mBeautyPicker.setVisibility(View.VISIBLE);
		} else if (viewmode == 1) {
			mFaceDetect.setVisibility(View.VISIBLE);
			mBeautyPicker.setVisibility(View.VISIBLE);
		} else {
			mBeautyPicker.setVisibility(View.GONE);
		}
	}

	/**
	 * Receives the Facebook SDK results that onActivityResult forwards to it; each outcome only
	 * logs and shows a toast.
	 */
	private CallbackManager mFacebookCallbackManager = CallbackManager.Factory
			.create();
	private FacebookCallback mFacebookCallback = new FacebookCallback<Sharer.Result>() {

		@Override
		public void onSuccess(Sharer.Result result) {
			Log.d(TAG, "facebook onSuccess");
			VPaiApplication.showToast(R.string.fb_share_success);
		}

		@Override
		public void onCancel() {
			Log.d(TAG, "facebook onCancel");
			VPaiApplication.showToast(R.string.share_canceled);
		}

		@Override
		public void onError(FacebookException error) {
			Log.d(TAG, "facebook onError: " + error.toString());
			VPaiApplication.showToast(R.string.share_error);
		}
	};

	/**
	 * Runs when a Facebook share needs publish permission; it asks for it with this activity as
	 * the host.
	 */
	private SocialShareUtil.MyFacebookShareCallback mMyFacebookShareCallback = new SocialShareUtil.MyFacebookShareCallback() {

		@Override
		public void onNeedPublishPermission() {
			VPaiApplication.showToast(R.string.fb_request_publish_permission);
			SocialShareUtil.instance()
					.requestFacebookPublishPermission(PhotoActivity.this);
		}
	};

	/**
	 * Each callback posts its view work through mHandler, so the progress views are touched only
	 * on the handler's thread, whatever thread the download manager calls from.
	 */
	private HttpDownloadManager.OnDownloadListener mOnDownloadListener = new HttpDownloadManager.OnDownloadListener() {

		@Override
		public void onDownloadStart(DownloadTask task) {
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
		public void onDownloadEnd(DownloadTask task, final boolean succeed) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDownloadProgressbar.setVisibility(View.GONE);
					mDownloadProgressbarText.setVisibility(View.GONE);
					VPaiApplication.showToast(succeed
							? R.string.download_success
							: R.string.download_error);
				}
			});
		}

		@Override
		public void onDownloadProgress(final DownloadTask task, int percent) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mDownloadProgressbar.setVisibility(View.VISIBLE);
					mDownloadProgressbarText.setVisibility(View.VISIBLE);
					// Reads the percent from the task when the runnable runs rather than using the
					// percent argument, so the latest value is shown.
					int progress = task.getProgress();
					mDownloadProgressbar.setProgress(progress);
					mDownloadProgressbarText.setText(progress + "%");
				}
			});
		}
	};

	/**
	 * Only a parsed reply whose action is deletefiles is handled. Its ret goes in arg1 of
	 * MSG_DELETE_FILE_FINISH, and the handler then clears the pending flag and finishes on 0.
	 */
	@Override
	public void onMessageResult(String result) {
		DeviceMessage.DeviceMessageResult messageResult = DeviceMessage.parse(result);
		if (messageResult != null) {
			if (messageResult.action.equals("deletefiles")) {
				Log.d(TAG,
						"onDeleteFileResponse() ret=" + messageResult.ret);
				Message msg = new Message();
				msg.what = MSG_DELETE_FILE_FINISH;
				msg.arg1 = messageResult.ret;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 生命周期 start
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested after
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		UIUtils.fullScreen(this);
		mContext = this;

		iDownload = new DownloadDialog(mContext);

		mNotifyReceiver.register(this);
		// Delete results arrive here by code: 0 toasts success and closes, 2 hides the spinner and
		// reports failure, and any other value is ignored.
		mNotifyReceiver.setCallback(new ActivityEventManager.Callback() {
			@Override
			public void run(Object... objects) {
				if ((int) objects[0] == 0) {
					VPaiApplication
							.showToast(R.string.tip_delete_success);
					finish();
				} else if ((int) objects[0] == 2) {
					mProgressBar.setVisibility(View.INVISIBLE);
					VPaiApplication.showToast(R.string.tip_delete_fail);
				}
			}
		});

		orientationController.onCreate(this);

		setContentView(R.layout.activity_photo);
		// handleIntent must run before initView, which reads mUrl, mFilePath, mRemote and
		// mRemoteCloud to choose the load source and which buttons to show.
		handleIntent(getIntent());

		initView();
		initSaveDialog();

		Log.d(TAG, "--------onCreate() mFilePath=" + mFilePath + ",mUrl="
				+ mUrl);

		// Only remote photos get the decode work thread.
		if (mRemote) {
			mDecodeWorkThread = new WorkThread("CacheDecode");
			mDecodeWorkThread.start();
		}

		mCurDevice = RemoteCameraConnectManager.curDevice();
		// Registering makes EventOnPublicEvent receive PublicEvent posts; onDestroy unregisters
		// before the view is torn down.
		EventBus.getDefault().register(this);
	}

	/**
	 * Builds the non-cancelable save dialog once. Message 288 shows it with the saving text, and
	 * 279 swaps in the finish text before dismissing it.
	 */
	private void initSaveDialog() {
		mProgressView = LayoutInflater.from(this)
				.inflate(R.layout.succinct_progress_content, null);
		mProgressWheel = (ProgressWheel) mProgressView
				.findViewById(R.id.progress_wheel);
		mProgressMessage = (TextView) mProgressView
				.findViewById(R.id.progress_message);

		VPaiDialog.Builder builder = new VPaiDialog.Builder(this);
		builder.setView(mProgressView);
		builder.setTitle(R.string.save_button);
		builder.setCancelable(false);

		mSaveDialog = builder.create();
	}

	/**
	 * Binds views and listeners and restores display, projection and interaction state from Config
	 * and preferences; it relies on the fields handleIntent set.
	 */
	private void initView() {
		boolean enable_touch;
		boolean enable_motion = true;

		mVPaiPhotoView = (VPaiPhotoView) findViewById(R.id.photo_view_layout);
		// A non-empty URL takes priority over a local path; with neither, nothing is loaded here.
		// mHandler is handed to the view along with the source.
		if (!TextUtils.isEmpty(mUrl)) {
			mVPaiPhotoView.loadUrl(mUrl, mHandler);
		} else if (!TextUtils.isEmpty(mFilePath)) {
			mVPaiPhotoView.loadFile(new File(mFilePath), mHandler);
		}

		mVPaiPhotoView.setProjectModeChangeListener(this);
		mVPaiPhotoView.setOnMotionClickListener(this);

		mSphericalMediaPlayer = mVPaiPhotoView.getMediaPlayer();

		// Animation
		mFadeInAnimationMode = new FadeAnimation(0.0f, 1.0f);
		mFadeInAnimationMode.setDuration(300);
		mFadeOutAnimationMode = new FadeAnimation(1.0f, 0.0f);
		mFadeOutAnimationMode.setDuration(300);

		mFadeInAnimationFilter = new FadeAnimation(0.0f, 1.0f);
		mFadeInAnimationFilter.setDuration(300);
		mFadeOutAnimationFilter = new FadeAnimation(1.0f, 0.0f);
		mFadeOutAnimationFilter.setDuration(300);

		/** Init Bottom Bar */
		mBarBottom = (View) findViewById(R.id.id_player_system_bar);
		mBarBottom.setOnTouchListener(VPaiApplication.touchBlocker);
		mBarPlayerMode = (View) findViewById(R.id.player_mode_view);

		/** Init top Bar */
		mBarTop = (View) findViewById(R.id.title_layout);
		mBarTop.setOnTouchListener(VPaiApplication.touchBlocker);

		TextView tvTtile = (TextView) findViewById(R.id.file_title);
		tvTtile.setText(Html.fromHtml(getPictureDate(mActionbarTitle)));

		findViewById(R.id.back_text).setOnClickListener(this);

		/**
		 * Animation for top and bottom
		 */
		mBarAnimationTop = new BarAnimation(mBarTop, R.anim.bar_top_in,
				R.anim.bar_top_out);
		mBarAnimationBottom = new BarAnimation(mBarBottom, R.anim.bar_bottom_in,
				R.anim.bar_bottom_out);

		// filter picker view and animation settings
		mFilterPicker = (FilterPickView) findViewById(R.id.picker_view);
		mBarFilter = findViewById(R.id.picker_back);

		mFilterPicker
				.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		mFilterPickerAdapter = new FilterAdapter(mFilterPicker, this);
		mFilterPicker.setAdapter(mFilterPickerAdapter);
		mFilterPickerAdapter.setOnItemClickListener(this);
		mFaceDetect = (ImageView) findViewById(R.id.face_detect);

		mBeautyPicker = (RelativeLayout) findViewById(R.id.beauty_picker);
		mBeautyView = (GridView) findViewById(R.id.beauty_view);
		mBeautyModeAdapter = new BeautyAdapter(this);
		mBeautyView.setAdapter(mBeautyModeAdapter);
		mBeautyView.setNumColumns(5);
		mBeautyView.setOnItemClickListener(this);

		// Shared by the function, share and attach popups. Opening any of them cancels the hide
		// timer, and closing it restarts the 3000 ms timer.
		PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				cancelBarTimeout(PLAY_CTRL_TIMEOUT);
			}
		};

		mSave = (TextView) findViewById(R.id.save);
		mSave.setOnClickListener(this);
		mFunc = (ImageView) findViewById(R.id.function);
		mFunc.setOnClickListener(this);

		mFuncPopupWindow = new FuncPopupWindow(this, false);

		mFuncPopupWindow.setOnDismissListener(dismissListener);
		mFuncPopupWindow.setupMenu();
		mFuncPopupWindow.setupLayout();

		// The 3D conversion label is set only for local files. The item is offered only when 180
		// is supported and the photo is not remote, and the label's text is what tells transForm3D
		// which way to convert.
		if (mFilePath != null) {
			if (Config.getInstance().isSupport180()
					&& Config.getInstance().isV3DFile(mFilePath)) {
				mFuncPopupWindow.setVr180Text(getString(R.string.threeD_to_pano));
			} else {
				mFuncPopupWindow.setVr180Text(getString(R.string.pano_to_3d));
			}

			if (Config.getInstance().isSupport180() && !(mRemote)) {
				mFuncPopupWindow.showVr180Item();
			}
		}

		// Only vr180 and cutFunc act; the other menu callbacks are left empty.
		mFuncPopupWindow.setFuncItemListener(new FuncPopupWindow.FuncItemListener() {
			@Override
			public void vr180() {
				transForm3D();
			}

			@Override
			public void cutFunc() {
				screenShot();
			}

			@Override
			public void reportFun() {
			}

			@Override
			public void downloadFun() {
			}

			@Override
			public void deleteFun() {
			}

			@Override
			public void transferFun() {
			}
		});

		mBtnFilter = (ImageView) findViewById(R.id.id_player_filter);
		if (mRemote) {
			mBtnFilter.setVisibility(View.GONE);
		}
		mBtnFilter.setOnClickListener(this);
		mDisplayModeViews[0] = (HorizontalImageText) findViewById(R.id.displaymode_panorama);
		mDisplayModeViews[0].setOnClickListener(this);
		mDisplayModeViews[1] = (HorizontalImageText) findViewById(R.id.displaymode_vr);
		mDisplayModeViews[1].setOnClickListener(this);
		mDisplayModeViews[2] = (HorizontalImageText) findViewById(R.id.displaymode_vr180);
		mDisplayModeViews[2].setOnClickListener(this);

		// The panorama button is always selected. VR and VR180 reflect the last request code, 102
		// for the VR button and 103 for VR180.
		mDisplayModeViews[0].setSelect(true);
		int display_mode = Config.getInstance().getRequestCode();
		mDisplayModeViews[1].setSelect(display_mode == 102);
		mDisplayModeViews[2].setSelect(display_mode == 103);
		// A _V3D file swaps the VR button for the VR180 one.
		if (mFilePath != null
				&& Config.getInstance().isV3DFile(mFilePath)) {
			mDisplayModeViews[2].setVisibility(View.VISIBLE);
			mDisplayModeViews[1].setVisibility(View.GONE);
		}

		mInteractiveModeTouchView = (HorizontalImageText) findViewById(R.id.interactivemode_touch);
		mInteractiveModeTouchView.setOnClickListener(this);
		mInteractiveModeMotionView = (HorizontalImageText) findViewById(R.id.interactivemode_motion);
		mInteractiveModeMotionView.setOnClickListener(this);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// 1: motion only, 2: touch only, 3: touch and motion
		int mode = prefs.getInt(PLAYER_INTERACTIVE_MODE, 3);
		// Worked cases: a stored 2 gives touch only, except under request code 102, where motion
		// stays on. 1 gives motion only, and 3 or any other value enables both.
		// updateInteractiveMode writes the result back.
		if (mode == 2) {
			enable_touch = true;
			if (display_mode != 102) {
				enable_motion = false;
			}
		} else if (mode == 1) {
			enable_touch = false;
		} else {
			enable_touch = true;
		}
		mInteractiveModeTouchView.setSelect(enable_touch);
		mInteractiveModeMotionView.setSelect(enable_motion);
		updateInteractiveMode(enable_touch, enable_motion);

		mProgressBar = (ProgressBar) findViewById(R.id.remote_file_progressbar);

		mBtnDownload = (ImageView) findViewById(R.id.id_download);
		mBtnShare = (ImageView) findViewById(R.id.id_share);
		mBtnAttach = (ImageView) findViewById(R.id.id_attach);

		mBtnShare.setOnClickListener(this);
		mBtnAttach.setOnClickListener(this);
		// Locally the download button shows the share icon, and onClick opens the share window for
		// it instead of downloading.
		if (!mRemote) {
			mBtnDownload
					.setImageDrawable(getResources().getDrawable(R.drawable.btn_share));
		}
		if (mRemoteCloud) {
			mBtnShare.setVisibility(View.VISIBLE);
		}
		((DownloadDialog) iDownload).setDownloadDialogListener(
				new DownloadDialog.DownloadDialogListener() {
					@Override
					public void onDownloadEnd(String result) {
						// On success the downloaded JPEG gets its pano tag rewritten with its real
						// size. inJustDecodeBounds reads the width and height without decoding
						// pixels. Any failure is only logged, and the file is left as downloaded.
						if (null != result) {
							// if we download successfully, we need
							// to write the tags to downloaded
							// equirectangular photo
							try {
								Uri dstUri = Uri.fromFile(new File(result));

								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inJustDecodeBounds = true;
								ParcelFileDescriptor parcelFileDescriptor = mContext
										.getContentResolver()
										.openFileDescriptor(dstUri, "r");
								BitmapFactory.decodeFileDescriptor(
										parcelFileDescriptor.getFileDescriptor(),
										null, options);
								parcelFileDescriptor.close();
								int w = options.outWidth;
								int h = options.outHeight;

								JpegInsertTag jpegInsertTag = new JpegInsertTag();
								jpegInsertTag.repalcePanoTag(result, w, h);
							} catch (Exception e) {
								Log.d(TAG, "e:" + e.toString());
							}
						}
					}
				});
		mBtnDownload.setOnClickListener(this);

		mBtnDelete = (ImageView) findViewById(R.id.id_delete);
		mBtnDelete.setOnClickListener(this);

		mBtnModeSetting = (ImageView) findViewById(R.id.id_player_setting);
		mBtnModeSetting.setOnClickListener(this);

		// Project Mode
		mBarPlayerMode.setVisibility(View.GONE);

		/** download progressbar */
		mDownloadProgressbar = (SquareProgressBar) findViewById(R.id.download_progressbar);
		mDownloadProgressbarText = (TextView) findViewById(R.id.download_progress);

		/** Share popup window */
		mSharePopupWindow = new SharePopupWindow(this, this);
		mSharePopupWindow.setOnDismissListener(dismissListener);

		mAttachPopupWindow = new AttachPopupWindow(this);
		mAttachPopupWindow.setOnDismissListener(dismissListener);

		mDisplayModeSwitcher = (DisplayModeSwitcher) findViewById(R.id.displsy_mode_switcher);
		mDisplayModeSwitcher
				.setOnDisplayModeSwitchListener(new DisplayModeSwitcher.DisplayModeSwitchListener() {
			@Override
			public void onDisplayModeSelected(int mode) {
				onDisplayModeSwitch(mode);
			}
		});
		mDisplayModeSwitcher.setOtherParentView(mDisplayModeViews[0]);
		// initProjectionMode gets the stored mode shifted: 0 becomes 1, and any other value drops
		// by one, so 1 becomes 0 and 2 becomes 1. The button views are then set from the unshifted
		// value read again from Config.
		int panorama_mode = Config.getInstance().getPanoramaMode();
		int cur_mode = panorama_mode;
		switch (cur_mode) {
			case 0: {
				cur_mode++;
				break;
			}
			default : {
				cur_mode--;
			}
		}
		mSphericalMediaPlayer.initProjectionMode(cur_mode);
		Log.d(TAG, "initView: " + cur_mode);
		cur_mode = Config.getInstance().getPanoramaMode();
		changeProjectionModeViews(cur_mode);

		// Request code 102, the VR button, reopens straight into full screen.
		if (Config.getInstance().getRequestCode() == 102) {
			vrFullScreen();
		}
	}

	/**
	 * Toggles the current local file between its plain and _V3D name. It renames the file on disk
	 * and points mFilePath, mCurrentName, mIntentUri and the view at the new name. The popup label
	 * decides the direction and is flipped for the next call.
	 */
	private void transForm3D() {
		mFuncPopupWindow.dismiss();
		updateInteractiveMode(true, false);

		String text = mFuncPopupWindow.getVr180Text();
		String text_stored = "_V3D.jpg", orgFilePath = mFilePath;
		int mode;
		File orgFile = new File(orgFilePath);

		mode = 101;
		// Example: /d/IMG.jpg loses its last four characters and becomes /d/IMG_V3D.jpg, so the
		// path is assumed to end in a four-character extension.
		if (text.equals(getString(R.string.pano_to_3d))) {
			mFuncPopupWindow.setVr180Text(getString(R.string.threeD_to_pano));

			if (mCurrentName != null) {
				mCurrentName = mCurrentName.substring(0,
						mCurrentName.length() - 4) + text_stored;
			}
			mFilePath = mFilePath.substring(0, mFilePath.length() - 4)
					+ text_stored;
			mDisplayModeViews[1].setVisibility(View.GONE);
			mDisplayModeViews[2].setVisibility(View.VISIBLE);

			// The same VR180 selection logic as the displaymode_vr180 click: on, it forces
			// projection 0 and full screen; off, it exits full screen with mode 101.
			if (mDisplayModeViews[2].isSelected()) {
				mDisplayModeViews[2].setSelect(false);
				exitVrFullScreen();
				mode = 101;
			} else {
				mDisplayModeViews[2].setSelect(true);
				mode = 103;
				mDisplayModeViews[1].setSelect(false);
				mInteractiveModeMotionView.setSelect(true);
				updateInteractiveMode(mInteractiveModeTouchView.isSelected(),
						true);
				mSphericalMediaPlayer.setProjectionMode(0);
				changeProjectionModeViews(0);
				if (!mIsVrFullScreen) {
					vrFullScreen();
				}
			}
		} else {
			// Reverse: /d/IMG_V3D.jpg loses the eight characters of _V3D.jpg and becomes
			// /d/IMG.jpg; an active VR selection is dropped back to 101.
			mFuncPopupWindow.setVr180Text(getString(R.string.pano_to_3d));
			text_stored = "_V3D.jpg";
			mFilePath = mFilePath.substring(0,
					mFilePath.length() - text_stored.length()) + ".jpg";
			if (mCurrentName != null) {
				mCurrentName = mCurrentName.substring(0,
						mCurrentName.length() - text_stored.length()) + ".jpg";
			}
			mDisplayModeViews[1].setVisibility(View.VISIBLE);
			mDisplayModeViews[2].setVisibility(View.GONE);

			if (mDisplayModeViews[1].isSelected()) {
				mDisplayModeViews[1].setSelect(false);
				exitVrFullScreen();
				mode = 101;
			}
		}
		// mode stays 101 unless VR180 was switched on. The same code is stored as the request
		// code, so initView can restore the selection.
		mSphericalMediaPlayer.setDisplayMode(mode);
		Config.getInstance().setRequestCode(mode);

		mIntentUri = Uri.parse("file://" + mFilePath);
		File newfile = new File(mFilePath);

		// change url to file
		if (!TextUtils.isEmpty(mFilePath)) {
			mVPaiPhotoView.setFile(newfile);
		}

		// The rename runs after the view has been given the new path; if the original file is
		// missing, only the names change.
		if (orgFile.exists()) {
			orgFile.renameTo(newfile);
		}
		VPaiApplication.showToast(R.string.transferred_pano_3D);
	}

	/**
	 * Turns a name like Pa_b_c_d_e_f-x.jpg into the HTML a/b/c<br/><small>d:e:f</small>. The .jpg
	 * and everything from the first '-' are cut, a leading P is dropped, and the rest is split on
	 * '_'. With fewer than six parts the cleaned name comes back as plain text, and null or empty
	 * input is returned unchanged.
	 */
	private String getPictureDate(String name) {
		if (name != null && !name.isEmpty()) {
			String strDateFormat = "%s/%s/%s<br/><small>%s:%s:%s</small>";
			String url = name;
			int fomatIndex = url.lastIndexOf(".jpg");
			if (fomatIndex > 0) {
				url = name.substring(0, fomatIndex);
			}

			int following = url.indexOf('-');
			if (following > 0) {
				url = url.substring(0, following);
			}

			int preceding = url.indexOf('P');
			if (preceding == 0) {
				name = url.substring(1);
			} else {
				name = url;
			}

			String[] dateStr = name.split("_");
			if (dateStr != null && dateStr.length >= 6) {
				name = String.format(strDateFormat, dateStr[0], dateStr[1], dateStr[2],
						dateStr[3], dateStr[4], dateStr[5]);
			}
		}
		return name;
	}

	/**
	 * 生命周期 start
	 */
	@Override
	protected void onResume() {
		Log.d(TAG, "onResume: ");
		super.onResume();
		// orientationController is resumed only outside VR full screen, where vrFullScreen has
		// already requested sensor landscape.
		if (!mIsVrFullScreen) {
			orientationController.onResume();
		}

		mVPaiPhotoView.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mVPaiPhotoView.onRestart();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause: ");
		super.onPause();
		orientationController.onPause();

		mVPaiPhotoView.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy: ");
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		mNotifyReceiver.unregister(this);
		orientationController.onDestroy();
		if (mDeleteRespone && mRemote) {
		}

		mVPaiPhotoView.onDestroy();

	}

	@Override
	public void onBackPressed() {
		// Back first leaves VR full screen. Otherwise it is ignored while a save is running and
		// refused with a toast while a decode is running.
		if (mIsVrFullScreen) {
			exitVrFullScreen();
		} else if (mSaveFinished) {
			if (!mIsImageFinished) {
				VPaiApplication.showToast(R.string.dealing_filter);
			} else {
				finish();
			}
		}
	}

	@SuppressWarnings("static-access")
	private void handleIntent(Intent intent) {
		// Precondition: the intent carries a data Uri with a scheme, since getScheme is called on
		// it below.
		mIntentUri = intent.getData();
		Log.i(TAG, "mIntentUri = " + mIntentUri);
		if (mIntentUri == null) {
		}
		FileInfo dataInfo = (FileInfo) intent.getSerializableExtra(KEY_FILE_INFO);

		// mFileInfo always gets type 1. It gets url and thumbnail only for remote photos, and path
		// only for file Uris.
		mFileInfo = new FileInfo();
		mFileInfo.fileType = 1;

		mRemoteCloud = intent.getBooleanExtra("cloud_gallery_key",
				false);
		isFromOtherPath = intent.getBooleanExtra("isFromOtherPath", false);

		mRemote = intent.getBooleanExtra(KEY_REMOTE, false);
		Log.d(TAG, "mRemote:" + mRemote + "...isFromOtherPath:"
				+ isFromOtherPath);
		if (mRemote) {
			mCurrentName = intent.getStringExtra(KEY_PHOTO_CURRENT);
			mActionbarTitle = mCurrentName;
			mUrl = intent.getStringExtra(KEY_URL_STRING);
			Log.d(TAG, "handleIntent=mUrl" + mUrl);
			mFileInfo.url = mUrl;
			if (dataInfo != null) {
				mFileInfo.thumbnailUrl = dataInfo.thumbnailUrl;
			}
		} else {
			mCurrentPath = intent.getStringExtra(KEY_PHOTO_PATH);
			mCurrentName = intent.getStringExtra(KEY_PHOTO_CURRENT);
			mActionbarTitle = mCurrentName;
		}
		if (mRemoteCloud) {
		}

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.US);
		// Only a file Uri yields a local path; other schemes leave mFilePath null.
		if (mIntentUri.getScheme().compareTo("file") == 0) {
			mFilePath = mIntentUri.getPath();
			mFileInfo.path = mFilePath;
		}

		mFileSize = intent.getLongExtra(KEY_FILE_SIZE, 0);
		mFileInfo.lsize = mFileSize;
		mFileInfo.name = mCurrentName;
		invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.photo_view_layout : {
				// A tap first closes any open panel. Only if none was open, and no popup or delete
				// dialog is showing, do the bars slide in or out.
				if (!toggleControlTopView(null)) {
					if (!getAnimDisabled()) {
						mBarAnimationTop.startToggle();
						mBarAnimationBottom.startToggle();
					}
				}
				break;
			}
			case R.id.save :
				// Save acts only while the filter bar is open and no animation is running.
				if (!bAnimating()) {
					if (mBarFilter.getVisibility() == View.VISIBLE) {
						save();
					}
				}
				break;
			case R.id.function :
				if (!bAnimating()) {
					// The function popup opens only when the filter bar is closed;
					// cancelBarTimeout(0) holds the bars until the popup's dismiss listener
					// restarts the timer.
					if (mBarFilter.getVisibility() != View.VISIBLE) {
						mFuncPopupWindow.showAsDropDown(mBarTop, 0, 0, 5);
						cancelBarTimeout(0);
					}

				}
				break;
			case R.id.back_text : {
				if (mIsVrFullScreen) {
					exitVrFullScreen();
				} else {
					if (!mIsImageFinished) {
						VPaiApplication.showToast(R.string.dealing_filter);
					} else {
						finish();
					}
				}
				break;
			}
			case R.id.id_share :
				// Only cloud photos share from here. With shareToOthers, media list type 2 selects
				// fromMode 1, which uses the share page URL when the server file name is known; in
				// every other case the file URL is shared.
				if (mRemoteCloud) {
					int fromMode = 0;
					List<FileInfo> items = new ArrayList<FileInfo>();
					items.add(mFileInfo);
					if (FeatureFlags.shareToOthers) {
						if (SocialShareUtil.getMediaListType(items) == 2) {
							fromMode = 1;
						}
						if (fromMode == 0) {
							mFileInfo.shareUrl = mFileInfo.url;
						} else if (fromMode == 1) {
							if (mFileInfo.serverFileName == null) {
								mFileInfo.shareUrl = mFileInfo.url;
							} else {
								mFileInfo.shareUrl = mFileInfo
										.getSharePageUrl();
							}
						}
						ShareUtil.shareOthers(this, fromMode, "", mFileInfo);
					} else {
						if (!Util.isNetworkAvailable(this)) {
							VPaiApplication.showToast(
									R.string.error_network_not_available);
						} else {
							ArrayList<FileInfo> items2 = (ArrayList<FileInfo>) items;
							SocialShareUtil.instance().share2VPaiActivity(this, items2,
									true);
						}
					}
				}
				break;
			case R.id.id_download :
				if (!bAnimating()) {
					if (mRemote) {
						long freeSize = Util
								.getAvailableSpace(Config.cameraDirectory);
						// Refuses when the download would leave less than 300000000 free. For
						// example, with 1000000000 free, any size above 700000000 is refused.
						if (mFileSize > (freeSize - 300000000)) {
							VPaiApplication.showToast(
									R.string.download_low_storage);
							return;
						}
						iDownload.startDownload(mFileInfo);
					} else {
						showShareWindow();
					}
				}
				break;
			case R.id.id_attach :
				if (!mRemote) {
					toggleControlTopView(null);
					cancelBarTimeout(0);
					mAttachPopupWindow.showAtLocation(mBarBottom, Gravity.BOTTOM,
							0, (int) getResources()
									.getDimension(R.dimen.player_bar_height));
				}
				break;
			case R.id.id_player_setting : {
				if (!bAnimating()) {
					toggleControlTopView(mBarPlayerMode);
				}
				break;
			}
			case R.id.id_player_filter : {
				if (!bAnimating()) {
					toggleControlTopView(mBarFilter);
				}
				break;
			}
			case R.id.id_delete : {
				if (!bAnimating()) {
					deleteCureentFile();
				}
				break;
			}
			case R.id.displaymode_panorama : {
				// Projection cycling is blocked while VR180 is selected, because VR180 forces
				// projection 0.
				if (!mDisplayModeViews[2].isSelected()) {
					if (FeatureFlags.useModeSwitcher) {
						mDisplayModeViews[0].setVisibility(View.INVISIBLE);
						mDisplayModeSwitcher.showSwitcher();
					} else {
						onClickMode();
					}
					Log.d(TAG, "onClick() show mode view ");
				}
				break;
			}
			case R.id.interactivemode_touch : {
				// Touch can be switched off only while motion is on, so at least one input always
				// stays active.
				if (!mInteractiveModeTouchView.isSelected()
						|| mInteractiveModeMotionView.isSelected()) {
					mInteractiveModeTouchView
							.setSelect(!mInteractiveModeTouchView.isSelected());
					updateInteractiveMode(mInteractiveModeTouchView.isSelected(),
							mInteractiveModeMotionView.isSelected());
				}
				break;
			}
			case R.id.interactivemode_motion : {
				switchGyroscope();
				break;
			}
			case R.id.displaymode_vr180 : {
				// Selecting VR180 clears VR, forces motion on and projection 0, and enters full
				// screen; deselecting exits it. Either way 103 or 101 goes to the player and is
				// stored as the request code.
				int display_mode;
				if (mDisplayModeViews[2].isSelected()) {
					mDisplayModeViews[2].setSelect(false);
					exitVrFullScreen();
					display_mode = 101;
				} else {
					mDisplayModeViews[2].setSelect(true);
					display_mode = 103;
					mDisplayModeViews[1].setSelect(false);
					mInteractiveModeMotionView.setSelect(true);
					updateInteractiveMode(mInteractiveModeTouchView.isSelected(),
							true);
					mSphericalMediaPlayer.setProjectionMode(0);
					changeProjectionModeViews(0);
					if (!mIsVrFullScreen) {
						vrFullScreen();
					}
				}
				mSphericalMediaPlayer.setDisplayMode(display_mode);
				Config.getInstance().setRequestCode(display_mode);
				break;
			}
			case R.id.displaymode_vr : {
				// Same as VR180 with code 102, except that the projection is left as it is.
				int display_mode;
				if (mDisplayModeViews[1].isSelected()) {
					mDisplayModeViews[1].setSelect(false);
					exitVrFullScreen();
					display_mode = 101;
				} else {
					mDisplayModeViews[1].setSelect(true);
					display_mode = 102;
					mDisplayModeViews[2].setSelect(false);
					mInteractiveModeMotionView.setSelect(true);
					updateInteractiveMode(mInteractiveModeTouchView.isSelected(),
							true);
					if (!mIsVrFullScreen) {
						vrFullScreen();
					}
				}
				mSphericalMediaPlayer.setDisplayMode(display_mode);
				Config.getInstance().setRequestCode(display_mode);
				break;
			}
			case R.id.share_to_facebook : {
				// Each share target passes a type to showPhotoShareWindow: 1, 2, 5, 3 or 4 in the
				// order below. 5 and 3 also need a cloud login, and 4 skips the network check.
				if (!Util.isNetworkAvailable(this)) {
					VPaiApplication
							.showToast(R.string.error_network_not_available);
				} else {
					showPhotoShareWindow(1);
				}
				break;
			}
			case R.id.share_to_youtube : {
				if (!Util.isNetworkAvailable(this)) {
					VPaiApplication
							.showToast(R.string.error_network_not_available);
				} else {
					showPhotoShareWindow(2);
				}
				break;
			}
			case R.id.share_to_weixin : {
				if (!Util.isNetworkAvailable(this)) {
					VPaiApplication
							.showToast(R.string.error_network_not_available);
				} else {
					CloudConfig.LoginUser user = CloudConfig.curUser();
					if (user == null || !user.isCloudLogin()) {
						VPaiApplication.showToast(R.string.msg_err_not_login_cloud);
					} else {
						showPhotoShareWindow(5);
					}
				}
				break;
			}
			case R.id.share_to_vpaicloud : {
				if (!Util.isNetworkAvailable(this)) {
					VPaiApplication
							.showToast(R.string.error_network_not_available);
				} else {
					CloudConfig.LoginUser user = CloudConfig.curUser();
					if (user != null && user.isCloudLogin()) {
						showPhotoShareWindow(3);
					} else {
						VPaiApplication.showToast(R.string.msg_err_not_login_cloud);
					}
				}
				break;
			}
			case R.id.share_to_others : {
				showPhotoShareWindow(4);
				break;
			}
		}
	}

	/**
	 * Captures with touch-only input and restores the touch and motion selection saved here when
	 * the capture finishes.
	 */
	private void screenShot() {
		final boolean touch_enable = mInteractiveModeTouchView.isSelected(), motion_enable = mInteractiveModeMotionView
				.isSelected();
		updateInteractiveMode(true, false);
		mFuncPopupWindow.dismiss();
		new CaptureImage(this, new CaptureImage.ICaptureListener() {

			@Override
			public void onCapturing() {
			}

			@Override
			public void captureFinished() {
				updateInteractiveMode(touch_enable, motion_enable);
			}

			@Override
			public void captureError() {
			}
		}).capture(mSphericalMediaPlayer);
	}

	/**
	 * Switching motion off is refused when touch is off, since nothing would remain, or when the
	 * player is in display mode 102, the VR mode. Switching it on is always allowed.
	 */
	private void switchGyroscope() {
		if ((mInteractiveModeMotionView.isSelected()
				&& !mInteractiveModeTouchView.isSelected())
				|| (mInteractiveModeMotionView.isSelected() && mSphericalMediaPlayer
						.getDisplayMode() == 102)) {
			return;
		}
		mInteractiveModeMotionView.setSelect(!mInteractiveModeMotionView.isSelected());
		updateInteractiveMode(mInteractiveModeTouchView.isSelected(),
				mInteractiveModeMotionView.isSelected());
	}

	/**
	 * Greys out Save until message 279 re-enables it, and asks the player to save to the intent
	 * path under the storage root; without a player nothing is saved.
	 */
	private void save() {
		mSave.setClickable(false);
		mSave.setTextColor(Color.GRAY);
		if (mSphericalMediaPlayer != null) {
			mSphericalMediaPlayer.save(mIntentUri.getPath(),
					"Original",
					Config.storageRootDirectory);
		}
	}

	/**
	 * Builds a fresh FileInfo from the local fields rather than using mFileInfo. Types 1, 3 and 5
	 * go to Facebook, cloud, and cloud with the last flag set. Any other type, including 2 and 4,
	 * passes the file Uri to sharePhoto2Others, and a URISyntaxException there is only printed.
	 */
	private void showPhotoShareWindow(int type) {
		FileInfo item = new FileInfo();
		item.fileType = 1;
		item.name = mCurrentName;
		item.lsize = mFileSize;
		item.path = mFilePath;
		item.isFromOtherPath = isFromOtherPath;
		File file = new File(item.getFullPath());
		if (type == 1) {
			List<FileInfo> items = new ArrayList<FileInfo>();
			items.add(item);
			SocialShareUtil.instance().sharePhoto2Facebook(this,
					items);
		} else if (type == 3) {
			List<FileInfo> items = new ArrayList<FileInfo>();
			items.add(item);
			SocialShareUtil.instance().share2VPaiCloud(this,
					items, false, false);
		} else if (type == 5) {
			List<FileInfo> items = new ArrayList<FileInfo>();
			items.add(item);
			SocialShareUtil.instance().share2VPaiCloud(this,
					items, false, true);
		} else {
			try {
				SocialShareUtil.instance().sharePhoto2Others(this,
						Uri.fromFile(file));
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		mSharePopupWindow.dismiss();
	}

	@Deprecated
	private void onDisplayModeSwitch(int mode) {
		switch (mode) {
			case 1 : {
				mSphericalMediaPlayer.setProjectionMode(0);
				changeProjectionModeViews(0);
				break;
			}
			case 2 : {
				mSphericalMediaPlayer.setProjectionMode(2);
				changeProjectionModeViews(2);
				break;
			}
			case 3 : {
				mSphericalMediaPlayer.setProjectionMode(1);
				changeProjectionModeViews(1);
				break;
			}
		}
	}

	/**
	 * Cycles the stored projection 0 to 1 to 2 and back to 0, resetting unknown values to 0, then
	 * applies it to the player, the button and Config.
	 */
	private void onClickMode() {
		int cur_mode = Config.getInstance().getPanoramaMode();
		switch (cur_mode) {
			case 0 : {
				cur_mode = 1;
				break;
			}
			case 1 : {
				cur_mode = 2;
				break;
			}
			case 2 : {
				cur_mode = 0;
				break;
			}
			default : {
				cur_mode = 0;
				break;
			}
		}
		mSphericalMediaPlayer.setProjectionMode(cur_mode);
		changeProjectionModeViews(cur_mode);
		mVPaiPhotoView.getMediaPlayer().setProjectionMode(cur_mode);
	}

	// 0: panorama, 1: asteroid, 2: crystal ball
	private void changeProjectionModeViews(int mode) {
		// Switcher indices differ from projection numbers: projection 2 is index 1 and projection
		// 1 is index 2. An unknown mode changes no view but is still stored in Config.
		if (mode == 0) {
			mDisplayModeViews[0].changeView(R.drawable.panorama_normal,
					R.drawable.panorama_selected,
					R.string.str_panorama);
			mDisplayModeSwitcher.setCurrentMode(0);
		} else if (mode == 2) {
			mDisplayModeViews[0].changeView(R.drawable.fisheye_normal,
					R.drawable.crystalball_ing, R.string.str_crystalball);
			mDisplayModeSwitcher.setCurrentMode(1);
		} else if (mode == 1) {
			mDisplayModeViews[0].changeView(R.drawable.asteroid_normal,
					R.drawable.asteroid_selected,
					R.string.str_asteroid);
			mDisplayModeSwitcher.setCurrentMode(2);
		}
		Config.getInstance().setPanoramaMode(mode);
	}

	/**
	 * Maps the flags to 3 for both, 2 for touch and 1 for motion, and commits the result so
	 * initView restores it. When both are false, the player and Config are left unchanged, yet 3
	 * is stored.
	 */
	private void updateInteractiveMode(boolean touch_enable,
			boolean motion_enable) {
		int mode = 3;
		if (touch_enable && motion_enable) {
			mode = 3;
			mSphericalMediaPlayer.setInteractiveMode(3);
			Config.getInstance().setDisplayMode(3);
		} else if (touch_enable) {
			mode = 2;
			mSphericalMediaPlayer.setInteractiveMode(2);
			Config.getInstance().setDisplayMode(2);
		} else if (motion_enable) {
			mode = 1;
			mSphericalMediaPlayer.setInteractiveMode(1);
			Config.getInstance().setDisplayMode(1);
		}
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(PLAYER_INTERACTIVE_MODE, mode);
		edit.commit();
	}

	@Override
	public void showSphericalMediaPlayerMode(int mode) {
		changeProjectionModeViews(mode);
		if (mDisplayModeSwitcher != null) {
			mDisplayModeSwitcher.closePopup();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + ", " + resultCode);
		// Forwards every result to the Facebook callback manager so share outcomes reach
		// mFacebookCallback.
		mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(View view, int position) {
		Config.getInstance().setViewMode(position);
		String filePath = getLoadPath();
		mVPaiPhotoView.reload(filePath, false);
	}

	/**
	 * Example: /d/a_V3D.jpg checks /d/a.jpg.original. If that file exists it is returned;
	 * otherwise mFilePath itself is returned, not the stripped name.
	 */
	private String getLoadPath() {
		String filePath = mFilePath;
		if (Config.getInstance().isV3DFile(filePath)) {
			filePath = filePath.substring(0, filePath.length() - 8) + ".jpg";
		}

		String filePathOriginal = filePath + ".original";
		File fileOriginal = new File(filePathOriginal);
		return fileOriginal.exists() ? filePathOriginal : mFilePath;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The beauty grid sets the level instead of the mode, then reloads the same way.
		Config.getInstance().setViewLevel(position);
		String filePath = getLoadPath();
		mVPaiPhotoView.reload(filePath, false);
	}

	public void exitVrFullScreen() {
		// cancelBarTimeout(0) must run before mIsVrFullScreen is cleared, because it acts only in
		// full screen; after the flag is cleared, the timer call inside toggleControlTopView does
		// nothing. An active VR or VR180 selection falls back to 101.
		mBarAnimationTop.cancel();
		mBarAnimationBottom.cancel();
		cancelBarTimeout(0);
		mIsVrFullScreen = false;
		orientationController.exitVR();
		Config.getInstance().applyOrientation(this);
		toggleControlTopView(null);
		mBarBottom.setVisibility(View.VISIBLE);
		mBarTop.setVisibility(View.VISIBLE);
		if (mDisplayModeViews[1].isSelected()
				|| mDisplayModeViews[2].isSelected()) {
			mDisplayModeViews[1].setSelect(false);
			mDisplayModeViews[2].setSelect(false);
			mSphericalMediaPlayer.setDisplayMode(101);
			Config.getInstance().setRequestCode(101);
		}
	}

	private void vrFullScreen() {
		// The flag is set first, so that cancelBarTimeout schedules the hide for 1500 ms later.
		mIsVrFullScreen = true;
		orientationController.enterVR();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		toggleControlTopView(null);
		cancelBarTimeout(PLAY_CTRL_TIMEOUT / 2);
	}

	/**
	 * Acts only in VR full screen. It removes any pending hide and, for a positive delay,
	 * schedules a new one; 0 just holds the bars.
	 */
	private void cancelBarTimeout(int delay_time) {
		if (mIsVrFullScreen) {
			mHandler.removeMessages(MSG_TOPBOTTOMBAR_OUT);
			if (delay_time > 0) {
				mHandler.sendEmptyMessageDelayed(MSG_TOPBOTTOMBAR_OUT,
						delay_time);
			}
		}
	}

	/**
	 * Returns whether the given panel was visible before, or for null whether either was. Opening
	 * one panel closes the other and holds the bars; closing it restarts the 3000 ms timer, and
	 * null closes both.
	 */
	private boolean toggleControlTopView(View view) {
		boolean prevVis = false;
		if (view == mBarPlayerMode) {
			if (mBarPlayerMode.getVisibility() == View.VISIBLE) {
				showPlayerModeView(View.INVISIBLE);
				prevVis = true;
			} else {
				showFilterView(View.INVISIBLE);
				showPlayerModeView(View.VISIBLE);
			}
			cancelBarTimeout(prevVis ? PLAY_CTRL_TIMEOUT : 0);
		} else if (view == mBarFilter) {
			if (mBarFilter.getVisibility() == View.VISIBLE) {
				showFilterView(View.INVISIBLE);
				prevVis = true;
			} else {
				showPlayerModeView(View.INVISIBLE);
				showFilterView(View.VISIBLE);
			}
			cancelBarTimeout(prevVis ? PLAY_CTRL_TIMEOUT : 0);
		} else {
			prevVis = (mBarPlayerMode.getVisibility() == View.VISIBLE)
					|| (mBarFilter.getVisibility() == View.VISIBLE);
			cancelBarTimeout(PLAY_CTRL_TIMEOUT);
			showPlayerModeView(View.INVISIBLE);
			showFilterView(View.INVISIBLE);
		}
		return prevVis;
	}

	private void showPlayerModeView(int visibility) {
		// Hiding also closes the switcher popup, so it never stays open over a faded bar.
		if (visibility == View.VISIBLE) {
			mFadeInAnimationMode.start(mBarPlayerMode);
		} else {
			mDisplayModeSwitcher.closePopup();
			mFadeOutAnimationMode.start(mBarPlayerMode);
		}
	}

	private void showFilterView(int visibility) {
		// While the filter bar is open, Save replaces the function button for local photos;
		// closing the bar restores the function button.
		if (visibility == View.VISIBLE) {
			mFadeInAnimationFilter.start(mBarFilter);

			mSave.setText(getString(R.string.save_button));
			if (!mRemote) {
				mSave.setVisibility(View.VISIBLE);
				mFunc.setVisibility(View.INVISIBLE);
			}

		} else {
			mFadeOutAnimationFilter.start(mBarFilter);

			mSave.setVisibility(View.INVISIBLE);
			mFunc.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * @return true if any animation is running, false otherwise
	 */
	private boolean bAnimating() {
		return mBarAnimationTop.bAnimating()
				|| mBarAnimationBottom.bAnimating()
				|| mFadeInAnimationFilter.bAnimating()
				|| mFadeInAnimationMode.bAnimating()
				|| mFadeOutAnimationFilter.bAnimating()
				|| mFadeOutAnimationMode.bAnimating();
	}

	/**
	 * @return true if a panel, popup window or the delete dialog is showing,
	 *         false otherwise
	 */
	private boolean getAnimDisabled() {
		// && binds tighter than ||, so the delete dialog counts only when it exists and is
		// showing.
		return mBarPlayerMode.getVisibility() == View.VISIBLE
				|| mBarFilter.getVisibility() == View.VISIBLE
				|| mFuncPopupWindow.isShowing()
				|| mSharePopupWindow.isShowing() || mDeleteDialog != null
						&& mDeleteDialog.isShowing();
	}

	/**
	 * show share window
	 */
	public void showShareWindow() {
		// Closes the panels and holds the bars until the popup's dismiss listener restarts the
		// timer. Cloud photos use item mode 6, others 2.
		toggleControlTopView(null);
		cancelBarTimeout(0);

		int mode = 2;
		if (mRemoteCloud) {
			mode = 6;
		}
		mSharePopupWindow.showShareItem(mode, false);
		mSharePopupWindow.showAtLocation(mBarBottom, Gravity.BOTTOM,
				0, (int) getResources().getDimension(R.dimen.player_bar_height));
	}

	private void deleteCureentFile() {
		// A second tap while the dialog is showing does nothing.
		if (mDeleteDialog == null || !mDeleteDialog.isShowing()) {
			cancelBarTimeout(0);
			VPaiDialog.Builder builder = new VPaiDialog.Builder(mContext);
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
									// Cloud deletes go to CloudService. Remote deletes wait for
									// the device reply or the 20000 ms timeout. Local deletes run
									// at once and return result -1, RESULT_OK, with the FileInfo
									// under delete_file.
									if (mRemoteCloud) {
										CloudService.startDeleteFile(
												PhotoActivity.this,
												mFileInfo);
									} else if (mRemote) {
										mDeleteRespone = false;
										deleteRemoteFile();
									} else {
										String fileName = mIntentUri.getPath();
										File deleteFile = new File(fileName);
										if (deleteLocalFile(deleteFile)) {
											VPaiApplication.showToast(
													R.string.tip_delete_success);
											mProgressBar.setVisibility(
													View.INVISIBLE);
											Intent intent = getIntent();
											intent.putExtra("delete_file",
													mFileInfo);
											setResult(-1, intent);
											finish();
										} else {
											mProgressBar.setVisibility(
													View.INVISIBLE);
											VPaiApplication.showToast(
													R.string.tip_delete_fail);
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

			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					cancelBarTimeout(PLAY_CTRL_TIMEOUT);
				}
			});

			mDeleteDialog = builder.create();
			mDeleteDialog.show();
		}
	}

	/**
	 * Deletes the photo and also the "<name>.original" backup that a filter save wrote beside it
	 * (for a _V3D file, beside its plain name), along with the filter record stored for that
	 * backup. A file that does not exist counts as deleted, and any exception reports failure.
	 */
	private boolean deleteLocalFile(File deleteFile) {
		boolean deleted = true;
		try {
			if (deleteFile.exists()) {
				/**
				 * Delete filter file
				 */
				String path = deleteFile.getAbsolutePath();
				// Example: /d/a_V3D.jpg maps to /d/a.jpg.original. Its filter record is deleted
				// only when the query's first id is not -1.
				if (Config.getInstance().isV3DFile(path)) {
					path = path.substring(0, path.length() - 8) + ".jpg";
				}
				path = path + ".original";

				FilterData filterData = FilterData
						.getInstance(mContext, Config.storageRootDirectory);
				List<Integer> filterIds = filterData.query(path);

				if (filterIds.size() > 0 && filterIds.get(0) != -1) {
					filterData.delete(path);
				}

				File f = new File(path);
				if (f.exists()) {
					f.delete();
				}

				// The result depends only on deleting the photo itself, not on the backup or the
				// filter record.
				deleted = deleteFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			deleted = false;
		}
		return deleted;
	}

	private void deleteRemoteFile() {
		// Requests deletion by name and arms a 20000 ms timeout, replacing any earlier one.
		// Without a control connection it fails at once and clears the pending flag.
		if (mCurDevice != null && mCurDevice.isCtrlConnect()) {
			mCurDevice.requestDeleteRemoteFile(mCurrentName, this);
			mHandler.removeMessages(MSG_DELETE_FILE_FINISH_TIMEOUT);
			mHandler.sendEmptyMessageDelayed(MSG_DELETE_FILE_FINISH_TIMEOUT, 20000);
		} else {
			mProgressBar.setVisibility(View.INVISIBLE);
			VPaiApplication.showToast(R.string.tip_delete_fail);
			mDeleteRespone = true;
		}

	}

	/**
	 * Any non-null PublicEvent closes the activity, delivered on the main thread.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void EventOnPublicEvent(PublicEvent pe) {
		if (pe != null)
			finish();
	}
}
