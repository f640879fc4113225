/*
 * Lets the user create a live broadcast on YouTube or Facebook and push the camera's stream to it,
 * then return the broadcast details to the caller in the result intent. The "type" intent extra
 * chooses the platform. The YouTube path chains three AsyncTasks. CreateLiveEventTask creates the
 * event and finds its ingestion address, the camera is told to start streaming, a status callback
 * of 1 launches StartLiveEventTask, and UpdateLiveEventTask polls until the broadcast reports
 * "live". The Facebook path checks login and publish permission, posts a Graph request to create a
 * live video, and finishes as soon as the camera accepts the stream URL. The static
 * sCameraControlView must be set before this activity runs, and mCanceled is shared across all
 * tasks as the cancel signal.
 */
package com.privaria.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.pelvevan.vpai.R;
import com.privaria.util.Util;
import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;
import com.pelvevan.vpailib.vpaiinterface.EventData;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles taps for the account, resolution and privacy rows and the Start button itself; initView
 * registers this instance as the listener on all four views.
 */
public class CreateLiveStreamActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "VPAI_CreateLiveStreamActivity";
    /**
     * Extra keys written into the result intent. Only the success paths set ID, title, publish
     * time and watch URL. onBackPressed sets only the living flag, to false, and the type key is
     * set only on the Facebook success path.
     */
    public static final String KEY_BROADCAST_ID = "broadcast_id";
    public static final String KEY_BROADCAST_TITLE = "broadcast_title";
    public static final String KEY_BROADCAST_WATCH_URL = "broadcast_watch_url";
    public static final String KEY_BROADCAST_PUBLISH_TIME = "broadcast_publish_time";
    public static final String KEY_BROADCAST_LIVING = "broadcast_living";
    public static final String KEY_BROADCAST_TYPE = "broadcast_publish_type";
    /**
     * Values of the "type" extra read in onCreate; a missing extra means YouTube.
     * LIVE_PLATFORM_OTHERS takes the non-Facebook branch in onCreate but matches no branch in
     * initData, onActivityResult or doStartLiveStream.
     */
    public static final int LIVE_PLATFORM_YOUTUBE = 0;
    public static final int LIVE_PLATFORM_FACEBOOK = 1;
    public static final int LIVE_PLATFORM_OTHERS = 2;
    /**
     * Delay in milliseconds (30 * 1000 = 30000, so 30 s) after which the handler dismisses the
     * reset-to-preview dialog if the stop command has not answered by then.
     */
    private static final int MSG_TIMEOUT = 30 * 1000;
    /**
     * Message code handled by mHandler; it is queued by UpdateLiveEventTask's failure branch and
     * removed when the stop reply arrives.
     */
    private static final int MSG_CMD_STOP_LIVE_TIMEOUT = 100;

    /**
     * Details of the broadcast being created, filled by the create tasks or the Graph callback and
     * copied into the result intent on success.
     */
    private String mLiveStreamBroadcastId = null;
    private String mLiveStreamBroadcastTitle = null;
    /**
     * Wall-clock start time in ms: now plus 5000 on the YouTube path, plain now on the Facebook
     * path.
     */
    private long mLiveStreamScheduledTimeMs = 0L;

    private Dialog mLiveStreamResolutionDialog;
    private Dialog mLiveStreamPrivacyDialog;
    private TextView mLiveStreamResolutionTxt;
    private TextView mLiveStreamPrivacyTxt;
    private TextView mLiveStreamUserNameTxt;
    private TextView mLiveStreamUserEmailTxt;
    private EditText mLiveStreamTitleEdit;
    private Button mLiveStreamStartBtn;
    private ProgressDialog mLiveStreamProgressDialog;
    private View mLiveStreamAccountView;
    private View mLiveStreamResolutionView;
    private View mLiveStreamPrivacytView;

    /**
     * Each adapter holds the current selection of its dialog, and doStartLiveStream and
     * createFBLiveAsync read it through getCurrent.
     */
    private TextListAdapter mResotionListAdapter;
    private TextListAdapter mPrivacyListAdapter;
    /**
     * Set by the progress dialog's Cancel button and cleared when a new create begins.
     */
    private boolean mCanceled = false;
    /**
     * Keeps the account picker from being opened twice. It is set just before the picker is shown
     * and cleared when its result arrives in onActivityResult, whether or not an account was
     * chosen.
     */
    private boolean mAutoLogin = false;
    /**
     * Shown while the camera is being stopped after polling fails. It is dismissed by the stop
     * reply or by the MSG_CMD_STOP_LIVE_TIMEOUT message, whichever comes first.
     */
    private ProgressDialog mStatusProgressDialog;
    /**
     * Shown when YouTube rejects event creation because live streaming is not enabled or is
     * blocked for the account.
     */
    private AlertDialog mEnableLiveFeaturesDialog;
    // Set by the camera page before it starts this activity.
    public static VPaiDevice sVPaiDevice;
    /**
     * Every start and stop command goes through this static view, so it must be non-null before
     * the user can press Start or Cancel. sVPaiDevice only chooses the orientation and may be
     * null.
     */
    public static CameraControlView sCameraControlView;

    /**
     * Replaced in onCreate by the "type" extra; every later branch in the activity tests this
     * value.
     */
    private int mLivePlatformType = LIVE_PLATFORM_YOUTUBE;
    private ImageView mLiveStreamPlatformLogo;

    /**
     * Created only in initFacebookLive, so the Facebook branch of onActivityResult depends on
     * initData having run with the Facebook type.
     */
    private CallbackManager mFBCallbackManager;
    /**
     * Permission looked for, case-insensitively, in the token's permission set and requested
     * through a publish-permission login.
     */
    private static final String FB_LIVE_PERMISSION = "publish_actions";
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, which is
     * the main thread. Runnables posted here from callbacks therefore run where views and
     * AsyncTask.execute may be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CMD_STOP_LIVE_TIMEOUT:
                    // Dismisses only while the activity holds window focus, so if another window
                    // is in front the dialog stays until the stop reply dismisses it.
                    if (mStatusProgressDialog.isShowing() && hasWindowFocus()) {
                        mStatusProgressDialog.dismiss();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_livestream);
        mLiveStreamPlatformLogo = (ImageView) findViewById(R.id.livestream_platform_logo);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Without extras, or without the "type" key, the platform stays YouTube.
            mLivePlatformType = bundle.getInt("type", LIVE_PLATFORM_YOUTUBE);
        }
        if (mLivePlatformType == LIVE_PLATFORM_FACEBOOK) {
            setActionBarMidtitleAndUpIndicator(
                    getString(R.string.livestream_facebook), R.drawable.back);
            mLiveStreamPlatformLogo.setImageDrawable(getResources().getDrawable(R.drawable.fb_live_logo));
            ImageView view_user_avatar_icon = (ImageView) findViewById(R.id.img_user_header);
            view_user_avatar_icon.setImageDrawable(getResources().getDrawable(R.drawable.facebook));
            View view_livestream_account = (View) findViewById(R.id.view_livestream_account);
            // A disabled view does not deliver clicks, so on Facebook tapping the account row
            // never reaches the YouTube login branch of onClick.
            view_livestream_account.setEnabled(false);
        } else {
            setActionBarMidtitleAndUpIndicator(
                    getString(R.string.create_youtube_live), R.drawable.back);
            mLiveStreamPlatformLogo.setImageDrawable(getResources().getDrawable(R.drawable.youtube_live_logo));
            ImageView view_user_avatar_icon = (ImageView) findViewById(R.id.img_user_header);
            view_user_avatar_icon.setImageDrawable(getResources().getDrawable(R.drawable.youtube));
        }
        // initView must run first because initData writes into the text views that initView looks
        // up.
        initView();
        initData();
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onclick id: " + v.getId());
        switch (v.getId()) {
            // The account row always means YouTube login; doLoginYouTube adds the guard against a
            // second picker.
            case R.id.view_livestream_account:
                doLoginYouTube();
                break;
            case R.id.view_livestream_resolution:
                doShowResolutionDialog();
                break;
            case R.id.view_livestream_privacy:
                doShowPrivacyDialog();
                break;
            case R.id.btn_start_livestream:
                doStartLiveStream();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook results are forwarded to the callback manager so that the LoginManager callback
        // registered in initFacebookLive fires.
        if (mLivePlatformType == LIVE_PLATFORM_FACEBOOK) {
            Log.d(TAG, "onActivityResult LIVE_PLATFORM_FACEBOOK");
            mFBCallbackManager.onActivityResult(requestCode, resultCode, data);
        } else if (mLivePlatformType == LIVE_PLATFORM_YOUTUBE) {
            Log.d(TAG, "onActivityResult LIVE_PLATFORM_YOUTUBE");
            // Only the account-picker result is acted on. A REQUEST_YOUTUBE_AUTHORIZATION result,
            // launched by CreateLiveEventTask, passes through with no action here.
            if (requestCode == YouTubeApi.REQUEST_LOGIN_YOUTUBE) {
                // Cleared for every result, including a cancelled picker, so tapping the account
                // row can open the picker again.
                mAutoLogin = false;
                if (resultCode == RESULT_OK && data != null) {
                    // "authAccount" is the key AccountManager.KEY_ACCOUNT_NAME uses for the chosen
                    // account name.
                    String accountName = data.getExtras().getString("authAccount");
                    Log.d(TAG, "accountName:" + accountName);
                    YouTubeApi.saveGoogleAccount(accountName);
                    // The labels are refreshed only if the library reports an account after
                    // saving; otherwise the not-logged-in text from initData stays.
                    if (YouTubeApi.getLoginAccountName() != null) {
                        mLiveStreamUserEmailTxt.setText(YouTubeApi.getLoginAccountName());
                        mLiveStreamUserNameTxt.setText(YouTubeApi.getLoginAccountNickname());
                        mLiveStreamUserEmailTxt.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow is treated like Back, and every item is reported as handled by returning
        // true.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Reuses the launching intent as the result, so extras the caller passed in, such as
        // "type", come back too. The result is RESULT_OK even on Back, and the living flag false
        // is what marks it as abandoned.
        Intent intent = getIntent();
        intent.putExtra(KEY_BROADCAST_LIVING, false);
        setResult(RESULT_OK, intent);
        this.finish();
    }

    private void initView() {

        mLiveStreamUserNameTxt = (TextView) findViewById(R.id.txt_livestream_user_name);
        mLiveStreamUserEmailTxt = (TextView) findViewById(R.id.txt_livestream_user_email);
        mLiveStreamTitleEdit = (EditText) findViewById(R.id.edit_livestream_title);
        mLiveStreamResolutionTxt = (TextView) findViewById(R.id.txt_livestream_resolution);
        mLiveStreamPrivacyTxt = (TextView) findViewById(R.id.txt_livestream_privacy);
        mLiveStreamStartBtn = (Button) findViewById(R.id.btn_start_livestream);
        mLiveStreamStartBtn.setOnClickListener(this);
        mLiveStreamAccountView = (View) findViewById(R.id.view_livestream_account);
        mLiveStreamAccountView.setOnClickListener(this);
        mLiveStreamResolutionView = (View) findViewById(R.id.view_livestream_resolution);
        mLiveStreamResolutionView.setOnClickListener(this);
        mLiveStreamPrivacytView = (View) findViewById(R.id.view_livestream_privacy);
        mLiveStreamPrivacytView.setOnClickListener(this);
        // Each resolution entry carries the value passed to YouTube and the width and height
        // passed to the camera. The first entry, "720p" with 1440 by 720, is the default.
        ListView listView = new ListView(this);
        List<TextField> reslist = new ArrayList<TextField>();
        reslist.add(new TextField("720p", "720p", 1440, 720));
        reslist.add(new TextField("1080p", "1080p", 1920, 960));
        mResotionListAdapter = new TextListAdapter(reslist, this,
                reslist.get(0));

        // The row label starts at the default entry and is kept in step with the selection by the
        // item click below.
        mLiveStreamResolutionTxt.setText(reslist.get(0).description);
        listView.setAdapter(mResotionListAdapter);

        listView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // setCurrent moves the checkmark, the label is updated, and the dialog closes, all
                // in one tap.
                TextField field = (TextField) mResotionListAdapter.getItem(position);
                mResotionListAdapter.setCurrent(field);
                mLiveStreamResolutionTxt.setText(field.description);
                mLiveStreamResolutionDialog.dismiss();
            }
        });
        // Built once here and reused, so the selection survives repeated opening of the dialog.
        Builder builder = new Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(R.string.video_resolution);
        builder.setView(listView);
        mLiveStreamResolutionDialog = builder.create();

        ListView privacyListView = new ListView(this);
        List<TextField> list = new ArrayList<TextField>();
        // The values "public" and "private" are sent to YouTube by CreateLiveEventTask. The
        // Facebook path ignores this selection and sends its own privacy setting.
        list.add(new TextField("public", getString(R.string.livestream_privacy_public)));
        list.add(new TextField("private", getString(R.string.livestream_privacy_private)));
        mPrivacyListAdapter = new TextListAdapter(list, this,
                list.get(0));
        mLiveStreamPrivacyTxt.setText(list.get(0).description);
        privacyListView.setAdapter(mPrivacyListAdapter);
        privacyListView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                TextField field = (TextField) mPrivacyListAdapter.getItem(position);
                mPrivacyListAdapter.setCurrent(field);
                mLiveStreamPrivacyTxt.setText(field.description);
                mLiveStreamPrivacyDialog.dismiss();
            }
        });
        Builder privacyBuilder = new Builder(this, AlertDialog.THEME_HOLO_DARK);
        privacyBuilder.setTitle(R.string.livestream_privacy);
        privacyBuilder.setView(privacyListView);
        mLiveStreamPrivacyDialog = privacyBuilder.create();

        // Set up the progress dialog
        mLiveStreamProgressDialog = new ProgressDialog(this);
        // One dialog serves every create step, and the tasks only change its message. It is not
        // cancelable by Back; its only exit is the Cancel button or a dismiss from code.
        mLiveStreamProgressDialog.setIndeterminate(true);
        mLiveStreamProgressDialog.setTitle(null);
        mLiveStreamProgressDialog.setCancelable(false);
        // Cancel sets mCanceled, which each task checks at its own checkpoint, then asks the
        // camera to stop. Requests already running in a background task still finish, but later
        // steps are skipped.
        mLiveStreamProgressDialog.setButton(
                DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mCanceled = true;
                        sCameraControlView.
                                stopLiveStream(null,
                                        new DeviceMessage.DeviceMessageCallback() {
                                            // The stop reply is ignored here, since the dialog is
                                            // dismissed without waiting for it.
                                            @Override
                                            public void onMessageResult(String msg) {

                                            }
                                        });
                        dialog.dismiss();
                    }
                }
        );

        // Set up the progress dialog
        mStatusProgressDialog = new ProgressDialog(this);
        // Separate from the create dialog, so the reset-to-preview message can show after the
        // create dialog has been dismissed.
        mStatusProgressDialog.setIndeterminate(true);
        mStatusProgressDialog.setTitle(null);
        mStatusProgressDialog.setCancelable(false);

        // Set up the enable live features dialog
        Builder enableLiveDialogBuilder = new Builder(this, AlertDialog.THEME_HOLO_DARK);
        enableLiveDialogBuilder.setTitle(null);
        enableLiveDialogBuilder.setCancelable(false);
        enableLiveDialogBuilder.setMessage(getString(R.string.enable_live_stream));
        enableLiveDialogBuilder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        // OK opens the features web page in a viewer as a new task; Cancel only closes the dialog.
        enableLiveDialogBuilder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Uri uri = Uri.parse("https://www.youtube.com/features");
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
        );


        mEnableLiveFeaturesDialog = enableLiveDialogBuilder.create();

        // A USB device gets reverse portrait. Any other device, including a null sVPaiDevice, gets
        // normal portrait.
        if (sVPaiDevice != null && sVPaiDevice.isUSBDevice()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // When Util.isArLanguage returns false, the privacy label is pinned to the parent's left
        // edge and placed left of the value text. Otherwise the layout's own rules stand.
        if (!Util.isArLanguage(this)) {
            final TextView textView = (TextView) findViewById(R.id.id_livestream_privacy);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textView.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.LEFT_OF, R.id.txt_livestream_privacy);
            textView.setLayoutParams(lp);
        }
    }


    private void initData() {
        // On YouTube, the account labels show the logged-in account or a not-logged-in message.
        if (mLivePlatformType == LIVE_PLATFORM_YOUTUBE) {
            if (YouTubeApi.checkLogin()) {
                mLiveStreamUserEmailTxt.setText(YouTubeApi.getLoginAccountName());
                mLiveStreamUserNameTxt.setText(YouTubeApi.getLoginAccountNickname());
                mLiveStreamUserEmailTxt.setVisibility(View.VISIBLE);
            } else {
                mLiveStreamUserNameTxt.setText(getString(R.string.livestream_err_not_login));
                mLiveStreamUserEmailTxt.setText(null);
                mLiveStreamUserEmailTxt.setVisibility(View.GONE);
            }

            if (!YouTubeApi.checkLogin()) {
                // If nobody is logged in, the picker opens by itself after 500 ms. The runnable
                // sets mAutoLogin so a later tap on the account row does not open a second picker.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAutoLogin = true;
                        YouTubeApi.showLoginGoogleUi(CreateLiveStreamActivity.this);
                    }
                }, 500);
            }
        }else if (mLivePlatformType == LIVE_PLATFORM_FACEBOOK) {
            // On Facebook, only the login callback is set up here; the login itself is requested
            // when Start is pressed.
            initFacebookLive();
        }
    }

    /**
     * One selectable row. The value is what is sent out, and the description is the displayed text
     * that also decides the checkmark; width and height are 0 for privacy entries.
     */
    public class TextField {
        String value;
        String description;
        int width;
        int height;

        public TextField() {

        }

        /**
         * Used for the privacy entries, which need no dimensions.
         */
        public TextField(String val, String des) {
            this(val, des, 0, 0);
        }

        public TextField(String val, String des, int w, int h) {
            value = val;
            description = des;
            width = w;
            height = h;
        }
    }

    /**
     * Cached in the row view's tag, so findViewById runs once per inflated row.
     */
    public class TextViewHolder {
        TextView txt;
        CheckBox check;
    }

    /**
     * A fixed list plus one current entry, shown as text rows with a checkbox on the current one.
     */
    public class TextListAdapter extends BaseAdapter {

        private List<TextField> mList;
        private Context mContext;
        private LayoutInflater mInflater;
        private TextField mCurrent;

        /**
         * current must not be null, because getView reads current.description and
         * doStartLiveStream reads getCurrent().value.
         */
        TextListAdapter(List<TextField> txtList, Context context,
                        TextField current) {
            mList = txtList;
            mContext = context;
            mCurrent = current;
            mInflater = LayoutInflater.from(mContext);
        }

        public void setCurrent(TextField current) {
            mCurrent = current;
            // notifyDataSetChanged makes the visible rows run getView again, which moves the
            // checkmark.
            notifyDataSetChanged();
        }

        public TextField getCurrent() {
            return mCurrent;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextField field = mList.get(position);

            // Recycled rows skip inflation, and their holder comes back from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.text_list_item, null);
            }
            TextViewHolder holder = (TextViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new TextViewHolder();
                holder.txt = (TextView) convertView.findViewById(R.id.txt);
                holder.check = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            }

            holder.txt.setText(field.description);
            // Rows are matched by description, not by identity, so two entries with the same
            // description would both show as checked.
            holder.check.setChecked((field.description).equals(mCurrent.description));

            return convertView;
        }

    }


    /**
     * Shows the title as a white, centered custom TextView in the action bar. It does nothing if
     * the activity has no action bar.
     */
    private void setActionBarMidtitleAndUpIndicator(String Midtitle,
                                                    int upIndicator) {
        ActionBar mActionBar = this.getActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            // setHomeAsUpIndicator exists from API 18, so older versions keep the default Up
            // arrow.
            if (android.os.Build.VERSION.SDK_INT >= 18) {
                mActionBar.setHomeAsUpIndicator(upIndicator);
            }
            // The built-in title and home icon are cleared so that only the centered custom view
            // shows.
            mActionBar.setTitle(null);
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(false);
            final TextView mTitle = new TextView(this);
            mTitle.setText(Midtitle);
            mTitle.setTextColor(Color.WHITE);
            mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.title_size));
            mActionBar.setCustomView(mTitle, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            mActionBar.setDisplayShowCustomEnabled(true);
        }
    }

    private void doLoginYouTube() {
        // The picker is not reopened while one started from here or from initData is pending;
        // onActivityResult clears the flag.
        if (!mAutoLogin) {
            mAutoLogin = true;
            YouTubeApi.showLoginGoogleUi(this);
        }
    }

    private void doShowPrivacyDialog() {
        // Shows the dialog only if it is not already up and the activity is in front, which keeps
        // it from being shown twice.
        if (!mLiveStreamPrivacyDialog.isShowing() && this.hasWindowFocus()) {
            mLiveStreamPrivacyDialog.show();
        }
    }

    private void doShowResolutionDialog() {
        if (!mLiveStreamResolutionDialog.isShowing() && this.hasWindowFocus()) {
            mLiveStreamResolutionDialog.show();
        }
    }

    private void doStartLiveStream() {
        if (mLivePlatformType == LIVE_PLATFORM_YOUTUBE) {
            // With nobody logged in, Start opens the picker directly without touching mAutoLogin,
            // and creation waits for another press.
            if (!YouTubeApi.checkLogin()) {
                YouTubeApi.showLoginGoogleUi(CreateLiveStreamActivity.this);
            } else {
                String streamTitle = mLiveStreamTitleEdit.getText().toString();
                // Both come from the adapters' current entries, for example "720p" and "public"
                // when nothing was changed.
                String streamResolution = mResotionListAdapter.getCurrent().value;
                String streamPrivacy = mPrivacyListAdapter.getCurrent().value;

                // A title made only of spaces, such as "   ", trims to empty and is rejected.
                if (streamTitle.trim().isEmpty()) {
                    Toast.makeText(CreateLiveStreamActivity.this, getString(R.string.live_err_title_not_empty), Toast.LENGTH_SHORT).show();
                } else {
                    // The argument order of title, resolution and privacy must match the indexes
                    // doInBackground reads.
                    new CreateLiveEventTask().execute(streamTitle, streamResolution, streamPrivacy);
                }
            }
        } else if (mLivePlatformType == LIVE_PLATFORM_FACEBOOK) {
            String streamTitle = mLiveStreamTitleEdit.getText().toString();
            // The checks run in a fixed order: title, login, publish permission, then create. A
            // login or permission request does not continue on its own, because the login callback
            // only logs, so the user presses Start again afterwards.
            if (streamTitle.trim().isEmpty()) {
                showMsg2Ui(getString(R.string.live_err_title_not_empty));
            } else if (!isFBLogined()) {
                Log.d(TAG, "request login permision on Facebook");
                requestFBLogin();
            } else if (!checkFBLivePermission()) {
                Log.d(TAG, "request live publish_action permission on Facebook");
                requestFBLivePermission();
            } else {
                createFBLiveAsync(streamTitle);
            }
        }
    }

    /**
     * Creates the YouTube event in the background and records the outcome in flags that
     * onPostExecute reads. It then either reports the error or starts the camera stream.
     */
    private class CreateLiveEventTask extends AsyncTask<String, Void, List<EventData>> {
        private boolean isUnknownException = false;
        private boolean isNeedLivePermission = false;
        private boolean insufficientLivePermissions = false;
        /**
         * Id returned by createLiveEvent; it is used to pick this event out of the event list and
         * later to start and poll it.
         */
        private String liveBroastId;
        private Intent userRecoverableAuthIOExceptionIntent;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request, so a Cancel from an earlier attempt does
            // not stop this one.
            mCanceled = false;
            mLiveStreamProgressDialog.setMessage(getString(R.string.livestream_creating));
            mLiveStreamProgressDialog.show();
        }

        @Override
        protected List<EventData> doInBackground(String... args) {
            String streamTitle = args[0];
            String streamResolution = args[1];
            String streamPrivacy = args[2];

            List<EventData> eventList = null;
            // Written from the background thread and read on the UI thread once the stream starts
            // and when the result is returned.
            mLiveStreamBroadcastTitle = streamTitle;
            try {
                Log.d(TAG, "CreateLiveEventTask streamTitle:" + streamTitle + ", streamResolution:" + streamResolution + ", streamPrivacy:" + streamPrivacy);
                // schedule the event 5 seconds from now
                mLiveStreamScheduledTimeMs = System.currentTimeMillis() + 5 * 1000;
                // The event list is fetched right after creation because the ingestion address is
                // taken from the matching entry in it.
                liveBroastId = YouTubeApi.createLiveEvent(streamTitle, streamResolution, streamPrivacy, mLiveStreamScheduledTimeMs);
                eventList = YouTubeApi.getUpcomingAndActiveEvents();
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
                // Kept so that onPostExecute can launch the consent screen on the UI thread.
                userRecoverableAuthIOExceptionIntent = e.getIntent();
                Log.d(TAG, "CreateLiveEventTask UserRecoverableAuthIOException: " + e.getMessage() + ", intent:" + e.getIntent());
            } catch (GoogleJsonResponseException e) {
                e.printStackTrace();
                Log.e(TAG, "GoogleJsonResponseException: ", e);
                // Starts out as unknown, and only the first error's reason is examined. For
                // example, reason "livePermissionBlocked" sets isNeedLivePermission and clears
                // isUnknownException, so the enable-live dialog shows instead of the generic
                // toast.
                isUnknownException = true;
                if (e != null && e.getDetails() != null) {
                    GoogleJsonError err = e.getDetails();
                    if (err.getErrors() != null && err.getErrors().size() > 0) {
                        GoogleJsonError.ErrorInfo info = err.getErrors().get(0);
                        if (info != null) {
                            String reason = info.getReason();
                            if (reason != null) {
                                if (reason.equalsIgnoreCase("liveStreamingNotEnabled") ||
                                        reason.equalsIgnoreCase("livePermissionBlocked")) {
                                    isNeedLivePermission = true;
                                    isUnknownException = false;
                                } else if (reason.equalsIgnoreCase("insufficientLivePermissions")) {
                                    insufficientLivePermissions = true;
                                    isUnknownException = false;
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                isUnknownException = true;
                Log.d(TAG, "CreateLiveEventTask IOException: ", e);
                e.printStackTrace();
            } catch (Exception e) {
                isUnknownException = true;
                e.printStackTrace();
                Log.d(TAG, "CreateLiveEventTask Exception: ", e);
            }
            // Null after any exception, and onPostExecute then takes one of its error branches.
            return eventList;
        }

        @Override
        protected void onPostExecute(List<EventData> eventList) {
            // The error flags are checked in order: recoverable auth, then live not enabled, then
            // insufficient permission, then unknown. Only when all are clear does the stream
            // start.
            if (userRecoverableAuthIOExceptionIntent != null) {
                mLiveStreamProgressDialog.dismiss();
                // The consent screen's result returns with REQUEST_YOUTUBE_AUTHORIZATION, and
                // Start must be pressed again afterwards.
                startActivityForResult(userRecoverableAuthIOExceptionIntent, YouTubeApi.REQUEST_YOUTUBE_AUTHORIZATION);
            } else if (isNeedLivePermission) {
                mLiveStreamProgressDialog.dismiss();
                if (!mEnableLiveFeaturesDialog.isShowing() && CreateLiveStreamActivity.this.hasWindowFocus()) {
                    mEnableLiveFeaturesDialog.show();
                }
            } else if (insufficientLivePermissions) {
                mLiveStreamProgressDialog.dismiss();
                Toast.makeText(CreateLiveStreamActivity.this, getString(R.string.livestream_failed, "insufficientLivePermissions"), Toast.LENGTH_LONG).show();
            } else if (isUnknownException) {
                mLiveStreamProgressDialog.dismiss();
                Toast.makeText(CreateLiveStreamActivity.this, getString(R.string.livestream_create_failed), Toast.LENGTH_LONG).show();
            } else {
                // The camera's width and height come from the current resolution entry. The create
                // dialog blocks changes while this runs.
                TextField field = mResotionListAdapter.getCurrent();
                String streamUrl = null;
                // The new event is found by matching its id. If the list is null or holds no
                // match, streamUrl stays null and the failure toast shows the broadcast id.
                if (eventList != null) {
                    for (EventData data : eventList) {
                        if (liveBroastId != null && liveBroastId.equals(data.getId())) {
                            streamUrl = data.getIngestionAddress();
                            Log.d(TAG, "id: " + liveBroastId + ", streamUrl: " + streamUrl);
                            break;
                        }
                    }
                }
                if (streamUrl == null) {
                    mLiveStreamProgressDialog.dismiss();
                    Toast.makeText(CreateLiveStreamActivity.this, getString(R.string.livestream_failed, liveBroastId), Toast.LENGTH_LONG).show();
                } else if (!mCanceled) {
                    mLiveStreamProgressDialog.setMessage(getString(R.string.livestream_preparing));
                    // Stop any running stream before starting a new one
                    sCameraControlView.
                            stopLiveStream(null,
                                    new DeviceMessage.DeviceMessageCallback() {
                                        @Override
                                        public void onMessageResult(String msg) {

                                        }
                                    });
                    // The callback is registered before startLiveStream so that a status report
                    // caused by the start finds it. Status 1 is posted to mHandler because
                    // AsyncTask.execute must be called on the main thread.
                    sCameraControlView.setOnLiveStreamStatusCallback(
                            new CameraControlView.OnLiveStreamStatusCallback() {
                                @Override
                                public void onLiveStreamStatusChanged(int status) {
                                    Log.d(TAG, "onLiveStreamStatusChanged status: " + status);
                                    // Only status 1 moves on to StartLiveEventTask; any other
                                    // value is only logged.
                                    if (status == 1) {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                StartLiveEventTask liveEventTask = new StartLiveEventTask();
                                                liveEventTask.execute(liveBroastId);
                                            }
                                        });
                                    }
                                }
                            }
                    );
                    // Success is not decided by this reply. It waits for status 1 and then for
                    // polling to see "live".
                    sCameraControlView.startLiveStream(
                            streamUrl,
                            liveBroastId,
                            field.width,
                            field.height,
                            mLiveStreamBroadcastTitle,
                            mLiveStreamScheduledTimeMs,
                            new DeviceMessage.DeviceMessageCallback() {
                                @Override
                                public void onMessageResult(String msg) {
                                    try {
                                        JSONObject object = new JSONObject(msg);
                                        // A missing "ret" reads as -1, and any nonzero value, such
                                        // as 3, dismisses the dialog and shows the number in the
                                        // failure toast.
                                        int ret = object.optInt("ret", -1);
                                        if (ret != 0) {
                                            mLiveStreamProgressDialog.dismiss();
                                            Toast.makeText(CreateLiveStreamActivity.this, getString(R.string.livestream_failed, "" + ret), Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        Log.w(TAG, "startLiveStream onMessage bad json: message = " + msg);
                                        mLiveStreamProgressDialog.dismiss();
                                        Toast.makeText(CreateLiveStreamActivity.this, getString(R.string.livestream_failed, e.getMessage()), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Asks YouTube to start the event. Errors are only logged, and polling then decides whether
     * the broadcast actually went live.
     */
    private class StartLiveEventTask extends AsyncTask<String, Void, Void> {
        String broadcastId = null;

        @Override
        protected void onPreExecute() {

            mLiveStreamProgressDialog.setMessage(getString(R.string.livestream_upcoming));
        }

        @Override
        protected Void doInBackground(String... args) {
            broadcastId = args[0];
            try {
                YouTubeApi.startEvent(broadcastId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Polling is skipped after a Cancel, and the dialog is left as the Cancel button left
            // it.
            if (!mCanceled) {
                UpdateLiveEventTask updateLiveEventTask = new UpdateLiveEventTask();
                updateLiveEventTask.execute(broadcastId);
            }
        }
    }

    /**
     * Polls the broadcast's life status until it reads "live", Cancel is pressed, or CHECK_TIMEOUT
     * passes, then finishes with the result or stops the camera.
     */
    private class UpdateLiveEventTask extends AsyncTask<String, String, Boolean> {
        private String broadcastId = null;
        private long mStartTime = 0;
        private String watchUrl = null;
        /**
         * Measured against elapsedRealtime, so wall-clock changes do not shorten or stretch the
         * wait.
         */
        private long CHECK_TIMEOUT = 1 * 60 * 2000; // 2 minutes timeout to wait that broadcast changes from ready into live

        @Override
        protected void onPreExecute() {
            mLiveStreamProgressDialog.setMessage(getString(R.string.livestream_upcoming));

            // Set on the UI thread before doInBackground starts, so the first loop pass measures
            // elapsed time from here.
            mStartTime = SystemClock.elapsedRealtime();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            mLiveStreamProgressDialog.setMessage(values[0]);
        }

        @Override
        protected Boolean doInBackground(String... args) {
            boolean success = false;
            broadcastId = args[0];
            long currentTimeDuration = 0;
            // The do-while queries at least once, even if already cancelled. Elapsed time is taken
            // before each query, so a query started at 119999 ms still runs to the end.
            do {
                currentTimeDuration = SystemClock.elapsedRealtime() - mStartTime;
                try {
                    EventData eventData = YouTubeApi.getLiveBroadcastData(broadcastId);
                    // The status match ignores case. A failed query is logged and the loop simply
                    // tries again.
                    if (eventData != null && eventData.getLifeStatus().equalsIgnoreCase("live")) {
                        watchUrl = eventData.getWatchUri();
                        success = true;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } while (!mCanceled && currentTimeDuration < CHECK_TIMEOUT);
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog is dismissed and the id stored whether or not the broadcast went live.
            mLiveStreamProgressDialog.dismiss();
            mLiveStreamBroadcastId = broadcastId;
            if (success) {
                Toast.makeText(CreateLiveStreamActivity.this,
                        getString(R.string.livestream_successfully), Toast.LENGTH_LONG).show();
                // The type extra is not set on this path, so the caller reads whatever the
                // launching intent held, or its own default.
                Intent intent = getIntent();
                intent.putExtra(KEY_BROADCAST_ID, mLiveStreamBroadcastId);
                intent.putExtra(KEY_BROADCAST_TITLE, mLiveStreamBroadcastTitle);
                intent.putExtra(KEY_BROADCAST_PUBLISH_TIME, mLiveStreamScheduledTimeMs);
                intent.putExtra(KEY_BROADCAST_WATCH_URL, watchUrl);
                intent.putExtra(KEY_BROADCAST_LIVING, true);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                Toast.makeText(CreateLiveStreamActivity.this,
                        getString(R.string.livestream_failed, ""),
                        Toast.LENGTH_LONG).show();
                // Stop the livestream and go back to preview

                mStatusProgressDialog.setMessage(getString(R.string.reset_to_preview));
                // Stopping the camera can take a while, so the status dialog covers the wait.
                if (!mStatusProgressDialog.isShowing() && CreateLiveStreamActivity.this.hasWindowFocus()) {
                    mStatusProgressDialog.show();
                }

                // Any pending timeout is removed first so only one is queued. After 30000 ms the
                // handler dismisses the dialog if the stop reply has not.
                mHandler.removeMessages(MSG_CMD_STOP_LIVE_TIMEOUT);
                mHandler.sendEmptyMessageDelayed(MSG_CMD_STOP_LIVE_TIMEOUT, MSG_TIMEOUT);

                sCameraControlView.
                        stopLiveStream(null,
                                new DeviceMessage.DeviceMessageCallback() {
                                    @Override
                                    public void onMessageResult(String msg) {
                                        // The stop reply cancels the pending timeout and dismisses
                                        // the dialog itself.
                                        mHandler.removeMessages(MSG_CMD_STOP_LIVE_TIMEOUT);
                                        if (mStatusProgressDialog.isShowing() && CreateLiveStreamActivity.this.hasWindowFocus()) {
                                            mStatusProgressDialog.dismiss();
                                        }
                                    }
                                });
            }
        }
    }

    /**
     * Registers a login callback with the shared LoginManager. onSuccess only logs, so creation
     * starts only when Start is pressed again.
     */
    private void initFacebookLive() {
        mFBCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mFBCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(TAG, "onSuccess");
                        AccessToken accessToken = loginResult.getAccessToken();
                        Log.d(TAG, "onSuccess DeniedPermissions:"
                                + loginResult.getRecentlyDeniedPermissions());
                        Log.d(TAG, "onSuccess RecentlyGrantedPermissions:"
                                + loginResult.getRecentlyGrantedPermissions());
                        Log.d(TAG, "getPermissions=" + accessToken.getPermissions());
                    }

                    @Override
                    public void onCancel() {
                        Log.d(TAG, "onCancel");
                        // A cancel while logged in but lacking publish permission shows a fixed
                        // text explaining the feature is not public.
                        if (isFBLogined() && !checkFBLivePermission()) {
                            showMsg2Ui("Facebook livestream is testing. It is not public for users");
                        }
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Log.d(TAG, "onError" + exception.getMessage());
                        showMsg2Ui(getString(R.string.livestream_failed, exception.getMessage()));
                    }
                });

    }

    /**
     * True only if a current, unexpired token lists the publish permission, compared
     * case-insensitively. No token, an expired token, or a null set all give false.
     */
    private boolean checkFBLivePermission() {
        boolean result = false;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            Set<String> set = accessToken.getPermissions();
            Log.d(TAG, "permissions: " + set);
            if (set != null) {
                for (String permission : set) {
                    if (permission.equalsIgnoreCase(FB_LIVE_PERMISSION)) {
                        result = true;
                        break;
                    }
                }
            }
        } else {
            Log.d(TAG, "token " + accessToken);
        }
        return result;
    }

    /**
     * Logged in means a current token that is unexpired and has a user id.
     */
    private boolean isFBLogined() {
        boolean isLoggedIn = false;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Logged in with a valid, unexpired token
        if (accessToken != null && !accessToken.isExpired() && accessToken.getUserId() != null) {
            isLoggedIn = true;
        }
        return isLoggedIn;
    }

    private void requestFBLogin() {
        // Read and publish permissions are requested in separate logins, as the LoginManager API
        // splits them. This first step asks only for public_profile.
        String[] permissions = {"public_profile"};
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(permissions));
    }

    private void requestFBLivePermission() {
        String[] permissions = {FB_LIVE_PERMISSION};
        LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList(permissions));
    }


    /**
     * runOnUiThread runs at once when already on the main thread and posts otherwise, so this is
     * safe to call from the Graph callback. It reuses the create dialog, including its Cancel
     * button.
     */
    private void showFBLiveTip2Ui(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLiveStreamProgressDialog.setMessage(msg);
                if (!mLiveStreamProgressDialog.isShowing() && CreateLiveStreamActivity.this.hasWindowFocus()) {
                    mLiveStreamProgressDialog.show();
                }
            }
        });
    }

    /**
     * Dismisses only while the activity has window focus, like the other dialog helpers.
     */
    private void closeFBLiveTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLiveStreamProgressDialog.isShowing() && CreateLiveStreamActivity.this.hasWindowFocus()) {
                    mLiveStreamProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Posting through mHandler lets any thread call this. The application context keeps the toast
     * independent of this activity's window.
     */
    private void showMsg2Ui(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Creates a Facebook live video through the Graph API and starts the camera on the returned
     * stream URL. A current token is required, which doStartLiveStream checks through isFBLogined
     * before calling this.
     */
    private void createFBLiveAsync(final String streamTitle) {
        final TextField field = mResotionListAdapter.getCurrent();
        final int liveWidth = field.width;
        final int liveHeight = field.height;
        Bundle params = new Bundle();
        params.putString("title", streamTitle);
        params.putString("description", streamTitle);
        // Privacy is a fixed JSON string, so the privacy dialog's choice has no effect here.
        params.putString("privacy", "{\"value\":\"EVERYONE\"}");
        params.putBoolean("save_vod", false);
        params.putString("status", "LIVE_NOW");
        params.putString("stream_type", "AMBIENT");
        params.putBoolean("is_spherical", true);
        // Despite its name, this holds the token's user id, which forms the request path: user id
        // u gives "/u/live_videos".
        final String accessToken = AccessToken.getCurrentAccessToken().getUserId();
        showFBLiveTip2Ui(getString(R.string.livestream_creating));
        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + accessToken + "/live_videos",
                params,
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        Log.d(TAG, "start GraphResponse " + response.toString());
                        JSONObject jsResult = response.getJSONObject() ;
                        // A response without a JSON body closes the dialog and shows the generic
                        // create-failed toast.
                        if (jsResult == null) {
                            closeFBLiveTip();
                            showMsg2Ui(getString(R.string.livestream_create_failed));
                        } else {
                            // optString with a null fallback returns null when the key is missing,
                            // which the check below relies on.
                            final String streamId = jsResult.optString("id", null);
                            final String streamUrl = jsResult.optString("stream_url", null);
                            if (streamId == null || streamUrl == null) {
                                Log.e(TAG, "streamId=" + streamId + ", hasStreamUrl=" + (streamUrl != null));
                                closeFBLiveTip();
                                // Unlike other failures, this one leaves its message in the
                                // progress dialog, which stays open until the user presses Cancel.
                                showFBLiveTip2Ui(getString(R.string.livestream_failed, "no livestream url found"));
                            } else {
                                Log.d(TAG, "GraphRequest onCompleted: streamId: " + streamId);

                                // Start time is now, with no 5000 ms lead as on the YouTube path.
                                mLiveStreamScheduledTimeMs = System.currentTimeMillis();
                                mLiveStreamBroadcastId = streamId;
                                mLiveStreamBroadcastTitle = streamTitle;


                                showFBLiveTip2Ui(getString(R.string.livestream_preparing));

                                // Stop any running stream before starting a new one
                                sCameraControlView.
                                        stopLiveStream(null,
                                                new DeviceMessage.DeviceMessageCallback() {
                                                    @Override
                                                    public void onMessageResult(String msg) {

                                                    }
                                                });

                                // On this path status changes are only logged; success is decided
                                // by the start reply below.
                                sCameraControlView.setOnLiveStreamStatusCallback(
                                        new CameraControlView.OnLiveStreamStatusCallback() {
                                            @Override
                                            public void onLiveStreamStatusChanged(int status) {
                                                Log.d(TAG, "onLiveStreamStatusChanged status: " + status);
                                                if (status == 1) {
                                                    mHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                );
                                // A reply of ret 0 finishes the activity at once, with no
                                // broadcast-start call or status polling as on YouTube.
                                sCameraControlView.startLiveStream(
                                        streamUrl,
                                        streamId,
                                        liveWidth,
                                        liveHeight,
                                        mLiveStreamBroadcastTitle,
                                        mLiveStreamScheduledTimeMs,
                                        new DeviceMessage.DeviceMessageCallback() {
                                            @Override
                                            public void onMessageResult(String msg) {
                                                // The dialog closes before the reply is parsed, so
                                                // the dismiss calls in the failure branches find it
                                                // already closed.
                                                closeFBLiveTip();
                                                try {
                                                    JSONObject object = new JSONObject(msg);
                                                    int ret = object.optInt("ret", -1);
                                                    if (ret != 0) {
                                                        mLiveStreamProgressDialog.dismiss();
                                                        Toast.makeText(CreateLiveStreamActivity.this, getString(R.string.livestream_failed, "" + ret), Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(CreateLiveStreamActivity.this,
                                                                getString(R.string.livestream_successfully), Toast.LENGTH_LONG).show();
                                                        Intent intent = getIntent();
                                                        intent.putExtra(KEY_BROADCAST_ID, mLiveStreamBroadcastId);
                                                        intent.putExtra(KEY_BROADCAST_TITLE, mLiveStreamBroadcastTitle);
                                                        intent.putExtra(KEY_BROADCAST_PUBLISH_TIME, mLiveStreamScheduledTimeMs);
                                                        // On this path the watch URL extra receives the
                                                        // stream_url from the Graph response, the same
                                                        // address the camera streams to.
                                                        intent.putExtra(KEY_BROADCAST_WATCH_URL, streamUrl);
                                                        intent.putExtra(KEY_BROADCAST_LIVING, true);
                                                        // The type extra is set only here, so a caller can
                                                        // tell a Facebook broadcast from a YouTube one.
                                                        intent.putExtra(KEY_BROADCAST_TYPE, LIVE_PLATFORM_FACEBOOK);
                                                        setResult(RESULT_OK, intent);
                                                        finish();
                                                    }
                                                } catch (JSONException e) {
                                                    Log.w(TAG, "startLiveStream onMessage bad json: message = " + msg);
                                                    mLiveStreamProgressDialog.dismiss();
                                                    Toast.makeText(CreateLiveStreamActivity.this, getString(R.string.livestream_failed, e.getMessage()), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                );
                            }
                        }
                    }
                });
        // Returns at once with the creating dialog showing, and all further steps run in the
        // request's callback.
        request.executeAsync();
    }

}
