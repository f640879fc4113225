/*
 * Builds the About screen, which shows the device model and the installed version name and wires
 * rows to an online version check, the share screen, the website and the service terms. onCreate
 * does all of the setup. initActionBar replaces the default title with a centered white TextView,
 * and getAppVersion reads the version name from PackageManager. Orientation comes from the Config
 * singleton, so Config.init must have run before this screen is created.
 */
package com.privaria;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvevan.vpai.R;
import com.privaria.cloud.ShareAppActivity;
import com.privaria.util.APPChannelManager;
import com.privaria.util.OnlineUpgradeManager;

public class AboutActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_view);
        // Config.getInstance() stays null until Config.init has run, which VPaiApplication does at
        // process start; the requested orientation follows Config's landscape flag.
        Config.getInstance().applyOrientation(this);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            initActionBar(getString(R.string.str_about), R.drawable.btn_back);
        }
        String phoneModel = android.os.Build.MODEL;
        TextView phoneTextView = (TextView) findViewById(R.id.phone_model);
        String phoneInfo = getApplicationContext().getString(R.string.phone_model, phoneModel);
        phoneTextView.setText(phoneInfo);

        TextView appVersion = (TextView) findViewById(R.id.app_version);
        String version = getApplicationContext().getString(R.string.app_version, getAppVersion());
        appVersion.setText(version);

        // Google Play channel builds hide the upgrade row with GONE, so they have no in-app
        // version check; every other channel gets the click handler.
        if (APPChannelManager.isGooglePlayChannel(this)) {
            findViewById(R.id.upgrade_check_view).setVisibility(View.GONE);
        } else {
            findViewById(R.id.upgrade_check_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VPaiApplication.showToast(R.string.wait_for_check_version);
                    // create() runs on every click before instance() is called, so instance() is
                    // bound to a manager made from this view's context.
                    OnlineUpgradeManager.create(v.getContext());
                    OnlineUpgradeManager.instance().checkVersion(true, true);
                }
            });
        }

        String copyright = getApplicationContext().getString(R.string.about_copyright, 2018);
        TextView copyrightTextView = (TextView) findViewById(R.id.about_copyright);
        copyrightTextView.setText(copyright);
        findViewById(R.id.about_share_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the share screen fails to start, the exception is caught and a toast is shown
                // instead, so the About screen stays open.
                try {
                    Intent intent = new Intent(AboutActivity.this, ShareAppActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    VPaiApplication.showToast(R.string.share_error);
                }
            }
        });
        findViewById(R.id.visit_app_url).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(FeatureFlags.websiteUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        TextView about_service = (TextView) findViewById(R.id.about_service);
        // With clauses disabled, the view is made INVISIBLE rather than GONE, so it still keeps
        // its space in the layout.
        if (FeatureFlags.showClauses) {
            about_service.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(AboutActivity.this, ClausesServiceActivity.class));
                }
            });
            // setFlags replaces the whole paint flag set with only the underline flag, which
            // clears antialiasing; the next line turns antialiasing back on.
            about_service.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            about_service.getPaint().setAntiAlias(true);
        } else {
            about_service.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true, but only the home (up) button acts,
        // and it behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * The up indicator icon is applied only on API 18 and later. The built-in title is cleared and
     * a centered custom TextView is shown in its place.
     */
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
            // getDimension already returns pixels, so COMPLEX_UNIT_PX is used to keep the size
            // from being scaled a second time.
            actionbarTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.title_size));
            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            actionBar.setCustomView(actionbarTitleTv, params);
            actionBar.setDisplayShowCustomEnabled(true);
        }
    }

    /**
     * Returns the manifest versionName, or "" when the lookup throws. versionName can itself be
     * null if the manifest sets none.
     */
    private String getAppVersion() {
        String version = "";
        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    getApplicationContext().getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }
}
