/*
 * Runs the cloud and account page of a pager. From this page the user signs in with Facebook,
 * WeChat or LINE, sees the stored profile, manages the YouTube and Facebook live-streaming
 * accounts, switches the logo on or off, and opens the About and FAQ screens. The host calls init
 * with its Activity, then initViews, then forwards the lifecycle callbacks and onActivityResult to
 * this page. Each provider's result is posted to mHandler, which runs refreshLoginStatus to update
 * the views and log in to the cloud, and then refreshLoginStatusForCommunity to log in to the
 * community server. Both read the shared CloudConfig.curUser() record. A flag saved in preferences
 * marks Facebook as only a live account added on top of a WeChat or LINE login, and while it is
 * set, Facebook results must not overwrite that record.
 */
package com.privaria.cloud;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.squareup.picasso.Picasso;
import com.pelvevan.vpai.R;
import com.pelvevan.vpaicloud.community.CommunityClient;
import com.pelvevan.vpaicloud.community.callback.CommunityHttpCallback;
import com.pelvevan.vpaicloud.community.request.LoginReq;
import com.pelvevan.vpaicloud.community.respond.UserCenterInfo;
import com.pelvevan.vpailib.vpaiinterface.Utils;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.AboutActivity;
import com.privaria.FaqActivity;
import com.privaria.FeatureFlags;
import com.privaria.VPaiApplication;
import com.privaria.community.UserCenterActivity;
import com.privaria.community.event.CommunityLoginEvent;
import com.privaria.community.helper.CommunityUserHelper;
import com.privaria.util.Util;
import com.privaria.util.line.LINEManager;
import com.privaria.util.weixin.WXLoginHepler;
import com.privaria.widget.IPagerView;
import com.privaria.widget.TabPageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * A pager page that builds its content in initViews instead of in its constructors. It relies on
 * the host forwarding IPagerView lifecycle calls and activity results, and it handles its own
 * clicks through onClick.
 */
public class CloudView extends IPagerView implements View.OnClickListener {

    private static final String TAG = "Vpai_CloudView";
    /**
     * Key in the default SharedPreferences that holds the logo switch state. When the key is
     * absent, initLogoSwitch treats the logo as enabled.
     */
    public static final String LOGO_STATUS = "logoStatus";
    /**
     * Request code for the LINE login activity, matched in onActivityResult. It must differ from
     * YouTubeApi.REQUEST_LOGIN_YOUTUBE because that code is tested first, and any other code goes
     * to the Facebook callback manager.
     */
    public static final int LINE_REQUEST_CODE = 1;

    private View mLoginListView;
    private View mLoginInfoView;
    private TextView mUsernameTxt;
    private TextView mUserStatus;
    private CircleImageView mUserHeader;
    private CircleImageView mUserHeaderFB;
    private CircleImageView mUserHeaderYT;
    private View mYouTuboLiveLoginView;
    private View mYouTuboLiveListView;
    private View mWeiboLiveLoginView;
    private View mLogoutView;
    private View mFacebookLiveLoginView;
    private TextView mYouTuboListAccountTxt;
    private TextView mYouTuboLiveLoginTxt;
    private TextView mWeiBoListAccountTxt;
    private TextView mWeiBoLiveLoginTxt;
    private TextView mFacebookListAccountTxt;
    private TextView mFacebookLiveLoginTxt;
    private Context mActivityContext;
    private RelativeLayout mLogoStyle;
    private Switch mSwitchLogo;
    private SharedPreferences mPreferences;
    /**
     * Current logo state, kept the same as mSwitchLogo, the saved preference and
     * Utils.mLogoEnabled.
     */
    private boolean mLogoon = true;
    private TabPageView mFBLogin;
    private TabPageView mWXLogin;
    private TabPageView mLINELogin;

    // 本地图片大小
    private int mHeaderWH;

    // 登陆此账号中是否之前有微信登陆
    private boolean mIsWeiXinLoginAndFacebookLiveLogin;

