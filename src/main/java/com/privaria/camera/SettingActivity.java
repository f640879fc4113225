/*
 * Shows and edits the settings of one camera device, handed over through the static
 * sVPaiDeviceArgument field before launch. Video resolution, photo resolution and shutdown time
 * each appear in a list dialog backed by ResolutionListAdapter. Each choice is stored in the
 * default SharedPreferences, and the shutdown time is also sent to the device. A hotspot-password
 * panel slides over the main settings view, and device info text is refreshed on every resume.
 * Five quick taps on the serial-number row start an authorization flow. That flow uses a progress
 * dialog, a background HTTP thread and mHandler messages, with delayed timeout and dismiss steps.
 */
package com.privaria.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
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
import android.view.inputmethod.InputMethodManager;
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

import com.pelvevan.vpai.R;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.device.DeviceInfo;
import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;
import com.privaria.device.VPaiDeviceConnectionListener;
import com.privaria.widget.VPaiDialog;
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
 * Activity that shows the camera settings: resolutions, audio, hotspot password, shutdown time and device info.
 */

public class SettingActivity extends Activity implements VPaiDeviceConnectionListener {

    private static final String TAG = "VPAI_SettingActivity";
    /**
     * Resolution strings use a lowercase "x" between width and height, and the test input parser
     * splits on that same character.
     */
    public static final String CAMERA_RESOLUTION_1536x768 = "1536x768";
    public static final String CAMERA_RESOLUTION_3072x1536 = "3072x1536";
    public static final String CAMERA_RESOLUTION_1920x960 = "1920x960";
    public static final String CAMERA_RESOLUTION_2048X1024 = "2048x1024";
    /**
     * Non-VTP devices fall back to this value when no video resolution has been stored yet.
     */
    public static final String CAMERA_RESOLUTION_DEFAULT = CAMERA_RESOLUTION_2048X1024;

    /**
     * Preference keys; CAMERA_RESOLUTION and CAMERA_SHUTDOWN_TIME are also passed to
     * setDialogChoice to pick its dialog title and save branch.
     */
    public static final String CAMERA_RESOLUTION = "CAMERA_RESOLUTION";
    public static final String CAMERA_RESOLUTION_PHOTO = "CAMERA_RESOLUTION_PHOTO";
    public static final String CAMERA_AUDIO_FLAG = "CAMERA_AUDIO_FLAG";
    public static final String CAMERA_SHUTDOWN_TIME = "CAMERA_SHUTDOWN_TIME";

    /**
     * Stored shutdown values are bare minute counts; "0" is turned into the "never" label when
     * displayed.
     */
    public static final String CAMERA_SHUTDOWN_TIME_FIVE = "5";
    public static final String CAMERA_SHUTDOWN_TIME_TEN = "10";
    public static final String CAMERA_SHUTDOWN_TIME_NEVER = "0";

    /**
     * Read with a default of true, so a device with no stored flag is treated as 4K-capable.
     */
    public static final String CAMERA_SUPPORT_4K = "CAMERA_SUPPORT_4K";
    /**
     * Despite the module names in these keys, the video-resolution code reads and writes only the
     * _M02 video key, for every module.
     */
    public static final String CAMERA_VTP_RESOLUTION_VP751_M01 = "CAMERA_VTP_RESOLUTION_VP751_M01";
    public static final String CAMERA_VTP_RESOLUTION_VP751_M02 = "CAMERA_VTP_RESOLUTION_VP751_M02";
    public static final String CAMERA_VTP_RESOLUTION_PHOTO_VP751_M01 = "CAMERA_VTP_RESOLUTION_PHOTO_VP751_M01";
    public static final String CAMERA_VTP_RESOLUTION_PHOTO_VP751_M02 = "CAMERA_VTP_RESOLUTION_PHOTO_VP751_M02";

    /**
     * Same string as CAMERA_RESOLUTION_1920x960, so the two constants match the same stored and
     * listed value.
     */
    public static final String CAMERA_RESOLUTION_1920X960 = "1920x960";
    public static final String CAMERA_RESOLUTION_2880x1440 = "2880x1440";
    public static final String CAMERA_RESOLUTION_3840x1920 = "3840x1920";
    public static final String CAMERA_RESOLUTION_4608x2304 = "4608x2304";
    public static final String CAMERA_RESOLUTION_5760x2880 = "5760x2880";

    /**
     * Tracks whether the hotspot password field currently shows plain text; the switch label and
     * the transformation method are kept in step with it.
     */
    private boolean mPasswdVisiable = false;

    private TextView mTxtResolution;
    private LinearLayout mPhotoResolutionLL;
    private TextView mPhotoResolutionTv;
    private ToggleButton mAudioSwitch;

    private EditText mTestEd;
    private Button mTestBt;
    private RelativeLayout deviceSerialNoLayout;

    /**
     * The device this screen works on, taken from sVPaiDeviceArgument in onCreate; every handler
     * below assumes it is non-null.
     */
    private VPaiDevice mVPaiDevice;
    /**
     * One-shot handoff set by the caller before starting this activity; onCreate clears it, so a
     * second launch without setting it again finishes at once.
     */
    public static VPaiDevice sVPaiDeviceArgument;

    private SharedPreferences mSp = null;

    /**
     * Adapters hold the selectable strings plus the current choice that gets the checked box.
     */
    private ResolutionListAdapter mResolutionListAdapter;
    private ResolutionListAdapter mPhotoResolutionListAdapter;
    private Dialog mResolutionDialog;
    private LinearLayout mOtherSetting;
    private RelativeLayout mShutDownView;
    private TextView mShutDownTime;   // device shutdown time

    private View mConfigHotpotPasswdView;
    private View mCameraSettingView;
    private EditText mHotpotPasswdEdit;
    private TextView mHotpotPasswdTips;
    private TextView mHotpotPasswdSwitchView;
    private TextView mCameraInternetInabledView;
    /**
     * Set in onDestroy so that showDeviceInfo stops touching views after teardown.
     */
    private boolean mIsDestory = false;

    private TextView deviceTypeView;
    private TextView deviceSerialNoView;
    private TextView deviceVersionView;
    private TextView deviceSDCapacityView;

    private ProgressDialog mDialogAuthorize;
    private AlertDialog mDialogManufactory;

