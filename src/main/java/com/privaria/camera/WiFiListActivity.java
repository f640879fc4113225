/*
 * Shows and changes the WiFi station setup of the camera held in sVPaiDeviceArgument: a toggle
 * turns the camera's station mode on or off, a list shows the networks the camera reports, and a
 * slide-in form sends an SSID, password and security type for the camera to join. Device replies
 * arrive through DeviceMessage callbacks and reach the views through runOnUiThread or mHandler.
 * Handler messages end the loading state with the list, with no data, or after a 30-second
 * timeout. While the activity is resumed and station mode is on, cameras reporting version 1275 or
 * later get a repeated scan-interval request, each reply scheduling the next round two seconds
 * later. mWifiListData is shared with the list adapter, and its last row is a placeholder keyed by
 * WiFi.MANUAL_SSID that opens the form for a network typed in by hand.
 */
package com.privaria.camera;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevan.vpai.R;
import com.privaria.device.DeviceMessage;
import com.privaria.device.VPaiDevice;
import com.privaria.device.DeviceInfo;
import com.zcw.togglebutton.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WiFiListActivity extends Activity implements View.OnClickListener{

    /**
     * Keys shared by the camera's JSON reply and the row maps, plus the security names that the
     * form and the adapters compare against case-insensitively.
     */
    public static class WiFi{
        /**
         * Marker SSID for the hand-entry row; it is only compared, never shown, because the
         * adapter displays a localized label for that row instead.
         */
        public static final String MANUAL_SSID = "manual_ssid_123321456_fasdfwewqq";
        public static final String SECURITY = "security";
        public static final String SECURITY_NONE = "NONE";
        public static final String SECURITY_WEP = "WEP";
        public static final String SECURITY_PSK = "PSK";
        public static final String SECURITY_EAP = "EAP";
        public static final String SIGNAL = "signal";
        public static final String SSID = "ssid";

        public enum SecurityType{
            NONE, WEP, PSK, EAP
        }

        /**
         * Case-insensitive match against the marker; ssid must not be null, since the call is made
         * on it.
         */
        public static boolean isManual(String ssid) {
            return ssid.equalsIgnoreCase(WiFi.MANUAL_SSID);
        }
    }
    private static final String TAG = "VPAI_WiFiListActivity";

    /**
     * Sent unchanged to setWifiScanInterval on every request, both at start-up and in each round
     * of the loop.
     */
    private static final int QUICK_SCAN_WIFI_INTERVAL = 3;

    private View mWiFiListMainView;
    private View mWiFiSecurityView, mWiFiPasswdView, mWiFiUnknownSsidView;
    private TextView mWiFiSsidTxtView;
    private TextView mWiFiSecurityTextView;
    private EditText mWiFiPasswdEdit;
    private EditText mWiFiSsidEdit;
    private TextView mShowOrHiddenPasswdView;
    private WiFiSecurityListAdapter mWiFiSecurityListAdapter;
    private AlertDialog mWiFiSecurityDialog;

    /**
     * Rows of the network list, each a map with ssid, security and signal keys; the same list
     * object is handed to WiFiListAdapter, so changes here appear once notifyDataSetChanged runs.
     */
    private List<Map<String, Object>> mWifiListData = new ArrayList<>();

    private ListView mWifiListView;
    private WiFiListAdapter mWiFiListAdapter;
    private ProgressDialog mProgressDialog;
    private View mWifiMainView;
    private View mLoadingView;
    // The camera whose WiFi list this shows; set by SettingActivity before it starts this activity.
    public static VPaiDevice sVPaiDeviceArgument;

    private ToggleButton mWifiSwitch;

    private View mCurWifiView;
    private TextView mCurWifiSsid;
    private ImageView mCurWifiLockImg;
    private ImageView mCurWifiSignalImg;

    private View mConnectWiFiView;   // Show WiFi Connect view
    private AlertDialog mWiFiStatusDialog;

    /**
     * True while the password field shows plain text; flipped by each tap on the show/hide
     * control.
     */
    private boolean mPasswdVisiable = false;

    private WiFiInfo mCurWiFiInfo = new WiFiInfo(); //Use for Connect WiFi or other WiFi
    private WiFiInfo mCurConnectedWiFiInfo = new WiFiInfo(); //Use for current use WiFi connect.

    private class WiFiSecurityViewHolder{
        TextView security;
        CheckBox check;
    }

    class WiFiListItemViewHolder{
        TextView ssidTxt;
        ImageView lockImg;
        ImageView signalImg;
    }

    /**
     * MSG_CODE_TIMEOUT and MSG_CODE_NO_DATA end loading the same way, while MSG_CODE_WIFILIST also
     * cancels the pending timeout.
     */
    private static final int MSG_CODE_TIMEOUT = 1000;
    private static final int MSG_CODE_WIFILIST = 1001;
    private static final int MSG_CODE_NO_DATA  = 1002;

    private static final int MSG_CODE_LOOP_SEND_WIFI_SCAN_INTERVAL = 1003;
    /**
     * Milliseconds before a pending list request stops waiting: 30 * 1000 = 30000, that is 30
     * seconds.
     */
    private static final int TIMEOUT = 30*1000;

    /**
     * Kept so that a second forget request made while this dialog is showing does not open another
     * one.
     */
    private AlertDialog mForgetPwdDlg = null;
    /**
     * Written by onResume and onPause and read inside a device callback that may run off the main
     * thread, so the flag is volatile for visibility across threads.
     */
    private volatile boolean mLoopActive = false;

    /**
     * Built with the no-argument constructor while the activity is created, so it binds to the
     * main looper and every branch below runs on the main thread; onDestroy sets it to null, and
     * late callbacks check for that.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_CODE_TIMEOUT:
                case MSG_CODE_NO_DATA:
                    // Timeout and no-data both stop the spinner and show whatever rows are already
                    // in the list, which may be none.
                    mProgressDialog.dismiss();
                    mWifiMainView.setVisibility(View.VISIBLE);
                    mLoadingView.setVisibility(View.GONE);
                    mWiFiListAdapter.notifyDataSetChanged();
                    break;
                case MSG_CODE_WIFILIST:
                    mProgressDialog.dismiss();
                    // A list arrived, so the 30-second timeout queued by requestWifiList must not
                    // fire afterwards and reset the view.
                    removeMessages(MSG_CODE_TIMEOUT);

                    if(mWifiListData.size() == 0){
                        mWifiMainView.setVisibility(View.VISIBLE);
                        mLoadingView.setVisibility(View.GONE);
                    } else {
                        mWifiMainView.setVisibility(View.VISIBLE);
                        mLoadingView.setVisibility(View.GONE);
                    }

                    mWiFiListAdapter.notifyDataSetChanged();
                    break;

                case MSG_CODE_LOOP_SEND_WIFI_SCAN_INTERVAL: {
                    // Keeps the scan-interval loop running; this message is queued two seconds
                    // after each scan-interval reply.
                    loopSendWifiScanInterval();
                    break;
                }

                default:
                    Log.d(TAG, "not support handler message");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_list);

        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));

            setActionBarMidtitleAndUpIndicator(getString(R.string.config_camera_wifi), R.drawable.back);
        }

        initView();
    }

    @Override
    public void onBackPressed() {
        // While the connect form is showing, Back slides it away and restores the list title
        // instead of leaving the activity.
        if(mConnectWiFiView.getVisibility() == View.VISIBLE) {
            mConnectWiFiView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.view_exit));
            mConnectWiFiView.setVisibility(View.GONE);
            setActionBarMidtitleAndUpIndicator(getString(R.string.config_camera_wifi), R.drawable.back);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //Current WiFi View
            case R.id.cur_wifi_view: {
                // Tapping the current-network header offers to forget that network on the camera.
                String ssid = mCurWifiSsid.getText().toString();
                if (ssid != null && (ssid == null || !ssid.trim().isEmpty())) {
                    forgetNetworkPassword(ssid.trim());
                } else {
                    Log.d(TAG, "fail: Forget network password ssid is NULL");
                }
                break;
            }
            //show or hidden WiFi pwd
            case R.id.wifi_show_hidden_passwd_view: {
                // Switches between masked and plain text; the label is then set to the action the
                // next tap will perform.
                if(mPasswdVisiable) {
                    mWiFiPasswdEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    mShowOrHiddenPasswdView.setText(getString(R.string.show_passwd_character));
                } else {
                    mWiFiPasswdEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    mShowOrHiddenPasswdView.setText(getString(R.string.hidden_passwd_character));
                }

                mPasswdVisiable = !mPasswdVisiable;
                mWiFiPasswdEdit.postInvalidate();
                break;
            }
            case R.id.wifi_security_txtview: {
                // The guard keeps a second tap from re-showing a picker that is already visible.
                if(!mWiFiSecurityDialog.isShowing()) mWiFiSecurityDialog.show();
                break;
            }

            case R.id.connect_internet_txtview: {
                String ssid;
                String passwd = "";
                String security;

                // The hand-entry row takes SSID and security from the form; a listed network uses
                // the values saved by showConnectWiFiView.
                if(WiFi.isManual(mCurWiFiInfo.ssid)){
                    ssid = mWiFiSsidEdit.getText().toString().trim();
                    security = mWiFiSecurityTextView.getText().toString().trim();
                } else {
                    ssid = mCurWiFiInfo.ssid;
                    security = mCurWiFiInfo.security;
                }

                // Open networks send an empty password; any other type needs at least 8 bytes in
                // the platform default encoding (UTF-8 on Android), so "abcdefg" (7 bytes) is
                // rejected and "abcdefgh" passes.
                if(!security.equalsIgnoreCase(WiFi.SECURITY_NONE)){
                    passwd = mWiFiPasswdEdit.getText().toString().trim();
                    if(passwd.isEmpty() || passwd.getBytes().length < 8) {
                        Toast.makeText(this, getString(R.string.err_invalid_passwd_length), Toast.LENGTH_SHORT).show();
                        break;
                    }
                }

                final String tmpSsid = ssid;
                // The camera's reply only drives a toast; the status dialog below opens right
                // after sending, without waiting for that reply.
                sVPaiDeviceArgument.setWiFiStationInfo(ssid, passwd, security, new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(final String jsonMessage) {
                        LOGD("setWiFiStationInfo onMessageResult: " + jsonMessage);
                        // The reply comes on the camera's socket thread; toasts need the main thread.
                        runOnUiThread(new Runnable() { public void run() {
                        try {
                            JSONObject retJson = new JSONObject(jsonMessage);
                            // A non-zero ret, a reply that is not JSON, or one without ret (getInt
                            // throws) all report failure for tmpSsid.
                            if (retJson.getInt("ret") != 0) {
                                Toast.makeText(WiFiListActivity.this, getString(R.string.err_camera_connect_internet, tmpSsid), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(WiFiListActivity.this, getString(R.string.ok_camera_connect_internet, tmpSsid), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(WiFiListActivity.this, getString(R.string.err_camera_connect_internet, tmpSsid), Toast.LENGTH_SHORT).show();
                        }
                        catch (Exception e){
                            e.printStackTrace();
                        }
                        } });
                    }
                });

                // Non-cancelable dialog whose OK button opens the system WiFi settings and
                // finishes this activity.
                if(!mWiFiStatusDialog.isShowing()) mWiFiStatusDialog.show();
                break;
            }
        }
    }

    /**
     * Return WiFi connect status
     */
    public boolean isWifiNetworkConnected() {
        // True only when the phone's active network is WiFi and in CONNECTED state; mobile data or
        // no active network gives false.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI
                    && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the camera for its scan results and rebuilds mWifiListData from the reply; each of the
     * two guards shows the main view with a toast and returns without sending or queuing a
     * timeout.
     */
    private void requestWifiList() {
        if(!isWifiNetworkConnected()){
            Toast.makeText(this, getString(R.string.err_wifi_not_available), Toast.LENGTH_SHORT).show();
            mWifiMainView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            return;
        }

        if(!sVPaiDeviceArgument.isCtrlConnect()){
            mWifiMainView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.error_not_connect_camera), Toast.LENGTH_SHORT).show();
            return;
        }

        sVPaiDeviceArgument.getWifiList(new DeviceMessage.DeviceMessageCallback() {
            @Override
            public void onMessageResult(final String jsonMessage) {
                LOGD("getWifiList onMessageResult: " + jsonMessage);
                // The list backs the adapter, so it is only changed on the main thread.
                runOnUiThread(new Runnable() { public void run() {
                // onDestroy nulls mHandler, so a reply arriving after the activity is gone is
                // dropped here.
                if (mHandler == null) return;
                try {
                    JSONObject root = new JSONObject(jsonMessage);
                    if (root.getInt("ret") != 0) {
                        mHandler.sendEmptyMessage(MSG_CODE_NO_DATA);
                    } else {
                        // getString throws when curwifi is missing, which lands in the catch below
                        // and reports no data.
                        final String curSsid = root.getString("curwifi");
                        // The header shows the camera's current SSID, or hides and clears itself
                        // when that SSID is blank.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (curSsid != null && !curSsid.trim().isEmpty()) {
                                    mCurWifiView.setVisibility(View.VISIBLE);
                                    mCurWifiSsid.setText("" + curSsid);
                                } else {
                                    mCurWifiView.setVisibility(View.GONE);
                                    mCurWifiSsid.setText("");
                                }
                            }
                        });

                        // Cleared before parsing, so rows from an earlier reply never survive into
                        // the new list.
                        mWifiListData.clear();
                        JSONArray jsonArray = root.getJSONArray("list");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jo = jsonArray.getJSONObject(i);
                                String ssid = jo.getString(WiFi.SSID);
                                String security = jo.getString(WiFi.SECURITY);
                                int signal = jo.getInt(WiFi.SIGNAL);
                                // Blank SSIDs are skipped, and the current network fills the
                                // header instead of getting a list row.
                                if (ssid != null && ssid.trim().length() > 0) {
                                    if (ssid.equals(curSsid)) {
                                        mCurConnectedWiFiInfo.ssid = ssid;
                                        mCurConnectedWiFiInfo.security = security;
                                        mCurConnectedWiFiInfo.signal = signal;
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The image level is the absolute signal value, so a
                                                // reported -3 and 3 both select level 3.
                                                mCurWifiSignalImg.setImageLevel(Math.abs(mCurConnectedWiFiInfo.signal));
                                                if (mCurConnectedWiFiInfo.security.equalsIgnoreCase(WiFi.SECURITY_NONE))
                                                    mCurWifiLockImg.setVisibility(View.INVISIBLE);
                                                else
                                                    mCurWifiLockImg.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    } else {
                                        // Duplicate SSIDs within one reply share a row and the
                                        // later entry's values win: "Home" at -40 then "Home" at
                                        // -70 leaves one "Home" row at -70.
                                        int listPosition = checkSSIDExist(ssid);
                                        Map<String, Object> map;
                                        if (listPosition != -1) {
                                            map = mWifiListData.get(listPosition);
                                            map.put(WiFi.SSID, ssid);
                                            map.put(WiFi.SECURITY, security);
                                            map.put(WiFi.SIGNAL, signal);
                                        } else {
                                            map = new HashMap<String, Object>();
                                            map.put(WiFi.SSID, ssid);
                                            map.put(WiFi.SECURITY, security);
                                            map.put(WiFi.SIGNAL, signal);
                                            mWifiListData.add(map);
                                        }
                                    }
                                }
                            }

                            //add manual input SSID for connect internet
                            Map<String, Object> map = new HashMap<String, Object>();
                            // Appended after all scanned networks, so the hand-entry row sits at
                            // the end of the list.
                            map.put(WiFi.SSID, WiFi.MANUAL_SSID);
                            map.put(WiFi.SECURITY, WiFi.SECURITY_NONE);
                            map.put(WiFi.SIGNAL, 0);
                            mWifiListData.add(map);
                        }
                        // Removing first leaves at most one list message pending.
                        mHandler.removeMessages(MSG_CODE_WIFILIST);
                        mHandler.sendEmptyMessage(MSG_CODE_WIFILIST);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any parse or cast failure ends loading as no data; rows parsed before the
                    // failure stay in the list and are shown.
                    mHandler.removeMessages(MSG_CODE_NO_DATA);
                    mHandler.sendEmptyMessage(MSG_CODE_NO_DATA);
                }
                catch (Exception e){
                    e.printStackTrace();
                    mHandler.removeMessages(MSG_CODE_NO_DATA);
                    mHandler.sendEmptyMessage(MSG_CODE_NO_DATA);
                }
                } });
            }
        });
        // Queued after the request is sent; the WIFILIST branch removes it, so it fires only when
        // no list reply is handled within 30 seconds.
        mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, TIMEOUT);
    }

    /**
     * Same guards as requestWifiList; when one fails, the spinner is dismissed, the toggle is put
     * back and callback is never called.
     */
    private void doEnableCameraInternet(boolean enable, DeviceMessage.DeviceMessageCallback callback) {
        if(!isWifiNetworkConnected()){
            Toast.makeText(this, getString(R.string.err_wifi_not_available), Toast.LENGTH_SHORT).show();
            mWifiMainView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            onEnableInternetFailed(enable);
            return;
        }

        if(!sVPaiDeviceArgument.isCtrlConnect()){
            mWifiMainView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.error_not_connect_camera), Toast.LENGTH_SHORT).show();
            onEnableInternetFailed(enable);
            return;
        }

        sVPaiDeviceArgument.enableInternet(enable, callback);
    }

    private void onEnableInternetFailed(boolean enable) {
        mProgressDialog.dismiss();
        // Returns the toggle to its state before the user's tap: a failed enable turns it off, a
        // failed disable turns it on.
        if (enable) mWifiSwitch.setToggleOff(); else mWifiSwitch.setToggleOn();
    }

    /**
     * Linear search by exact, case-sensitive SSID; returns the row index, or -1 when absent, so
     * "Home" stored at row 2 gives 2 and "home" gives -1.
     */
    private int checkSSIDExist(String ssid) {
        for(int index = 0; index < mWifiListData.size(); index++){
            Map<String, Object> map = mWifiListData.get(index);
            String mapSsid = (String)map.get("ssid");
            if(null != mapSsid && mapSsid.equals(ssid))
                return index;
        }

        return -1;
    }

    private void initView() {
        mWiFiListMainView = findViewById(R.id.wifi_list_main_view);
        mConnectWiFiView = findViewById(R.id.connect_wifi_view);
        mWiFiSsidTxtView = (TextView) findViewById(R.id.wifi_ssid_txtview);
        mWiFiUnknownSsidView = findViewById(R.id.wifi_unknown_ssid_view);
        mWiFiSecurityView = findViewById(R.id.wifi_security_view);
        mWiFiPasswdView = findViewById(R.id.wifi_passwd_view);
        mWiFiSecurityTextView = (TextView) findViewById(R.id.wifi_security_txtview);
        mWiFiSecurityTextView.setOnClickListener(this);
        findViewById(R.id.connect_internet_txtview).setOnClickListener(this);
        mWiFiPasswdEdit = (EditText) findViewById(R.id.wifi_passwd_edittext);
        mWiFiSsidEdit = (EditText) findViewById(R.id.wifi_ssid_edittext);
        mShowOrHiddenPasswdView = (TextView) findViewById(R.id.wifi_show_hidden_passwd_view);
        mShowOrHiddenPasswdView.setOnClickListener(this);
        mCurWifiLockImg = (ImageView) findViewById(R.id.cur_wifi_lock);
        mCurWifiSignalImg = (ImageView) findViewById(R.id.cur_wifi_signal);

        // Cancelable, so the user can dismiss the spinner while a reply is still pending.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setCancelable(true);

        //select WiFi Security Type
        ListView listView = new ListView(this);
        // The order added here is the order shown in the picker; NONE starts as the checked entry.
        List<String> securityList = new ArrayList<>();
        securityList.add(WiFi.SECURITY_NONE);
        securityList.add(WiFi.SECURITY_WEP);
        securityList.add(WiFi.SECURITY_PSK);
        securityList.add(WiFi.SECURITY_EAP);
        mWiFiSecurityListAdapter = new WiFiSecurityListAdapter(securityList, this, WiFi.SECURITY_NONE);
        listView.setAdapter(mWiFiSecurityListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                String security = (String) mWiFiSecurityListAdapter.getItem(arg2);
                mWiFiSecurityListAdapter.setCurrent(security);
                mWiFiSecurityTextView.setText(security);
                // Choosing NONE hides the password field, and any other type shows it.
                if(security.equalsIgnoreCase(WiFi.SECURITY_NONE))
                    mWiFiPasswdView.setVisibility(View.GONE);
                else
                    mWiFiPasswdView.setVisibility(View.VISIBLE);
                mWiFiSecurityDialog.dismiss();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(R.string.wifi_security_type);
        builder.setView(listView);
        mWiFiSecurityDialog = builder.create();

        mWifiMainView = findViewById(R.id.wifi_main_view);
        mLoadingView = findViewById(R.id.loading_view);

        mCurWifiView = findViewById(R.id.cur_wifi_view);
        mCurWifiView.setOnClickListener(this);
        mCurWifiSsid = (TextView) findViewById(R.id.cur_wifi_ssid);

        mWifiListView = (ListView) findViewById(R.id.wifilist);
        mWiFiListAdapter = new WiFiListAdapter(this, mWifiListData);
        mWifiListView.setAdapter(mWiFiListAdapter);
        mWifiListView.setOnItemClickListener(mOnItemClickListener);
        mWifiListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Map<String, Object> map = (Map<String, Object>) mWiFiListAdapter.getItem(position);
                boolean ret = false;

                String wifiSsid = (String) map.get(WiFi.SSID);
                // A non-blank SSID opens the forget dialog and returns true, which consumes the
                // long press so the row's click does not also open the form.
                if (wifiSsid != null && (wifiSsid == null || !wifiSsid.trim().isEmpty())) {
                    forgetNetworkPassword(wifiSsid.trim());
                    ret = true;
                } else {
                    Log.d(TAG, "OnItemLongClick fail: Forget network password ssid is NULL");
                    ret = false;
                }

                return ret;
            }
        });
        mWifiSwitch = (ToggleButton) findViewById(R.id.swith_wifi);

        // sVPaiDeviceArgument has to be set before onCreate, as it is read here without a null
        // check; a null mDeviceInfo counts as station mode off.
        DeviceInfo deviceInfo = sVPaiDeviceArgument.mDeviceInfo;
        if(deviceInfo != null && deviceInfo.stationenabled == 1) {
            mWifiSwitch.setToggleOn();
            mWifiMainView.setVisibility(View.VISIBLE);
            // The loading view stays up until a list, no-data or timeout message hides it.
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            mWifiSwitch.setToggleOff();
            mWifiMainView.setVisibility(View.GONE);
        }
        // Registered after the initial state is set, so that setup is not handled as a user
        // toggle.
        mWifiSwitch.setOnToggleChanged(mOnToggleChanged);

        builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(null);
        builder.setMessage(getString(R.string.camera_wifi_disconnect));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WiFiListActivity.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                WiFiListActivity.this.finish();
                dialog.dismiss();
            }
        });
        mWiFiStatusDialog = builder.create();
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            showConnectWiFiView(position);
        }
    };

    private void showConnectWiFiView(int position) {
        // position indexes mWifiListData directly, which matches the rows because it is the
        // adapter's own list.
        Map<String, Object> map = mWifiListData.get(position);
        if(map == null)
            return;

        String ssid = (String)map.get(WiFi.SSID);
        String security = (String)map.get(WiFi.SECURITY);
        // Unboxing relies on each row holding an Integer signal, which both row builders in
        // requestWifiList store.
        int signal = (Integer)map.get(WiFi.SIGNAL);

        mCurWiFiInfo.ssid = ssid;
        mCurWiFiInfo.security = security;
        mCurWiFiInfo.signal = signal;

        // Both form fields are cleared each time, so text typed for one network does not carry
        // over to the next.
        mWiFiSsidEdit.setText("");
        mWiFiPasswdEdit.setText("");

        // The hand-entry row resets the picker to NONE and shows SSID entry plus the security
        // picker with the password hidden; a listed network shows its name and a password field
        // only when it is secured.
        if(WiFi.isManual(ssid)){
            mWiFiSecurityListAdapter.setCurrent(WiFi.SECURITY_NONE);
            mWiFiSecurityTextView.setText(WiFi.SECURITY_NONE);

            mWiFiSsidTxtView.setVisibility(View.GONE);
            mWiFiUnknownSsidView.setVisibility(View.VISIBLE);
            mWiFiSecurityView.setVisibility(View.VISIBLE);
            mWiFiPasswdView.setVisibility(View.GONE);
            mWiFiSecurityTextView.setText(getString(R.string.wifi_security_none));

        } else {
            mWiFiSsidTxtView.setText(getString(R.string.connect_to_wifi, ssid));
            mWiFiSsidTxtView.setVisibility(View.VISIBLE);
            mWiFiUnknownSsidView.setVisibility(View.GONE);
            mWiFiSecurityView.setVisibility(View.GONE);
            if(security.equalsIgnoreCase(WiFi.SECURITY_NONE))
                mWiFiPasswdView.setVisibility(View.GONE);
            else
                mWiFiPasswdView.setVisibility(View.VISIBLE);
        }

        mConnectWiFiView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.view_enter));
        mConnectWiFiView.setVisibility(View.VISIBLE);
        // The form uses the title variant without the up arrow; onBackPressed restores the arrow
        // version when the form closes.
        setActionBarMidtitleAndUpIndicator(getString(R.string.connect_internet));
    }

    private ToggleButton.OnToggleChanged mOnToggleChanged = new ToggleButton.OnToggleChanged() {
        @Override
        public void onToggle(boolean on) {
            LOGD("onToggle " + on);
            if(on) {
                // The spinner stays until the enable reply arrives, or until a guard in
                // doEnableCameraInternet dismisses it.
                mProgressDialog.show();
                doEnableCameraInternet(true, new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(final String jsonMessage) {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonMessage);
                            int ret = jsonObject.getInt("ret");
                            if(ret == 0){
                                // Cached device state is updated first, so onResume and the scan
                                // loop later see station mode as on.
                                sVPaiDeviceArgument.mDeviceInfo.stationenabled = 1;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressDialog.dismiss();
                                        mWifiMainView.setVisibility(View.VISIBLE);
                                        mLoadingView.setVisibility(View.VISIBLE);
                                        // Cameras with version 1275 or later first get a scan
                                        // interval, and the list request and loop start from its
                                        // reply; older ones go straight to the list.
                                        if (sVPaiDeviceArgument.mDeviceInfo.version >= 1275) {
                                            sVPaiDeviceArgument.setWifiScanInterval(QUICK_SCAN_WIFI_INTERVAL, new DeviceMessage.DeviceMessageCallback() {
                                                @Override
                                                public void onMessageResult(String jsonMessage) {
                                                    LOGD("setWifiScanInterval response: " + jsonMessage);
                                                    requestWifiList();
                                                    // requestWifiList queued its own timeout; removing
                                                    // and re-posting leaves exactly one, counted from
                                                    // this point.
                                                    mHandler.removeMessages(MSG_CODE_TIMEOUT);
                                                    mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, TIMEOUT);

                                                    loopSendWifiScanInterval();
                                                }
                                            });
                                        } else {
                                            requestWifiList();
                                            mHandler.removeMessages(MSG_CODE_TIMEOUT);
                                            mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, TIMEOUT);
                                        }
                                    }
                                });
                            } else {
                                // A refused enable records station mode as off and reverts the
                                // toggle and spinner on the main thread.
                                sVPaiDeviceArgument.mDeviceInfo.stationenabled = 0;
                                runOnUiThread(new Runnable() { public void run() {
                                    onEnableInternetFailed(true);
                                    Toast.makeText(WiFiListActivity.this, getString(R.string.err_enable_internet), Toast.LENGTH_SHORT).show();
                                } });
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON or lacks ret is only logged here.
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                mProgressDialog.show();
                doEnableCameraInternet(false, new DeviceMessage.DeviceMessageCallback() {
                    @Override
                    public void onMessageResult(String jsonMessage) {
                        try {
                            JSONObject jsonObject = new JSONObject(jsonMessage);

                            int ret = jsonObject.getInt("ret");
                            // A successful disable records station mode as off before the handler
                            // hides the list.
                            if(ret == 0){
                                sVPaiDeviceArgument.mDeviceInfo.stationenabled = 0;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressDialog.dismiss();
                                        mHandler.removeMessages(MSG_CODE_TIMEOUT);
                                        // Hiding the main and loading views and removing both
                                        // pending messages stops the timeout and the scan loop once
                                        // station mode is off.
                                        mWifiMainView.setVisibility(View.GONE);
                                        mLoadingView.setVisibility(View.GONE);
                                        mHandler.removeMessages(MSG_CODE_LOOP_SEND_WIFI_SCAN_INTERVAL);
                                    }
                                });
                            } else {
                                // A refused disable keeps station mode recorded as on and turns
                                // the toggle back on.
                                sVPaiDeviceArgument.mDeviceInfo.stationenabled = 1;
                                runOnUiThread(new Runnable() { public void run() {
                                    onEnableInternetFailed(false);
                                    Toast.makeText(WiFiListActivity.this, getString(R.string.err_enable_internet), Toast.LENGTH_SHORT).show();
                                } });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };

    private void showWiFiPasswdDialog(int position, View view) {
    }

    private void showPasswdEditDialog(Map<String, Object> map) {
    }

    /**
     * Row adapter over mWifiListData itself; rows are recycled through convertView, with a holder
     * stored in each view's tag.
     */
    class WiFiListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private List<Map<String, Object>> mList;
        WiFiListAdapter(Context context, List<Map<String, Object>> list){
            this.mContext = context;
            this.mList = list;
            mInflater = LayoutInflater.from(mContext);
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
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.camera_wifilist_item, null);
            }

            // A recycled view carries its holder in the tag, so findViewById runs only once per
            // inflated row.
            WiFiListItemViewHolder holder = (WiFiListItemViewHolder) convertView.getTag();
            if(holder == null){
                holder = new WiFiListItemViewHolder();
                holder.ssidTxt = (TextView) convertView.findViewById(R.id.wifi_ssid_tv);
                holder.lockImg = (ImageView) convertView.findViewById(R.id.wifi_lock_img);
                holder.signalImg = (ImageView) convertView.findViewById(R.id.wifi_signal_img);

                convertView.setTag(holder);
            }

            Map<String, Object> map = mList.get(position);
            if(map != null) {
                String ssid = (String) map.get(WiFi.SSID);
                String security = (String) map.get(WiFi.SECURITY);
                int signal = (Integer) map.get(WiFi.SIGNAL);

                // The hand-entry row shows a localized label instead of the marker SSID and hides
                // both icons.
                if (WiFi.isManual(ssid)) {
                    holder.ssidTxt.setText(getString(R.string.others_wifi));
                    holder.signalImg.setVisibility(View.INVISIBLE);
                    holder.lockImg.setVisibility(View.INVISIBLE);
                } else {
                    holder.ssidTxt.setText(ssid);
                    // The lock icon appears for any security other than NONE, compared
                    // case-insensitively.
                    if (security.equalsIgnoreCase(WiFi.SECURITY_NONE))
                        holder.lockImg.setVisibility(View.INVISIBLE);
                    else
                        holder.lockImg.setVisibility(View.VISIBLE);
                    holder.signalImg.setImageLevel(Math.abs(signal));
                }
            }

            return convertView;
        }
    }

    /**
     * Plain holder for one network's SSID, signal and security.
     */
    public class WiFiInfo{
        public String ssid;
        public int signal;
        public String security;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the guards, so the loop is allowed again even when this resume returns early.
        mLoopActive = true;

        if(!isWifiNetworkConnected()){
            Toast.makeText(this, getString(R.string.err_wifi_not_available), Toast.LENGTH_SHORT).show();
            mWifiMainView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            return;
        }

        if(!sVPaiDeviceArgument.isCtrlConnect()){
            mWifiMainView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.error_not_connect_camera), Toast.LENGTH_SHORT).show();
            return;
        }

        DeviceInfo deviceInfo = sVPaiDeviceArgument.mDeviceInfo;
        // Nothing is requested while station mode is off or device info is missing; turning the
        // toggle on starts that work instead.
        if(deviceInfo == null || deviceInfo.stationenabled != 1) {
            return;
        }
        // Same start-up order as enabling the toggle: scan interval first on version 1275 or
        // later, then the list, a fresh timeout and the loop.
        if (deviceInfo.version >= 1275) {
            sVPaiDeviceArgument.setWifiScanInterval(QUICK_SCAN_WIFI_INTERVAL, new DeviceMessage.DeviceMessageCallback() {
                @Override
                public void onMessageResult(String jsonMessage) {
                    LOGD("setWifiScanInterval response: " + jsonMessage);
                    requestWifiList();
                    mHandler.removeMessages(MSG_CODE_TIMEOUT);
                    mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, TIMEOUT);

                    loopSendWifiScanInterval();
                }
            });
        } else {
            requestWifiList();
            mHandler.removeMessages(MSG_CODE_TIMEOUT);
            mHandler.sendEmptyMessageDelayed(MSG_CODE_TIMEOUT, TIMEOUT);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag stops a reply already in flight from re-queuing the loop, and removing
        // the message drops a round already queued.
        mLoopActive = false;
        mHandler.removeMessages(MSG_CODE_LOOP_SEND_WIFI_SCAN_INTERVAL);
    }

    @Override
    protected void onDestroy() {
        // Nulling these makes late device callbacks that check them do nothing.
        mCurWifiView = null;
        mHandler = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home goes through onBackPressed, so it closes the connect form first when that is
        // showing; every item is reported as handled.
        if(itemId == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }

    /**
     * Form-mode title: no up arrow, the cancel string as title text, and the name in a centered
     * white custom view.
     */
    private void setActionBarMidtitleAndUpIndicator(String name) {
        ActionBar actionBar = getActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(R.string.cancel);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            TextView view = new TextView(this);
            view.setText(name);
            view.setTextColor(0xffffffff);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            actionBar.setCustomView(view, lp);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * List-mode title: up arrow, whose icon is set only on API 18 and later where
     * setHomeAsUpIndicator exists, the back string as title, and the name centered.
     */
    private void setActionBarMidtitleAndUpIndicator(String name, int upArrowIcon) {
        ActionBar actionBar = getActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                actionBar.setHomeAsUpIndicator(upArrowIcon);
            }

            actionBar.setTitle(R.string.back);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);

            TextView view = new TextView(this);
            view.setText(name);
            view.setTextColor(0xffffffff);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            actionBar.setCustomView(view, lp);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * Picker adapter that checks the row equal to mCurrent; each row reuses a layout holding a
     * text view and a checkbox.
     */
    class WiFiSecurityListAdapter extends BaseAdapter {
        private List<String> mList;
        private Context mContext;
        private LayoutInflater mInflater;
        private String mCurrent;
        WiFiSecurityListAdapter(List<String> list, Context context, String current){
            this.mList = list;
            this.mContext = context;
            this.mCurrent = current;
            mInflater = LayoutInflater.from(mContext);
        }

        public void setCurrent(String current){
            // Refreshes the rows so the checkmark moves to the new value.
            mCurrent = current;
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
            String item = mList.get(position);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.camera_resolution_item, null);
            }
            WiFiSecurityViewHolder holder = (WiFiSecurityViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new WiFiSecurityViewHolder();
                holder.security = (TextView) convertView.findViewById(R.id.txt_resolution);
                holder.check = (CheckBox)convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            }
            holder.security.setText(item);
            // Exact, case-sensitive match, so at most one of NONE, WEP, PSK and EAP is checked.
            holder.check.setChecked(item.equals(mCurrent));
            return convertView;
        }
    }

    /**
     * Confirms first, then asks the camera to forget ssid; on success the header is cleared when
     * it shows that same SSID.
     */
    private void forgetNetworkPassword(final String ssid) {
        if(ssid == null || (ssid != null && ssid.trim().isEmpty())){
            Log.d(TAG, "fail: Forget network password ssid is NULL");
            return;
        }
        // A new dialog is built only when none is showing, so repeated taps do not stack dialogs.
        if(mForgetPwdDlg == null || (mForgetPwdDlg != null && !mForgetPwdDlg.isShowing())) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(WiFiListActivity.this,
                    AlertDialog.THEME_HOLO_DARK);
            builder.setTitle(ssid);
            String title = getResources().getString(R.string.forget_wifi);
            builder.setPositiveButton(title, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sVPaiDeviceArgument.forgetWifiApInfo(ssid.trim(), new DeviceMessage.DeviceMessageCallback() {
                        @Override
                        public void onMessageResult(String jsonMessage) {
                            try {
                                Log.d(TAG, "Forget network password JSON: " + jsonMessage);
                                JSONObject retJson = new JSONObject(jsonMessage);
                                // optInt gives 0 when ret is missing, so a reply without ret
                                // counts as success.
                                if (retJson.optInt("ret") == 0) {// OK
                                    if (mHandler != null) {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Null after onDestroy, so a late reply leaves the
                                                // views alone.
                                                if (mCurWifiView != null) {
                                                    String currentSSID = mCurWifiSsid.getText().toString();
                                                    if (currentSSID != null && ssid.equals(currentSSID)) {
                                                        mCurWifiSsid.setText("");
                                                        mCurWifiView.setVisibility(View.GONE);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, e.getMessage());
                            }
                            catch (Exception e){
                                Log.e(TAG, e.getMessage());
                            }
                        }
                    });
                    // Dismissed right after sending; the reply is handled later in the callback.
                    mForgetPwdDlg.dismiss();
                }
            });
            String cancelTitle = getResources().getString(R.string.cancel);
            builder.setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mForgetPwdDlg.dismiss();
                }
            });
            mForgetPwdDlg = builder.create();
            mForgetPwdDlg.show();
        }
    }

    private void LOGD(String logMsg) {
        Log.d(TAG, logMsg);
    }

    /**
     * One round of the scan loop: only with station mode on and version 1275 or later, it sends
     * the interval, and the reply queues the next round two seconds later.
     */
    private void loopSendWifiScanInterval() {
        DeviceInfo deviceInfo = sVPaiDeviceArgument.mDeviceInfo;
        if(deviceInfo == null || deviceInfo.stationenabled != 1)
            return;

        if(deviceInfo.version >= 1275) {
            sVPaiDeviceArgument.setWifiScanInterval(QUICK_SCAN_WIFI_INTERVAL, new DeviceMessage.DeviceMessageCallback() {
                @Override
                public void onMessageResult(String jsonMessage) {
                    // Copied once so that onDestroy nulling mHandler cannot fall between the check
                    // and the use; mLoopActive stops re-queuing after onPause.
                    Handler handler = mHandler;
                    if (handler != null && mLoopActive)
                        handler.sendEmptyMessageDelayed(MSG_CODE_LOOP_SEND_WIFI_SCAN_INTERVAL, 2000);
                }
            });
        }
    }
}
