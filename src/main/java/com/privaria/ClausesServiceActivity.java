package com.privaria;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelvevan.vpai.R;

import java.util.Locale;

public class ClausesServiceActivity  extends Activity {
    private WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clauses_service);
        Config.getInstance().applyOrientation(this);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            initActionBar(getString(R.string.about_service), R.drawable.btn_back);
        }
        webView = (WebView) findViewById(R.id.web_service);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        Locale defaultLocale = getResources().getConfiguration().locale;
        String language = defaultLocale.getLanguage();
        String country = defaultLocale.getCountry();
        // The default is English. The checks run on lowercased values using contains: zh_CN gives
        // "zh", zh_TW and zh_HK give "tw", and zh_SG or any non-Chinese locale stays "en".
        String clause = "en";
        Log.d("Vpai_ClausesServiceActivity", "language: " + language + ", country:" + country);
        if (language != null && country != null) {
            language = language.toLowerCase();
            country = country.toLowerCase();

            if (language.contains("zh")) {
                if (country.contains("cn")) {
                    clause = "zh";
                }
                else if (country.contains("tw")) {
                    clause = "tw";
                }
                else if (country.contains("hk")) {
                    clause = "tw";
                }
            }
        }
        loadClause("file:///android_res/raw/clause_" + clause + ".txt");

    }

    /**
     * Any exception thrown by loadUrl is logged and the screen stays open with whatever the
     * WebView already shows.
     */
    private void loadClause(String url) {
        try {
            webView.loadUrl(url);
        } catch (Exception ex) {
            Log.e("Vpai_ClausesServiceActivity", ex.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is consumed by returning true, and only the up button acts, behaving
        // like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    private void initActionBar(String title, int resid) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (Build.VERSION.SDK_INT >= 18) {
                actionBar.setHomeAsUpIndicator(resid);
            }
            actionBar.setTitle(null);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            // centered custom title view
            String showTitle = title;
            TextView actionbarTitleTv = new TextView(this);
            actionbarTitleTv.setText(showTitle);
            actionbarTitleTv.setTextColor(0xffffffff);
            actionbarTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            actionBar.setCustomView(actionbarTitleTv, params);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }
}