    /**
     * Counts taps on the serial-number row; MSG_CLICK_STEPS resets it to 0 one second after the
     * latest tap.
     */
    private int mClickCount = 0;
    private boolean mAuthorized = false;
    /**
     * Consecutive message codes, 100 to 104, that mHandler.handleMessage switches on.
     */
    private final int MSG_AUTHORIZE_RESPONSE = 100;
    private final int MSG_AUTHORIZE_TIMEOUT = MSG_AUTHORIZE_RESPONSE + 1;
    private final int MSG_AUTHORIZE_INFO = MSG_AUTHORIZE_TIMEOUT + 1;
    private final int MSG_PROGRESSDIALOG_DISMISS = MSG_AUTHORIZE_INFO + 1;
    private final int MSG_CLICK_STEPS = MSG_PROGRESSDIALOG_DISMISS + 1;
    /**
     * Preference keys under which the last name and code typed into the authorization dialog are
     * kept.
     */
    private final String KEY_AUTHORIZE_NAME = "authorize_name";
    private final String KEY_AUTHORIZE_CODE = "authorize_code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Config.getInstance().init(this);

        // Takes the device from the static handoff and clears the field at once, so the static
        // field does not keep holding the device.
        mVPaiDevice = sVPaiDeviceArgument;
        sVPaiDeviceArgument = null;
        // With no device there is nothing to show, and initView would dereference null, so the
        // activity ends here.
        if (mVPaiDevice == null) {
            finish();
            return;
        }

        // Registers for connection changes only while the control link is up; onDestroy
        // unregisters under the same check.
        if (mVPaiDevice.isCtrlConnect()) {
            mVPaiDevice.registerConnCallback(this);
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            setActionBarMidtitleAndUpIndicator(getString(R.string.camera_setting), R.drawable.btn_back);
        }