    /**
     * Registered with LoginManager in initViews and fed through mFacebookCallbackManager from
     * onActivityResult. On cancel and on error it passes null, so the views are simply redrawn
     * from the user already stored.
     */
    FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            updateFBLiveStatus(loginResult);
        }

        @Override
        public void onCancel() {
            VPaiApplication.showToast(R.string.login_cancel);
            updateFBLiveStatus(null);
        }

        @Override
        public void onError(FacebookException exception) {
            Log.d(TAG,
                    "FacebookCallback onError:"
                            + (exception == null ? null : exception.getMessage()));
            VPaiApplication.showToast(R.string.login_error);
            updateFBLiveStatus(null);
        }
    };

    /**
     * Turns a Facebook login result into a stored user and refreshed views. A null result only
     * refreshes. Otherwise it uses the SDK's cached Profile, or asks the Graph API for the
     * signed-in user when no profile is cached. Every view update goes through mHandler, which was
     * created on the thread that ran initViews.
     */
    private void updateFBLiveStatus(final LoginResult loginResult) {
        if (loginResult == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshLoginStatus();
                    // Login Community
                    refreshLoginStatusForCommunity();
                }
            });
            return;
        }

        Log.d(TAG, "FacebookCallback onSuccess:" + loginResult);

        AccessToken accessToken = loginResult.getAccessToken();
        Log.d(TAG,
                "getPermissions="
                        + (accessToken == null ? null : accessToken.getPermissions()));

        Profile profile = Profile.getCurrentProfile();
        if (profile != null) {

            Log.d(TAG, "FacebookCallback profile: id=" + profile.getId() + ", name="
                    + profile.getName());
            // save Facebook user
            CloudConfig.LoginUser user = CloudConfig.curUser();
            // When Facebook is only a live account on top of a WeChat or LINE login, the existing
            // identity is kept. Otherwise the record is reset and filled with the Facebook
            // identity: openid is blanked, unionid takes the Facebook id, and the picture is the
            // 150x150 profile URI.
            if (!mIsWeiXinLoginAndFacebookLiveLogin) {
                user.reset();
                user.openid = "";
                user.nickname = profile.getName();
                user.unionid = profile.getId();
                user.imageurl = profile.getProfilePictureUri(150, 150).toString();
                user.save();
            }

            // The main login views are redrawn first, then the Facebook live row, then the
            // community login, so each step reads the user saved above.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshLoginStatus();
                    refreshFacebookLiveStatus();
                    // Login Community
                    refreshLoginStatusForCommunity();
                    // The picture is loaded only while the Facebook header view is visible. It is
                    // center-cropped to mHeaderWH pixels square, and the Facebook drawable shows
                    // until it arrives.
                    if (mUserHeaderFB != null) {
                        if (mUserHeaderFB.getVisibility() == View.VISIBLE) {
                            CloudConfig.LoginUser user = CloudConfig.curUser();
                            if (user != null && user.imageurl != null && user.imageurl.trim().length() != 0) {
                                String tempUrl = user.imageurl;
                                Picasso.with(getContext()).load(tempUrl)
                                        .resize(mHeaderWH, mHeaderWH ).centerCrop()
                                        .placeholder(R.drawable.facebook).into(mUserHeaderFB);
                            }
                        }
                    }
                }
            });
        } else {
            Log.d(TAG,
                    "FacebookCallback profile is null, will send GraphRequest to get profile");

            Log.d(TAG, "FacebookCallback onSuccess, but get null profile");

            // This branch runs when the SDK has no cached profile yet. A "me" request with the new
            // access token builds the profile from the returned JSON.
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {

                        @Override
                        public void onCompleted(JSONObject obj, GraphResponse response) {

                            if (obj != null) {
                                String id = obj.optString("id", null);
                                String firstName = obj.optString("first_name", null);
                                String middleName = obj.optString("middle_name", null);
                                String lastName = obj.optString("last_name", null);
                                String name = obj.optString("name", null);
                                String link = obj.optString("link", null);

                                // Both id and name are required. If either is missing, or obj is
                                // null, control falls through to the error toast below.
                                if (id != null && name != null) {
                                    Profile profile = new Profile(id, firstName, middleName,
                                            lastName, name, link == null ? null : Uri.parse(link));
                                    // Caching the built profile lets refreshFacebookLiveStatus
                                    // read the account name afterwards.
                                    Profile.setCurrentProfile(profile);

                                    CloudConfig.LoginUser user = CloudConfig.curUser();
                                    if (!mIsWeiXinLoginAndFacebookLiveLogin) {
                                        user.reset();
                                        user.openid = "";
                                        user.nickname = profile.getName();
                                        user.unionid = id;
                                        user.imageurl = profile.getProfilePictureUri(150, 150)
                                                .toString();
                                        user.save();
                                    }

                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshLoginStatus();
                                            refreshFacebookLiveStatus();
                                            // Login Community
                                            refreshLoginStatusForCommunity();
                                        }
                                    });

                                    // Returning here skips the error path that follows.
                                    return;
                                }
                            }

                            // Reached when the response has no usable id and name. The views are
                            // still refreshed so they match whatever user was stored before.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    VPaiApplication.showToast(R.string.login_error);
                                    refreshLoginStatus();
                                    refreshFacebookLiveStatus();
                                    // Login Community
                                    refreshLoginStatusForCommunity();
                                }
                            });
                        };
                    });
            Bundle param = new Bundle();
            // Requests exactly the fields read in onCompleted. Any field the server leaves out
            // comes back as null through optString.
            param.putString("fields", "id,first_name,middle_name,last_name,name,link");
            request.setParameters(param);
            request.executeAsync();
        }
    }

    private ProgressDialog mLoginProgressDialog;
    private WXLoginHepler mWXLoginHepler;
    /**
     * WeChat success and error are handled the same way: both re-read the stored user and redraw.
     * The progress dialog shown when WeChat is tapped is closed in onActivityPause or
     * onAcitvityResume, not here.
     */
    private WXLoginHepler.WXLoginListener mWXLoginListener = new WXLoginHepler.WXLoginListener() {

        @Override
        public void onWXLoginSuccess() {
            Log.d(TAG, "onWXLoginSuccess");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshLoginStatus();
                    // Login Community
                    refreshLoginStatusForCommunity();
                }
            });
        }

        @Override
        public void onWXLoginError(int errno) {
            Log.d(TAG, "onWXLoginError errno: " + errno);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshLoginStatus();
                    // Login Community
                    refreshLoginStatusForCommunity();
                }
            });
        }
    };

    /**
     * Stops the Google account chooser from opening twice. It is set when the chooser is launched
     * and cleared when its REQUEST_LOGIN_YOUTUBE result arrives.
     */
    private boolean doYouTubeLogin = false;
    /**
     * Created in initViews on the calling thread. Provider callbacks post their view updates here.
     */
    Handler mHandler;
    private AlertDialog mLogoutDlg;
    private CallbackManager mFacebookCallbackManager;

    public CloudView(Context context) {
        this(context, null);
    }

    public CloudView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Does not inflate any layout. The view is empty until initViews runs.
     */
    public CloudView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Re-reads the YouTube and Facebook live account state each time the page becomes active.
     */
    @Override
    public void onActivate() {
        Log.d(TAG, "onActivate");
        updateLiveStatus();
    }

    @Override
    public void onDeactivate() {
        Log.d(TAG, "onDeactivate");
    }

    /**
     * mLoginProgressDialog is created in initViews, so initViews must run before the host forwards
     * pause or resume.
     */
    @Override
    public void onActivityPause() {
        Log.d(TAG, "onActivityPause");
        if (mLoginProgressDialog.isShowing()) {
            mLoginProgressDialog.dismiss();
        }
    }

    /**
     * Returning from the WeChat app ends up here, so this closes the dialog opened by the WeChat
     * login tap.
     */
    @Override
    public void onAcitvityResume() {
        Log.d(TAG, "onAcitvityResume");
        updateLiveStatus();
        if (mLoginProgressDialog.isShowing()) {
            mLoginProgressDialog.dismiss();
        }
    }

    @Override
    public void onActivityDestroy() {
        Log.d(TAG, "onActivityDestroy");
        // Matches the EventBus registration in initViews, so the bus no longer holds this view.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityStart() {
        Log.d(TAG, "onActivityStart");
    }

    @Override
    public void onActivityStop() {
        Log.d(TAG, "onActivityStop");
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void refresh() {

    }

    /**
     * Routes results by request code. The YouTube account chooser is checked first, then LINE
     * login, and every other code goes to the Facebook SDK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode:" + requestCode + ", resultCode:" + resultCode);
        if (requestCode == YouTubeApi.REQUEST_LOGIN_YOUTUBE) {
            // -1 is Activity.RESULT_OK. The chosen Google account arrives in the
            // AccountManager.KEY_ACCOUNT_NAME extra.
            if (resultCode == -1 && null != data) {
                String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                Log.d(TAG, "accountName:" + accountName);
                YouTubeApi.saveGoogleAccount(accountName);
                // The labels change only if YouTubeApi reports an account after saving. Otherwise
                // the previous text stays.
                if (YouTubeApi.getLoginAccountName() != null) {
                    mYouTuboListAccountTxt.setText(YouTubeApi.getLoginAccountName());
                    mYouTuboLiveLoginTxt.setText(getResources().getString(R.string.livestream_logout));
                }
            }
            // Cleared whatever the result, so a later tap can open the chooser again.
            doYouTubeLogin = false;
        } else if (requestCode == LINE_REQUEST_CODE) {
            // Log in from LINE platform and set up the personal setting of the
            // user
            LINEManager.getInstance(mActivityContext, mIsWeiXinLoginAndFacebookLiveLogin)
                    .setUserInfo(data, new LINEManager.LINEListerner() {
                        @Override
                        public void onSuccess() {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLoginStatus();
                                    // Login Community
                                    refreshLoginStatusForCommunity();
                                }
                            });
                        }
                    });
        } else {
            // The callback manager dispatches Facebook login results to mFacebookCallback.
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks for every view that registered this object as its listener in
        // initViews and initLogoSwitch.
        switch (v.getId()) {
            case R.id.view_login_info:
                doLookUserInfo();
                break;
            case R.id.view_cloud_live_login:
            case R.id.txt_cloud_live_login:
                doYouTuboLiveLogin();
                break;
            case R.id.view_cloud_live_login_facebook:
                doFacebookLiveLogin();
                break;
            case R.id.view_cloud_live_list:
                doCloudLiveList();
                break;
            case R.id.choose_logo_style:
                doChangeLogo();
                break;
            case R.id.logout_button:
                doLogout();
            default:
                break;
        }
    }

    /**
     * Flips the logo state, updates the switch to match, and commits it to preferences
     * synchronously. The new value is copied into Utils.mLogoEnabled, as initLogoSwitch does at
     * startup.
     */
    private void doChangeLogo() {
        if (mLogoon){
            mSwitchLogo.setChecked(false);
        } else {
            mSwitchLogo.setChecked(true);
        }
        mLogoon = mLogoon ? false : true;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(LOGO_STATUS, mLogoon);
        editor.commit();
        Utils.mLogoEnabled = mLogoon;
    }

    /**
     * Does nothing unless the stored user counts as community-logged-in. The viewed user is taken
     * from CommunityUserHelper, which refreshLoginStatusForCommunity fills on a successful login.
     * getContext() must be an Activity for the cast.
     */
    private void doLookUserInfo() {
        if (CloudConfig.curUser().isCommunityLogin()){
            Activity activity = (Activity)getContext();
            Intent intent = new Intent(activity, UserCenterActivity.class);

            UserCenterInfo userInfo = new UserCenterInfo();
            userInfo.lookedUserId = CommunityUserHelper.getInstance(getContext()).userId;
            userInfo.lookedUserHeadImg = CommunityUserHelper.getInstance(getContext()).userHeadImg;
            userInfo.lookedUserName = CommunityUserHelper.getInstance(getContext()).userName;

            intent.putExtra("lookeduser", userInfo);

            activity.startActivity(intent);
        }
    }

    /**
     * Clears the stored user and the community cache, then sets the views to the logged-out
     * layout. The Facebook SDK session is closed only when Facebook was the main login, not merely
     * a live account. The live-account flag is then cleared and saved.
     */
    private void doLogout() {
        CloudConfig.curUser().reset();
        // clear user information saved in the community user helper
        CommunityUserHelper.getInstance(getContext()).clear();
        mLoginListView.setVisibility(View.VISIBLE);
        mUsernameTxt.setText("");
        mUserStatus.setText("");
        mUserHeader.setImageDrawable(null);
        mLoginInfoView.setVisibility(View.GONE);
        mLogoutView.setVisibility(GONE);
        if (!mIsWeiXinLoginAndFacebookLiveLogin) {
            LoginManager.getInstance().logOut();
            facebookLiveAccountNone();
        }
        mIsWeiXinLoginAndFacebookLiveLogin = false;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        editor.putBoolean("mIsWeiXinLoginAndFacebookLiveLogin", mIsWeiXinLoginAndFacebookLiveLogin);
        editor.commit();
    }

    /**
     * Opens the YouTube live events page when a Google account is signed in. Otherwise it shows a
     * toast and opens the account chooser, but only if one is not already open.
     */
    private void doCloudLiveList() {
        if (YouTubeApi.hasGoogleService(getContext())) {
            if (YouTubeApi.checkLogin()) {
                Uri uri = Uri.parse("https://www.youtube.com/my_live_events");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK lets the view intent start outside the caller's task, for example in a
                // browser or the YouTube app.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ((Activity) mActivityContext).startActivity(it);
            } else {
                VPaiApplication.showToast(R.string.must_login_youtube);
                if (!doYouTubeLogin) {
                    YouTubeApi.showLoginGoogleUi((Activity) mActivityContext);
                    doYouTubeLogin = true;
                }
            }
        } else {
            VPaiApplication.showToast(R.string.err_not_install_google_service);
        }
    }

    /**
     * LiveLoginManager decides whether this tap means login or logout and reports back. A login
     * response opens the Google chooser once, and a logout response resets the YouTube labels.
     */
    private void doYouTuboLiveLogin() {
        LiveLoginManager.LiveLoginCallback callback = new LiveLoginManager.LiveLoginCallback() {
            @Override
            public void onLiveLoginResponse(Object object) {
                if (!doYouTubeLogin) {
                    YouTubeApi.showLoginGoogleUi((Activity) getContext());
                    doYouTubeLogin = true;
                    Log.d(TAG, "doYouTuboLiveLogin() doYouTubeLogin=" + doYouTubeLogin);
                }
            }

            @Override
            public void onLiveLogoutResponse() {
                mYouTuboListAccountTxt.setText(getResources().getString(R.string.livestream_no_account));
                mYouTuboLiveLoginTxt.setText(getResources().getString(R.string.livestream_login));
            }
        };
        LiveLoginManager.getManager(getContext(), mHandler).doYouTuboLiveLogin(callback);
    }

    /**
     * On a login response, it records and saves whether the main login is WeChat or LINE, which
     * makes Facebook only a live account. On a logout response, a live-only account just has its
     * row reset, while a Facebook main login triggers a full doLogout.
     */
    private void doFacebookLiveLogin() {
        LiveLoginManager.LiveLoginCallback fbLiveLoginCallback = new LiveLoginManager.LiveLoginCallback() {
            @Override
            public void onLiveLoginResponse(Object object) {
                if (CloudConfig.curUser().isWXLogin() || CloudConfig.curUser().isLINELogin()) {
                    mIsWeiXinLoginAndFacebookLiveLogin = true;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                    editor.putBoolean("mIsWeiXinLoginAndFacebookLiveLogin", mIsWeiXinLoginAndFacebookLiveLogin);
                    editor.commit();
                } else {
                    mIsWeiXinLoginAndFacebookLiveLogin = false;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                    editor.putBoolean("mIsWeiXinLoginAndFacebookLiveLogin", mIsWeiXinLoginAndFacebookLiveLogin);
                    editor.commit();
                }
            }

            @Override
            public void onLiveLogoutResponse() {
                if (mIsWeiXinLoginAndFacebookLiveLogin){
                    facebookLiveAccountNone();
                } else {
                    if (CloudConfig.curUser().isFBLogin()) {
                        doLogout();
                    }
                }
            }
        };
        LiveLoginManager.getManager(getContext(), mHandler).doFacebookLiveLogin(fbLiveLoginCallback);
    }

    /**
     * Resets the Facebook live row to its "no account / log in" text. The header icon is reset
     * only while that view is visible.
     */
    private void facebookLiveAccountNone() {
        mFacebookListAccountTxt.setText(getContext().getString(
                R.string.livestream_no_account));
        mFacebookLiveLoginTxt.setText(getContext().getString(
                R.string.livestream_login_facebook));


        if (mUserHeaderFB != null) {
            if (mUserHeaderFB.getVisibility() == View.VISIBLE) {
                mUserHeaderFB.setImageResource(R.drawable.facebook);
            }
        }
    }

    /**
     * When the user is logged in with Facebook but no Profile is cached, the row is left as it
     * was. The name label is blanked if the profile has no name.
     */
    private void refreshFacebookLiveStatus() {
        if (CloudConfig.curUser().isFBLogin()) {
            if (Profile.getCurrentProfile() != null) {
                String name = Profile.getCurrentProfile().getName();
                if (!TextUtils.isEmpty(name)) {
                    mFacebookListAccountTxt.setText(name);
                } else {
                    mFacebookListAccountTxt.setText("");
                }
                mFacebookLiveLoginTxt.setText(getContext().getString(
                        R.string.livestream_logout_facebook));
            }
        } else {
            facebookLiveAccountNone();
        }
    }

    /**
     * Must be an Activity. It is cast when starting the About, FAQ and live pages and when
     * launching the Facebook and LINE logins, so it must be set before any of those rows are
     * tapped.
     */
    public void init(Context activityContext) {
        mActivityContext = activityContext;
    }

    /**
     * One-time setup, and the order matters. The layout is inflated before any findViewById.
     * mPreferences is set before initLogoSwitch reads it. mHandler and the Facebook callback
     * manager exist before the first refresh or activity result uses them. The first refresh runs
     * only after every view is bound.
     */
    public void initViews() {
        mHeaderWH = Util.dip2px(getContext(), 50);
        // The page receives CommunityLoginEvent and LoginFBLiveEvent from here on, until
        // onActivityDestroy unregisters it.
        EventBus.getDefault().register(this);

        mIsWeiXinLoginAndFacebookLiveLogin = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("mIsWeiXinLoginAndFacebookLiveLogin", false);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.cloud_view, this);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        mHandler = new Handler();

        // onActivityResult forwards Facebook results to this manager, and it delivers them to
        // mFacebookCallback.
        mFacebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager, mFacebookCallback);

        mWXLoginHepler = new WXLoginHepler(getContext(), mWXLoginListener);
        mLoginProgressDialog = new ProgressDialog(getContext());

        mLoginInfoView = findViewById(R.id.view_login_info);
        mLoginInfoView.setOnClickListener(this);
        mLoginListView = findViewById(R.id.view_login_list);
        mUsernameTxt = (TextView) findViewById(R.id.txtview_user_name);
        mUserStatus = (TextView) findViewById(R.id.txtview_user_status);
        mUserHeader = (CircleImageView) findViewById(R.id.imgview_user_header);
        mUserHeaderFB = (CircleImageView) findViewById(R.id.facebook_user_header);
        mUserHeaderYT = (CircleImageView) findViewById(R.id.youtube_user_header);
        mYouTuboLiveLoginView = findViewById(R.id.view_cloud_live_login);
        mYouTuboLiveLoginView.setOnClickListener(this);
        mYouTuboLiveListView = findViewById(R.id.view_cloud_live_list);
        mYouTuboLiveListView.setOnClickListener(this);
        mYouTuboListAccountTxt = (TextView) findViewById(R.id.txt_cloud_live_account);
        mYouTuboLiveLoginTxt = (TextView) findViewById(R.id.txt_cloud_live_login);
        mYouTuboLiveLoginTxt.setOnClickListener(this);

        mWeiboLiveLoginView = findViewById(R.id.view_cloud_live_login_weibo);
        mWeiboLiveLoginView.setOnClickListener(this);
        if (!FeatureFlags.isWeiboEnabled) {
            mWeiboLiveLoginView.setVisibility(GONE);
        }
        mWeiBoListAccountTxt = (TextView) findViewById(R.id.txt_cloud_live_account_weibo);
        mWeiBoLiveLoginTxt = (TextView) findViewById(R.id.txt_cloud_live_login_weibo);

        // Init facebook view
        mFacebookLiveLoginView = findViewById(R.id.view_cloud_live_login_facebook);
        mFacebookLiveLoginView.setOnClickListener(this);
        mFacebookListAccountTxt = (TextView) findViewById(R.id.txt_cloud_live_account_facebook);
        mFacebookLiveLoginTxt = (TextView) findViewById(R.id.txt_cloud_live_login_facebook);

        // click "LogoStyle" item
        initLogoSwitch();

        mLogoutView = findViewById(R.id.logout_button);
        mLogoutView.setOnClickListener(this);

        mFBLogin = (TabPageView) findViewById(R.id.login_fb);
        mFBLogin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The stored user is reset before asking Facebook for public_profile only. The
                // result comes back through onActivityResult into mFacebookCallback.
                CloudConfig.curUser().reset();
                String[] FB_PERMISSION_PUBLIC = {"public_profile"};
                LoginManager.getInstance().logInWithReadPermissions(
                        (Activity) mActivityContext,
                        Arrays.asList(FB_PERMISSION_PUBLIC));
            }
        });

        mWXLogin = (TabPageView) findViewById(R.id.login_wx);
        mWXLogin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows a progress dialog while the WeChat app opens. The dialog is closed when
                // the activity pauses or resumes.
                VPaiApplication.showToast(R.string.msg_cloud_open_wechat);
                mLoginProgressDialog.setMessage(getContext().getString(
                        R.string.msg_cloud_open_wechat));
                mLoginProgressDialog.show();
                CloudConfig.curUser().reset();
                mWXLoginHepler.loginWX();
            }
        });

        // Add lineLogin view
        mLINELogin = (TabPageView) findViewById(R.id.login_line);
        mLINELogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // If the LINE login intent cannot be built or started, the exception is only
                    // logged and the user sees nothing.
                    Intent loginIntent = LineLoginApi.getLoginIntent(mActivityContext, "YOUR_LINE_CHANNEL_ID");
                    ((Activity) mActivityContext).startActivityForResult(loginIntent, LINE_REQUEST_CODE);
                } catch (Exception e) {
                    Log.e("ERROR", e.toString());
                }
            }
        });

        if (!FeatureFlags.isLineEnabled) {
            mLINELogin.setVisibility(View.GONE);
        }

        if (!FeatureFlags.isWeChatEnabled) {
            mWXLogin.setVisibility(View.GONE);
        }

        findViewById(R.id.about_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivityContext, AboutActivity.class);
                ((Activity) mActivityContext).startActivity(intent);
            }
        });

        View faqView = findViewById(R.id.faq_view);
        if (FeatureFlags.isFaqEnabled) {
            faqView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivityContext, FaqActivity.class);
                    ((Activity) mActivityContext).startActivity(intent);
                }
            });
        } else {
            faqView.setVisibility(View.GONE);
            findViewById(R.id.faq_view_divide).setVisibility(View.GONE);
        }

        // Initial state: main login views, community login, then the live account rows.
        refreshLoginStatus();
        // Login Community
        refreshLoginStatusForCommunity();
        updateLiveStatus();
        mInitialized = true;
    }

    /**
     * Reads the logo preference, treating a missing key as true, and sets the switch and
     * Utils.mLogoEnabled to match before any click can change them.
     */
    private void initLogoSwitch() {
        mLogoStyle = (RelativeLayout)findViewById(R.id.choose_logo_style);
        mLogoStyle.setOnClickListener(this);
        mSwitchLogo = (Switch)findViewById(R.id.logo_switch);
        mLogoon = mPreferences.getBoolean(LOGO_STATUS, true);
        if (mLogoon){
            mSwitchLogo.setChecked(true);
        } else  {
            mSwitchLogo.setChecked(false);
        }

        Utils.mLogoEnabled = mLogoon;
    }

    /**
     * Sets the Weibo account label from outside. It can only be called after initViews has bound
     * mWeiBoListAccountTxt.
     */
    public void setWBName(String sinaName) {
        mWeiBoListAccountTxt.setText(sinaName);
    }

    /**
     * The YouTube row shows the account name only when Google services are present and YouTubeApi
     * reports a login. Any other case shows "no account". The Facebook row is then refreshed too.
     */
    private void updateLiveStatus() {
        if(YouTubeApi.hasGoogleService(getContext()) && YouTubeApi.checkLogin()) {
            mYouTuboListAccountTxt.setText(YouTubeApi.getLoginAccountName());
            mYouTuboLiveLoginTxt.setText(getResources().getString(R.string.livestream_logout));
        } else {
            mYouTuboListAccountTxt.setText(getResources().getString(R.string.livestream_no_account));
            mYouTuboLiveLoginTxt.setText(getResources().getString(R.string.livestream_login));
        }
        refreshFacebookLiveStatus();
    }

    /**
     * For a community-logged-in user, it shows the name in grey with the "offline" status and the
     * picture, or a default icon if the URL is blank. It then starts the cloud login through
     * user.login with mHandler. Success turns the name white and shows "online", and failure keeps
     * "offline". The user is saved either way. Otherwise it shows the provider list.
     */
    private void refreshLoginStatus() {
        final CloudConfig.LoginUser user = CloudConfig.curUser();
        String tempUrl = user.imageurl;
        String tempUserName = user.nickname;
        if (user.isCommunityLogin()) {
            mUsernameTxt.setTextColor(getResources().getColor(R.color.grey));
            mUsernameTxt.setText(tempUserName);
            mUserStatus.setText(getResources().getString(R.string.cloud_offline));
            if (tempUrl != null && tempUrl.trim().length() != 0) {
                Picasso.with(getContext()).load(tempUrl).resize(150, 150).centerCrop()
                        .placeholder(R.drawable.me_selected).into(mUserHeader);
            } else{
                mUserHeader.setImageResource(R.drawable.me_normal);
            }
            mLoginListView.setVisibility(View.GONE);
            mLoginInfoView.setVisibility(View.VISIBLE);
            // The logout button appears only when the feature flag allows it. When the flag is
            // off, the button keeps its previous visibility.
            if(FeatureFlags.isLogoutEnabled)
                mLogoutView.setVisibility(VISIBLE);
            Log.v(TAG, "refresh login status");
            user.login(mHandler, new CloudConfig.LoginResultCallback() {

                @Override
                public void onSuccess() {
                    Log.d(TAG, "login to cloud successfully");
                    user.save();
                    mUsernameTxt.setTextColor(getResources().getColor(R.color.white));
                    mUserStatus.setText(getResources().getString(R.string.cloud_online));
                }

                @Override
                public void onFailure() {
                    Log.d(TAG, "failed to login to cloud");
                    user.save();
                    mUserStatus.setText(getResources().getString(R.string.cloud_offline));
                }
            });
        } else {
            mLoginListView.setVisibility(View.VISIBLE);
            mUsernameTxt.setText("");
            mUserStatus.setText(getResources().getString(R.string.cloud_offline));
            mUserHeader.setImageDrawable(null);
            mLoginInfoView.setVisibility(View.GONE);
            mLogoutView.setVisibility(GONE);
        }
    }


    /**
     * Logs in to the community server with the stored nickname and picture when any provider login
     * is present. plateId records the provider, and later checks overwrite earlier ones. For
     * example, a user flagged for both WeChat and LINE is sent with plateId 2 and the lineid as
     * unionid.
     */
    private void refreshLoginStatusForCommunity() {
        final CloudConfig.LoginUser user = CloudConfig.curUser();
        // login for community
        boolean wxLoined = user.isWXLogin();
        boolean fbLoined = user.isFBLogin();
        boolean lineLoined = user.isLINELogin();
        String tempUrl = user.imageurl;
        String tempUserName = user.nickname;
        Log.w(TAG, "wxLoined:" + wxLoined + "....fbLoined:" + fbLoined + "...LINELogined:" + lineLoined);
        if (fbLoined || wxLoined || lineLoined) {
            CommunityClient client = CommunityClient.getClient();
            final LoginReq req = new LoginReq();
            req.author = tempUserName;
            req.authorimg = tempUrl;
            req.plateId = 3; // for default

            if (wxLoined) {
                req.plateId = 0;
            }

            if (fbLoined) {
                req.plateId = 1;
            }

            if (lineLoined) {
                req.plateId = 2;
            }

            // a LINE user's id is its lineid (unionid is WeChat's and Facebook's)
            req.unionid = lineLoined ? user.lineid : user.unionid;
            client.requestLogin(req, new CommunityHttpCallback() {
                @Override
                public void onCommunityHttpCallback(int result, int second, List list) {
                    // Result 0 means success. The request and the returned second value are cached
                    // in CommunityUserHelper, which doLookUserInfo reads later. Any non-zero
                    // result is ignored.
                    if (result == 0) {
                        // Login Success
                        // save user information in the community user helper
                        CommunityUserHelper.getInstance(getContext()).saveLoginInfo(req, second);
                    }
                }
            });
        }
    }

    /**
     * Delivered on the main thread by EventBus. Any community login event triggers a refresh of
     * the YouTube and Facebook live rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOnLoginLiveEvent(CommunityLoginEvent event) {
        if (event != null) {
            updateLiveStatus();
        }
    }

    /**
     * Event that lets other components pass a Facebook login result to this page. The result may
     * be null, which only triggers a refresh.
     */
    public static class LoginFBLiveEvent {
        LoginResult loginResult;

        public LoginFBLiveEvent(LoginResult loginResult) {
            this.loginResult = loginResult;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventOnLoginFBLiveEvent(LoginFBLiveEvent event) {
        // Runs on the main thread and takes the same path as a direct Facebook SDK callback.
        updateFBLiveStatus(event.loginResult);
    }

}
