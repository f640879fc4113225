/*
 * Shows the cloud page of a pager, holding the Facebook and WeChat sign-in state, the YouTube live
 * account, and links to the upgrade check, about and FAQ screens. The constructors run initViews,
 * which inflates the layout, registers the Facebook callback, builds the WeChat helper, wires the
 * click handlers and draws the first state. Facebook results arrive through onActivityResult, and
 * WeChat results arrive through mWXLoginListener; both are posted on mHandler and end in
 * refreshLoginStatus. That method reads the shared CloudConfig user, redraws the header and starts
 * the app-server login. init must be given the hosting Activity before any tap, because the click
 * paths cast mActivityContext to Activity.
 */
package com.pelvevan.vpai.cloud;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.squareup.picasso.Picasso;
import com.pelvevan.vpai.AboutActivity;
import com.pelvevan.vpai.FaqActivity;
import com.pelvevan.vpai.R;
import com.pelvevan.vpai.util.APPChannelManager;
import com.pelvevan.vpai.util.OnlineUpgradeManager;
import com.pelvevan.vpai.util.weixin.WXLoginHepler;
import com.pelvevan.vpai.widget.IPagerView;
import com.pelvevan.vpai.widget.TabPageView;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * 云服务界面
 */
public class CloudView extends IPagerView implements View.OnClickListener {
    private static final String TAG = "VPai_CloudView";

    /**
     * Keeps the Google account picker from opening twice. It is set when the picker opens and
     * cleared only when onActivityResult sees REQUEST_LOGIN_YOUTUBE, whatever the result code.
     */
    private boolean doYouTubeLogin = false;

    // Facebook
    private CallbackManager mFacebookCallbackManager;
    private TabPageView mFBLogin;

    // WeChat
    private TabPageView mWXLogin;
    private WXLoginHepler mWXLoginHepler;

    /**
     * Registered with LoginManager in initViews, and fed by onActivityResult for every request
     * code that is not the YouTube one. Each outcome ends with refreshLoginStatus posted on
     * mHandler, so the header is always redrawn from the stored user.
     */
    FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Log.d(TAG, "FacebookCallback onSuccess:" + loginResult);
            final AccessToken accessToken = loginResult.getAccessToken();
            Log.d(TAG, "getPermissions=" + (accessToken == null ? null : accessToken.getPermissions()));

