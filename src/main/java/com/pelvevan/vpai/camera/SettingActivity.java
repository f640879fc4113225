/*
 * Builds the camera settings screen. It stores the recording resolution and an audio flag in the
 * default shared preferences, shows device details taken from RemoteCameraConnectManager, and can
 * change the camera's Wi-Fi hotspot password over the websocket. Tapping the serial-number row
 * five times opens a hidden authorization flow. For a USB camera it sends the request over HTTP on
 * a worker thread, and otherwise over the websocket. Replies reach the main thread through
 * mHandler, which updates one shared ProgressDialog, shows timeouts and closes the dialog after a
 * short delay. Many controls behave differently when isUsbCamera() is true, and several are hidden
 * for that case.
 */
package com.pelvevan.vpai.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevan.vpai.Config;
import com.pelvevan.vpai.R;
import com.pelvevan.vpai.VpaiWebSocketClient;
import com.pelvevan.vpai.update.DeviceInfo;
import com.zcw.togglebutton.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity has two panels in one layout: mCameraSettingView holds the settings list and
 * mConfigHotpotPasswdView holds the hotspot password form. They are switched with enter and exit
 * animations, and the action-bar title changes with them. onBackPressed closes the password panel
 * before it leaves the activity.
 */
public class SettingActivity extends Activity {
    private static final String TAG = "VPAI_SettingActivity";
    private EditText mHotpotPasswdEdit;
    private TextView mHotpotPasswdTips;
    private TextView mHotpotPasswdSwitchView;
    /**
     * True while the hotspot password is shown as plain text. The switch view flips it, and it is
     * reset to false every time the password panel opens, so the field always starts hidden.
     */
    private boolean mPasswdVisiable = false;
    private View mConfigHotpotPasswdView;
    private View mCameraSettingView;
    private TextView mCameraInternetInabledView;
    private ToggleButton mAudioSwitch;

    /**
     * Each dialog is kept in a field so that onDestroy can dismiss it if it is still showing.
     */
    private AlertDialog mDialogManufactory;
    private Dialog mResolutionDialog;
    private ProgressDialog mDialogAuthorize;

    private TextView deviceSerialNoView;
    private RelativeLayout deviceSerialNoLayout;

    private TextView deviceTypeView;
    private TextView deviceVersionView;
    private TextView deviceSDCapacityView;

    private TextView mTxtResolution;

    /**
     * Set in onDestroy. Device-info runnables posted later by network callbacks check it in
     * showDeviceInfo and then skip updating the views.
     */
    private boolean mIsDestory = false;
    /**
     * Counts taps on the serial-number row. A 1-second MSG_CLICK_STEPS message resets it when
     * tapping pauses, and it is also reset when it reaches five.
     */
    private int mClickCount = 0;
    /**
     * Written by the reply to the status query sent on taps one to four. While it is true, the
     * fifth tap does not open the authorization dialog.
     */
    private boolean mAuthorized = false;

    /**
     * Preference key for the chosen resolution. The two constants below are both the list entries
     * and the stored values, and 1920x960 is used whenever nothing is stored yet.
     */
    public static final String CAMERA_RESOLUTION = "CAMERA_RESOLUTION";
    public static final String CAMERA_RESOLUTION_1920X960 = "1920x960";
    public static final String CAMERA_RESOLUTION_2048X1024 = "2048x1024";
    /**
     * Preference key for the boolean audio setting. It defaults to false when it has never been
     * written.
     */
    public static final String CAMERA_AUDIO_FLAG = "CAMERA_AUDIO_FLAG";

    private ResolutionListAdapter mResolutionListAdapter;

    private Toast mAuthorizeToast;

    /**
     * What codes for mHandler. AUTHORIZE_TIMEOUT is queued whenever a request starts, and a reply
     * or the progress dialog's dismiss listener removes it.
     */
    private final int MSG_AUTHORIZE_RESPONSE = 100;
    private final int MSG_AUTHORIZE_TIMEOUT = 101;
    private final int MSG_AUTHORIZE_INFO = 102;
    private final int MSG_PROGRESSDIALOG_DISMISS = 103;
    private final int MSG_CLICK_STEPS = 104;

    /**
     * Preference keys for the last manufacturer name and key typed into the authorization dialog,
     * used to prefill it the next time it opens.
     */
    private final String KEY_AUTHORIZE_NAME = "authorize_name";
    private final String KEY_AUTHORIZE_CODE = "authorize_code";

    /**
     * Styles the action bar with the main-panel title and the back indicator before initView wires
     * the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            setActionBarMidtitleAndUpIndicator(getString(R.string.camera_setting), R.drawable.back);
        }

        initView();
    }

    /**
     * Reads both preferences and attaches every listener. It shows cached device info or requests
     * it, hides the network, audio and SD-card sections for a USB camera, and finally applies the
     * orientation from Config.
     */
    private void initView() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        mCameraSettingView = findViewById(R.id.camera_setting_view);

        mConfigHotpotPasswdView = findViewById(R.id.config_hotpot_passwd_view);
        mCameraInternetInabledView = (TextView) findViewById(R.id.camera_internet_enabled);

        mHotpotPasswdTips = (TextView) findViewById(R.id.update_hotpot_passwd_tips);
        mHotpotPasswdEdit = (EditText) findViewById(R.id.hotpot_passwd_edittext);
        mHotpotPasswdSwitchView = (TextView) findViewById(R.id.show_hidden_passwd_view);

