package com.privaria.community.views;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pelvevan.vpai.R;
import com.privaria.widget.IPagerView;

/**
 * The community tab's page (shown only when FeatureFlags.communityEnabled). The community's own
 * screens are not part of the app, so the page holds its title bar and a line of text.
 */
public class CommunityView extends IPagerView {

    private View mTitleView;

    public CommunityView(Activity activity) {
        super(activity);
    }

    public void initView() {
        TextView text = new TextView(getContext());
        text.setId(R.id.community_text);
        text.setText(R.string.community_empty);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mInitialized = true;
    }

    /** The action bar view that the main view shows while this page is current. */
    public void setTitleView(View titleView) {
        mTitleView = titleView;
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onActivate() {
    }

    @Override
    public void onDeactivate() {
    }

    @Override
    public void onActivityPause() {
    }

    @Override
    public void onAcitvityResume() {
    }

    @Override
    public void onActivityStart() {
    }

    @Override
    public void onActivityStop() {
    }

    @Override
    public void onActivityDestroy() {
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
    }
}
