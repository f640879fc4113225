/*
 * Shows an online FAQ page in a WebView, with a progress bar and an error view that retries when
 * tapped. initViews configures the WebView and starts loading a cache-busting URL. The
 * WebViewClient records whether an error occurred during a load, and when the page finishes,
 * showContent switches between the page and the error view. The chrome client drives the progress
 * bar, and onClick on the error view resets the WebView and reloads. onDestroy destroys the
 * WebView and nulls the field, which showContent checks for.
 */
package com.privaria;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevan.vpai.R;

public class FaqActivity extends Activity implements View.OnClickListener{
    private ProgressBar progressBar;
    private WebView webView;
    private View errorView;
    /**
     * initViews overwrites this initial value before the first load.
     */
    private String faqUrl = "http://www.camera-app.example/faq.html";

    private WebViewClient webViewClient = new WebViewClient() {
        // The flag is set false by any onReceivedError during a load. onPageFinished reads it and
        // resets it to true, so one failed load does not mark the next load as failed.
        boolean pageLoadOk = true;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link that is followed loads inside this WebView instead of being handed to
            // another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            Log.e("VPai_FaqActivity", "onReceivedError, errorCode:"+errorCode
                    + ", description:"+description+", failingUrl:"+failingUrl);
            pageLoadOk = false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d("VPai_FaqActivity", "onPageStarted: ");
            // The page becomes visible as soon as loading starts, and onPageFinished may hide it
            // again if an error was recorded.
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Log.d("VPai_FaqActivity", "onLoadResource: ");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("VPai_FaqActivity", "onPageFinished: ");
            // For example, if there is no network, onReceivedError sets pageLoadOk to false, so
            // the call here hides the page and shows the error view; the flag then returns to true
            // for the retry.
            showContent(pageLoadOk);
            pageLoadOk = true;
        }
    };

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.d("VPai_FaqActivity", "onProgressChanged: "+newProgress);
            // Progress runs from 0 to 100, and the bar is hidden only at exactly 100; any lower
            // value shows it again.
            progressBar.setProgress(newProgress);
            if(newProgress == 100){
                progressBar.setVisibility(View.GONE);
            }else{
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        Config.getInstance().applyOrientation(this);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.d("VPai_FaqActivity", "onDestroy()");
        // Loading is stopped, the cache is cleared (true includes disk files) and the WebView is
        // destroyed. The field is then nulled so a late showContent call returns early.
        webView.stopLoading();
        webView.clearCache(true);
        webView.destroy();
        webView = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button finishes the activity directly, and every item is reported as handled.
        if(item.getItemId() == android.R.id.home) {
            Log.d("VPai_FaqActivity", "finish()");
            finish();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.faq_err_view:
                // For a retry, the error view is hidden and the WebView stays INVISIBLE until
                // onPageStarted shows it. faqUrl still holds the timestamped URL built in
                // initViews.
                webView.removeAllViews();
                webView.clearHistory();
                errorView.setVisibility(View.GONE);
                webView.setVisibility(View.INVISIBLE);
                webView.loadUrl(faqUrl);
                break;
            default:
                break;
        }
    }

    private void initViews() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar));
            initActionBar(getString(R.string.about_problem), R.drawable.btn_back);
        }

        errorView = findViewById(R.id.faq_err_view);
        errorView.setOnClickListener(this);
        webView = (WebView)findViewById(R.id.faq_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(false);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);

        faqUrl = "http://www.camera-app.example/faq.html";

        // timestamp parameter bypasses cached copies of the page
        long time  = System.currentTimeMillis();
        faqUrl = faqUrl+"?radom="+time;
        webView.loadUrl(faqUrl);
        // WebView callbacks arrive on the UI thread after this method returns, so the bar is
        // assigned before onProgressChanged uses it.
        progressBar = (ProgressBar) findViewById(R.id.faq_load_progressbar);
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

    /**
     * A true state shows the page and hides the error view; a false state does the reverse.
     */
    private void showContent(boolean state) {
        if (webView == null) {
            Log.d("VPai_FaqActivity", "showLoadUi() mWebView==null");
            return;
        }
        if (state) {
            webView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        } else {
            webView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }
    }
}
