package com.privaria.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;

/**
 * A page of the main pager (camera, gallery, cloud, community). The host forwards the activity's
 * lifecycle, menu, back and result events to a page only once it has set mInitialized.
 */
public abstract class IPagerView extends FrameLayout {

    public boolean mInitialized = false;

    public IPagerView(Context context) {
        super(context);
    }

    public IPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IPagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu);

    public abstract boolean onOptionsItemSelected(MenuItem item);

    /** The page became the current one of the pager. */
    public abstract void onActivate();

    /** Another page became the current one. */
    public abstract void onDeactivate();

    public abstract void onActivityPause();

    public abstract void onAcitvityResume();

    public abstract void onActivityStart();

    public abstract void onActivityStop();

    public abstract void onActivityDestroy();

    /** Returns true when the page consumed the back key. */
    public abstract boolean onBackPressed();

    public abstract void refresh();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
