package com.privaria.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pelvevan.vpai.R;
import com.privaria.FeatureFlags;
import com.privaria.VPaiApplication;

/**
 * Shares the app: a line of text with the website address, sent to the app the user picks.
 */
public class ShareAppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        send.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text, FeatureFlags.websiteUrl));
        try {
            startActivity(Intent.createChooser(send, getString(R.string.about_share_app)));
        } catch (Exception e) {
            VPaiApplication.showToast(R.string.share_error);
        }
        finish();
    }
}
