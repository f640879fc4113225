/*
 * Shows one video, either a local file, a remote or cloud file, or a community post's attachment,
 * in a spherical player with its control bars, panels, share, download and delete actions. The
 * host calls setActivity and setBarViews, then setFileInfo or setPost, which inflates the layout
 * and runs initPlayer before initViews, because the views wire up to the spherical player and read
 * the file fields. A VrMediaPlayer decodes into a surface that the SphericalMediaPlayer hands over
 * once it is ready, and that is when playback first starts. Progress ticks, buffering state,
 * control auto-hide and delete results all go through messages on uiHandler. Viewing choices
 * (filter mode and level, projection, interaction mode, request code) are shared through the
 * Config singleton, and the interaction mode is also saved in shared preferences.
 */
package com.privaria.vpaiphoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvevan.vpai.R;
import com.pelvevan.vpaicloud.community.request.StereoProcessReq;
import com.pelvevan.vpaicloud.community.respond.Post;
import com.pelvevan.vpaicloud.storage.CloudStorage;
import com.pelvevan.vpailib.vpaiinterface.IGestureListener;
import com.pelvevan.vpailib.vpaiinterface.IOnPrepareMediaCallback;
import com.pelvevan.vpailib.vpaiinterface.SphericalMediaPlayer;
import com.privaria.Config;
import com.privaria.FeatureFlags;
import com.privaria.VPaiApplication;
import com.privaria.VrPlayer.VrMediaPlayer;
import com.privaria.event.ActivityEventManager;
import com.privaria.camera.FilterPickView;
import com.privaria.camera.RemoteCameraConnectManager;
import com.privaria.camera.adapter.BeautyAdapter;
import com.privaria.camera.adapter.FilterAdapter;
import com.privaria.camera.animation.BarAnimation;
import com.privaria.camera.animation.FadeAnimation;
import com.privaria.cloud.CloudConfig;
import com.privaria.cloud.CloudService;
import com.privaria.community.views.ProgressWheel;
import com.privaria.community.views.popup.FuncPopupWindow;
import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;
import com.privaria.gallery.EditVideoActivity;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.GalleryUtil;
import com.privaria.gallery.OrientationController;
import com.privaria.gallery.SharePopupWindow;
import com.privaria.gallery.SquareProgressBar;
import com.privaria.util.CaptureImage;
import com.privaria.util.DownloadTask;
import com.privaria.util.HttpDownloadManager;
import com.privaria.util.SocialShareUtil;
import com.privaria.util.Util;
import com.privaria.vpaiphoto.VPaiPhotoView.LoadStatus;
import com.privaria.vpaiphoto.VPaiPhotoView.PlayerModeListener;
import com.privaria.widget.DisplayModeSwitcher;
import com.privaria.widget.HorizontalImageText;
import com.privaria.widget.VPaiDialog;

import java.io.File;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the player, seek bar, click, gesture and device-message listener interfaces so that
 * it can register itself on each of those sources instead of using separate listener objects.
 */