            // Right after login the SDK profile can still be null; in that case the else branch
            // loads it with a Graph "me" request.
            final Profile profile = Profile.getCurrentProfile();
            if (profile != null) {
                Log.d(TAG, "FacebookCallback profile: id=" + profile.getId() + ", name=" + profile.getName());

                // 保存相关信息到本地
                CloudConfig.LoginUser curUser = CloudConfig.curUser();
                // reset blanks and saves every field before the Facebook values are written.
                // openid stays empty for Facebook users.
                curUser.reset();
                curUser.openid = "";
                curUser.nickname = profile.getName();
                curUser.unionid = profile.getId();
                // Asks for a 150x150 picture, the same size that refreshLoginStatus resizes and
                // crops to.
                curUser.imageurl = profile.getProfilePictureUri(150, 150).toString();
                curUser.save();
                // Posting runs the redraw on the thread whose looper mHandler was created on in
                // initViews.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLoginStatus();
                    }
                });
            } else {
                Log.d(TAG, "FacebookCallback profile is null, will send GraphRequest to get profile");
                Log.d(TAG, "FacebookCallback onSuccess, but get null profile");

                // 用登录后返回的AccessToken创建GraphRequest，再通过executeAsync()异步获取Profile
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                if (object != null) {
                                    String id = object.optString("id", null);
                                    String firstName = object.optString("first_name", null);
                                    String middleName = object.optString("middle_name", null);
                                    String lastName = object.optString("last_name", null);
                                    String name = object.optString("name", null);
                                    String linkUriString = object.optString("link", null);
                                    // A profile is built only when both id and name came back. For
                                    // example, a response of {"id":"1"} with no name falls through
                                    // to the login_error toast below.
                                    if (id != null && name != null) {
                                        Uri linkUri = linkUriString == null ? null : Uri.parse(linkUriString);
                                        Profile profile = new Profile(id, firstName, middleName, lastName, name, linkUri);
                                        // Setting the current profile makes isFBLogin true from
                                        // now on, and both refreshLoginStatus and
                                        // CloudConfig.login rely on that check.
                                        Profile.setCurrentProfile(profile);

                                        // 保存头像相关信息到本地
                                        CloudConfig.LoginUser curUser = CloudConfig.curUser();
                                        curUser.reset();
                                        curUser.openid = "";
                                        curUser.nickname = profile.getName();
                                        curUser.unionid = id;
                                        curUser.imageurl = profile.getProfilePictureUri(150, 150).toString();
                                        curUser.save();
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                refreshLoginStatus();
                                            }
                                        });
                                        // Returning here skips the error post that follows, which
                                        // handles only a null object or a missing id or name.
                                        return;
                                    }
                                }
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String string = CloudView.this.getResources().getString(R.string.login_error);
                                        Toast.makeText(CloudView.this.getContext(), string, Toast.LENGTH_SHORT).show();
                                        refreshLoginStatus();
                                    }
                                });
                            }
                        });

                Bundle parameters = new Bundle();
                // Asks the Graph API only for the keys read in onCompleted; any key it does not
                // send makes optString return null.
                parameters.putString("fields", "id,first_name,middle_name,last_name,name,link");
                request.setParameters(parameters);
                // Runs asynchronously, so onSuccess returns at once and the result arrives later
                // in onCompleted.
                request.executeAsync();
            }
        }

        @Override
        public void onCancel() {
            // The Facebook click reset the stored user before login, so after a cancel the refresh
            // normally shows the signed-out list.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String string = CloudView.this.getResources().getString(R.string.login_cancel);
                    Toast.makeText(CloudView.this.getContext(), string, Toast.LENGTH_SHORT).show();
                    refreshLoginStatus();
                }
            });
        }

        @Override
        public void onError(FacebookException exception) {
            Log.d(TAG, "FacebookCallback onError:" + (exception == null ? null : exception.getMessage()));
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String string = CloudView.this.getResources().getString(R.string.login_error);
                    Toast.makeText(CloudView.this.getContext(), string, Toast.LENGTH_SHORT).show();
                    refreshLoginStatus();
                }
            });
        }
    };

    // YouTube
    private TextView mCloudListAccountTxt;
    private TextView mCloudLiveLoginTxt;
    private AlertDialog mLogoutDlg;

    private View mLoginInfoView;
    private View mLoginListView;
    private View mLogoutView;

    private TextView mUsernameTxt;
    private TextView mUserStatus;
    private ImageView mUserHeader;

    Handler mHandler;
    private Context mActivityContext;
    private ProgressDialog mLoginProgressDialog;
    private View mCloudLiveLoginView;
    private View mCloudLiveListView;

    /**
     * Each of the three constructors ends in initViews, so every inflation path builds the same
     * child views and login wiring.
     */
    public CloudView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public CloudView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CloudView(Context context) {
        super(context);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onActivate() {
        Log.d(TAG, "onActivate");
        // Re-reads the YouTube login each time the page is shown, so a sign-in or sign-out made
        // elsewhere appears here.
        updateLiveStatus();
    }

    @Override
    public void onDeactivate() {
        Log.d(TAG, "onDeactivate");
    }

    @Override
    public void onActivityPause() {
        Log.d(TAG, "onActivityPause");
        // The progress dialog opened by the WeChat click is dismissed only here and in
        // onAcitvityResume.
        if (mLoginProgressDialog.isShowing()) {
            mLoginProgressDialog.dismiss();
        }
    }

    @Override
    public void onAcitvityResume() {
        Log.d(TAG, "onAcitvityResume");
        // Redraws the YouTube labels when the host returns, for example after the account picker
        // closes.
        updateLiveStatus();
        if (mLoginProgressDialog.isShowing()) {
            mLoginProgressDialog.dismiss();
        }
    }

    @Override
    public void onActivityDestroy() {
        Log.d(TAG, "onActivityDestroy");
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode:" + requestCode + ", resultCode:" + resultCode);
        // Only the YouTube request code is handled here; every other code goes to the Facebook
        // callback manager.
        if (requestCode == YouTubeApi.REQUEST_LOGIN_YOUTUBE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Bundle extras = data.getExtras();
                    // The account chosen in the picker is saved through YouTubeApi. The labels
                    // change only if YouTubeApi then reports a non-null account name.
                    String accountName = extras.getString(AccountManager.KEY_ACCOUNT_NAME);
                    Log.d(TAG, "accountName:" + accountName);
                    YouTubeApi.saveGoogleAccount(accountName);
                    if (YouTubeApi.getLoginAccountName() != null) {
                        mCloudListAccountTxt.setText(YouTubeApi.getLoginAccountName());
                        mCloudLiveLoginTxt.setText(getResources().getString(R.string.livestream_logout));
                    }
                }
            }
            // The guard is cleared even on a cancel or when data is null, so the next tap can open
            // the picker again.
            doYouTubeLogin = false;
        } else {
            // Facebook Login
            mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // mLoginInfoView also uses this listener, but its id has no case here, so taps on it do
        // nothing.
        switch (v.getId()) {
            case R.id.view_cloud_live_login:
                doCloudLiveLogin();
                break;
            case R.id.view_cloud_live_list:
                doCloudLiveList();
                break;
            case R.id.logout_button:
                doLogout();
                break;
        }
    }

    /**
     * Logs out of Facebook and clears and saves the stored user, then shows the sign-in list. The
     * YouTube account is left alone, and the status text is set to empty rather than to
     * cloud_offline.
     */
    private void doLogout() {
        CloudConfig.LoginUser curUser = CloudConfig.curUser();
        LoginManager.getInstance().logOut();
        curUser.reset();
        mLoginListView.setVisibility(View.VISIBLE);
        mUsernameTxt.setText("");
        mUserStatus.setText("");
        mUserHeader.setImageDrawable(null);
        mLoginInfoView.setVisibility(View.GONE);
        mLogoutView.setVisibility(View.GONE);
    }

    /**
     * Needs Google services. When signed in, it opens the YouTube live events page with
     * ACTION_VIEW; otherwise it shows a toast and opens the account picker once.
     */
    private void doCloudLiveList() {
        if (YouTubeApi.hasGoogleService(getContext())) {
            if (YouTubeApi.checkLogin()) {
                Uri uri = Uri.parse("https://www.youtube.com/my_live_events");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ((Activity) mActivityContext).startActivity(intent);
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.must_login_youtube), Toast.LENGTH_SHORT).show();
                if (!doYouTubeLogin) {
                    YouTubeApi.showLoginGoogleUi((Activity) mActivityContext);
                    doYouTubeLogin = true;
                }
            }
        } else {
            Toast.makeText(getContext(), getResources().getString(R.string.err_not_install_google_service), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Acts as a toggle: when signed out it opens the picker (guarded by doYouTubeLogin), and when
     * signed in it asks for confirmation before signing out.
     */
    private void doCloudLiveLogin() {
        if (YouTubeApi.hasGoogleService(getContext())) {
            if (!YouTubeApi.checkLogin()) {
                if (!doYouTubeLogin) {
                    YouTubeApi.showLoginGoogleUi((Activity) mActivityContext);
                    doYouTubeLogin = true;
                }
            } else {
                showLogoutLiveAccountDialog();
            }
        } else {
            Toast.makeText(getContext(), getResources().getString(R.string.err_not_install_google_service), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must be given the hosting Activity, because the login, picker and activity-start paths cast
     * this context to Activity.
     */
    public void init(Context context) {
        mActivityContext = context;
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout must be inflated into this view before any findViewById below.
        inflater.inflate(R.layout.cloud_view, this);
        // Binds to the looper of the thread that builds the view. It is created before
        // refreshLoginStatus runs at the end, since the login callbacks post to it.
        mHandler = new Handler();

        // Facebook
        mFacebookCallbackManager = CallbackManager.Factory.create();
        // Registers the callback once per view instance, tying mFacebookCallback to
        // mFacebookCallbackManager.
        LoginManager.getInstance().registerCallback(mFacebookCallbackManager, mFacebookCallback);

        // WeChat
        mWXLoginHepler = new WXLoginHepler(getContext(), mWXLoginListener);

        mLoginProgressDialog = new ProgressDialog(getContext());

        mLoginInfoView = findViewById(R.id.view_login_info);
        mLoginInfoView.setOnClickListener(this);
        mLoginListView = findViewById(R.id.view_login_list);

        mUsernameTxt = (TextView) findViewById(R.id.txtview_user_name);
        mUserStatus = (TextView) findViewById(R.id.txtview_user_status);
        mUserHeader = (ImageView) findViewById(R.id.imgview_user_header);

        mCloudLiveLoginView = findViewById(R.id.view_cloud_live_login);
        mCloudLiveLoginView.setOnClickListener(this);
        mCloudLiveListView = findViewById(R.id.view_cloud_live_list);
        mCloudLiveListView.setOnClickListener(this);

        mCloudListAccountTxt = (TextView) findViewById(R.id.txt_cloud_live_account);
        mCloudLiveLoginTxt = (TextView) findViewById(R.id.txt_cloud_live_login);
        mLogoutView = findViewById(R.id.logout_button);
        mLogoutView.setOnClickListener(this);

        mFBLogin = (TabPageView) findViewById(R.id.login_fb);
        mFBLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blanking the stored user first clears old WeChat fields, so a failed Facebook
                // login does not leave isWXLogin true.
                CloudConfig.curUser().reset();
                // Only the basic profile is requested, which covers the fields the Graph request
                // above reads.
                String[] permissions = {"public_profile"};
                LoginManager.getInstance()
                        .logInWithReadPermissions((Activity) mActivityContext,
                                Arrays.asList(permissions));
            }
        });

        mWXLogin = (TabPageView) findViewById(R.id.login_wx);
        mWXLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), getContext().getString(R.string.msg_cloud_open_wechat), Toast.LENGTH_SHORT).show();
                // The dialog stays up until the host activity pauses or resumes.
                mLoginProgressDialog.setMessage(getContext().getString(R.string.msg_cloud_open_wechat));
                mLoginProgressDialog.show();
                // Clears the stored user before the WeChat helper starts. Its listener then
                // redraws from whatever the helper saved.
                CloudConfig.curUser().reset();
                mWXLoginHepler.loginWX();
            }
        });

        final View upgradeCheckView = findViewById(R.id.upgrade_check_view);
        // Builds from the Google Play channel hide the upgrade check row and its divider line;
        // other builds wire it to the online upgrade check.
        if (APPChannelManager.isGooglePlayChannel(getContext())) {
            upgradeCheckView.setVisibility(View.GONE);
            findViewById(R.id.upgrade_check_view_bottom_line).setVisibility(View.GONE);
        } else {
            upgradeCheckView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getContext(), R.string.wait_for_check_version,
                            Toast.LENGTH_SHORT).show();
                    OnlineUpgradeManager.instance().checkVersion(true, true);
                }
            });
        }

        findViewById(R.id.about_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(mActivityContext, AboutActivity.class);
                ((Activity) mActivityContext).startActivity(intent);
            }
        });

        findViewById(R.id.faq_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(mActivityContext, FaqActivity.class);
                ((Activity) mActivityContext).startActivity(intent);
            }
        });

        // Draws the first state from the user that CloudConfig loaded and from the current YouTube
        // login.
        refreshLoginStatus();
        updateLiveStatus();
    }

    private void updateLiveStatus() {
        // The account name is shown only when Google services exist and YouTubeApi reports a
        // login; any other case shows the no-account labels.
        if (YouTubeApi.hasGoogleService(getContext()) && YouTubeApi.checkLogin()) {
            mCloudListAccountTxt.setText(YouTubeApi.getLoginAccountName());
            mCloudLiveLoginTxt.setText(getResources().getString(R.string
                    .livestream_logout));
        } else {
            mCloudListAccountTxt.setText(getResources().getString(R.string
                    .livestream_no_account));
            mCloudLiveLoginTxt.setText(getResources().getString(R.string
                    .livestream_login));
        }
    }

    private void showLogoutLiveAccountDialog() {
        // Only one confirmation dialog at a time. Each call builds a new one, because the button
        // handlers dismiss through the mLogoutDlg field.
        if ((mLogoutDlg == null) || !mLogoutDlg.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), AlertDialog
                    .THEME_HOLO_DARK);
            builder.setTitle(getResources().getString(R.string.tips));
            builder.setMessage(getResources().getString(R.string.quit_live_confirm));
            builder.setPositiveButton(R.string.quit_live_account, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // After the Google sign-out, the labels are set to the same text as the
                    // signed-out branch of updateLiveStatus.
                    YouTubeApi.logoutGoogleAccount();
                    mCloudListAccountTxt.setText(getResources().getString(R.string
                            .livestream_no_account));
                    mCloudLiveLoginTxt.setText(getResources().getString(R.string
                            .livestream_login));
                    mLogoutDlg.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mLogoutDlg.dismiss();
                }
            });
            mLogoutDlg = builder.create();
            mLogoutDlg.show();
        }
    }

    /**
     * 刷新登陆状态
     */
    private void refreshLoginStatus() {
        // The user counts as signed in if an SDK profile exists or if both unionid and nickname
        // are non-empty. A Facebook user saved by mFacebookCallback has both fields filled, so
        // isWXLogin is also true for them.
        final CloudConfig.LoginUser curUser = CloudConfig.curUser();
        final boolean isWeixinUser = curUser.isWXLogin();
        final boolean isFBUser = curUser.isFBLogin();

        final String headerUrl = curUser.imageurl;
        final String nickname = curUser.nickname;

        if (isFBUser || isWeixinUser) {
            mUsernameTxt.setTextColor(getResources().getColor(R.color.grey));
            mUsernameTxt.setText(nickname);
            mUserStatus.setText(getResources().getString(R.string.cloud_offline));
            // A blank or whitespace-only URL becomes null, so Picasso makes no request and draws
            // only the me_selected placeholder.
            String url = (headerUrl == null || headerUrl.trim().length() == 0) ? null : headerUrl;
            Picasso.with(getContext())
                    .load(url)
                    .resize(150, 150)
                    .centerCrop()
                    .placeholder(R.drawable.me_selected)
                    .into(mUserHeader);

            // Signed in: the provider list is hidden, and the user info and logout rows are shown.
            mLoginListView.setVisibility(View.GONE);
            mLoginInfoView.setVisibility(View.VISIBLE);
            mLogoutView.setVisibility(View.VISIBLE);

            // 不论Fb登陆还是wx登陆，都需要调用AppServer的登陆的啊
            Log.v(TAG, "refresh login status");
            // Each refresh starts a new app-server login. The name stays grey and the status reads
            // offline until onSuccess, which is delivered through mHandler, turns the name white
            // and sets the status to online.
            curUser.login(mHandler, new CloudConfig.LoginResultCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "login to cloud successfully");
                    curUser.save();
                    mUsernameTxt.setTextColor(getResources().getColor(R.color.white));
                    mUserStatus.setText(getResources().getString(R.string.cloud_online));
                }

                @Override
                public void onFailure() {
                    Log.d(TAG, "failed to login to cloud");
                    // Saves the user even on failure, so the fields kept on disk match the ones
                    // shown.
                    curUser.save();
                    mUserStatus.setText(getResources().getString(R.string.cloud_offline));
                }
            });
        } else {
            // Signed out: the provider list is shown, and the name, avatar, info row and logout
            // row are cleared or hidden.
            mLoginListView.setVisibility(View.VISIBLE);

            mUsernameTxt.setText("");
            mUserStatus.setText(getResources().getString(R.string.cloud_offline));
            mUserHeader.setImageDrawable(null);
            mLoginInfoView.setVisibility(View.GONE);
            mLogoutView.setVisibility(View.GONE);
        }
    }

    // 微信登陆监听
    private WXLoginHepler.WXLoginListener mWXLoginListener = new WXLoginHepler
            .WXLoginListener() {
        @Override
        public void onWXLoginError(int e) {
            // The error number is only logged. Both outcomes simply redraw from whatever the
            // helper stored in the shared user.
            Log.d(TAG, "onWXLoginError errno: " + e);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshLoginStatus();
                }
            });
        }

        @Override
        public void onWXLoginSuccess() {
            Log.d(TAG, "onWXLoginSuccess");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshLoginStatus();
                }
            });
        }
    };
}
