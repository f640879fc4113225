/*
 * Keeps one process-wide record of whether this phone model supports the device, held as raw text
 * that getSupportOTG maps to one of the SUPPORT_* codes, together with a setup hint and a
 * stop-preview flag. create() must run before instance() returns an object, and the constructor
 * restores the last saved values from default SharedPreferences. checkSupportPhone() sends the
 * model and a language code to a remote check endpoint. A complete, valid reply replaces the
 * fields, notifies the listener, then saves the values back so later launches start from them.
 */
package com.privaria.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OTGSupportPhoneManager {
    public static final int SUPPORT_UNKNOWN = 0;
    public static final int SUPPORT_OK = 1;
    public static final int SUPPORT_NA = 2;
    public static final int SUPPORT_SET = 3;

    /**
     * Null until create() and again after destory(); each create() replaces the previous instance.
     */
    private static OTGSupportPhoneManager sIns;
    private static final String TAG = "Vpai_OTGSupportPhoneManager";

    private static final String SupportFileName = "supportphone.json";
    private static final String SUPPORT_TYPE = "support_type";
    private static final String HOW_SETTING = "how_setting";
    private static final String STOP_PEVVIEW = "takepicture2stopprevview";

    public interface CheckSupportPhoneListener {
        void resultResponse(int status, String howSetting);
    };

    private CheckSupportPhoneListener mCheckSupportPhoneListener;
    /**
     * Holds the server's raw text, such as "ok", "na" or "set"; getSupportOTG maps it to a code
     * and anything else, including the empty default, to SUPPORT_UNKNOWN.
     */
    private String mSupportType = "";
    private String mHowToSetting = "";
    private boolean mIsStopPrevView = false;

    private Context mContext;

    private OTGSupportPhoneManager(Context context) {
        mContext = context;
        load();
    }

    public static void create(Context context) {
        sIns = new OTGSupportPhoneManager(context);
    }

    public static void destory() {
        sIns = null;
    }

    public static OTGSupportPhoneManager instance() {
        return sIns;
    }

    public void checkSupportPhone() {
        String model = Build.MODEL;
        String language = getLanguage();

        try {
            // The model may contain spaces or symbols and is encoded; language is not, because
            // getLanguage only returns "zh" or "en".
            model = URLEncoder.encode(model, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Log.d(TAG, "modle to URLEncoded error: " + ex.getMessage());
        }

        String server_url = "https://api.vendor.example/upgrade/phonecheck?model=" + model + "&language=" + language;
        Log.d(TAG, "server_url : " + server_url);
        HttpRequestManager.instance().requestHttps(server_url, new HttpRequestManager.OnHttpResponseListener() {
            @Override
            public void onHttpResponse(String result) {
                Log.d(TAG, "checkSupportPhone:result = " + result);
                if (result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // A missing ret falls back to -1 and is rejected like any nonzero value,
                        // so nothing is changed or saved.
                        int ret = json.optInt("ret", -1);
                        if (ret != 0) {
                            Log.d(TAG, "Error:  ret!= 0 ");
                            return;
                        }

                        // getString throws JSONException when "f" is absent, which the catch below
                        // swallows, so the stored state stays as it was.
                        String function = json.getString("f");
                        if (function == null || (function != null && !function.equals("phonecheck"))) {
                            Log.d(TAG, "Error: is not phonecheck");
                            return;
                        }

                        String supportType = json.getString("supportvpai");
                        if (supportType != null) {
                            mSupportType = supportType;
                        }

                        // Only flag == 1 turns the flag on; a missing flag reads as 0, so it
                        // becomes false.
                        int stopPreV = json.optInt("flag", 0);
                        mIsStopPrevView = (stopPreV == 1);

                        // If "sethint" is missing, the exception comes after mSupportType and
                        // mIsStopPrevView were already changed in memory, but the listener is not
                        // called and nothing is saved.
                        mHowToSetting = json.getString("sethint");

                        // The listener hears the new result before save() persists it.
                        if (mCheckSupportPhoneListener != null) {
                            mCheckSupportPhoneListener.resultResponse(getSupportOTG(), mHowToSetting);
                        }

                        save();
                    } catch (JSONException json_ex) {
                        json_ex.printStackTrace();
                    } catch (Exception json_ex) {
                        json_ex.printStackTrace();
                    }
                }

            }
        });
    }

    public boolean isStopPrevView() {
        return mIsStopPrevView;
    }

    public int getSupportOTG() {
        if ("ok".equals(mSupportType)) {
            return SUPPORT_OK;
        } else if ("na".equals(mSupportType)) {
            return SUPPORT_NA;
        } else if ("set".equals(mSupportType)) {
            return SUPPORT_SET;
        } else {
            return SUPPORT_UNKNOWN;
        }
    }

    public String getHowSetting() {
        return mHowToSetting;
    }

    public void save() {
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = sh.edit();

        edit.putString(SUPPORT_TYPE, mSupportType);
        edit.putString(HOW_SETTING, mHowToSetting);
        edit.putBoolean(STOP_PEVVIEW, mIsStopPrevView);

        // commit() writes synchronously and blocks the calling thread until the preferences file
        // is written.
        edit.commit();
    }

    public void load() {
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(mContext);
        mSupportType = sh.getString(SUPPORT_TYPE, "");
        mHowToSetting = sh.getString(HOW_SETTING, "");
        mIsStopPrevView = sh.getBoolean(STOP_PEVVIEW, false);
    }

    private String getLanguage() {
        Locale locale = mContext.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        // Only Chinese with an empty or "cn" country (any case) keeps "zh": zh_CN gives "zh",
        // zh_TW gives "en", and every other language gives "en".
        if (language.isEmpty()) {
            Log.d(TAG, "language isEmpty");
            language = "en";
        } else if (language.equals("zh")) {
            String country = locale.getCountry();

            if (country == null || country.isEmpty()
                    || country.toLowerCase().equals("cn")) {

            } else {
                language = "en";
            }
        } else {
            language = "en";
        }

        return language;
    }

    public void setCheckSupportPhoneListener(CheckSupportPhoneListener l) {
        mCheckSupportPhoneListener = l;
    }
}