        // Must run after mVPaiDevice is set, because nearly every view setup step reads the device
        // type and its info.
        initView();
    }

    /**
     * Finds every view, fills it from preferences and device info, and wires the click handlers.
     * USB devices get "not supported" toasts and their network, audio and SD-card sections are
     * hidden.
     */
    private void initView() {
        mSp = PreferenceManager.getDefaultSharedPreferences(this);
        mCameraSettingView = findViewById(R.id.camera_setting_view);
        mConfigHotpotPasswdView = findViewById(R.id.config_hotpot_passwd_view);

        mCameraInternetInabledView = (TextView) findViewById(R.id.camera_internet_enabled);
        mHotpotPasswdTips = (TextView) findViewById(R.id.update_hotpot_passwd_tips);
        mHotpotPasswdEdit = (EditText) findViewById(R.id.hotpot_passwd_edittext);
        mHotpotPasswdSwitchView = (TextView) findViewById(R.id.show_hidden_passwd_view);
        // Flips the password field between masked and plain text and sets the label to offer the
        // opposite action.
        mHotpotPasswdSwitchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPasswdVisiable) {
                    mHotpotPasswdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mHotpotPasswdSwitchView.setText(getString(R.string.show_passwd_character));
                } else {
                    mHotpotPasswdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mHotpotPasswdSwitchView.setText(getString(R.string.hidden_passwd_character));
                }
                // The flag flips after the views are updated, so its value always describes what
                // is on screen now.
                mPasswdVisiable = !mPasswdVisiable;
                mHotpotPasswdEdit.postInvalidate();
            }
        });

        // Builds the list of video resolutions the dialog offers, based on the device kind and
        // module string.
        List<String> videoResolutions = new ArrayList<>();
        mTxtResolution = (TextView) findViewById(R.id.txt_resolution);
        // VTP devices take their current video resolution from the _M02 key, defaulting to
        // 3840x1920. When the 4K flag is false it is forced to 1920x960, whatever was stored.
        if (mVPaiDevice.isVTPDevice()) {
            boolean support4k = mSp.getBoolean(CAMERA_SUPPORT_4K, true);
            String video_resolution = mSp.getString(CAMERA_VTP_RESOLUTION_VP751_M02, CAMERA_RESOLUTION_3840x1920);
            if (!support4k) {
                video_resolution = CAMERA_RESOLUTION_1920x960;
            }

            // When the module string is empty no option is added, so the dialog opens with an
            // empty list; an unknown module gets just the current value as its only option.
            if (!TextUtils.isEmpty(mVPaiDevice.mDeviceInfo.module)) {
                if (mVPaiDevice.mDeviceInfo.module.equalsIgnoreCase("VP751 M01")) {
                    videoResolutions.add(CAMERA_RESOLUTION_1536x768);
                    videoResolutions.add(CAMERA_RESOLUTION_3072x1536);
                } else if (mVPaiDevice.mDeviceInfo.module.equalsIgnoreCase("VP751 M02")) {
                    videoResolutions.add(CAMERA_RESOLUTION_1920X960);
                    videoResolutions.add(CAMERA_RESOLUTION_2880x1440);
                    videoResolutions.add(CAMERA_RESOLUTION_3840x1920);
                } else { // do not know device Module
                    videoResolutions.add(video_resolution);
                }
            }
            Log.d(TAG, "video_resolution:" + video_resolution);
            // The adapter's current value marks the checked row, while the label at the top of the
            // screen shows the same string.
            mResolutionListAdapter = new ResolutionListAdapter(videoResolutions, this, video_resolution);
            mTxtResolution.setText(video_resolution);
        } else {
            // Other devices always offer 1920x960 and 2048x1024, and the current value comes from
            // CAMERA_RESOLUTION.
            videoResolutions.add(CAMERA_RESOLUTION_1920x960);
            videoResolutions.add(CAMERA_RESOLUTION_DEFAULT);   // CAMERA_RESOLUTION_2048X1024
            mResolutionListAdapter = new ResolutionListAdapter(videoResolutions, this, mSp.getString(CAMERA_RESOLUTION, CAMERA_RESOLUTION_DEFAULT));
            mTxtResolution.setText(mSp.getString(CAMERA_RESOLUTION, CAMERA_RESOLUTION_DEFAULT));
        }
        View mResolutionLL = findViewById(R.id.view_resolution);
        // Binds the row to a list dialog; a choice updates mTxtResolution and is stored according
        // to the CAMERA_RESOLUTION branch in setDialogChoice.
        setDialogChoice(mResolutionLL, mTxtResolution, mResolutionListAdapter, CAMERA_RESOLUTION);

        mPhotoResolutionLL = (LinearLayout) findViewById(R.id.view_photo_resolution);
        mPhotoResolutionTv = (TextView) findViewById(R.id.txt_photo_resolution);
        // The photo-resolution row only exists for VTP devices and is hidden for every other kind.
        if (mVPaiDevice.isVTPDevice()) {
            mPhotoResolutionLL.setVisibility(View.VISIBLE);
            List<String> photoResolutions = new ArrayList<>();
            if (mVPaiDevice.isVTPDevice()) {
                // Starts from the _M02 photo key. A known module then rereads its own key with its
                // own default, so the first known module defaults to 3072x1536 instead.
                String photo_resolution = mSp.getString(CAMERA_VTP_RESOLUTION_PHOTO_VP751_M02, CAMERA_RESOLUTION_3840x1920);
                if (!TextUtils.isEmpty(mVPaiDevice.mDeviceInfo.module)) {
                    if (mVPaiDevice.mDeviceInfo.module.equalsIgnoreCase("VP751 M01")) {
                        photo_resolution = mSp.getString(CAMERA_VTP_RESOLUTION_PHOTO_VP751_M01, CAMERA_RESOLUTION_3072x1536);
                        photoResolutions.add(CAMERA_RESOLUTION_3072x1536);
                        photoResolutions.add(CAMERA_RESOLUTION_4608x2304);
                    } else if (mVPaiDevice.mDeviceInfo.module.equalsIgnoreCase("VP751 M02")) {
                        photo_resolution = mSp.getString(CAMERA_VTP_RESOLUTION_PHOTO_VP751_M02, CAMERA_RESOLUTION_3840x1920);
                        photoResolutions.add(CAMERA_RESOLUTION_3840x1920);
                        photoResolutions.add(CAMERA_RESOLUTION_5760x2880);
                    } else { // do not know device Module
                        photoResolutions.add(photo_resolution);
                    }
                }
                Log.d(TAG, "photo_resolution:" + photo_resolution);
                // Like video, an empty module string leaves the photo list empty, while an unknown
                // module lists only its current value.
                mPhotoResolutionListAdapter = new ResolutionListAdapter(photoResolutions, this, photo_resolution);
                mPhotoResolutionTv.setText(photo_resolution);
                setDialogChoice(mPhotoResolutionLL, mPhotoResolutionTv, mPhotoResolutionListAdapter, CAMERA_RESOLUTION_PHOTO);
            }
        } else {
            mPhotoResolutionLL.setVisibility(View.GONE);
        }

        mTestEd = (EditText) findViewById(R.id.ed_set_resolution);
        mTestBt = (Button) findViewById(R.id.bt_confirm_resolution);
        // Test entry: text like "1920x1080" is split on "x" and sent as width 1920 and height 1080
        // through setVtpResolution. Empty text does nothing.
        mTestBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable editable = mTestEd.getText();
                if (!TextUtils.isEmpty(editable.toString())) {
                    // An uppercase "X" fails this check, because only a lowercase "x" is accepted
                    // as the separator.
                    if (!editable.toString().contains("x")) {
                        Toast.makeText(SettingActivity.this, "输入错误，请按照格式1920x1080输入", Toast.LENGTH_LONG).show();
                    } else {
                        String[] wh = editable.toString().split("x");
                        int width;
                        int height;
                        // "1920x" splits into one element, so wh[1] throws
                        // ArrayIndexOutOfBoundsException; "abcx10" throws NumberFormatException.
                        // Both show the format toast and return without sending anything.
                        try {
                            width = Integer.parseInt(wh[0]);
                            height = Integer.parseInt(wh[1]);
                        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                            Toast.makeText(SettingActivity.this, "输入错误，请按照格式1920x1080输入", Toast.LENGTH_LONG).show();
                            return;
                        }
                        mVPaiDevice.setVtpResolution(width, height, new DeviceMessage.DeviceMessageCallback() {
                            @Override
                            public void onMessageResult(String message) {
                            }
                        });
                        // The activity closes right after sending; the device's reply goes to an
                        // empty callback and is never shown.
                        finish();
                    }
                }
            }
        });

        // The toggle starts from CAMERA_AUDIO_FLAG, defaulting to off; each change is written back
        // with commit, which blocks until the preference is saved.
        mAudioSwitch = (ToggleButton) findViewById(R.id.swith_audio);
        if (mSp.getBoolean(CAMERA_AUDIO_FLAG, false)) {
            mAudioSwitch.setToggleOn();
        } else {
            mAudioSwitch.setToggleOff();
        }
        mAudioSwitch.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
            @Override
            public void onToggle(boolean isOn) {
                // USB devices keep the stored flag as it was and only show the "not supported"
                // toast.
                if (mVPaiDevice.isUSBDevice()) {
                    VPaiApplication.showToast(R.string.not_support_function);
                } else {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                    if (isOn) {
                        editor.putBoolean(CAMERA_AUDIO_FLAG, true);
                    } else {
                        editor.putBoolean(CAMERA_AUDIO_FLAG, false);
                    }
                    editor.commit();
                }
            }
        });

        View mConfigCameraInternet = findViewById(R.id.config_camera_internet_view);
        // Opens the Wi-Fi list screen, handing over the device through that screen's own static
        // field, the same way this screen received it.
        mConfigCameraInternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { // to wifi list config
                if (mVPaiDevice.isUSBDevice()) {
                    VPaiApplication.showToast(R.string.not_support_function);
                } else {
                    WiFiListActivity.sVPaiDeviceArgument = mVPaiDevice;
                    Intent intent = new Intent(SettingActivity.this, WiFiListActivity.class);
                    startActivity(intent);
                }
            }
        });

        View mConfigHotpotPasswd = findViewById(R.id.config_hotpot_passwd_btn);
        mConfigHotpotPasswd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel needs a non-USB device and an active Wi-Fi connection;
                // isWifiNetworkConnected requires type Wi-Fi and state CONNECTED.
                if (mVPaiDevice.isUSBDevice()) {
                    VPaiApplication.showToast(R.string.not_support_function);
                } else if (!isWifiNetworkConnected()) {
                    VPaiApplication.showToast(R.string.err_wifi_not_available);
                } else {
                    String curWifiSsid = getConnectedWifiSsid();
                    Log.d(TAG, "curWifiSsid: " + curWifiSsid + ", upper: " + curWifiSsid.toUpperCase());
                    // Slides the password panel in over the settings view and sets the action bar
                    // to the "cancel" style that onBackPressed later undoes.
                    mConfigHotpotPasswdView.setAnimation(AnimationUtils.loadAnimation(SettingActivity.this, R.anim.view_enter));
                    mCameraSettingView.startAnimation(AnimationUtils.loadAnimation(SettingActivity.this, R.anim.view_exit));
                    mConfigHotpotPasswdView.setVisibility(View.VISIBLE);
                    setActionBarMidtitleAndUpIndicator(getString(R.string.hotpot_passwd));
                    // The tip names the SSID the phone is connected to, as reported by
                    // WifiManager.
                    mHotpotPasswdTips.setText(getString(R.string.update_hotpot_passwd_tips, getConnectedWifiSsid()));
                    // Every opening starts with an empty, masked field and resets mPasswdVisiable
                    // to match the label.
                    mHotpotPasswdEdit.setText("");
                    mHotpotPasswdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mHotpotPasswdSwitchView.setText(getString(R.string.show_passwd_character));
                    mPasswdVisiable = false;
                    mHotpotPasswdEdit.postInvalidate();
                }
            }
        });

        deviceTypeView = (TextView) findViewById(R.id.device_type);
        deviceSerialNoView = (TextView) findViewById(R.id.device_serialno);
        deviceSerialNoLayout = (RelativeLayout) findViewById(R.id.device_serialno_layout);
        // Hidden gesture: each tap restarts a one-second reset timer, so five taps with gaps under
        // one second reach the authorization dialog. A gap of a second or more resets the count to
        // 0.
        deviceSerialNoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.removeMessages(MSG_CLICK_STEPS);
                mHandler.sendEmptyMessageDelayed(MSG_CLICK_STEPS, 1000);

                mClickCount++;
                // The fifth tap resets the counter to 0 and opens the dialog only when mAuthorized
                // is false.
                if (mClickCount >= 5) {
                    mClickCount = 0;
                    if (!mAuthorized) {
                        authorizationDialog();
                    }

                } else if (mClickCount >= 1) {
                    mAuthorized = false;
                    DeviceMessage.DeviceMessageCallback callback = new DeviceMessage.DeviceMessageCallback() {

                        @Override
                        public void onMessageResult(String json) {
                            try {
                                JSONObject jsonobject = new JSONObject(json);
                                Log.d(TAG, "<<< getTestResult of Authorization, JSON info=" + json);
                                String strAction = jsonobject.optString("action");
                                if ("devicereg".equals(strAction)) {
                                    int ret = jsonobject.optInt("ret", -1);
                                    if (ret == 0) {
                                        ret = jsonobject.optInt("result", -1);
                                        if (ret == 1) {
                                            ret = 0;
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

                    JSONObject jsonobject = new JSONObject();
                    try {
                        jsonobject.put("action", "devicereg");
                        jsonobject.put("query", "status");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        deviceVersionView = (TextView) findViewById(R.id.device_version);
        deviceSDCapacityView = (TextView) findViewById(R.id.device_sdcard_capacity);
        // USB devices show no SD-card capacity, so the row is hidden before it is first filled.
        if (mVPaiDevice.isUSBDevice()) {
            deviceSDCapacityView.setVisibility(View.GONE);
        }
        // First fill of the info rows; onResume calls this again so the values stay current after
        // returning from other screens.
        showDeviceInfo(mVPaiDevice.mDeviceInfo);

        // Sends a new hotspot password to the camera. This needs a non-USB device, Wi-Fi, a live
        // control link, and a trimmed password of at least 8 characters.
        View mUpdateHotpotPasswd = findViewById(R.id.update_hotpot_passwd_btn);
        mUpdateHotpotPasswd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mVPaiDevice.isUSBDevice()) {
                    VPaiApplication.showToast(R.string.not_support_function);
                } else if (!isWifiNetworkConnected()) {
                    VPaiApplication.showToast(R.string.err_wifi_not_available);
                } else {
                    if (!mVPaiDevice.isCtrlConnect()) {
                        VPaiApplication.showToast(R.string.error_not_connect_camera);
                    } else {
                        // Surrounding spaces are trimmed before the checks, so "  abc  " counts as
                        // 3 characters and is rejected.
                        String passwd = mHotpotPasswdEdit.getText().toString().trim();
                        if (passwd.isEmpty()) {
                            VPaiApplication.showToast(R.string.input_passwd);
                        } else if (passwd.length() < 8) {
                            VPaiApplication.showToast(R.string.err_invalid_passwd_length);
                        } else {
                            mVPaiDevice.setWifiApInfo(passwd, new DeviceMessage.DeviceMessageCallback() {
                                @Override
                                public void onMessageResult(final String json) {
                                    Log.d(TAG, "setWifiApInfo onMessageResult: " + json);
                                    // The device reply may arrive off the main thread; posting to
                                    // mHandler moves the toast, activity start and finish onto the
                                    // thread that created it.
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Success means a parsed result with ret == 0. The
                                            // phone is then sent to the system Wi-Fi settings to
                                            // reconnect with the new password, and this screen
                                            // closes.
                                            DeviceMessage.DeviceMessageResult result = DeviceMessage.parse(json);
                                            if (result != null && result.ret == 0) {
                                                VPaiApplication.showToast(R.string.ok_update_camera_wifi_passwd);
                                                startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 1);
                                                finish();
                                            } else {
                                                VPaiApplication.showToast(R.string.err_update_camera_wifi_passwd);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }
        });

        // Sets up the shutdown-time row, which is hidden when the device reports idletime == -1.
        initOtherSetting();

        // USB devices lose the network, audio and SD-card sections, matching the "not supported"
        // guards in their handlers.
        if (mVPaiDevice.isUSBDevice()) {
            findViewById(R.id.camera_network_view).setVisibility(View.GONE);
            findViewById(R.id.audio_switch_view).setVisibility(View.GONE);
            findViewById(R.id.camera_sdcard_view).setVisibility(View.GONE);
        }
    }

    /**
     * Builds the shutdown-time row and its list. Stored values are bare minute strings, but the
     * list and the label use localized display strings.
     */
    private void initOtherSetting() {
        mOtherSetting = (LinearLayout) findViewById(R.id.other_setting_view);
        mShutDownView = (RelativeLayout) findViewById(R.id.view_device_shutdown_time);
        mShutDownTime = (TextView) findViewById(R.id.device_shutdown_time);
        // An idletime of -1 hides the whole "other settings" section, but the row below is still
        // filled and wired.
        if (mVPaiDevice.mDeviceInfo.idletime == -1) {
            mOtherSetting.setVisibility(View.GONE);
        }

        // Turns the stored value into display text: "0" becomes the "never" string, and "5"
        // becomes "5" plus the minutes suffix.
        String shutdown_time = mSp.getString(CAMERA_SHUTDOWN_TIME, CAMERA_SHUTDOWN_TIME_FIVE);
        if (shutdown_time.equals(CAMERA_SHUTDOWN_TIME_NEVER)) {
            shutdown_time = getString(R.string.shutdown_time_never);
        } else {
            shutdown_time = shutdown_time + getString(R.string.mins);
        }
        mShutDownTime.setText(shutdown_time);

        // Options are listed in this fixed order: 5 minutes, 10 minutes, never.
        List<String> shutDownTimes = new ArrayList<String>();
        shutDownTimes.add(CAMERA_SHUTDOWN_TIME_FIVE + getString(R.string.mins));
        shutDownTimes.add(CAMERA_SHUTDOWN_TIME_TEN + getString(R.string.mins));
        shutDownTimes.add(getString(R.string.shutdown_time_never));
        // The current value passed in is the display string, so it matches one of the list entries
        // exactly and that row is checked.
        ResolutionListAdapter shutdownListAdapter = new ResolutionListAdapter(shutDownTimes, this, shutdown_time);
        setDialogChoice(mShutDownView, mShutDownTime, shutdownListAdapter, CAMERA_SHUTDOWN_TIME);
    }

    /**
     * Builds one list dialog for a preference row. A click on touchView opens it when the device
     * media link is up. A picked item updates the adapter, the label, the stored preference and,
     * for shutdown time, the device itself. The key decides both the title and the save branch.
     */
    private void setDialogChoice(View touchView, final TextView textView, final ResolutionListAdapter adapter, final String key) {

        // One dialog is built per row and reused on every open, not rebuilt each time.
        ListView listView = new ListView(this);
        VPaiDialog.Builder builder = new VPaiDialog.Builder(this);
        if (key.equals(CAMERA_SHUTDOWN_TIME)) {
            builder.setTitle(R.string.device_shutdown_time);
        }
        if (key.equals(CAMERA_RESOLUTION)) {
            builder.setTitle(R.string.video_resolution);
        }
        if (key.equals(CAMERA_RESOLUTION_PHOTO)) {
            builder.setTitle(R.string.photo_resolution);
        }
        builder.setView(listView);

        // Created before the adapter and listener are attached; the listener closes over this
        // dialog so it can dismiss it after a pick.
        final AlertDialog dialog = builder.create();
        listView.setDividerHeight(1);
        listView.setDivider(getResources().getDrawable(R.drawable.white));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The adapter's current value and the label take the raw picked string before any
                // rewriting below.
                String value = (String) adapter.getItem(pos);
                adapter.setCurrent(value);
                textView.setText(value);
                // Maps the display text back to the stored form, for example "10" plus the minutes
                // suffix becomes "10". The result is sent to the device and then stored by the
                // final else branch.
                if (key.equals(CAMERA_SHUTDOWN_TIME)) {
                    if (value.equals(CAMERA_SHUTDOWN_TIME_FIVE + getString(R.string.mins))) {
                        value = CAMERA_SHUTDOWN_TIME_FIVE;
                    }
                    if (value.equals(CAMERA_SHUTDOWN_TIME_TEN + getString(R.string.mins))) {
                        value = CAMERA_SHUTDOWN_TIME_TEN;
                    }
                    if (value.equals(getString(R.string.shutdown_time_never))) {
                        value = CAMERA_SHUTDOWN_TIME_NEVER;
                    }
                    mVPaiDevice.setDeviceShutdownTime(value, new DeviceMessage.DeviceMessageCallback() {
                        @Override
                        public void onMessageResult(String message) {
                            Log.d(TAG, "onMessageResult: " + message);
                        }
                    });
                }

                // VTP video choices are always saved under the _M02 video key, whatever the
                // module.
                if (key.equals(CAMERA_RESOLUTION) && mVPaiDevice.isVTPDevice()) {
                    SharedPreferences.Editor editor = mSp.edit();
                    if (mVPaiDevice.mDeviceInfo.module.equalsIgnoreCase("VP751 M01")) {
                        editor.putString(CAMERA_VTP_RESOLUTION_VP751_M02, value);
                    } else if (mVPaiDevice.mDeviceInfo.module.equalsIgnoreCase("VP751 M02")) {
                        // On the second known module without 4K support, a pick of 2880x1440 or
                        // 3840x1920 is replaced by 1920x960, with a warning toast and a corrected
                        // label.
                        boolean support4k = mSp.getBoolean(CAMERA_SUPPORT_4K, true);
                        if ((value.equals(CAMERA_RESOLUTION_2880x1440) || value.equals(CAMERA_RESOLUTION_3840x1920)) && !support4k) {
                            value = CAMERA_RESOLUTION_1920X960;
                            VPaiApplication.showToast(R.string.warning_do_not_support_4k);
                            textView.setText(CAMERA_RESOLUTION_1920X960);

                        }
                        editor.putString(CAMERA_VTP_RESOLUTION_VP751_M02, value);
                    }
                    editor.commit();
                    dialog.dismiss();
                } else if (key.equals(CAMERA_RESOLUTION_PHOTO)) {
                    // A module string matching neither known module commits no change, but the
                    // dialog still closes.
                    SharedPreferences.Editor editor = mSp.edit();
                    if (mVPaiDevice.mDeviceInfo.module.equalsIgnoreCase("VP751 M01")) {
                        editor.putString(CAMERA_VTP_RESOLUTION_PHOTO_VP751_M01, value);
                    } else if (mVPaiDevice.mDeviceInfo.module.equalsIgnoreCase("VP751 M02")) {
                        editor.putString(CAMERA_VTP_RESOLUTION_PHOTO_VP751_M02, value);
                    }
                    editor.commit();
                    dialog.dismiss();
                } else {
                    // Non-VTP video resolution and shutdown time are stored directly under their
                    // own key, shutdown as "5", "10" or "0".
                    SharedPreferences.Editor editor = mSp.edit();
                    editor.putString(key, value);
                    editor.commit();
                    dialog.dismiss();
                }
            }
        });

        touchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every row needs the media connection; without it only a toast appears.
                if (mVPaiDevice == null || !mVPaiDevice.isMediaConnect()) {

                    VPaiApplication.showToast(R.string.error_not_connect_camera);

                } else {

                    // The dialog opens for any non-video row, for VTP devices, or when the device
                    // allows a resolution change. Otherwise a tip is anchored to the tapped row,
                    // and the dialog is not reshown while already visible.
                    if (mVPaiDevice.canUpdateResolution() || !key.equals(CAMERA_RESOLUTION) || mVPaiDevice.isVTPDevice()) {
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                        return;
                    }

                    VPaiApplication.toast.setAnchorView(v);
                    VPaiApplication.showToast(R.string.recording_resolution_tip);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the device info on each resume, so values changed while other screens were open
        // appear here.
        showDeviceInfo(mVPaiDevice.mDeviceInfo);
    }

    @Override
    protected void onDestroy() {
        // Set first, so a showDeviceInfo call that comes later becomes a no-op.
        mIsDestory = true;
        // Drops every pending delayed message, such as timeouts and dismisses, so none runs
        // against a finished activity.
        mHandler.removeCallbacksAndMessages(null);
        if (mDialogAuthorize != null && mDialogAuthorize.isShowing()) {
            mDialogAuthorize.dismiss();
        }
        super.onDestroy();
        // Unregisters only under the same control-link condition used when registering in
        // onCreate.
        if (mVPaiDevice != null && mVPaiDevice.isCtrlConnect()) {
            mVPaiDevice.unregisterConnCallback(this);
        }
    }

    /**
     * Caches the two row views in the row's tag, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView mResolution;
        CheckBox mCheck;
    }

    /**
     * Plain string list adapter that marks exactly the row equal to mCurrent; it is shared by
     * resolution and shutdown-time dialogs.
     */
    static class ResolutionListAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        private List<String> mList;
        /**
         * Compared with equals against each item, so a value not in the list leaves every box
         * unchecked.
         */
        private String mCurrent;

        ResolutionListAdapter(List<String> list, Context context, String value) {
            mList = list;
            mContext = context;
            mCurrent = value;
            mInflater = LayoutInflater.from(mContext);
        }

        /**
         * Changing the choice calls notifyDataSetChanged, so visible rows redraw their checkboxes
         * at once.
         */
        public void setCurrent(String value) {
            mCurrent = value;
            notifyDataSetChanged();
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
            String text = mList.get(position);
            // Rows are inflated only when no recycled view is given; the holder is then created or
            // reused from the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.camera_resolution_item, null);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.mResolution = (TextView) convertView.findViewById(R.id.txt_resolution);
                holder.mCheck = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            }

            holder.mResolution.setText(text);
            // Checked state is set on every bind, because a recycled row may carry the old row's
            // check.
            holder.mCheck.setChecked(text.equals(mCurrent));
            return convertView;
        }
    }

    /**
     * Main title style: a centered white title with the back drawable as the up indicator. The
     * custom indicator is only applied from API 18, where setHomeAsUpIndicator exists.
     */
    private void setActionBarMidtitleAndUpIndicator(String topTitle, int resId) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {   // API level 18
                actionBar.setHomeAsUpIndicator(resId);
            }
            // The built-in title is cleared so only the centered custom TextView shows the text.
            actionBar.setTitle(null);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);

            TextView titleTv = new TextView(this);
            titleTv.setText(topTitle);
            titleTv.setTextColor(Color.WHITE);
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            actionBar.setCustomView(titleTv, layout);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * Password-panel style: no up arrow, with the built-in title set to the "cancel" string next
     * to the centered custom title.
     */
    private void setActionBarMidtitleAndUpIndicator(String topTitle) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(R.string.cancel);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);

            TextView titleTv = new TextView(this);
            titleTv.setText(topTitle);
            titleTv.setTextColor(Color.WHITE);
            titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            actionBar.setCustomView(titleTv, layout);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button goes through onBackPressed, so it closes the password panel first when
        // it is open. True is returned for every item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // While the password panel is visible, back slides it out and restores the main title. It
        // also hides the soft keyboard, and the activity stays open.
        if (mConfigHotpotPasswdView.getVisibility() == View.VISIBLE) {
            mConfigHotpotPasswdView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.view_exit));
            mCameraSettingView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_enter));
            mConfigHotpotPasswdView.setVisibility(View.GONE);
            setActionBarMidtitleAndUpIndicator(getString(R.string.camera_setting), R.drawable.btn_back);
            InputMethodManager ipm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (ipm.isActive()) {
                ipm.hideSoftInputFromWindow(mConfigHotpotPasswdView.getWindowToken(), 0);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns the SSID from the current Wi-Fi connection info, used in the log and the password
     * tip.
     */
    public String getConnectedWifiSsid() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    /**
     * True only when the active network has type Wi-Fi and state CONNECTED; a missing service or
     * no active network gives false.
     */
    public boolean isWifiNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills the info rows from devInfo, or clears them all when it is null. It does nothing after
     * onDestroy has set mIsDestory.
     */
    private void showDeviceInfo(DeviceInfo devInfo) {
        if (mIsDestory) {
            return;
        }

        if (devInfo != null) {

            Log.d(TAG, "showDeviceInfo()");

            // The type prefix is the module up to the first "_": "V720_ABC" gives pos 4 and
            // "V720". A module without "_", or one starting with "_", is used whole.
            String module = "";
            if (devInfo.module != null && !devInfo.module.isEmpty()) {
                int pos = devInfo.module.indexOf("_", 0);
                if (pos > 0) {
                    module = devInfo.module.substring(0, pos);
                } else {
                    module = devInfo.module;
                }
            }

            // The prefix picks one of three fixed labels, with the first as the fallback; VTP
            // devices show the raw module string instead.
            String text = "VPai Clip";
            if (module.startsWith("V720")) {
                text = "VPai Stand";
            } else if (module.startsWith("V760")) {
                text = "VPai Slide";
            }

            if (mVPaiDevice.isVTPDevice()) {
                deviceTypeView.setText(mVPaiDevice.mDeviceInfo.module);
            } else {
                deviceTypeView.setText(text);
            }
            // Concatenating with "" means a null id or version shows as the text "null" and causes
            // no exception.
            deviceSerialNoView.setText("" + devInfo.deviceid);
            deviceVersionView.setText("" + devInfo.version);
            // Free space uses decimal megabytes, for example (32,000,000,000 − 2,000,000,000) /
            // 1,000,000 = 30000, shown as "30000MB".
            text = getString(R.string.sdcard_cap_free_memory, (devInfo.sdsize - devInfo.sdused) / (1000 * 1000) + "MB");
            deviceSDCapacityView.setText(text);
            // Only stationenabled == 1 counts as opened; any other value shows closed.
            if (devInfo.stationenabled == 1) {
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


    /**
     * Shows the name/code dialog for authorization. Saved values prefill the fields, with "temp"
     * and "" as defaults. The request goes ahead only with both fields filled, a device id present
     * and an active CONNECTED network of any type.
     */
    private void authorizationDialog() {
        // The dialog is shown before its content is added; addContentView near the end attaches
        // the inflated form.
        mDialogManufactory = new VPaiDialog.Builder(this).create();
        mDialogManufactory.setCanceledOnTouchOutside(false);
        mDialogManufactory.show();

        final View mView = LayoutInflater.from(SettingActivity.this).inflate(R.layout.manufactory, null);
        final EditText edittext = (EditText) mView.findViewById(R.id.manufactory_name);
        final EditText editkey = (EditText) mView.findViewById(R.id.manufactory_key);
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final String oValue = sp.getString(KEY_AUTHORIZE_NAME, "temp");
        edittext.setText(oValue);
        edittext.setSelection(oValue.length());
        final String oValueKey = sp.getString(KEY_AUTHORIZE_CODE, "");
        editkey.setText(oValueKey);
        editkey.setSelection(oValueKey.length());
        Button button = (Button) mView.findViewById(R.id.manufactory_set);
        Button button1 = (Button) mView.findViewById(R.id.manufactory_cancel);
        // Focus starts on the cancel button, so no text field takes focus when the dialog opens.
        button1.requestFocus();
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialogManufactory.cancel();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String manufactory = edittext.getText().toString();
                String key = editkey.getText().toString();
                // Either field empty makes the set button do nothing, with no toast.
                if (manufactory.length() != 0 && key.length() != 0) {

                    // Writes the preferences only when the name or code differs from the prefilled
                    // values.
                    if (!oValue.equals(manufactory.toString()) || !oValueKey.equals(key.toString())) {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString(KEY_AUTHORIZE_NAME, manufactory);
                        editor.putString(KEY_AUTHORIZE_CODE, key);
                        editor.commit();
                    }

                    // Device info is used only when RemoteCameraConnectManager.instance() is
                    // non-null; otherwise devInfo stays null and the error toast shows.
                    DeviceInfo devInfo = null;
                    if (RemoteCameraConnectManager.instance() != null) {
                        devInfo = mVPaiDevice.mDeviceInfo;
                    }
                    Log.d(TAG, "  >> authorizationDialog, devinfo:" + devInfo);
                    if (devInfo == null || devInfo.deviceid == null || devInfo.deviceid.length() == 0) {
                        VPaiApplication.showToast(R.string.test_authorize_err_deviceinfo);
                    } else {

                        // check whether it is network connection
                        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        // Any connected network type is enough here, unlike the Wi-Fi-only check
                        // used for the hotspot password.
                        NetworkInfo netInfo = cm.getActiveNetworkInfo();
                        if (netInfo != null) {
                            NetworkInfo.State ntstate = netInfo.getState();
                            Log.d(TAG, "<<< netInfo, type: " + netInfo.getType() + ", state: " + ntstate);
                            if (ntstate != NetworkInfo.State.CONNECTED) {
                                netInfo = null;
                            }
                        }
                        if (netInfo == null) {
                            VPaiApplication.showToast(R.string.test_authorize_err_network);
                        } else {
                            // The input dialog closes before the progress dialog from
                            // authorization appears.
                            mDialogManufactory.cancel();
                            authorization(manufactory, key);
                        }
                    }
                }
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mDialogManufactory.addContentView(mView, params);
        // Dialogs with added views start with FLAG_ALT_FOCUSABLE_IM set, which keeps the soft
        // keyboard from showing for these EditTexts; clearing it lets the keyboard appear.
        mDialogManufactory.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

    }

    /**
     * Shows a progress dialog with a 15-second timeout and runs the request. USB devices post to
     * the server on a background thread, and the reply goes to authorizeResult through
     * MSG_AUTHORIZE_RESPONSE.
     */
    private void authorization(final String manufactory, final String key) {
        // The progress dialog is created once and reused; its dismiss listener cancels any pending
        // timeout, so a closed dialog never gets the timeout text.
        if (null == mDialogAuthorize) {
            mDialogAuthorize = new ProgressDialog(SettingActivity.this, android.R.style.Theme_DeviceDefault_Dialog);
            mDialogAuthorize.setIndeterminate(false);
            mDialogAuthorize.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mHandler.removeMessages(MSG_AUTHORIZE_TIMEOUT);
                }
            });
            // Back cannot close it; only MSG_PROGRESSDIALOG_DISMISS does.
            mDialogAuthorize.setCancelable(false);
        }

        mDialogAuthorize.setMessage(getString(R.string.authorize_process));
        mDialogAuthorize.show();
        // If no response message arrives within 15 seconds, the timeout text shows and the dialog
        // closes 1.2 seconds later.
        mHandler.sendEmptyMessageDelayed(MSG_AUTHORIZE_TIMEOUT, 15000);
        if (mVPaiDevice.isUSBDevice()) {
            Log.d(TAG, "  >> authorization of USB Camera");

            // Network I/O runs off the main thread; results come back only as a Message, so
            // handleMessage does the UI work.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    DeviceInfo devInfo = null;
                    if (RemoteCameraConnectManager.instance() != null) {
                        devInfo = mVPaiDevice.mDeviceInfo;
                    }
                    Log.d(TAG, "  >> authorization manufactory:" + manufactory + ", devinfo:" + devInfo);
                    if (devInfo == null) {
                        VPaiApplication.showToast(R.string.test_authorize_err_deviceinfo);
                    } else {
                        HttpPost httpRequest = new HttpPost("http://api.camera-vendor.example/api/");
                        httpRequest.addHeader("Content-Type", "text/plain; charset=utf-8");
                        // The body is the word "devicereg" followed by a JSON-style object, sent
                        // as plain UTF-8 text. The fields are inserted with %s and not escaped.
                        String json = String.format("devicereg{\"serialnum\":\"%s\", \"manufactor\":\"%s\", \"version\":\"%s\", \"model\":\"%s\", \"product\":\"%s\", \"key\":\"%s\"}",
                                devInfo.deviceid, manufactory, devInfo.version, devInfo.module, devInfo.product, key);

                        try {
                            Log.d(TAG, "authorization  >> httpRequest");
                            StringEntity reqEntity = new StringEntity(json, "utf-8");
                            httpRequest.setEntity(reqEntity);

                            DefaultHttpClient httpclient = new DefaultHttpClient();
                            HttpResponse httpResp = httpclient.execute(httpRequest);

                            Log.d(TAG, "authorization  >> getStatusCode:" + httpResp.getStatusLine().getStatusCode());
                            // Only HTTP 200 produces a response message. Other statuses and
                            // exceptions send nothing, so the 15-second timeout ends the dialog.
                            if (httpResp.getStatusLine().getStatusCode() == 200) {
                                String strResult = EntityUtils.toString(httpResp.getEntity(), "utf-8");
                                Log.d(TAG, "authorization  >> strResult:" + strResult);

                                // The manufacturer name travels in the message bundle, because
                                // authorizeResult needs it again.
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
            });
            thread.start();

        }  else {

            // For non-USB devices the pending 15-second timeout is removed, the dialog shows the
            // network-error text, and it closes 1.2 seconds later.
            Log.d(TAG, "  >> authorization of Web Camera");

            JSONObject jsonobject = new JSONObject();
            try {
                jsonobject.put("action", "devicereg");
                jsonobject.put("key", key);
                jsonobject.put("manufactory", manufactory);

                mHandler.removeMessages(MSG_AUTHORIZE_TIMEOUT);
                mDialogAuthorize.setMessage(getString(R.string.test_authorize_err_network));
                mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 1200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the main thread from MSG_AUTHORIZE_RESPONSE. It checks the device info, then reads
     * "f", "ret", "err", "checksum" and "count" from the server JSON and turns ret into a message
     * shown in the progress dialog.
     */
    private void authorizeResult(final String manufactory, String strResult) {

        try {
            // The response has arrived, so the 15-second timeout is cancelled before any outcome
            // is shown.
            mHandler.removeMessages(MSG_AUTHORIZE_TIMEOUT);
            DeviceInfo devInfo = null;
            if (RemoteCameraConnectManager.instance() != null) {
                devInfo = mVPaiDevice.mDeviceInfo;
            }
            Log.d(TAG, "authorizeResult  >> authorization manufactory:" + manufactory + ", json:" + strResult + ", devinfo:" + devInfo);

            // A device id shorter than 10 characters, or a missing product or module, ends the
            // flow with the device-info error and a 1.2-second dismiss.
            if (devInfo == null || devInfo.product == null || devInfo.module == null || devInfo.deviceid == null || devInfo.deviceid.length() < 10) {
                mDialogAuthorize.setMessage(getString(R.string.test_authorize_err_deviceinfo));
                mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 1200);

            } else {

                // Invalid JSON throws here and is caught by the outer catch; the dialog then stays
                // open with no pending timeout.
                JSONObject jsonobject = new JSONObject(strResult);
                int ret = -1;
                // optString returns "" for a missing key, so a reply without "f" takes the
                // network-error branch.
                String f = jsonobject.optString("f");
                if (f == null || !f.equals("devicereg")) {
                    mDialogAuthorize.setMessage(getString(R.string.test_authorize_err_network));
                    mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 1200);

                } else {
                    ret = jsonobject.optInt("ret", -1);
                    String pron = null;
                    String err = jsonobject.optString("err");
                    String checksum = jsonobject.optString("checksum");
                    int count = jsonobject.optInt("count", -1);
                    String str = "strResult:f:" + f + ", ret:" + ret + ", err:" + err + ", checksum:" + checksum + ", count:" + count + "\n";
                    Log.d(TAG, ">>> getTestResult() , strResult=" + str);

                    // ret 0 needs a checksum, 1 depends on the module, 2 means full, 500 means a
                    // bad key, and any other value shows the server's "servmsg".
                    switch (ret) {
                        case 0:
                            // A success code with no checksum is reported as a server error.
                            if (checksum == null || checksum.length() == 0) {
                                pron = getString(R.string.test_authorize_err_server);
                                break;
                            }

                            JSONObject request = new JSONObject();
                            try {
                                request.put("action", "devicereg");
                                request.put("manufactory", manufactory);
                                request.put("checksum", checksum);

                                // Switches to the "save" message with a 20-second timeout. The
                                // return skips the info and dismiss steps below, so the dialog
                                // stays up until that timeout's dismiss.
                                mDialogAuthorize.setMessage(getString(R.string.authorize_save));
                                mHandler.sendEmptyMessageDelayed(MSG_AUTHORIZE_TIMEOUT, 20000);
                                getString(R.string.test_authorize_err_network);
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                pron = "";
                            }
                            break;

                        case 1:
                            // For most modules ret 1 is a duplicate. For the module "smalleye" it
                            // is a success only when the server checksum equals devInfo.devcheck,
                            // and devcheck must be non-empty and not the fixed value listed here.
                            if (!"smalleye".equals(devInfo.module)) {
                                pron = getString(R.string.test_authorize_err_duplicate);
                            } else {
                                Log.d(TAG, ">>> mDeviceInfo.devcheck:  " + devInfo.devcheck);
                                if (devInfo.devcheck == null || devInfo.devcheck.length() == 0 ||
                                        "b346a64503eda2e521aa34daa9e2769c40e8b1c8".equals(devInfo.devcheck)) {
                                    pron = getString(R.string.test_authorize_err_duplicate);
                                } else if (checksum != null && checksum.equals(devInfo.devcheck)) {
                                    pron = getString(R.string.test_authorize_successed);
                                }
                                else {
                                    pron = getString(R.string.test_authorize_err_duplicate);
                                }
                            }
                            break;

                        case 2:
                            pron = getString(R.string.test_authorize_err_full);
                            break;

                        // 500 reports an invalid key.
                        case 500:
                            pron = getString(R.string.test_authorize_err_key);
                            break;
                        // Unknown codes show the server's own "servmsg" text, which may be empty.
                        default:
                            pron = jsonobject.optString("servmsg");
                    }
                    // An empty message falls back to the generic "unknown" string, so the dialog
                    // never shows blank text.
                    if (pron.length() == 0) {
                        pron = getString(R.string.test_authorize_err_unknow);
                    }

                    // Replaces any queued info message; the result text shows, and the dialog
                    // closes 4 seconds later.
                    mHandler.removeMessages(MSG_AUTHORIZE_INFO);
                    Message message = mHandler.obtainMessage(MSG_AUTHORIZE_INFO);
                    message.getData().putString("text", pron);
                    message.sendToTarget();
                    mHandler.removeMessages(MSG_PROGRESSDIALOG_DISMISS);
                    mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 4000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created as a field during construction, so it is bound to the main looper; the HTTP thread
     * and device callbacks use it to reach the UI.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Takes the HTTP thread's response on the main thread and passes the stored
                // manufacturer and body to authorizeResult.
                case MSG_AUTHORIZE_RESPONSE: {
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        authorizeResult(bundle.getString("manufactory"), bundle.getString("data"));
                    }
                    break;
                }

                // Both timeouts, 15 seconds for the request and 20 seconds after a checksum, show
                // the timeout text and dismiss 1.2 seconds later.
                case MSG_AUTHORIZE_TIMEOUT: {
                    mDialogAuthorize.setMessage(getString(R.string.authorize_timeout));
                    mHandler.sendEmptyMessageDelayed(MSG_PROGRESSDIALOG_DISMISS, 1200);
                    break;
                }

                // The text is read as HTML, so server messages may carry simple markup.
                case MSG_AUTHORIZE_INFO: {
                    removeMessages(MSG_AUTHORIZE_INFO);
                    if (mDialogAuthorize != null) {
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            mDialogAuthorize.setMessage(Html.fromHtml(bundle.getString("text")));
                        }
                    }
                    break;
                }

                // Every authorization outcome ends here, and the dialog's dismiss listener also
                // drops any pending timeout.
                case MSG_PROGRESSDIALOG_DISMISS: {
                    if (mDialogAuthorize != null) {
                        mDialogAuthorize.dismiss();
                    }
                    break;
                }

                // Fires one second after the latest serial-number tap, so slower tapping starts
                // the count again from 0.
                case MSG_CLICK_STEPS: {
                    mClickCount = 0;
                    break;
                }

                default: {
                    break;
                }
            }
        }
    };

    /**
     * Closes the screen when the device is gone, its control link dropped, or this device reported
     * null info.
     */
    @Override
    public void onDeviceConnectionChanged(VPaiDevice vpaiDevice, DeviceInfo info) {
        if (mVPaiDevice == null || !mVPaiDevice.isCtrlConnect() ||
                (mVPaiDevice == vpaiDevice && info == null)) {
            finish();
        }
    }

    /**
     * Info changes are ignored here; onResume refreshes the displayed values.
     */
    @Override
    public void onDeviceInfoChanged(DeviceInfo info) {
    }

    /**
     * Case-insensitive check: true only for 2048x1024 and 1920x960, so "1920X960" passes and null
     * or any other size gives false.
     */
    public static boolean isPhoneResolutionSupported(String resolution) {
        if (resolution != null) {
            if (CAMERA_RESOLUTION_2048X1024.equalsIgnoreCase(resolution)) {
                return true;
            }

            if (CAMERA_RESOLUTION_1920x960.equalsIgnoreCase(resolution)) {
                return true;
            }
        }
        return false;
    }
}