        // Swaps the field's transformation method. The label always names the action the next tap
        // will perform: "show" while hidden and "hide" while visible. postInvalidate asks for a
        // redraw so the change shows at once.
        mHotpotPasswdSwitchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPasswdVisiable) {
                    mHotpotPasswdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mHotpotPasswdSwitchView.setText(getString(R.string.show_passwd_character));
                } else {
                    mHotpotPasswdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mHotpotPasswdSwitchView.setText(getString(R.string.hidden_passwd_character));
                }
                mPasswdVisiable = !mPasswdVisiable;
                mHotpotPasswdEdit.postInvalidate();
            }
        });

        // Builds the resolution picker in code and uses it as the dialog's content. The entries
        // are listed 2048x1024 first, and the adapter's current value comes from the preference so
        // the matching row starts checked.
        ListView lv = new ListView(this);
        lv.setDividerHeight(1);
        lv.setDivider(getResources().getDrawable(R.drawable.white));
        List<String> mList = new ArrayList<String>();
        mList.add(CAMERA_RESOLUTION_2048X1024);
        mList.add(CAMERA_RESOLUTION_1920X960);
        mResolutionListAdapter = new ResolutionListAdapter(mList, this, sp.getString(CAMERA_RESOLUTION, CAMERA_RESOLUTION_1920X960));
        lv.setAdapter(mResolutionListAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The listener only fires after initView has returned, so mTxtResolution and
                // mResolutionDialog are already assigned when it runs. commit() writes the choice
                // synchronously before the dialog closes.
                String m = (String) mResolutionListAdapter.getItem(arg2);
                mResolutionListAdapter.setCurrent(m);
                mTxtResolution.setText(m);

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor edit = sp.edit();
                edit.putString(CAMERA_RESOLUTION, m);
                edit.commit();
                mResolutionDialog.dismiss();
            }
        });

        mTxtResolution = (TextView) findViewById(R.id.txt_resolution);
        mTxtResolution.setText(sp.getString(CAMERA_RESOLUTION, CAMERA_RESOLUTION_1920X960));
        AlertDialog.Builder resolutionDialogBd = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        resolutionDialogBd.setTitle(R.string.video_resolution);
        resolutionDialogBd.setView(lv);

        mResolutionDialog = resolutionDialogBd.create();
        // For a USB camera the resolution cannot change while the control view reports that it is
        // recording, and a toast explains this instead. The isShowing check stops the dialog from
        // being shown twice.
        findViewById(R.id.view_resolution).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RemoteCameraConnectManager.instance().isUsbCamera()) {
                    if (((CameraControlView)RemoteCameraConnectManager.instance().getCameraControlView()).isRecording()) {
                        Toast.makeText(SettingActivity.this, SettingActivity.this.getString(R.string.recording_resolution_tip), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                if (!mResolutionDialog.isShowing()) {
                    mResolutionDialog.show();
                }
            }
        });

        mAudioSwitch = (ToggleButton) findViewById(R.id.swith_audio);

        // For a non-USB camera the switch is enabled and mirrors the stored flag. For a USB camera
        // it is forced off and disabled, and the stored flag is left as it was.
        boolean enabled = sp.getBoolean(CAMERA_AUDIO_FLAG, false);
        if(!RemoteCameraConnectManager.instance().isUsbCamera()) {
            mAudioSwitch.setEnabled(true);
            if (enabled) {
                mAudioSwitch.setToggleOn();
            } else {
                mAudioSwitch.setToggleOff();
            }
        }else{
            mAudioSwitch.setToggleOff();
            mAudioSwitch.setEnabled(false);
        }

        mAudioSwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean on) {

                // For a USB camera a toggle only shows an unsupported toast and writes nothing.
                // Otherwise the new state is committed straight away under CAMERA_AUDIO_FLAG.
                if (RemoteCameraConnectManager.instance().isUsbCamera()) {
                    Toast.makeText(getApplicationContext(), SettingActivity.this.getString(R.string.not_support_function), Toast.LENGTH_SHORT).show();
                } else {

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor edit = sp.edit();
                    if(on){
                        edit.putBoolean(CAMERA_AUDIO_FLAG, true);
                    }else{
                        edit.putBoolean(CAMERA_AUDIO_FLAG, false);
                    }
                    edit.commit();
                }
            }
        });

        // configure the camera's internet access
        findViewById(R.id.config_camera_internet_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the Wi-Fi list is only offered for a non-USB camera.
                if (RemoteCameraConnectManager.instance().isUsbCamera()) {
                    Toast.makeText(getApplicationContext(), SettingActivity.this.getString(R.string.not_support_function), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(SettingActivity.this, WiFiListActivity.class);
                    startActivity(intent);
                }
            }
        });

        // udpate wifi hotpot password
        findViewById(R.id.config_hotpot_passwd_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RemoteCameraConnectManager.instance().isUsbCamera()) {
                    Toast.makeText(getApplicationContext(), SettingActivity.this.getString(R.string.not_support_function), Toast.LENGTH_SHORT).show();
                } else {

                    // The password panel opens only while the phone is on a connected Wi-Fi
                    // network whose SSID contains the fixed camera marker. The check upper-cases
                    // the SSID and uses contains, so letter case and any surrounding characters do
                    // not matter.
                    if (!isWifiNetworkConnected()) {
                        Toast.makeText(SettingActivity.this, getString(R.string.err_wifi_not_available), Toast.LENGTH_SHORT).show();
                    } else {
                        String curWifiSsid = getConnectedWifiSsid();
                        Log.d(TAG, "curWifiSsid: " + curWifiSsid + ", upper: " + curWifiSsid.toUpperCase());
                        if (!curWifiSsid.toUpperCase().contains("720VPAI")) {
                            Toast.makeText(SettingActivity.this, getString(R.string.err_not_open_camera_wifi), Toast.LENGTH_SHORT).show();
                        } else {
                            // Plays the enter animation on the password panel and the exit
                            // animation on the settings view. The one-argument title setter then
                            // replaces the back indicator with cancel text, and onBackPressed
                            // later reverses these steps.
                            mConfigHotpotPasswdView.setAnimation(AnimationUtils.loadAnimation(SettingActivity.this, R.anim.view_enter));
                            mCameraSettingView.startAnimation(AnimationUtils.loadAnimation(SettingActivity.this, R.anim.view_exit));

                            mConfigHotpotPasswdView.setVisibility(View.VISIBLE);
                            setActionBarMidtitleAndUpIndicator(getString(R.string.hotpot_passwd));
                            // The hint text embeds the current SSID exactly as WifiManager reports
                            // it.
                            mHotpotPasswdTips.setText(getString(R.string.update_hotpot_passwd_tips, getConnectedWifiSsid()));

                            // Each time the panel opens, the field is cleared and put back into
                            // the hidden state, so a password typed earlier is never shown.
                            mHotpotPasswdEdit.setText("");
                            mHotpotPasswdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            mHotpotPasswdSwitchView.setText(getString(R.string.show_passwd_character));
                            mPasswdVisiable = false;
                            mHotpotPasswdEdit.postInvalidate();
                        }
                    }
                }
            }
        });

        deviceTypeView = (TextView) findViewById(R.id.device_type);
        deviceSerialNoView = (TextView) findViewById(R.id.device_serialno);

        deviceSerialNoLayout = (RelativeLayout) findViewById(R.id.device_serialno_layout);
        deviceSerialNoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap restarts a 1-second timer whose MSG_CLICK_STEPS message zeroes the
                // count. Five taps, each within a second of the one before, make the count reach
                // 5. The count is then reset and the dialog opens if the device is not authorized.
                // Taps one to four each clear mAuthorized and send a fresh status query, so the
                // reply to the latest query is what the fifth tap sees.
                mHandler.removeMessages(MSG_CLICK_STEPS);
                mHandler.sendEmptyMessageDelayed(MSG_CLICK_STEPS, 1000);
                mClickCount++;
                if (mClickCount >= 5) {
                    mClickCount = 0;

                    // authorization setting
                    if (!mAuthorized) {
                        authorizationDialog();
                    }
                } else if (mClickCount >= 1) {
                    // query the current authorization status of the device
                    mAuthorized = false;
                    VpaiWebSocketClient.MessageCallback callback = new VpaiWebSocketClient.MessageCallback() {
                        @Override
                        public void onMessageResult(String json) {
                            // The device counts as authorized only when the reply has action
                            // devicereg, ret 0 and result 1. For example, {"ret":0,"result":0}
                            // sets ret to -1, so mAuthorized ends up false. A reply with any other
                            // action leaves mAuthorized at the false set before the query.
                            try {
                                JSONObject obj = new JSONObject(json);
                                Log.d("VPAI_SettingActivity", "<<< getTestResult of Authorization, JSON info=" + json);
                                String action = obj.optString("action");
                                if ("devicereg".equals(action)) {
                                    int ret = obj.optInt("ret", -1);
                                    if(ret != 0) {
                                    } else {
                                        int result = obj.optInt("result", -1);
                                        if(result == 1) {
                                        } else {
                                            ret = -1;
                                        }
                                    }
                                    mAuthorized = (ret == 0) ? true : false;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // Status query: {"action":"devicereg","query":"status"}. If sending throws,
                    // the exception is only printed and mAuthorized stays false.
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("action", "devicereg");
                        obj.put("query", "status");
                        RemoteCameraConnectManager.instance().requestWebSocket(obj, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        deviceVersionView = (TextView) findViewById(R.id.device_version);
        deviceSDCapacityView = (TextView) findViewById(R.id.device_sdcard_capacity);
        // SD-card capacity is not shown for a USB camera.
        if (RemoteCameraConnectManager.instance().isUsbCamera()) {
            deviceSDCapacityView.setVisibility(View.GONE);
        }

        if (RemoteCameraConnectManager.instance() != null) {
            // Cached device info is shown immediately. Otherwise info is requested, and the reply
            // is parsed by onDevicesInfo and read back from the manager. It is then posted to
            // mHandler, so the views are updated on the thread that owns the handler.
            DeviceInfo devinfo = RemoteCameraConnectManager.instance().getRecDeviceInfo();
            if (devinfo != null) {
                showDeviceInfo(devinfo);

            } else {
                RemoteCameraConnectManager.instance().getDeviceInfo(new VpaiWebSocketClient.MessageCallback() {
                    @Override
                    public void onMessageResult(String json) {
                        RemoteCameraConnectManager.instance().onDevicesInfo(json);
                        final DeviceInfo devinfo = RemoteCameraConnectManager.instance().getRecDeviceInfo();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showDeviceInfo(devinfo);
                            }
                        });
                    }
                });
            }

        }

        // udpate camera's wifi hotpot password
        findViewById(R.id.update_hotpot_passwd_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is sent only after these checks, in order: not a USB camera, Wi-Fi
                // connected, websocket server connected, password not empty after trimming, and at
                // least 8 characters. For example, "abc 1234 " trims to "abc 1234", which has 8
                // characters and passes, while "1234567" is rejected.
                if (RemoteCameraConnectManager.instance().isUsbCamera()) {
                    Toast.makeText(getApplicationContext(), SettingActivity.this.getString(R.string.not_support_function), Toast.LENGTH_SHORT).show();
                } else {

                    if (!isWifiNetworkConnected()) {
                        Toast.makeText(SettingActivity.this, getString(R.string.err_wifi_not_available), Toast.LENGTH_SHORT).show();
                    } else if (!RemoteCameraConnectManager.instance().isConnectWebServer()) {
                        Toast.makeText(SettingActivity.this, getString(R.string.error_not_connect_camera), Toast.LENGTH_SHORT).show();
                    } else {
                        final String wifiPasswd = mHotpotPasswdEdit.getText().toString().trim();

                        if (wifiPasswd.isEmpty()) {
                            Toast.makeText(SettingActivity.this, getString(R.string.input_passwd), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (wifiPasswd.length() < 8) {
                            Toast.makeText(SettingActivity.this, getString(R.string.err_invalid_passwd_length), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The reply is handled through mHandler.post so toasts and startActivity
                        // run on the main thread. With ret 0 it shows success, opens the system
                        // Wi-Fi settings and finishes this activity. A nonzero ret shows a failure
                        // toast. A reply without "ret" raises a JSONException, which also shows
                        // the failure toast. Any other exception is only logged.
                        RemoteCameraConnectManager.instance().setWifiApInfo(wifiPasswd, new VpaiWebSocketClient.MessageCallback() {
                            @Override
                            public void onMessageResult(final String json) {
                                Log.d(TAG, "setWifiApInfo onMessageResult: " + json);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject obj = new JSONObject(json);
                                            int ret = obj.getInt("ret");
                                            if (0 != ret) {
                                                Toast.makeText(SettingActivity.this, getString(R.string.err_update_camera_wifi_passwd), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(SettingActivity.this, getString(R.string.ok_update_camera_wifi_passwd), Toast.LENGTH_SHORT).show();
                                                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                                                startActivityForResult(intent, 1);
                                                SettingActivity.this.finish();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(SettingActivity.this, getString(R.string.err_update_camera_wifi_passwd), Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            Log.d(TAG, "setWifiApInfo Exception:" + e.getMessage());
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });

        // These sections are hidden for a USB camera; the listeners above also refuse those
        // actions for that case.
        if (RemoteCameraConnectManager.instance().isUsbCamera()) {
            findViewById(R.id.camera_network_view).setVisibility(View.GONE);
            findViewById(R.id.audio_switch_view).setVisibility(View.GONE);
            findViewById(R.id.camera_sdcard_view).setVisibility(View.GONE);
        }

        setRequestedOrientation(Config.getInstance().getOrientation());
    }

    /**
     * Redraws the device info from the manager's cached copy every time the screen returns, for
     * example after WiFiListActivity closes. A null cache blanks the fields.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (RemoteCameraConnectManager.instance() != null) {
            DeviceInfo devinfo = RemoteCameraConnectManager.instance().getRecDeviceInfo();
            showDeviceInfo(devinfo);
        }
    }

    @Override
    protected void onDestroy() {
        // The flag is set before the handler is cleared, so device-info runnables posted
        // afterwards skip the views. removeCallbacksAndMessages(null) drops pending timeout,
        // dismiss and click-reset messages, and the open dialogs are dismissed so no window
        // outlives the activity.
        mIsDestory = true;
        mHandler.removeCallbacksAndMessages(null);
        if (mDialogAuthorize != null && mDialogAuthorize.isShowing()) {
            mDialogAuthorize.dismiss();
        }
        if (mDialogManufactory != null && mDialogManufactory.isShowing()) {
            mDialogManufactory.dismiss();
        }
        if (mResolutionDialog != null && mResolutionDialog.isShowing()) {
            mResolutionDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Title used for the main panel. It enables the up affordance, sets the custom indicator
     * drawable on API 18 and later, and sets the native title to the back text. It then centers a
     * white TextView sized by R.dimen.title_size as a custom view carrying the given title.
     */
    private void setActionBarMidtitleAndUpIndicator(String title, int drawableId) {
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                actionBar.setHomeAsUpIndicator(drawableId);
            }
            actionBar.setTitle(R.string.back);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setDisplayShowHomeEnabled(false);

            TextView titleText = new TextView(this);
            titleText.setText(title);
            titleText.setTextColor(0xFFFFFFFF);
            float textSize = this.getResources().getDimension(R.dimen.title_size);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            final ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            actionBar.setCustomView(titleText, layout);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * Title used for the password panel. It is the same as the two-argument version except that
     * the up affordance is off and the native title shows the cancel text.
     */
    private void setActionBarMidtitleAndUpIndicator(String title) {
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(R.string.cancel);
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setDisplayShowHomeEnabled(false);

            TextView titleText = new TextView(this);
            titleText.setText(title);
            titleText.setTextColor(0xFFFFFFFF);
            float textSize = this.getResources().getDimension(R.dimen.title_size);
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            final ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            actionBar.setCustomView(titleText, layout);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button is routed through onBackPressed so it closes the password panel first.
        // The method returns true for every item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // With the password panel open, back reverses the open animations, hides the panel and
        // restores the main title; the activity stays. Otherwise the default back behavior
        // finishes it.
        if (mConfigHotpotPasswdView.getVisibility() == View.VISIBLE) {
            mConfigHotpotPasswdView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.view_exit));
            mCameraSettingView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_enter));

            mConfigHotpotPasswdView.setVisibility(View.GONE);
            setActionBarMidtitleAndUpIndicator(getString(R.string.camera_setting), R.drawable.back);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns the SSID as WifiManager reports it. Callers only use it for a case-insensitive
     * contains check and for display.
     */
    public String getConnectedWifiSsid() {
        WifiManager wm = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        return wi.getSSID();
    }

    /**
     * True only when an active network exists, is of Wi-Fi type and is CONNECTED. A missing
     * service or no active network gives false.
     */
    public boolean isWifiNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != cm) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    private void showDeviceInfo(DeviceInfo devinfo) {
        // Does nothing after onDestroy. A null devinfo clears every field instead of keeping stale
        // values.
        if (!mIsDestory) {
            if (devinfo != null) {
                Log.d(TAG, "showDeviceInfo()");

                String typeid = "";
                // The type shown is the module text before the first underscore: "A7_std" shows
                // "A7". The index > 0 test means a module with no underscore, or one starting with
                // one such as "_x", is shown whole. A null or empty module shows an empty type.
                if (devinfo.module != null && !devinfo.module.isEmpty()) {
                    int index = devinfo.module.indexOf("_", 0);
                    if (index > 0) {
                        typeid = devinfo.module.substring(0, index);
                    } else {
                        typeid = devinfo.module;
                    }
                }
                deviceTypeView.setText(typeid);
                deviceSerialNoView.setText("" + devinfo.deviceid);
                deviceVersionView.setText("" + devinfo.version);

                StringBuilder freeMem = new StringBuilder();
                // Free space is (sdsize - sdused) / 1,000,000 with integer division, in decimal
                // megabytes. For example, sdsize 32,000,000,000 and sdused 8,000,000,000 give
                // "24000MB".
                freeMem.append(getString(R.string.sdcard_cap_free_memory, ((devinfo.sdsize - devinfo.sdused) / 1000000L) + "MB"));
                deviceSDCapacityView.setText(freeMem.toString());

                // The value 1 shows "opened"; every other value shows "closed".
                if (devinfo.stationenabled == 1) {
                    mCameraInternetInabledView.setText(getString(R.string.opened));
                } else {
                    mCameraInternetInabledView.setText(getString(R.string.closed));
                }

                mCameraInternetInabledView.invalidate();
                deviceSDCapacityView.invalidate();
                deviceVersionView.invalidate();
                deviceSerialNoView.invalidate();
                deviceTypeView.invalidate();
            } else {
                deviceTypeView.setText("");
                deviceSerialNoView.setText("");
                deviceVersionView.setText("");
                deviceSDCapacityView.setText("");
                mCameraInternetInabledView.setText("");
            }
        }
    }

    private void authorizationDialog() {
        // The dialog is shown first and its content is added afterwards with addContentView.
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear for the two EditTexts
        // inside this AlertDialog. Touching outside does not cancel it.
        mDialogManufactory = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog).create();
        mDialogManufactory.setCanceledOnTouchOutside(false);
        mDialogManufactory.show();

        View layout = LayoutInflater.from(this).inflate(R.layout.manufactory, null);
        final EditText edittext = (EditText) layout.findViewById(R.id.manufactory_name);
        final EditText editkey = (EditText) layout.findViewById(R.id.manufactory_key);

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The name is prefilled from the preferences, with "temp" when nothing is stored, and the
        // key with an empty string. The cursor is placed at the end of each, and the cancel button
        // takes the initial focus.
        final String oValue = sp.getString(KEY_AUTHORIZE_NAME, "temp");
        edittext.setText(oValue);
        edittext.setSelection(oValue.length());

        final String oValueKey = sp.getString(KEY_AUTHORIZE_CODE, "");
        editkey.setText(oValueKey);
        editkey.setSelection(oValueKey.length());

        Button ok_btn = (Button) layout.findViewById(R.id.manufactory_set);
        Button cancel_btn = (Button) layout.findViewById(R.id.manufactory_cancel);
        cancel_btn.requestFocus();
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogManufactory.cancel();
            }
        });

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK does nothing unless both fields are non-empty. The pair is written to the
                // preferences only when either value differs from the prefilled one.
                String value = edittext.getText().toString();
                String key = editkey.getText().toString();
                if (value.length() != 0 && key.length() != 0) {
                    if (oValue.equals(value.toString()) == false || oValueKey.equals(key.toString()) == false) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString(KEY_AUTHORIZE_NAME, value);
                        editor.putString(KEY_AUTHORIZE_CODE, key);
                        editor.commit();
                    }

                    DeviceInfo devinfo = null;
                    if (RemoteCameraConnectManager.instance() != null) {
                        devinfo = RemoteCameraConnectManager.instance().getRecDeviceInfo();
                    }
                    Log.d(TAG, "  >> authorizationDialog, devinfo:" + devinfo);
                    // Authorization needs cached device info with a non-empty deviceid. Any
                    // connected active network is enough here, unlike the Wi-Fi-only check used
                    // for the hotspot password. Only when both checks pass is the input dialog
                    // closed and the request started.
                    if (devinfo == null || devinfo.deviceid == null || devinfo.deviceid.length() == 0) {
                        Toast.makeText(SettingActivity.this, R.string.test_authorize_err_deviceinfo, Toast.LENGTH_SHORT).show();
                    } else {
                        boolean network = true;
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo netInfo = cm.getActiveNetworkInfo();
                        if (netInfo != null) {
                            NetworkInfo.State state = netInfo.getState();
                            Log.d(TAG, "<<< netInfo, type: " + netInfo.getType() + ", state: " + state);
                            network = (state == NetworkInfo.State.CONNECTED);
                        } else {
                            network = false;
                        }
                        if (!network) {
                            Toast.makeText(SettingActivity.this, R.string.test_authorize_err_network, Toast.LENGTH_SHORT).show();
                        } else {
                            mDialogManufactory.cancel();
                            authorization(value, key);
                        }

                    }

                }
            }
        });
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mDialogManufactory.addContentView(layout, layoutParams);
        mDialogManufactory.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    private void authorization(final String manufactory, final String key) {
        // The progress dialog is created once and reused for every attempt. Its dismiss listener
        // removes any pending timeout, so a timeout cannot fire after the dialog has closed. It
        // cannot be cancelled with back.
        if (mDialogAuthorize == null) {
            mDialogAuthorize = new ProgressDialog(this, android.R.style.Theme_DeviceDefault_Dialog);
            mDialogAuthorize.setIndeterminate(false);
            mDialogAuthorize.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mHandler.removeMessages(MSG_AUTHORIZE_TIMEOUT);
                }

            });
            mDialogAuthorize.setCancelable(false);
        }
        mDialogAuthorize.setMessage(getString(R.string.authorize_process));
        mDialogAuthorize.show();
        // A 15-second timeout is armed for both branches. When it fires, the handler shows the
        // timeout text and dismisses the dialog 1.2 s later.
        mHandler.sendEmptyMessageDelayed(MSG_AUTHORIZE_TIMEOUT, 15000);

        // The USB branch does its HTTP work on a new thread, because Android does not allow
        // network I/O on the main thread.
        if (RemoteCameraConnectManager.instance().isUsbCamera()) {
            // http, USB Camera
            Log.d(TAG, "  >> authorization of USB Camera");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DeviceInfo devinfo = null;
                    if (RemoteCameraConnectManager.instance() != null) {
                        devinfo = RemoteCameraConnectManager.instance().getRecDeviceInfo();
                    }
                    Log.d(TAG, "  >> authorization manufactory:" + manufactory + ", devinfo:" + devinfo);
                    if (devinfo == null) {
                        Toast.makeText(SettingActivity.this, R.string.test_authorize_err_deviceinfo, Toast.LENGTH_SHORT).show();
                    } else {
                        HttpPost httpRequest = new HttpPost("http://api.camera-service.example/api/");
                        httpRequest.addHeader("Content-Type", "text/plain; charset=utf-8");

                        try {
                            JSONObject body = new JSONObject();
                            body.put("serialnum", String.valueOf(devinfo.deviceid));
                            body.put("manufactor", String.valueOf(manufactory));
                            body.put("version", String.valueOf(devinfo.version));
                            body.put("model", String.valueOf(devinfo.module));
                            body.put("product", String.valueOf(devinfo.product));
                            body.put("key", String.valueOf(key));
                            // The request body is the literal "devicereg" followed directly by the
                            // JSON object. Every field goes through String.valueOf, so a null
                            // value becomes the text "null".
                            String entityStr = "devicereg" + body.toString();
                            Log.d(TAG, "authorization  >> httpRequest");
                            StringEntity requestEntity = new StringEntity(entityStr, "utf-8");
                            httpRequest.setEntity(requestEntity);
                            DefaultHttpClient response = new DefaultHttpClient();
                            HttpResponse httpResponse = response.execute(httpRequest);
                            Log.d(TAG, "authorization  >> getStatusCode:" + httpResponse.getStatusLine().getStatusCode());
                            // Only an HTTP 200 response posts MSG_AUTHORIZE_RESPONSE with the
                            // manufacturer and the response body. Any other status, or any
                            // exception, posts nothing, and the dialog closes through the
                            // 15-second timeout.
                            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                                String strResult = EntityUtils.toString(httpResponse.getEntity(), "utf-8");
                                Log.d(TAG, "authorization  >> strResult:" + strResult);

                                Message message = new Message();
                                message.what = MSG_AUTHORIZE_RESPONSE;
                                message.getData().putString("manufactory", manufactory);
                                message.getData().putString("data", strResult);
                                mHandler.sendMessage(message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

        } else {
            // websocket, Web Camera
            Log.d(TAG, "  >> authorization of Web Camera");
            JSONObject obj = new JSONObject();
            try {
                // The websocket request carries action devicereg, the key and the manufacturer. If
                // requestWebSocket returns false, the timeout is cancelled, the network error is
                // shown and the dialog is dismissed 1.2 s later.
                obj.put("action", "devicereg");
                obj.put("key", key);
                obj.put("manufactory", manufactory);

                if (!RemoteCameraConnectManager.instance().requestWebSocket(obj, new VpaiWebSocketClient.MessageCallback() {
                    @Override
                    public void onMessageResult(String json) {

                        Log.d(TAG, ">>> result of authorization:  " + json);
                        // The reply cancels the timeout and maps ret and servcode to a message.
                        // The message starts as the unknown-error text, so an unparsable reply or
                        // an unlisted ret such as 4 keeps it. For example,
                        // {"ret":0,"servcode":0,"count":3} gives the success-with-count text for 3
                        // and triggers a device-info refresh. Java matches switch cases by value,
                        // so the default written first only applies to unlisted values.
                        mHandler.removeMessages(MSG_AUTHORIZE_TIMEOUT);
                        String info = getString(R.string.test_authorize_err_unknow);
                        try {
                            JSONObject obj = new JSONObject(json);
                            int result = obj.optInt("ret", -1);
                            int service = obj.optInt("servcode", -1);
                            switch (result) {
                                case 0: {
                                    switch (service) {
                                        default:
                                            // With ret 0 and an unlisted servcode, the server's
                                            // servmsg is shown. If that is empty, the check below
                                            // replaces it with the unknown-error text.
                                            info = obj.optString("servmsg");
                                            break;

                                        case 0: {
                                            int count = obj.optInt("count", -1);
                                            if (count >= 0) {
                                                info = getString(R.string.test_authorize_success_count, count);
                                            } else {
                                                info = getString(R.string.test_authorize_success);
                                            }
                                            RemoteCameraConnectManager.instance().getDeviceInfo(new VpaiWebSocketClient.MessageCallback() {
                                                @Override
                                                public void onMessageResult(String json) {
                                                    RemoteCameraConnectManager.instance().onDevicesInfo(json);
                                                    final DeviceInfo devinfo = RemoteCameraConnectManager.instance().getRecDeviceInfo();
                                                    mHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showDeviceInfo(devinfo);
                                                        }
                                                    });
                                                }
                                            });
                                            break;
                                        }
                                        case 1: { // authorization duplicate
                                            info = getString(R.string.test_authorize_err_duplicate);
                                            break;
                                        }
                                        case 2: { // quota is full
                                            info = getString(R.string.test_authorize_err_full);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 500: { // key is wrong
                                    info = getString(R.string.test_authorize_err_key);
                                    break;
                                }
                                case 2: { // device check is wrong
                                    info = getString(R.string.test_authorize_err_deviceinfo);
                                    break;
                                }
                                case 3: { // checksum or saveenv is wrong
                                    info = getString(R.string.test_authorize_err_saveenv);
                                    break;
                                }
                                case 5: { // can not connect network
                                    info = getString(R.string.test_authorize_err_network);
                                    break;
                                }
                                case 6: { // access server of internet is failed
                                    info = getString(R.string.test_authorize_err_server);
                                    break;
                                }
                                case 7: { // authorization is successed
                                    info = getString(R.string.test_authorize_successed);
                                    break;
                                }
                            }

                            if (info.length() == 0) {
                                info = getString(R.string.test_authorize_err_unknow);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The text goes through mHandler so the dialog is changed on the main
                        // thread. Removing older MSG_AUTHORIZE_INFO and MSG_PROGRESSDIALOG_DISMISS
                        // messages first keeps only the newest text and a single 2-second
                        // dismissal.
                        mHandler.removeMessages(MSG_AUTHORIZE_INFO);
                        Message msg = mHandler.obtainMessage(MSG_AUTHORIZE_INFO);
                        msg.getData().putString("text", info);
                        msg.sendToTarget();
                        mHandler.removeMessages(MSG_PROGRESSDIALOG_DISMISS);
                        mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 2000);

                    }
                })) {
                    mHandler.removeMessages(MSG_AUTHORIZE_TIMEOUT);
                    mDialogAuthorize.setMessage(getString(R.string.test_authorize_err_network));
                    mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 1200);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created as a field initializer, so it is bound to the looper of the thread that constructs
     * the activity. All dialog updates from worker threads and websocket callbacks pass through
     * it.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_AUTHORIZE_TIMEOUT: {
                    // A timeout does not close the dialog at once: the timeout text stays visible
                    // for 1.2 s before MSG_PROGRESSDIALOG_DISMISS closes it.
                    mDialogAuthorize.setMessage(getString(R.string.authorize_timeout));
                    mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 1200);
                    break;
                }
                case MSG_AUTHORIZE_RESPONSE: {
                    Bundle data = message.getData();
                    if (null != data) {
                        // Carries the HTTP result from the worker thread so authorizeResult runs
                        // on the handler's thread.
                        authorizeResult(data.getString("manufactory"), data.getString("data"));
                    }
                    break;
                }
                case MSG_AUTHORIZE_INFO: {
                    removeMessages(MSG_AUTHORIZE_INFO);
                    if (mDialogAuthorize == null) {
                        break;
                    }
                    Bundle data = message.getData();
                    if (null != data) {
                        // The text is rendered with Html.fromHtml, so messages from the server or
                        // from string resources can carry simple markup.
                        mDialogAuthorize.setMessage(Html.fromHtml(data.getString("text")));
                    }
                    break;
                }
                case MSG_PROGRESSDIALOG_DISMISS: {
                    if (mDialogAuthorize != null) {
                        mDialogAuthorize.dismiss();
                    }
                    break;
                }
                case MSG_CLICK_STEPS: {
                    // Fires 1 second after the most recent tap on the serial-number row and
                    // restarts the five-tap count.
                    mClickCount = 0;
                    break;
                }
            }
        }
    };

    /**
     * Handles the USB HTTP reply on the handler's thread and cancels the first timeout. Device
     * info must have a product, a module and a deviceid of at least 10 characters. The reply's "f"
     * field must equal devicereg, or a network error is shown. Each failure closes the dialog
     * after 1.2 s.
     */
    private void authorizeResult(String manufactory, String json) {
        try {
            mHandler.removeMessages(MSG_AUTHORIZE_TIMEOUT);
            DeviceInfo devinfo = null;
            if (RemoteCameraConnectManager.instance() != null) {
                devinfo = RemoteCameraConnectManager.instance().getRecDeviceInfo();
            }

            Log.d(TAG, "authorizeResult  >> authorization manufactory:" + manufactory + ", json:" + json + ", devinfo:" + devinfo);
            if (devinfo == null || devinfo.product == null || devinfo.module == null || devinfo.deviceid == null || devinfo.deviceid.length() < 10) {
                mDialogAuthorize.setMessage(getString(R.string.test_authorize_err_deviceinfo));
                mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 1200);
            } else {
                JSONObject jobj = new JSONObject(json);
                String f = jobj.optString("f");
                if (f == null || !f.equals("devicereg")) {
                    mDialogAuthorize.setMessage(getString(R.string.test_authorize_err_network));
                    mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 1200);
                } else {
                    int result = jobj.optInt("ret", -1);
                    String sschecksum = "";
                    String err = jobj.optString("err");
                    String checksum = jobj.optString("checksum");
                    int count = jobj.optInt("count", -1);
                    final String cksum = checksum;
                    final int cktimes = count;

                    String strResult = "strResult:f:" + f + ", ret:" + result + ", err:" + err + ", checksum:" + checksum+", count:"+cktimes+"\n";
                    Log.d(TAG, ">>> getTestResult() , strResult=" + strResult);

                    // Maps ret to a message. Unlisted values use the server's servmsg, 500 means a
                    // wrong key, 2 means the quota is full and 1 means a duplicate. Only 0 starts
                    // a second step, which saves the result on the camera.
                    switch (result) {
                        default:
                            sschecksum = jobj.optString("servmsg");
                            break;

                        case 500: { // key is wrong
                            sschecksum = getString(R.string.test_authorize_err_key);
                            break;
                        }
                        case 2: { // quota is full
                            sschecksum = getString(R.string.test_authorize_err_full);
                            break;
                        }
                        case 1: { // authorization duplicate
                            // A duplicate counts as success only for the one module value compared
                            // here. That device's devcheck must be non-empty, must differ from the
                            // fixed value, and must equal the checksum the server returned. Every
                            // other duplicate shows the duplicate error.
                            if ("smalleye".equals(devinfo.module)) {
                                Log.d(TAG, ">>> mDeviceInfo.devcheck:  " + devinfo.devcheck);
                                if (devinfo.devcheck == null || devinfo.devcheck.length() == 0 || "b346a64503eda2e521aa34daa9e2769c40e8b1c8".equals(devinfo.devcheck)) {
                                    sschecksum = getString(R.string.test_authorize_err_duplicate);
                                } else {
                                    if (checksum == null || !checksum.equals(devinfo.devcheck)) {
                                        sschecksum = getString(R.string.test_authorize_err_duplicate);
                                    } else {
                                        sschecksum = getString(R.string.test_authorize_successed);
                                    }
                                }
                            } else {
                                sschecksum = getString(R.string.test_authorize_err_duplicate);
                            }
                            break;

                        }
                        case 0: {
                            // Success needs a non-empty checksum, otherwise the server error is
                            // shown. The checksum and manufacturer are then sent to the camera
                            // over the websocket, and a new 20-second timeout covers this save
                            // step, since the 15-second one was removed on entry.
                            if (checksum == null || checksum.length() == 0) {
                                sschecksum = getString(R.string.test_authorize_err_server);
                            } else {

                                JSONObject obj = new JSONObject();
                                try {
                                    obj.put("action", "devicereg");
                                    obj.put("manufactory", manufactory);
                                    obj.put("checksum", checksum);
                                    mDialogAuthorize.setMessage(getString(R.string.authorize_save));
                                    mHandler.sendEmptyMessageDelayed(MSG_AUTHORIZE_TIMEOUT, 20000);

                                    if (!RemoteCameraConnectManager.instance().requestWebSocket(obj, new VpaiWebSocketClient.MessageCallback() {
                                        @Override
                                        public void onMessageResult(String recstr) {
                                            Log.d(TAG, ">>> result of save authorization:  " + recstr);
                                            String info = "";
                                            mHandler.removeMessages(MSG_AUTHORIZE_TIMEOUT);
                                            try {
                                                // The save succeeds only when the reply has action
                                                // devicereg and its cksum equals the checksum that
                                                // was sent. The success text includes the count when
                                                // it is 0 or more, and device info is refreshed. A
                                                // mismatch or another action shows the save error,
                                                // and any exception shows the unknown error.
                                                JSONObject obj = new JSONObject(recstr);
                                                String action = obj.optString("action");
                                                if ("devicereg".equals(action)) {
                                                    String savedCksum = obj.optString("cksum");
                                                    if(cksum.equals(savedCksum)) {
                                                        if(cktimes >= 0) {
                                                            info = getString(R.string.test_authorize_success_count, cktimes);
                                                        } else {
                                                            info = getString(R.string.test_authorize_success);
                                                        }
                                                        RemoteCameraConnectManager.instance().getDeviceInfo(new VpaiWebSocketClient.MessageCallback() {
                                                            @Override
                                                            public void onMessageResult(String json) {
                                                                RemoteCameraConnectManager.instance().onDevicesInfo(json);
                                                                final DeviceInfo devinfo = RemoteCameraConnectManager.instance().getRecDeviceInfo();
                                                                mHandler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        showDeviceInfo(devinfo);
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    } else  {
                                                        info = getString(R.string.test_authorize_err_saveenv);
                                                    }
                                                } else {
                                                    info = getString(R.string.test_authorize_err_saveenv);
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                info = getString(R.string.test_authorize_err_unknow);
                                            }
                                            mHandler.removeMessages(MSG_AUTHORIZE_INFO);
                                            Message msg = mHandler.obtainMessage(MSG_AUTHORIZE_INFO);
                                            msg.getData().putString("text", info);
                                            msg.sendToTarget();
                                            mHandler.removeMessages(MSG_PROGRESSDIALOG_DISMISS);
                                            mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 2000);

                                        }
                                    })) {
                                        sschecksum = getString(R.string.test_authorize_err_network);
                                    }
                                    // Returns whether or not the save request was accepted. The
                                    // shared code below is skipped, and the dialog is closed by
                                    // the save reply's 2-second dismissal or by the 20-second
                                    // timeout.
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    break;
                                }

                            }
                            break;
                        }
                    }
                    // Shared ending for every case except a started save: an empty message becomes
                    // the unknown-error text. The dialog then stays open for 4 s, longer than the
                    // 2-second delay used for websocket replies.
                    if (sschecksum.length() == 0) {
                        sschecksum = getString(R.string.test_authorize_err_unknow);
                    }
                    mHandler.removeMessages(MSG_AUTHORIZE_INFO);
                    Message msg = mHandler.obtainMessage(MSG_AUTHORIZE_INFO);
                    msg.getData().putString("text", sschecksum);
                    msg.sendToTarget();
                    mHandler.removeMessages(MSG_PROGRESSDIALOG_DISMISS);
                    mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 4000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-insensitive check against the two supported values, so "1920X960" gives true and null
     * gives false.
     */
    public static boolean isPhoneResolutionSupported(String res) {
        return res == null ? false : (CAMERA_RESOLUTION_2048X1024.equalsIgnoreCase(res) || CAMERA_RESOLUTION_1920X960.equalsIgnoreCase(res));
    }

    /**
     * Feeds the resolution picker. mCurrent holds the selected value, and the row whose text
     * equals it gets its check box ticked.
     */
    class ResolutionListAdapter extends BaseAdapter {
        private List<String> mList;
        private Context mContext;
        private LayoutInflater mInflater;
        private String mCurrent;

        ResolutionListAdapter(List<String> list, Context context, String current) {
            mList = list;
            mContext = context;
            mCurrent = current;
            mInflater = LayoutInflater.from(mContext);
        }

        /**
         * notifyDataSetChanged rebinds every visible row, so only the row for the new value stays
         * checked.
         */
        public void setCurrent(String cur) {
            mCurrent = cur;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return mList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // The row id is simply the position in the list.
            return arg0;
        }

        @Override
        public View getView(int arg0, View convertView, ViewGroup arg2) {
            // Inflates a row only when no view is recycled, and caches the row's two child views
            // in the view's tag so later binds skip findViewById. Every bind resets the text and
            // the check state, so recycled rows never keep a stale tick.
            String res = mList.get(arg0);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.camera_resolution_item, null);
            }
            ViewHolder mHolder = (ViewHolder) convertView.getTag();
            if (mHolder == null) {
                mHolder = new ViewHolder();
                mHolder.mResolution = (TextView) convertView.findViewById(R.id.txt_resolution);
                mHolder.mCheck = (CheckBox) convertView.findViewById(R.id.checkbox);

                convertView.setTag(mHolder);
            }
            mHolder.mResolution.setText(res);
            mHolder.mCheck.setChecked(res.equals(mCurrent));
            return convertView;
        }

    }

    /**
     * Holds the text and check box of one resolution row; it is stored in the row view's tag.
     */
    private class ViewHolder {
        TextView mResolution;
        CheckBox mCheck;
    }
}