public class VPaiVideoView extends RelativeLayout implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        IGestureListener,
        DeviceMessage.DeviceMessageCallback {
    private static final String TAG = "VPaiVideoView";

    /**
     * Message codes handled by uiHandler. They must stay distinct because handler calls such as
     * removeMessages select pending messages by these values.
     */
    private static final int UPDATE_PROGRESS = 272;
    private static final int MSG_DURATION_UPDATE = 273;
    private static final int MSG_DELETE_FAIL = 276;
    private static final int MSG_DELETE_ACTIVE = 277;
    private static final int MSG_SHRINK = 278;
    private static final int MSG_BUFFERING = 279;

    /**
     * Delay in milliseconds before the bars auto-hide. scheduleHideControls only acts on it in VR
     * mode.
     */
    private static final int HIDE_CONTROLS_DELAY = 6000;

    private View topBar;
    private View systemBar;

    protected View controlsBar;
    private TextView durationText;
    private TextView timeText;
    private SeekBar progressSeekBar;

    private ImageView playButton;
    private ImageView downloadButton;
    private ImageView deleteButton;
    private ImageView shareButton;
    private View reloadView;

    private RelativeLayout beautyPicker;
    private ProgressBar progressBar;
    private AlertDialog deleteDialog;

    protected View playerModeView;
    protected View pickerBackView;

    protected ImageView settingButton;
    protected ImageView filterSettingButton;
    protected DisplayModeSwitcher displayModeSwitcher;

    private HorizontalImageText interactiveTouchItem;
    private HorizontalImageText interactiveMotionItem;

    private FilterPickView filterPickView;
    private FilterAdapter filterAdapter;
    private BeautyAdapter beautyAdapter;
    private GridView beautyGrid;

    private Activity activity;
    private View rootView;
    /**
     * True when the video URI scheme is not "file". It changes the download button, the buffering
     * display and which delete path is used.
     */
    private boolean isRemote = false;
    /**
     * True for cloud files and posts. It enables the loading wheel, the share button, cloud
     * deletion and the stereo transfer request.
     */
    private boolean isCloud = false;
    /**
     * Set only by setPost. initViews then hides the top bar and the system bar.
     */
    private boolean isFromPost = false;
    public boolean vrMode = false;
    /**
     * Name of the remote or post file. deleteRemoteFile sends it to the device; localFileName is
     * used for local files and for sharing.
     */
    private String fileName;
    private String localFileName;
    /**
     * Holds HTML once the setters finish: the time part after the first space is wrapped in a
     * small tag on its own line, and initViews renders it with Html.fromHtml.
     */
    private String displayDate = "";
    private long fileSize = 0;
    /**
     * Highest loading percentage shown in percentText for the current buffering episode. The
     * buffering handler reads and resets it.
     */
    private int bufferProgress = 0;
    /**
     * Seek bar position recorded at the last buffering decision. The next MSG_BUFFERING compares
     * against it to tell whether playback has moved.
     */
    private int lastPlayProgress = 0;
    /**
     * 1 when updateProgress2 found less than 500 ms left, otherwise 0. Play, pause and the play
     * icon rewind or show "play" instead of pausing while it is 1.
     */
    private int nearEnd = 0;
    /**
     * Set once onPrepared runs. Until then buffering callbacks are dropped and the end-of-playback
     * handling in updateProgress2 is skipped.
     */
    private boolean prepared = false;

    private FadeAnimation systemBarFadeIn;
    private FadeAnimation systemBarFadeOut;
    private FadeAnimation topBarFadeIn;
    private FadeAnimation topBarFadeOut;
    private SquareProgressBar downloadProgressBar;
    private TextView downloadProgressText;
    private SharePopupWindow sharePopup;
    private Uri videoUri;
    /**
     * Both setters set this to false. When true, the spherical player and VrMediaPlayer calls are
     * skipped and the panorama controls are hidden.
     */
    private boolean sphericalDisabled;

    private VrMediaPlayer vrPlayer;
    private SphericalMediaPlayer sphericalPlayer;
    /**
     * Decoder output surface taken from the spherical player in onPrepareMedia. startVideo
     * reattaches it when it is already known.
     */
    private Surface decodeSurface = null;
    private PlayerModeListener projectModeListener;

    private BarAnimation controlsBarAnimation;
    private BarAnimation topBarAnimation;
    private BarAnimation bottomBarAnimation;

    /**
     * Slot 0 is the projection item, slot 1 the VR item (request code 102) and slot 2 the VR180
     * item (request code 103). Only one of slots 1 and 2 is made visible at a time.
     */
    private HorizontalImageText[] displayModeItems = new HorizontalImageText[3];

    private FileInfo fileInfo;
    private ActivityEventManager fileOperationManager = new ActivityEventManager();
    private OrientationController orientationController = new OrientationController();

    /**
     * False only while a request to delete a remote file is pending. MSG_DELETE_ACTIVE sets it
     * back so that a later timeout message is ignored.
     */
    private boolean deleteFinished = true;
    private ImageView functionButton;
    private FuncPopupWindow functionPopup;

    /**
     * Public loading state: STATUS_LOAD while the wheel spins, STATUS_OK when loaded, STATUS_FAIL
     * after a load, login or transfer error.
     */
    public LoadStatus loadStatus = LoadStatus.STATUS_LOAD;
    private ProgressWheel progressWheel;
    private TextView percentText;

    public VPaiVideoView(Context context) {
        super(context);
    }

    public VPaiVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VPaiVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Parses a device reply. Only a "deletefiles" action is forwarded, with its ret code in arg1,
     * as MSG_DELETE_ACTIVE, so the view changes run in uiHandler rather than in this callback.
     */
    @Override
    public void onMessageResult(final String result) {
        DeviceMessage.DeviceMessageResult curResult = DeviceMessage.parse(result);
        if (curResult != null) {
            if (curResult.action.equals("deletefiles")) {
                Log.d(TAG, "onDeleteFileResponse() ret=" + curResult.ret);
                Message msg = new Message();
                msg.what = MSG_DELETE_ACTIVE;
                msg.arg1 = curResult.ret;
                uiHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Entry point for files. A null info does nothing at all: no layout is inflated and nothing is
     * initialised. The URI comes from info.url for cloud files or when fromfileinfo is set, and
     * otherwise from the local full path. It must run before any method that touches the views or
     * players.
     */
    public void setFileInfo(FileInfo info, boolean isCloudFile, boolean fromfileinfo) {
        if (info != null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.vpai_video_view, this);
            fileOperationManager.init(getContext());
            fileOperationManager.setCallback(new ActivityEventManager.Callback() {

                @Override
                public void run(Object... msg) {
                    // Result from the file operation manager: status 0 closes the activity, shows
                    // success and broadcasts the file name; status 2 hides the spinner and shows
                    // failure; any other value is ignored.
                    if ((Integer) msg[0] == 0) {
                        finishActivity();
                        VPaiApplication.showToast(R.string.tip_delete_success);
                        ActivityEventManager.sendResult(getContext(), 0, fileInfo.name);
                    } else if ((Integer) msg[0] == 2) {
                        progressBar.setVisibility(INVISIBLE);
                        VPaiApplication.showToast(R.string.tip_delete_fail);
                    }
                }

            });
            if (isCloudFile) {
                videoUri = Uri.parse(info.url);
            } else if (fromfileinfo) {
                videoUri = Uri.parse(info.url);
            } else {
                String path = info.getFullPath();
                videoUri = Uri.fromFile(new File(path));
            }
            Log.i(TAG, "mIntentUri = " + videoUri);
            if (videoUri == null) {
                finishActivity();
                return;
            }
            fileInfo = info;
            Log.d(TAG, "fileinfo:" + info.toString());
            isCloud = isCloudFile;
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
            sphericalDisabled = false;
            // The "file" scheme marks a local video. Any other scheme is treated as remote, and
            // the rest of the setup (download, buffering, delete) depends on isRemote.
            if (videoUri.getScheme().compareTo("file") == 0) {
                isRemote = false;
                // The decoded URI path is the plain filesystem path.
                String pathstr = videoUri.getPath();
                File file = new File(pathstr);
                localFileName = file.getName();
                // Tries to read the date from the file name first. If that yields null, it falls
                // back to the modification time formatted as yyyy/MM/dd HH:mm.
                displayDate = GalleryUtil.name2DateString(file.getName());
                if (displayDate == null) {
                    displayDate = fmt.format(new Date(info.modifytime));
                }
                fileSize = info.lsize;
                // Rewrites the shared FileInfo so that name and path describe the decoded local
                // file. shareFile and toggleVr180Mode read fileInfo.path later.
                fileInfo.name = localFileName;
                fileInfo.path = pathstr;
            } else {
                isRemote = true;
                fileName = info.name;
                displayDate = GalleryUtil.name2DateString(fileName);
                if (displayDate == null) {
                    long time = info.modifytime;
                    if (time > 0) {
                        displayDate = fmt.format(new Date(time));
                    } else if (fileName != null) {
                        displayDate = fileName;
                    }
                }
                fileInfo.url = videoUri.toString();
                fileInfo.name = fileName;
            }
            // For a date text of the form "day time", the part before the first space stays on the
            // first line and the part after becomes small text below it. Text without a space is
            // left as it is.
            String ds[] = displayDate.split(" ");
            if (ds.length > 1) {
                displayDate = ds[0] + "<br/><small>" + ds[1] + "</small>";
            }
            // This overrides the size set in the local branch, so fileSize always ends up as
            // info.lsize, which the storage check before a download uses.
            fileSize = fileInfo.lsize;
            // Order matters: initPlayer creates sphericalPlayer, which initViews configures, and
            // initViews creates functionPopup, which the lines below use.
            resetState();
            initPlayer();
            initViews();
            // The transfer item stays visible only when 3D is supported and the file is a cloud
            // file that is not already a 3D video. It is hidden in every other case.
            if (Config.getInstance().isSupport3D()) {
                if (!isCloudFile || fileInfo.is3DVideo()) {
                    functionPopup.hideTransferItem();
                }
            } else {
                functionPopup.hideTransferItem();
            }
            // Fallback without the spherical player: the panorama view and the download button are
            // hidden. Playback only starts here when the request code is 102, from the full path
            // for remote files and from fileInfo.path otherwise.
            if (sphericalDisabled) {
                functionPopup.hideTransferItem();
                rootView.findViewById(R.id.vpai_video_spherical_media_player).setVisibility(GONE);
                setDisplayModeUi(4);
                rootView.findViewById(R.id.vpai_video_id_download).setVisibility(GONE);
                int requestcode = Config.getInstance().getRequestCode();
                boolean isVrMode = (requestcode == 102);
                if (videoUri != null && isVrMode) {
                    if (isRemote) {
                        startVideo(Uri.parse(fileInfo.getFullPath()));
                    } else {
                        startVideo(Uri.parse(fileInfo.path));
                    }
                }
            } else {
                sphericalPlayer.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Entry point for community posts. Like setFileInfo it inflates the layout and sets everything
     * up, but the data comes from the post's first attachment. A null post does nothing.
     */
    public void setPost(Post post){
        if(post!= null){
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.vpai_video_view, this);
            fileOperationManager.init(getContext());
            fileOperationManager.setCallback(new ActivityEventManager.Callback() {

                @Override
                public void run(Object... msg) {
                    if ((Integer) msg[0] == 0) {
                        finishActivity();
                        VPaiApplication.showToast(R.string.tip_delete_success);
                        ActivityEventManager.sendResult(getContext(), 0, fileInfo.name);
                    } else if ((Integer) msg[0] == 2) {
                        progressBar.setVisibility(INVISIBLE);
                        VPaiApplication.showToast(R.string.tip_delete_fail);
                    }
                }

            });
            // Only the first attachment is used. Its URL becomes the stream and its size becomes
            // fileSize.
            videoUri = Uri.parse(post.atts[0].url);
            Log.i(TAG, "mIntentUri = " + videoUri);
            if (videoUri == null) {
                finishActivity();
                return;
            }
            fileInfo = new FileInfo();
            isCloud = true;
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
            sphericalDisabled = false;
            isRemote = true;
            isFromPost =  true;
            Date date = new Date();
            // Builds a name from the current time, "V" plus yyyy_MM_dd_HH_mm_ss plus ".mp4", so
            // that name2DateString can derive the display date from it.
            SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            fileName = "V"+format.format(date)+".mp4";
            displayDate = GalleryUtil.name2DateString(fileName);
            if (displayDate == null) {
                // Appending "000" to createtime's text multiplies it by 1000 before parsing. A
                // createtime of 1500 becomes 1500000 and is then used as milliseconds.
                long time = Long.valueOf(post.createtime+"000");
                if (time > 0) {
                    displayDate = fmt.format(new Date(time));
                } else if (fileName != null) {
                    displayDate = fileName;
                }
            }
            fileInfo.url = videoUri.toString();
            fileInfo.name = fileName;
            String ds[] = displayDate.split(" ");
            if (ds.length > 1) {
                displayDate = ds[0] + "<br/><small>" + ds[1] + "</small>";
            }
            fileSize = post.atts[0].size;
            Log.d(TAG, "fileinfo:" + fileInfo.toString());
            resetState();
            initPlayer();
            initViews();
            //disable panorama, use original mode instead.
            if (sphericalDisabled) {
                rootView.findViewById(R.id.vpai_video_spherical_media_player).setVisibility(GONE);
                setDisplayModeUi(4);
                rootView.findViewById(R.id.vpai_video_id_download).setVisibility(GONE);
                int requestcode = Config.getInstance().getRequestCode();
                boolean isVrMode = (requestcode == 102);
                if (videoUri != null && isVrMode) {
                    if (isRemote) {
                        startVideo(Uri.parse(fileInfo.getFullPath()));
                    } else {
                        startVideo(Uri.parse(fileInfo.path));
                    }
                }
            } else {
                sphericalPlayer.setVisibility(VISIBLE);
                // Posts always start in projection 0, whatever panorama mode Config held before.
                setDisplayModeUi(0);
            }
        }
    }

    private void resetState(){

    }

    /**
     * Lets the host supply its own top and system bars. Their animations are rebuilt, and the
     * controls bar margin is adjusted if the controls bar already exists.
     */
    public void setBarViews(View bar, View view) {
        topBar = bar;
        systemBar = view;
        topBarAnimation = new BarAnimation(topBar, R.anim.bar_top_in, R.anim.bar_top_out);
        bottomBarAnimation = new BarAnimation(systemBar, R.anim.bar_bottom_in, R.anim.bar_bottom_out);
        updateBarMargin();
    }

    /**
     * Lifts the controls bar above a system bar supplied from outside. It does nothing before
     * initViews, without a system bar, or when the system bar is this view's own bar.
     */
    private void updateBarMargin() {
        if (controlsBar == null || systemBar == null || systemBar.getId() == R.id.vpai_video_id_player_system_bar)
            return;

        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenWidth = display.getWidth();
        systemBar.measure(MeasureSpec.makeMeasureSpec(screenWidth,
                        MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The bottom margin is the system bar's measured height, measured at most at screen width,
        // minus player_bar_height. A 200-pixel bar with a 120-pixel dimension gives a margin of
        // 80.
        int newBottom = (int) (systemBar.getMeasuredHeight() - getContext()
                .getResources().getDimension(R.dimen.player_bar_height));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) controlsBar
                .getLayoutParams();
        params.bottomMargin = newBottom;
        controlsBar.setLayoutParams(params);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateBarMargin();
    }

    /**
     * Looks up and wires every child view, resets the filter choice in Config, restores the
     * interaction mode from preferences and builds the function popup. It expects rootView,
     * fileInfo, the flags and sphericalPlayer to be set already.
     */
    private void initViews() {
        boolean bKeepScreenOn = true;
        setKeepScreenOn(bKeepScreenOn);

        TextView fileTitleView = (TextView) rootView.findViewById(R.id.vpai_video_file_title);
        fileTitleView.setText(Html.fromHtml(displayDate));
        rootView.findViewById(R.id.vpai_video_back_text).setOnClickListener(this);

        /* player top bar */
        topBar = rootView.findViewById(R.id.vpai_video_video_title_layout);
        // The bars consume touches so that taps on them do not reach the player's gesture handling
        // and toggle the controls.
        topBar.setOnTouchListener(VPaiApplication.touchBlocker);
        systemBar = rootView.findViewById(R.id.vpai_video_id_player_system_bar);
        systemBar.setOnTouchListener(VPaiApplication.touchBlocker);

        topBarAnimation = new BarAnimation(topBar, R.anim.bar_top_in, R.anim.bar_top_out);
        bottomBarAnimation = new BarAnimation(systemBar, R.anim.bar_bottom_in, R.anim.bar_bottom_out);

        topBarFadeIn = new FadeAnimation(0, 1);
        topBarFadeIn.setDuration(300);
        topBarFadeOut = new FadeAnimation(1, 0);
        topBarFadeOut.setDuration(300);

        systemBarFadeIn = new FadeAnimation(0, 1);
        systemBarFadeIn.setDuration(300);
        systemBarFadeOut = new FadeAnimation(1, 0);
        systemBarFadeOut.setDuration(300);

        playerModeView = rootView.findViewById(R.id.player_mode_view);

        reloadView = rootView.findViewById(R.id.vpai_video_view_reload);
        // Reload restarts playback from videoUri, or from the file path when the URI is null, and
        // hides itself first.
        reloadView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                reloadView.setVisibility(INVISIBLE);
                if (videoUri != null) {
                    startVideo(videoUri);
                } else if (isRemote) {
                    startVideo(Uri.parse(fileInfo.getFullPath()));
                } else {
                    startVideo(Uri.parse(fileInfo.path));
                }
            }
        });
        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        percentText = (TextView) findViewById(R.id.percent_tv);
        // Cloud videos start in the loading state with the wheel and "0%" visible. Other videos
        // start as loaded with both hidden.
        progressWheel.setVisibility(isCloud ? View.VISIBLE : View.INVISIBLE);
        this.loadStatus = isCloud ? LoadStatus.STATUS_LOAD : LoadStatus.STATUS_OK;
        percentText.setText("0%");
        if (isCloud) {
            percentText.setVisibility(View.VISIBLE);
        } else {
            percentText.setVisibility(View.INVISIBLE);
        }
        // The filter mode and beauty level in Config go back to 0 each time a video is opened, and
        // the pickers below show that choice.
        Config.getInstance().setViewMode(0);
        Config.getInstance().setViewLevel(0);
        pickerBackView = rootView.findViewById(R.id.picker_back);
        filterPickView = (FilterPickView) rootView.findViewById(R.id.picker_view);
        filterPickView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        filterAdapter = new FilterAdapter(filterPickView, getContext(), this);
        filterPickView.setAdapter(filterAdapter);
        filterAdapter.remove(1);
        filterAdapter.setOnItemClickListener(new FilterAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, final int position) {
                // the beauty levels are only offered for the third filter mode
                if (position + 1 == 3) {
                    beautyPicker.setVisibility(View.VISIBLE);
                } else {
                    beautyPicker.setVisibility(View.GONE);
                }
                // The chosen mode is stored in Config first. Both adapters then read it back
                // together with the current level, so the two pickers stay in step.
                Config.getInstance().setViewMode(position);
                filterAdapter.setSelected(Config.getInstance().getViewMode(), Config.getInstance().getViewLevel());
                beautyAdapter.onSelect(Config.getInstance().getViewLevel());
            }
        });
        beautyPicker = (RelativeLayout) rootView.findViewById(R.id.beauty_picker);
        beautyGrid = (GridView) rootView.findViewById(R.id.beauty_view);
        beautyAdapter = new BeautyAdapter(getContext());
        beautyGrid.setAdapter(beautyAdapter);
        beautyGrid.setNumColumns(5);
        beautyGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A beauty level is the grid cell index and is combined with the current filter
                // mode for the highlight.
                Config.getInstance().setViewLevel(position);
                filterAdapter.setSelected(Config.getInstance().getViewMode(), Config.getInstance().getViewLevel());
                beautyAdapter.onSelect(Config.getInstance().getViewLevel());
            }
        });

        filterSettingButton = (ImageView) rootView.findViewById(R.id.vpai_video_id_filter_setting);
        filterSettingButton.setOnClickListener(this);
        // Remote videos get no filter button.
        if (isRemote) {
            filterSettingButton.setVisibility(View.GONE);
        }
        // Posts hide the top bar and the system bar.
        if (isFromPost) {
            systemBar.setVisibility(INVISIBLE);
            topBar.setVisibility(GONE);
        }
        /* player bottom bar */
        controlsBar = rootView
                .findViewById(R.id.vpai_video_video_controls_bar);
        controlsBar.setOnTouchListener(VPaiApplication.touchBlocker);
        controlsBarAnimation = new BarAnimation(controlsBar, R.anim.bar_bottom_in,
                R.anim.bar_bottom_out);
        /* duration */
        durationText = (TextView) rootView
                .findViewById(R.id.vpai_video_video_duration);
        /* current time */
        timeText = (TextView) rootView.findViewById(R.id.vpai_video_video_time);
        /* progress bar */
        progressSeekBar = (SeekBar) rootView
                .findViewById(R.id.vpai_video_player_seekbar);
        progressSeekBar.setOnSeekBarChangeListener(this);
        // The seek bar's maximum stays 0 until MSG_DURATION_UPDATE supplies the duration in
        // milliseconds.
        progressSeekBar.setMax(0);
        progressSeekBar.setProgress(0);
        /* play button */
        playButton = (ImageView) rootView
                .findViewById(R.id.vpai_video_video_play);
        playButton.setOnClickListener(this);
        /* download button, a share button for local files */
        downloadButton = (ImageView) rootView
                .findViewById(R.id.vpai_video_id_download);
        // For local files this button shows the share icon, and onClick opens the share popup
        // instead of downloading.
        if (!isRemote) {
            downloadButton.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_share));
        }
        downloadButton.setOnClickListener(this);
        deleteButton = (ImageView) rootView
                .findViewById(R.id.vpai_video_id_delete);
        deleteButton.setOnClickListener(this);
        shareButton = (ImageView) rootView.findViewById(R.id.vpai_video_id_share);
        shareButton.setOnClickListener(this);
        if (isCloud) {
            shareButton.setVisibility(View.VISIBLE);
        }
        downloadProgressBar = (SquareProgressBar) rootView
                .findViewById(R.id.vpai_video_download_progressbar);
        downloadProgressText = (TextView) rootView
                .findViewById(R.id.vpai_video_download_progress);
        progressBar = (ProgressBar) rootView.findViewById(R.id.vpai_video_progressbar);
        sharePopup = new SharePopupWindow((Activity) this.getContext(), this);
        // When a popup closes, the auto-hide timer starts again (it only acts in VR mode).
        sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                scheduleHideControls(HIDE_CONTROLS_DELAY);
            }
        });
        settingButton = (ImageView) rootView.findViewById(R.id.vpai_video_id_player_setting);
        settingButton.setOnClickListener(this);

        /* player display mode view */
        playerModeView.setVisibility(GONE);

        displayModeItems[0] = (HorizontalImageText) rootView.findViewById(R.id.displaymode_panorama);
        displayModeItems[0].setOnClickListener(this);
        displayModeItems[1] = (HorizontalImageText) rootView.findViewById(R.id.displaymode_vr);
        displayModeItems[1].setOnClickListener(this);

        displayModeItems[2] = (HorizontalImageText) findViewById(R.id.displaymode_vr180);
        displayModeItems[2].setOnClickListener(this);


        // The projection item always starts selected. The VR and VR180 items follow the request
        // code, 102 and 103.
        displayModeItems[0].setSelect(true);
        int requestCode = Config.getInstance().getRequestCode();
        displayModeItems[1].setSelect(requestCode == 102);
        displayModeItems[2].setSelect(requestCode == 103);

        // A path that Config reports as a V3D file swaps the VR item for the VR180 item.
        if (fileInfo.path != null && Config.getInstance().isV3DFile(fileInfo.path)) {
            displayModeItems[2].setVisibility(VISIBLE);
            displayModeItems[1].setVisibility(GONE);
        }


        if (sphericalDisabled) {
            displayModeItems[0].setVisibility(GONE);
            rootView.findViewById(R.id.split_line).setVisibility(GONE);
            filterSettingButton.setVisibility(GONE);
        }

        interactiveTouchItem = (HorizontalImageText) rootView.findViewById(R.id.interactivemode_touch);
        interactiveTouchItem.setOnClickListener(this);
        interactiveMotionItem = (HorizontalImageText) rootView.findViewById(R.id.interactivemode_motion);
        interactiveMotionItem.setOnClickListener(this);

        // The saved value is 3 by default, so both touch and motion are selected on first use.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // 3: touch and motion, 2: touch only, 1: motion only
        int remoteInteractive = preferences.getInt("player_interactive_mode", 3);

        boolean touchSEL = true;
        boolean motionSEL = true;
        // With touch-only saved but request code 102, both are still selected. Motion is only
        // switched off outside that mode.
        if (remoteInteractive == 2) {
            if (requestCode == 102) {
                touchSEL = true;
                motionSEL = true;
            } else {
                touchSEL = true;
                motionSEL = false;
            }
        } else if (remoteInteractive == 1) {
            touchSEL = false;
            motionSEL = true;
        }

        interactiveTouchItem.setSelect(touchSEL);
        interactiveMotionItem.setSelect(motionSEL);
        // Writes the result back to Config, the spherical player and preferences. A change forced
        // here also replaces the saved value.
        saveInteractiveMode(touchSEL, motionSEL);

        displayModeSwitcher = (DisplayModeSwitcher) rootView.findViewById(R.id.vpai_video_displsy_mode_switcher);
        // Switcher modes 1, 2 and 3 select projections 0, 2 and 1. Other values are ignored.
        displayModeSwitcher.setOnDisplayModeSwitchListener(new DisplayModeSwitcher.DisplayModeSwitchListener() {

            @Override
            public void onDisplayModeSelected(int mode) {
                switch (mode) {
                    case 1:
                        sphericalPlayer.setProjectionMode(0);
                        setDisplayModeUi(0);
                        break;
                    case 2:
                        sphericalPlayer.setProjectionMode(2);
                        setDisplayModeUi(2);
                        break;
                    case 3:
                        sphericalPlayer.setProjectionMode(1);
                        setDisplayModeUi(1);
                        break;
                    default:
                        break;
                }
            }
        });
        displayModeSwitcher.setOtherParentView(displayModeItems[0]);
        // Restores the projection last stored in Config. The selected item is redrawn, and the
        // value is stored again.
        int mode = Config.getInstance().getPanoramaMode();
        setDisplayModeUi(mode);

        // Request code 102 opens the view directly in VR mode.
        if (requestCode == 102) {
            enterVrMode();
        }

        functionButton = (ImageView) rootView.findViewById(R.id.vpai_video_function);
        functionButton.setOnClickListener(this);
        functionPopup = new FuncPopupWindow((Activity) getContext(), false);
        functionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                scheduleHideControls(HIDE_CONTROLS_DELAY);
            }
        });
        functionPopup.initItems();
        // The popup text encodes the current direction of the VR180 toggle. toggleVr180Mode
        // compares against these same strings to decide which way to rename.
        if (fileInfo.path != null) {
            if (Config.getInstance().isV3DFile(fileInfo.path) && Config.getInstance().isSupport180()) {
                functionPopup.setVr180Text(getContext().getString(R.string.threeD_to_pano));
            } else {
                functionPopup.setVr180Text(getContext().getString(R.string.pano_to_3d));
            }
        }

        // The VR180 item is offered only for local files on devices that support it.
        if (Config.getInstance().isSupport180() && !isRemote) {
            functionPopup.showVr180Item();
        }
        functionPopup.setFuncItemListener(new FuncPopupWindow.FuncItemListener() {

            // Toggles playback before taking a screenshot. captureFinished toggles it again.
            @Override
            public void cutFunc() {
                togglePlayback();
                scheduleHideControls(0);
                captureScreenshot();
            }

            @Override
            public void downloadFun() {

            }

            @Override
            public void deleteFun() {

            }


            @Override
            public void reportFun() {

            }

            // Stereo transfer needs 3D support and a cloud file. Otherwise it only shows a toast
            // explaining why.
            @Override
            public void transferFun() {
                functionPopup.dismiss();
                if (Config.getInstance().isSupport3D()) {
                    if (isCloud) {
                        progressWheel.setVisibility(View.VISIBLE);
                        loadStatus = LoadStatus.STATUS_LOAD;
                        startStereoProcess();
                    } else {
                        VPaiApplication.showToast(R.string.upload_first);
                    }
                } else {
                    VPaiApplication.showToast(R.string.can_not_transfer);
                }
            }

            @Override
            public void vr180() {
                toggleVr180Mode();
            }
        });
    }

    /**
     * Toggles between the plain and _V3D.mp4 versions of the local file. It renames the file and
     * sets the request code: 103 when entering the 180 view, 101 otherwise.
     */
    private void toggleVr180Mode() {
        functionPopup.dismiss();
        // Touch-only interaction is stored first. Entering VR180 below then turns motion back on.
        saveInteractiveMode(true, false);
        int requestCode = 101;
        String funcMode = functionPopup.getVr180Text();
        File v3dFile = new File(fileInfo.path);
        // Direction is taken from the popup text. Going to 3D appends "_V3D" before the extension:
        // "clip.mp4" becomes "clip_V3D.mp4". Going back strips eight characters: "clip_V3D.mp4"
        // becomes "clip.mp4".
        if (funcMode.equals(getContext().getString(R.string.pano_to_3d))) {

            functionPopup.setVr180Text(getContext().getString(R.string.threeD_to_pano));
            fileInfo.path = fileInfo.path.substring(0, fileInfo.path.length() - 4) + "_V3D.mp4";
            if (localFileName != null) {
                localFileName = localFileName.substring(0, localFileName.length() - 4) + "_V3D.mp4";
            }
            displayModeItems[1].setVisibility(GONE);
            displayModeItems[2].setVisibility(VISIBLE);
            // If the VR180 item was already selected, the switch leaves VR and the request code
            // stays 101.
            if (displayModeItems[2].isSelected()) {
                displayModeItems[2].setSelect(false);
                exitVrMode();
            } else {
                requestCode = 103;
                displayModeItems[2].setSelect(true);
                displayModeItems[1].setSelect(false);
                //force auto render
                interactiveMotionItem.setSelect(true);
                saveInteractiveMode(interactiveTouchItem.isSelected(), true);

                sphericalPlayer.setProjectionMode(0);
                setDisplayModeUi(0);
                if (!vrMode) {
                    enterVrMode();
                }

            }
        } else {
            functionPopup.setVr180Text(getContext().getString(R.string.pano_to_3d));
            fileInfo.path = fileInfo.path.substring(0, fileInfo.path.length() - 8) + ".mp4";
            if (localFileName != null) {
                localFileName = localFileName.substring(0, localFileName.length() - 8) + ".mp4";
            }
            displayModeItems[1].setVisibility(VISIBLE);
            displayModeItems[2].setVisibility(GONE);
            if (displayModeItems[1].isSelected()) {
                displayModeItems[1].setSelect(false);
                exitVrMode();
            }
        }
        // videoUri is rebuilt from the new path. A reload after this opens the renamed file.
        videoUri = Uri.parse("file://" + fileInfo.path);
        sphericalPlayer.setDisplayMode(requestCode);
        Config.getInstance().setRequestCode(requestCode);

        File newV3dFile = new File(fileInfo.path);
        // The file is renamed on disk only if the old path exists. Whatever happens, the stored
        // path, the request code and the toast change.
        if (v3dFile.exists()) {
            v3dFile.renameTo(newV3dFile);
        }
        VPaiApplication.showToast(R.string.transferred_pano_3D);
    }

    /**
     * Asks the cloud service to start 3D processing of the current cloud video. It needs a
     * logged-in user, and the wheel and loadStatus show the outcome.
     */
    private void startStereoProcess() {
        CloudConfig.LoginUser user = CloudConfig.curUser();
        if (user == null) {
            progressWheel.setVisibility(View.GONE);
            loadStatus = LoadStatus.STATUS_FAIL;
            VPaiApplication.showToast(R.string.msg_err_not_login_cloud);
            return;
        }
        String uuid = user.unionid;
        if (uuid == null) {
            Log.e(TAG, "invalid user uuid: " + uuid);
            return;
        }

        // The user id sent is prefixed with a tag for the login type. Other login types send the
        // bare unionid.
        if (user.isWXLogin())
            uuid = "WX:" + user.unionid;
        else if (user.isFBLogin())
            uuid = "FB:" + user.unionid;
        else if (user.isLINELogin())
            uuid = "LI:" + user.unionid;

        StereoProcessReq request = new StereoProcessReq();
        request.uuid = uuid;
        request.videoUrl = fileInfo.url;
        request.thumbUrl = fileInfo.thumbnailUrl;

        Log.d(TAG, "StereoProcessReq: uuid: " + uuid + ", videoUrl: " + request.videoUrl + ", thumbUrl: " + request.thumbUrl);

        CloudStorage.getInstance().startStereoProcess(request,
                new CloudStorage.StereoProcessCallback() {

                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "startStereoProcess onSuccess");

                        // On success the wheel is hidden and the "transferring" toast is shown
                        // from the ticks of a one-second timer with a 500 ms interval, not right
                        // away.
                        new CountDownTimer(1000, 500) {
                            @Override
                            public void onTick(long l) {
                                progressWheel.setVisibility(View.GONE);
                                loadStatus = LoadStatus.STATUS_OK;
                                VPaiApplication
                                        .showToast(R.string.transferring);
                            }

                            @Override
                            public void onFinish() {

                            }
                        }.start();
                    }

                    @Override
                    public void onFailure(int code) {
                        progressWheel.setVisibility(View.GONE);
                        loadStatus = LoadStatus.STATUS_FAIL;
                        // Failure code 1001 shows the server-busy message. Any other code shows a
                        // generic transfer failure.
                        if (code == 1001) {
                            VPaiApplication
                                    .showToast(R.string.err_server_busy);
                        } else {
                            VPaiApplication
                                    .showToast(R.string.transfer_failed);
                        }
                        Log.d(TAG, "startStereoProcess onFailure");
                    }
                });
    }

    /**
     * Creates the decoder and hooks it to the spherical player. The decoder output surface only
     * exists once the texture is available and onPrepareMedia fires, which is where playback
     * starts.
     */
    private void initPlayer() {
        vrPlayer = new VrMediaPlayer();
        vrPlayer.setContext(getContext());
        vrPlayer.setPreparedListener(this);

        sphericalPlayer = (SphericalMediaPlayer) rootView.findViewById(R.id.vpai_video_spherical_media_player);
        sphericalPlayer.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Configures the renderer from the current Config when the texture appears:
                // interaction mode, filter mode and level, projection and request code.
                sphericalPlayer.surfaceAvailable(surface, width, height, 0);
                sphericalPlayer.setInteractiveMode(Config.getInstance().getDisplayMode());
                int videoMode = Config.getInstance().getViewMode();
                // Non-zero filter modes are shifted by one before they reach the renderer: Config
                // mode 2 is sent as 3, while 0 stays 0.
                if (videoMode != 0) {
                    videoMode += 1;
                }
                sphericalPlayer.setVideoMode(videoMode, Config.getInstance().getViewLevel());
                sphericalPlayer.setProjectionMode(Config.getInstance().getPanoramaMode());
                sphericalPlayer.setDisplayMode(Config.getInstance().getRequestCode());
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                Log.d(TAG, "onSurfaceTextureSizeChanged()");
                sphericalPlayer.updatePending(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false tells the TextureView that the client releases the
                // SurfaceTexture, so the texture is not released automatically here.
                sphericalPlayer.releaseResources();
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });

        sphericalPlayer.setOnPrepareMediaCallback(new IOnPrepareMediaCallback() {

            @Override
            public void onPrepareMedia() {
                // The first point at which the decode surface exists. It is kept for later
                // startVideo calls and playback starts here if a URI is set.
                decodeSurface = sphericalPlayer.getVideoDecodeSurface();
                vrPlayer.setSurface(decodeSurface);
                if (videoUri != null) {
                    startVideo(videoUri);
                }
            }
        });
        sphericalPlayer.setOnGestureListener(this);
        sphericalPlayer.setProjectionMode(Config.getInstance().getPanoramaMode());
    }

    /* projection 0: panorama, 1: asteroid, 2: crystal ball */
    private void setDisplayModeUi(int modetype) {
        if (modetype == 0) {
            displayModeItems[0].changeView(R.drawable.panorama_normal, R.drawable.panorama_selected, R.string.str_panorama);
            displayModeSwitcher.setCurrentMode(0);
        } else if (modetype == 2) {
            displayModeItems[0].changeView(R.drawable.fisheye_normal, R.drawable.crystalball_ing, R.string.str_crystalball);
            displayModeSwitcher.setCurrentMode(1);
        } else if (modetype == 1) {
            displayModeItems[0].changeView(R.drawable.asteroid_normal, R.drawable.asteroid_selected, R.string.str_asteroid);
            displayModeSwitcher.setCurrentMode(2);
        }
        Config.getInstance().setPanoramaMode(modetype);
    }

    /**
     * Stores the interaction mode as 3 for both, 2 for touch only and 1 for motion only. If
     * neither is selected, Config keeps its previous value, and that value is still written to
     * preferences.
     */
    private void saveInteractiveMode(boolean touchSEL, boolean motionSEL) {
        if (touchSEL && motionSEL) {
            Config.getInstance().setDisplayMode(3);
            if (!sphericalDisabled) {
                sphericalPlayer.setInteractiveMode(3);
            }
        } else if (touchSEL) {
            Config.getInstance().setDisplayMode(2);
            if (!sphericalDisabled) {
                sphericalPlayer.setInteractiveMode(2);
            }
        } else if (motionSEL) {
            Config.getInstance().setDisplayMode(1);
            if (!sphericalDisabled) {
                sphericalPlayer.setInteractiveMode(1);
            }
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("player_interactive_mode", Config.getInstance().getDisplayMode());
        editor.commit();
    }

    /**
     * Opens and prepares the URI in the decoder. Buffering, error and size listeners go on the
     * underlying MediaPlayer after prepare. Nothing happens for a null URI or when the spherical
     * player is disabled.
     */
    public void startVideo(Uri videoUri) {
        if (videoUri != null) {
            Log.d(TAG, "VideoView startVideo url = " + videoUri.toString());
            if (!sphericalDisabled) {
                Log.d(TAG, "... openRemoteFile>> Buffering ()... " + videoUri);
                vrPlayer.openRemoteFile(videoUri.toString());
                bufferProgress = 0;
                if (isRemote) {
                    if (!Util.isNetworkAvailable(getContext())) {
                        VPaiApplication.showToast(R.string.error_network_not_available);
                    }
                    // Remote videos post MSG_BUFFERING with 0 percent at once, so the loading
                    // wheel shows before the first buffering callback. A missing network only adds
                    // a toast.
                    uiHandler.sendMessage(uiHandler.obtainMessage(MSG_BUFFERING, 0, 0));
                }

                vrPlayer.prepare();
                vrPlayer.getPlayer().setOnBufferingUpdateListener(this);
                vrPlayer.getPlayer().setOnErrorListener(this);
                vrPlayer.getPlayer().setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp,
                                                   int width, int height) {
                        Log.d(TAG, "onVideoSizeChanged() width=" + width
                                + ", height=" + height);
                        // The video's pixel size goes to the renderer so that it can lay out the
                        // frame.
                        sphericalPlayer.setVideoSize(width, height);

                    }
                });
                // On a reopen the known decode surface is attached again. On first start it is
                // still null and onPrepareMedia attaches it.
                if (decodeSurface != null) {
                    vrPlayer.setSurface(decodeSurface);
                }
            }
        }
    }

    /**
     * Cycles the projection 0, 1, 2, 0 and updates both the renderer and the UI.
     */
    private void switchProjection() {
        int current = Config.getInstance().getPanoramaMode();
        int projection = 0;
        if (current == 0) {
            projection = 1;
        } else if (current == 1) {
            projection = 2;
        } else if (current == 2) {
            projection = 0;
        }
        sphericalPlayer.setProjectionMode(projection);
        setDisplayModeUi(projection);
    }

    /**
     * Handles every button in the layout and in the share and function popups. Most actions are
     * ignored while a bar or panel animation is running, so that a view is not toggled
     * mid-animation.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.vpai_video_function:
                if (!isAnimating()) {
                    functionPopup.showAsDropDown(topBar, 0, 0, Gravity.RIGHT);
                    scheduleHideControls(0);
                }
                break;
            case R.id.vpai_video_back_text:
                if (vrMode) {
                    exitVrMode();
                } else {
                    finishActivity();
                }
                break;
            case R.id.displaymode_panorama:
                // Projection changes are blocked while VR180 is selected. FeatureFlags chooses
                // between the popup switcher and a plain cycle.
                if (!displayModeItems[2].isSelected()) {
                    if (FeatureFlags.useModeSwitcher) {
                        displayModeItems[0].setVisibility(INVISIBLE);
                        displayModeSwitcher.showSwitcher();
                    } else {
                        switchProjection();
                    }
                }
                break;
            case R.id.interactivemode_touch:
                // Touch cannot be switched off while it is the only selected mode, so at least one
                // mode always stays on.
                if (interactiveTouchItem.isSelected() && !interactiveMotionItem.isSelected()) {
                    break;
                }
                interactiveTouchItem.setSelect(!interactiveTouchItem.isSelected());
                saveInteractiveMode(interactiveTouchItem.isSelected(), interactiveMotionItem.isSelected());
                break;
            case R.id.interactivemode_motion:
                if (toggleInteractiveMotion()) {
                    break;
                }
                break;
            case R.id.displaymode_vr: {
                // VR toggles between request codes 101 and 102. Entering forces motion on; leaving
                // goes through exitVrMode, which also clears both VR items.
                int displayMode = -1;
                if (displayModeItems[1].isSelected()) {
                    displayMode = 101;
                    displayModeItems[1].setSelect(false);
                    exitVrMode();

                } else {
                    displayMode = 102;
                    displayModeItems[1].setSelect(true);
                    displayModeItems[2].setSelect(false);
                    //force auto render
                    interactiveMotionItem.setSelect(true);
                    saveInteractiveMode(interactiveTouchItem.isSelected(), true);
                    if (!vrMode) {
                        enterVrMode();
                    }
                }
                if (!sphericalDisabled) {
                    sphericalPlayer.setDisplayMode(displayMode);
                }
                Config.getInstance().setRequestCode(displayMode);
                break;
            }
            // VR180 works like the VR item but uses request code 103 and also forces projection 0.
            case R.id.displaymode_vr180: {
                int displayMode = -1;
                if (displayModeItems[2].isSelected()) {
                    displayMode = 101;
                    displayModeItems[2].setSelect(false);
                    exitVrMode();
                } else {
                    displayMode = 103;
                    displayModeItems[2].setSelect(true);
                    displayModeItems[1].setSelect(false);
                    //force auto render
                    interactiveMotionItem.setSelect(true);
                    saveInteractiveMode(interactiveTouchItem.isSelected(), true);

                    sphericalPlayer.setProjectionMode(0);
                    setDisplayModeUi(0);
                    if (!vrMode) {
                        enterVrMode();
                    }

                }
                if (!sphericalDisabled) {
                    sphericalPlayer.setDisplayMode(displayMode);
                }
                Config.getInstance().setRequestCode(displayMode);
                break;
            }
            // Share targets 1, 2, 5 and 3 need a network. Targets 5 and 3 also need a cloud login,
            // and the user variable declared in the first case is reused.
            case R.id.share_to_facebook:
                if (!Util.isNetworkAvailable(getContext())) {
                    VPaiApplication.showToast(R.string.error_network_not_available);
                    break;
                }
                shareFile(1);
                break;
            case R.id.share_to_youtube:
                if (!Util.isNetworkAvailable(getContext())) {
                    VPaiApplication.showToast(R.string.error_network_not_available);
                    break;
                }
                shareFile(2);
                break;
            case R.id.share_to_weixin:
                if (!Util.isNetworkAvailable(getContext())) {
                    VPaiApplication.showToast(R.string.error_network_not_available);
                    break;
                }
                CloudConfig.LoginUser user = CloudConfig.curUser();
                if (user == null || !user.isCloudLogin()) {
                    VPaiApplication.showToast(R.string.msg_err_not_login_cloud);
                    break;
                }
                shareFile(5);
                break;
            case R.id.share_to_vpaicloud:
                if (!Util.isNetworkAvailable(getContext())) {
                    VPaiApplication.showToast(R.string.error_network_not_available);
                    break;
                }
                user = CloudConfig.curUser();
                if (user == null || !user.isCloudLogin()) {
                    VPaiApplication.showToast(R.string.msg_err_not_login_cloud);
                    break;
                }
                shareFile(3);
                break;
            case R.id.share_to_others:
                shareFile(4);
                break;
            case R.id.vpai_video_video_play:
                if (!isAnimating()) {
                    togglePlayback();
                    scheduleHideControls(HIDE_CONTROLS_DELAY);
                }
                break;
            case R.id.vpai_video_id_share:
                // Cloud files are shared by passing a one-item list to the social share activity.
                // This needs the activity set by setActivity and a network.
                if (isCloud && activity != null) {
                    if (!Util.isNetworkAvailable(activity)) {
                        VPaiApplication.showToast(R.string.error_network_not_available);
                        break;
                    }
                    ArrayList<FileInfo> fileList = new ArrayList<>();
                    fileList.add(fileInfo);
                    SocialShareUtil.instance().share2VPaiActivity(activity, fileList, true);
                }
                break;
            case R.id.vpai_video_id_download:
                if (!isAnimating()) {
                    if (isRemote) {
                        pauseIfPlaying();
                        // A remote download is refused unless the file fits into the free space
                        // with a reserve of 300 * 1000 * 1000 left over.
                        long availableSpace = Util.getAvailableSpace(Config.cameraDirectory);
                        if (fileSize > availableSpace - 300 * 1000 * 1000) {
                            VPaiApplication.showToast(R.string.download_low_storage);
                            break;
                        }
                        downloadFile2();
                        break;
                    }
                    // Local files open the share popup instead of downloading.
                    showSharePopup(videoUri.toString());
                }
                break;
            case R.id.vpai_video_id_player_setting:
                if (!isAnimating()) {
                    togglePanel(playerModeView);
                }
                break;
            case R.id.vpai_video_id_filter_setting:
                if (!isAnimating()) {
                    togglePanel(pickerBackView);
                }
                break;
            case R.id.vpai_video_id_delete:
                if (!isAnimating()) {
                    showDeleteDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Interaction is forced to touch only while the frame is captured. The earlier touch and
     * motion choices are captured first and restored in captureFinished.
     */
    private void captureScreenshot() {
        final boolean touchSEL = interactiveTouchItem.isSelected();
        final boolean motionSEL = interactiveMotionItem.isSelected();
        saveInteractiveMode(true, false);
        functionPopup.dismiss();
        CaptureImage capture = new CaptureImage((Activity) getContext(), new CaptureImage.ICaptureListener() {
            @Override
            public void onCapturing() {

            }

            @Override
            public void captureFinished() {
                togglePlayback();
                scheduleHideControls(HIDE_CONTROLS_DELAY);
                saveInteractiveMode(touchSEL, motionSEL);
            }

            @Override
            public void captureError() {

            }
        });
        capture.capture(sphericalPlayer);
    }

    /**
     * Returns true and changes nothing when motion is the only selected mode, or when motion is
     * selected in display mode 102. Otherwise it flips motion and saves the result.
     */
    private boolean toggleInteractiveMotion() {
        if ((interactiveMotionItem.isSelected() && !interactiveTouchItem.isSelected()) || (interactiveMotionItem.isSelected() && sphericalPlayer.getDisplayMode() == 102)) {
            return true;
        }
        interactiveMotionItem.setSelect(!interactiveMotionItem.isSelected());
        saveInteractiveMode(interactiveTouchItem.isSelected(), interactiveMotionItem.isSelected());
        return false;
    }

    /**
     * Builds a separate FileInfo for the local file. Type 4 goes to the system share flow; the
     * other types open EditVideoActivity with the type as "share_type".
     */
    private void shareFile(int type) {
        FileInfo shareFileInfo = new FileInfo();
        shareFileInfo.fileType = 2;
        shareFileInfo.name = localFileName;
        shareFileInfo.lsize = fileSize;
        shareFileInfo.path = fileInfo.path;
        shareFileInfo.isFromOtherPath = fileInfo.isFromOtherPath;

        File file = new File(shareFileInfo.getFullPath());

        if (type == 4) {
            try {
                SocialShareUtil.instance().shareVideo2Others((Activity) getContext(),
                        Uri.fromFile(file));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else {
            Intent intent = new Intent(getContext(), EditVideoActivity.class);
            intent.putExtra("FileInfo", shareFileInfo);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            intent.putExtra("share_type", type);
            getContext().startActivity(intent);
        }
        sharePopup.dismiss();
    }

    /**
     * Pauses playback before a download. Near the end it only rewinds to 0 and refreshes the
     * progress; it does not pause.
     */
    private void pauseIfPlaying() {
        MediaPlayer mPlayer = vrPlayer.getPlayer();
        if (mPlayer != null && mPlayer.isPlaying()) {
            if (nearEnd == 1) {
                mPlayer.seekTo(0);
                nearEnd = 0;
                uiHandler.removeMessages(UPDATE_PROGRESS);
                uiHandler.sendEmptyMessage(UPDATE_PROGRESS);
            } else {
                vrPlayer.onPause();
                updatePlayIcon();
                uiHandler.removeMessages(UPDATE_PROGRESS);
            }
        }
    }

    /**
     * Play/pause toggle. While playing near the end it restarts from 0 instead of pausing. Pausing
     * stops the progress ticks and resuming starts them again.
     */
    public void togglePlayback() {
        if (!sphericalDisabled) {
            MediaPlayer mPlayer = vrPlayer.getPlayer();
            if (mPlayer != null && vrPlayer.isPlaying()) {
                if (nearEnd == 1) {
                    mPlayer.seekTo(0);
                    nearEnd = 0;
                    uiHandler.removeMessages(UPDATE_PROGRESS);
                    uiHandler.sendEmptyMessage(UPDATE_PROGRESS);
                } else {
                    vrPlayer.onPause();
                    updatePlayIcon();
                    uiHandler.removeMessages(UPDATE_PROGRESS);
                }
            } else {
                vrPlayer.onResume();
                updatePlayIcon();
                uiHandler.sendEmptyMessage(UPDATE_PROGRESS);
            }
        }
    }

    /**
     * Leaves VR: cancels the bar animations and any auto-hide, restores the activity's
     * orientation, closes panels and shows all bars. It also resets the request code to 101 if
     * either VR item was still selected.
     */
    public void exitVrMode() {

        topBarAnimation.cancel();
        bottomBarAnimation.cancel();
        scheduleHideControls(0);
        vrMode = false;
        orientationController.exitVR();
        if (activity != null) {
            Config.getInstance().applyOrientation(activity);
        }
        togglePanel(null);

        topBar.setVisibility(VISIBLE);
        systemBar.setVisibility(VISIBLE);
        controlsBar.setVisibility(VISIBLE);

        //when back, Switch display mode to normal
        if (displayModeItems[1].isSelected() || displayModeItems[2].isSelected()) {
            displayModeItems[1].setSelect(false);
            displayModeItems[2].setSelect(false);
            sphericalPlayer.setDisplayMode(101);
            Config.getInstance().setRequestCode(101);
        }
    }

    /**
     * Locks the activity to sensor landscape, closes panels and hides the bars after 3000 ms.
     */
    private void enterVrMode() {
        vrMode = true;
        orientationController.enterVR();
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        togglePanel(null);
        scheduleHideControls(3 * 1000);
    }

    /**
     * Auto-hide only exists in VR mode. Each call cancels the pending hide first, and a delay of 0
     * or below just cancels it.
     */
    private void scheduleHideControls(int delay) {
        if (vrMode) {
            uiHandler.removeMessages(MSG_SHRINK);
            if (delay > 0)
                uiHandler.sendEmptyMessageDelayed(MSG_SHRINK, delay);
        }
    }

    /* display a panel above controls bar; returns whether a panel was shown before */
    private boolean togglePanel(View panel) {
        boolean displayed = false;
        if (panel == playerModeView) {
            if (playerModeView.getVisibility() == VISIBLE) {
                animateControlsBar(INVISIBLE);
                displayed = true;
            } else {
                animatePickerBar(INVISIBLE);
                animateControlsBar(VISIBLE);
            }
            // Opening a panel cancels auto-hide so it stays on screen. Closing it restarts the
            // 6000 ms timer.
            scheduleHideControls(displayed ? HIDE_CONTROLS_DELAY : 0);
        } else if (panel == pickerBackView) {
            if (pickerBackView.getVisibility() == VISIBLE) {
                animatePickerBar(INVISIBLE);
                displayed = true;
            } else {
                animateControlsBar(INVISIBLE);
                animatePickerBar(VISIBLE);
            }
            scheduleHideControls(displayed ? HIDE_CONTROLS_DELAY : 0);
        } else {
            // Null closes both panels and reports whether either was open. toggleControls uses
            // that to skip toggling the bars.
            if (playerModeView.getVisibility() == VISIBLE || pickerBackView.getVisibility() == VISIBLE) {
                displayed = true;
            }
            scheduleHideControls(HIDE_CONTROLS_DELAY);
            animateControlsBar(INVISIBLE);
            animatePickerBar(INVISIBLE);
        }
        return displayed;
    }

    /**
     * Fades playerModeView, the display-mode panel, using the top-bar fade animations. Hiding it
     * also closes the switcher popup.
     */
    private void animateControlsBar(int visibility) {
        if (visibility == VISIBLE) {
            topBarFadeIn.start(playerModeView);
        } else {
            displayModeSwitcher.closePopup();
            topBarFadeOut.start(playerModeView);
        }
    }

    /**
     * Fades the filter picker. Local files hide the function button while the picker is shown;
     * hiding the picker always shows the button again.
     */
    private void animatePickerBar(int visibility) {
        if (visibility == VISIBLE) {
            systemBarFadeIn.start(pickerBackView);
            if (!isRemote) {
                functionButton.setVisibility(INVISIBLE);
            }
        } else {
            systemBarFadeOut.start(pickerBackView);
            functionButton.setVisibility(VISIBLE);
        }
    }

    /**
     * True while either panel is visible or the function popup is showing. A tap then closes
     * panels instead of toggling the bars.
     */
    public boolean getAnimDisabled() {
        return (playerModeView.getVisibility() == VISIBLE || pickerBackView.getVisibility() == VISIBLE || functionPopup.isShowing());
    }

    /**
     * True if any of the seven bar or fade animations is running. onClick uses it to ignore
     * buttons until they finish.
     */
    public boolean isAnimating() {
        return (topBarAnimation.bAnimating() || bottomBarAnimation.bAnimating()
                || systemBarFadeIn.bAnimating() || topBarFadeIn.bAnimating()
                || systemBarFadeOut.bAnimating() || topBarFadeOut.bAnimating() || controlsBarAnimation.bAnimating());
    }

    /**
     * Cancels the pending buffering message, publishes a positive duration, starts progress ticks
     * after one second and sets prepared so that later buffering callbacks are forwarded.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "... onPrepared >> Buffering (100)...");
        uiHandler.removeMessages(MSG_BUFFERING);

        if (vrPlayer != null) {
            int duration = vrPlayer.getPlayer().getDuration();
            Log.d(TAG, "---onPrepared()->getDuration() duration=" + duration);
            if (duration > 0) {
                Message msg = uiHandler.obtainMessage(MSG_DURATION_UPDATE, duration, 0);
                uiHandler.sendMessage(msg);
            }
            scheduleHideControls(HIDE_CONTROLS_DELAY);
            uiHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS, 1000);
            prepared = true;

        }

    }

    @Override
    public void onProjectModeChange(int mode) {
        setDisplayModeUi(mode);
        Log.d(TAG, "onProjectModeChange: " + mode);
        if (displayModeSwitcher != null) {
            displayModeSwitcher.closePopup();
        }
        if (mode == 0) {
            projectModeListener.showSphericalMediaPlayerMode(0);
        } else if (mode == 1) {
            projectModeListener.showSphericalMediaPlayerMode(1);
        } else if (mode == 2) {
            projectModeListener.showSphericalMediaPlayerMode(2);
        } else {
            projectModeListener.showSphericalMediaPlayerMode(-1);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.d(TAG, "... Buffering (" + percent + ")..." + prepared);
        if (prepared) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_BUFFERING, percent, 0));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "... Buffering onError (" + what + ")..." + extra);
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_SYSTEM) {
            uiHandler.removeMessages(MSG_BUFFERING);
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_BUFFERING, -1, what));
        }
        return false;
    }

    public void setProjectModeChangeListener(PlayerModeListener listener) {
        projectModeListener = listener;
    }

    @Override
    public void onClick(MotionEvent event) {
        toggleControls();
    }

    /**
     * Slides all three bars together, but only when no panel was just closed and no panel or popup
     * blocks it.
     */
    private void toggleControls() {
        if (!togglePanel(null) && !getAnimDisabled()) {
            topBarAnimation.startToggle();
            bottomBarAnimation.startToggle();
            controlsBarAnimation.startToggle();
        }
    }

    /**
     * Host resume hook: resumes the decoder, refreshes the icon and restarts progress ticks.
     * Orientation handling resumes only outside VR mode.
     */
    public void onResume2() {
        Log.d(TAG, "onResume()");
        if (!vrMode) {
            orientationController.onResume();
        }

        if (vrPlayer != null) {
            vrPlayer.onResume();
            updatePlayIcon();
            uiHandler.sendEmptyMessage(UPDATE_PROGRESS);
        }
    }

    /**
     * Host pause hook. Near the end it also rewinds to 0 so that the next play starts from the
     * beginning.
     */
    public void onPause2() {
        Log.d(TAG, "onPause()");
        orientationController.onPause();
        MediaPlayer mPlayer = vrPlayer.getPlayer();
        if (mPlayer != null && mPlayer.isPlaying()) {
            Log.d(TAG, "onPause() playing to pause");

            if (nearEnd == 1) {
                // Near the end it rewinds as well as pausing.
                mPlayer.seekTo(0);
                vrPlayer.onPause();
                updatePlayIcon();
                nearEnd = 0;
                uiHandler.removeMessages(UPDATE_PROGRESS);
                uiHandler.sendEmptyMessage(UPDATE_PROGRESS);
            } else {
                vrPlayer.onPause();
                updatePlayIcon();
                uiHandler.removeMessages(UPDATE_PROGRESS);
            }
        }
    }

    /**
     * Releases the orientation controller, the file event receiver, the decoder and the renderer.
     * Call it once when the host is destroyed.
     */
    public void onDestroy() {
        orientationController.onDestroy();
        fileOperationManager.release(getContext());

        vrPlayer.onDestroy();
        sphericalPlayer.onDestroy();
    }

    /**
     * Shows the pause icon only while playing and not within the last 500 ms.
     */
    private void updatePlayIcon() {
        if (!sphericalDisabled) {
            if (vrPlayer.getPlayer() != null && vrPlayer.isPlaying() && nearEnd == 0) {
                playButton.setImageResource(R.drawable.btn_pause);
            } else {
                playButton.setImageResource(R.drawable.btn_play);
            }
        }
    }

    /**
     * Built without an explicit Looper, so messages run on the thread that created the view. Every
     * view change from player and device callbacks passes through here.
     */
    protected final Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DURATION_UPDATE: {
                    progressSeekBar.setMax(msg.arg1);
                    durationText.setText(formatTime(msg.arg1));
                    break;
                }
                case UPDATE_PROGRESS: {
                    // Re-arms itself every second before updating, and at most one tick is ever
                    // pending.
                    this.removeMessages(UPDATE_PROGRESS);
                    this.sendEmptyMessageDelayed(UPDATE_PROGRESS, 1000);
                    updateProgress2();
                    break;
                }
                case MSG_SHRINK: {
                    // hide the bars and show platform ones
                    if (vrMode) {
                        togglePanel(null);
                        topBarAnimation.startOut();
                        bottomBarAnimation.startOut();
                        controlsBarAnimation.startOut();
                    }
                    break;
                }
                case MSG_DELETE_FAIL: {
                    // The 20-second timeout only reports failure if no device reply arrived first.
                    if (!deleteFinished) {
                        progressBar.setVisibility(INVISIBLE);
                        VPaiApplication.showToast(R.string.tip_delete_fail);
                        deleteFinished = true;
                    }
                    break;
                }
                case MSG_DELETE_ACTIVE: {
                    progressBar.setVisibility(INVISIBLE);
                    deleteFinished = true;
                    // ret 0 from the device means success and closes the activity. Any other value
                    // shows failure.
                    if (msg.arg1 == 0) {
                        VPaiApplication.showToast(R.string.tip_delete_success);
                        finishActivity();
                    } else {
                        VPaiApplication.showToast(R.string.tip_delete_fail);
                    }
                    break;
                }
                case MSG_BUFFERING:
                    if (isRemote) {
                        // A failure (arg1 -1) stops ticks, resets the loading display, marks
                        // STATUS_FAIL and shows the reload button.
                        if (msg.arg1 == -1) {
                            this.removeMessages(UPDATE_PROGRESS);
                            bufferProgress = 0;
                            progressWheel.setVisibility(INVISIBLE);
                            loadStatus = LoadStatus.STATUS_FAIL;
                            percentText.setVisibility(View.INVISIBLE);
                            percentText.setText("0%");
                            reloadView.setVisibility(VISIBLE);
                            VPaiApplication.showToast(R.string.load_err_retry);
                        } else {
                            reloadView.setVisibility(INVISIBLE);
                            // Playback position as a percentage. The +1 avoids dividing by zero
                            // while max is 0. For example, progress 30000 with max 59999 gives 50.
                            int play = (progressSeekBar.getProgress() * 100) / (progressSeekBar.getMax() + 1);
                            int playspan = (progressSeekBar.getProgress() - lastPlayProgress);
                            Log.d(TAG, "-----MSG_BUFFERING---------play:" + play + ", msg.arg1:" + msg.arg1 + ", playSpan: " + playspan);

                            // The wheel shows when buffering is under 100 and playback either has
                            // not moved, jumped 2000 ms or more, or is within 8 points of the
                            // buffered percentage. Otherwise loading counts as done.
                            if (msg.arg1 < 100 && (Math.abs(playspan) <= 0 || Math.abs(playspan) >= 2 * 1000 || play >= msg.arg1 - 8)) {
                                progressWheel.setVisibility(VISIBLE);
                                loadStatus = LoadStatus.STATUS_LOAD;
                                percentText.setVisibility(View.VISIBLE);
                                lastPlayProgress = progressSeekBar.getProgress();
                                int progress = 0;
                                // Before playback moves, 8 buffered percent fill the wheel: arg1 4
                                // shows 50. Later, with play 50 and arg1 55, it shows 55 + 92 - 50
                                // = 97.
                                if (play == 0) {
                                    progress = msg.arg1 * 100 / 8;
                                } else {
                                    progress = msg.arg1 + 92 - play;
                                }
                                progress = Math.min(progress, 100);
                                Log.d(TAG, "-----MSG_BUFFERING--------- mProcessed:" + bufferProgress + " >> progress:" + progress);
                                // The displayed percentage only rises within one loading episode.
                                // The value 100 clears the text instead of showing "100%".
                                if (progress > bufferProgress && progress <= 100) {
                                    if (progress >= 100) {
                                        percentText.setText("");
                                    } else {
                                        percentText.setText(progress + "%");
                                    }
                                    bufferProgress = progress;
                                }
                            } else {
                                this.removeMessages(msg.what);
                                //取消磨圈
                                bufferProgress = 0;
                                progressWheel.setVisibility(INVISIBLE);
                                loadStatus = LoadStatus.STATUS_OK;
                                percentText.setVisibility(View.INVISIBLE);
                                percentText.setText("");
                                lastPlayProgress = progressSeekBar.getProgress();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Formats milliseconds as m:ss with hours when needed. For example, 65000 gives "01:05" and
     * 3725000 gives "1:02:05".
     */
    private String formatTime(long time) {
        time = (int) time / 1000;
        int seconds = (int) time % 60;
        int minutes = (int) (time / 60) % 60;
        int hours = (int) (time / 3600);
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return String.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Runs every second from UPDATE_PROGRESS. It updates nearEnd, the time text and the seek bar,
     * and handles the player having stopped.
     */
    private void updateProgress2() {
        if (vrPlayer.getPlayer() != null) {
            int position = vrPlayer.getCurrentPosition();
            int duration = vrPlayer.getDuration();
            // Durations of 500 ms or less never count as near the end. A duration of 10000 at
            // position 9600 leaves 400 and sets nearEnd to 1.
            if (duration != 0 && duration > 500 && duration - position < 500) {
                nearEnd = 1;
            } else {
                nearEnd = 0;
            }
            if (duration > 0) {
                // Positions past the end are clamped to the duration.
                if (duration - position <= 0) {
                    position = duration;
                }
            }
            if (position >= 0) {
                timeText.setText(formatTime(position));
            }
            progressSeekBar.setProgress(position);
            if (vrPlayer.isPlaying()) {
                playButton.setImageResource(R.drawable.btn_pause);
            } else {

                // Once playback has stopped and the player is prepared, the seek bar and time jump
                // to the maximum. The ticks then stop, and togglePlayback runs unless an animation
                // is running.
                if (prepared) {
                    int max = progressSeekBar.getMax();
                    progressSeekBar.setProgress(max);
                    timeText.setText(formatTime(max));
                    if (nearEnd == 0) {
                        vrPlayer.onResume();
                    }
                }
                playButton.setImageResource(R.drawable.btn_play);
                uiHandler.removeMessages(UPDATE_PROGRESS);
                Log.d(TAG, "updateProgress() play stop");
                if (!isAnimating()) {
                    togglePlayback();
                    scheduleHideControls(HIDE_CONTROLS_DELAY);
                }
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
    }

    /**
     * Pauses and stops progress ticks while the thumb is dragged, so that ticks do not move the
     * thumb.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (!sphericalDisabled) {
            vrPlayer.onPause();
        }
        uiHandler.removeMessages(UPDATE_PROGRESS);
        vrPlayer.onPause();
        updatePlayIcon();
    }

    /**
     * Seeks to the dropped position and resumes. Ticks restart after 500 ms, and for remote
     * prepared videos the buffering check runs again after 500 ms to show loading at the new
     * position.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int newposition = seekBar.getProgress();
        if (!sphericalDisabled) {
            if (vrPlayer.getPlayer() != null) {
                vrPlayer.getPlayer().seekTo(newposition);
                vrPlayer.onResume();
            }
        }
        updatePlayIcon();
        uiHandler.sendEmptyMessageDelayed(UPDATE_PROGRESS, 500);
        if (isRemote && prepared) {
            uiHandler.removeMessages(MSG_BUFFERING);
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_BUFFERING, 0, 0), 500);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int arg1, int arg2) {
        return false;
    }

    /**
     * Cloud and local files pass different item settings to the share popup. Panels close and
     * auto-hide is cancelled while it is open.
     */
    public void showSharePopup(String path) {
        if (isCloud) {
            sharePopup.showShareItem(4, false);
        } else {
            sharePopup.showShareItem(31, true);
        }
        togglePanel(null);
        scheduleHideControls(0);
        int pwHeight;
        pwHeight = sharePopup.getContentView().getMeasuredHeight();
        int[] location = new int[2];
        controlsBar.getLocationOnScreen(location);
        // The popup height is capped at the controls bar's top edge on screen, so it does not
        // extend above the screen.
        if (pwHeight > location[1]) {
            sharePopup.setHeight(location[1]);
        }
        sharePopup.showAtLocation(controlsBar, Gravity.BOTTOM, 0, (int) (getResources().getDimension(R.dimen.player_bar_height)) + controlsBar.getHeight());
    }

    /**
     * Any existing task for the same URL is cancelled first. If the file already exists at its
     * full path, only a toast is shown. Otherwise the task is registered with its FileInfo and
     * queued.
     */
    public void downloadFile2() {
        Log.d(TAG, "downloadFile() url=" + fileInfo.url + ", name="
                + fileInfo.name + ",lsize=" + fileInfo.lsize);
        DownloadTask oldTask = HttpDownloadManager.instance().getDownloadTask(fileInfo.url);
        if (oldTask != null)
            HttpDownloadManager.instance().cancelDownload(oldTask);

        if (Util.isFileExist(fileInfo.getFullPath())) {
            Log.d(TAG, "downloadFile() getFullPath = " + fileInfo.getFullPath());
            VPaiApplication.showToast(R.string.already_downloaded);
            return;
        }

        DownloadTask downloadTask = new DownloadTask(fileInfo.name, fileInfo.url, downloadListener);
        HttpDownloadManager.instance().getDownloadInfos().put(downloadTask, fileInfo);
        HttpDownloadManager.instance().requestDownload(downloadTask);
    }

    /**
     * Builds the confirmation dialog only when none is showing, so repeated taps do not stack
     * dialogs.
     */
    private void showDeleteDialog() {
        if (deleteDialog == null || !deleteDialog.isShowing()) {
            scheduleHideControls(0);
            VPaiDialog.Builder builder = new VPaiDialog.Builder(getContext());
            builder.setTitle(R.string.delete_dlg_title);
            builder.setMessage(R.string.delete_dlg_msg);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            progressBar.setVisibility(VISIBLE);
                            // Cloud files go to the cloud delete service, remote files to the
                            // camera (after stopping playback), and local files are deleted here
                            // and returned to the caller as "delete_file".
                            if (isCloud) {
                                CloudService.startDeleteFile(getContext(), fileInfo);
                            } else if (isRemote) {
                                if (vrPlayer != null) {
                                    vrPlayer.stop();
                                }
                                deleteFinished = false;
                                deleteRemoteFile();
                            } else {
                                String pathstr = videoUri.getPath();
                                File file = new File(pathstr);
                                if (deleteLocalFile(file)) {
                                    VPaiApplication.showToast(R.string.tip_delete_success);
                                    progressBar.setVisibility(INVISIBLE);
                                    Intent data = activity.getIntent();
                                    data.putExtra("delete_file", fileInfo);
                                    finishWithIntent(data);
                                } else {
                                    progressBar.setVisibility(INVISIBLE);
                                    VPaiApplication.showToast(R.string.tip_delete_fail);
                                }
                            }
                        }
                    });
                    deleteDialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            deleteDialog.dismiss();
                        }
                    });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    scheduleHideControls(HIDE_CONTROLS_DELAY);
                }
            });
            deleteDialog = builder.create();
            deleteDialog.show();
        }
    }

    /**
     * Returns true when the file was deleted or did not exist. It returns false when delete fails
     * or throws.
     */
    private boolean deleteLocalFile(File file) {
        boolean ret = true;
        try {
            if (file.exists()) {
                ret = file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    private void deleteRemoteFile() {
        VPaiDevice curDevice = RemoteCameraConnectManager.curDevice();
        // Without a connected control channel no request is sent and the failure shows at once.
        if (curDevice != null && curDevice.isCtrlConnect()) {
            curDevice.requestDeleteRemoteFile(fileName, this);
            uiHandler.removeMessages(MSG_DELETE_FAIL);
            // If the camera never answers, MSG_DELETE_FAIL reports failure after 20 seconds.
            uiHandler.sendEmptyMessageDelayed(MSG_DELETE_FAIL, 20 * 1000);
        } else {
            uiHandler.sendEmptyMessage(MSG_DELETE_FAIL);
        }
    }

    /**
     * Passes a filter mode and level straight to the renderer. It has no effect before initPlayer.
     */
    public void setVideoMode(int mode, int level) {
        if (sphericalPlayer != null) {
            sphericalPlayer.setVideoMode(mode, level);
        }
    }

    public SphericalMediaPlayer getMediaPlayer() {
        return sphericalPlayer;
    }

    /**
     * Stores the host activity used for orientation, results and finishing. Methods that need it
     * skip their activity calls while it is null.
     */
    public void setActivity(Activity act) {
        activity = act;
        orientationController.onCreate(activity);
    }

    private void finishActivity() {
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Sets RESULT_OK with the given intent before finishing, so the caller receives the deleted
     * file.
     */
    private void finishWithIntent(Intent i) {
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, i);
            activity.finish();
        }
    }

    /**
     * Each download callback posts its view changes to uiHandler, so the progress bar and text are
     * only touched in handler runnables.
     */
    private HttpDownloadManager.OnDownloadListener downloadListener = new HttpDownloadManager.OnDownloadListener() {

        @Override
        public void onDownloadStart(final DownloadTask task) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    downloadProgressBar.setVisibility(View.VISIBLE);
                    downloadProgressText.setVisibility(View.VISIBLE);
                    downloadProgressBar.setProgress(0);
                    downloadProgressText.setText("" + 0 + "%");
                }
            });
        }

        @Override
        public void onDownloadEnd(final DownloadTask task, final boolean success) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    downloadProgressBar.setVisibility(View.GONE);
                    downloadProgressText.setVisibility(View.GONE);
                    VPaiApplication.showToast(success ? R.string.download_success : R.string.download_error);
                }
            });
        }

        @Override
        public void onDownloadProgress(final DownloadTask task, int progress) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    downloadProgressBar.setVisibility(View.VISIBLE);
                    downloadProgressText.setVisibility(View.VISIBLE);
                    // Reads the percentage from the task itself. The local variable shadows the
                    // callback's progress argument.
                    int progress = task.getProgress();
                    downloadProgressBar.setProgress(progress);
                    String str = getContext().getString(R.string.download_progress) + ": " + progress + "%";
                    downloadProgressText.setText(str);
                }
            });

        }
    };
}
