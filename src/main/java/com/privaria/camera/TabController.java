/*
 * Keeps the circle indicator in step with the pager. It reads the page count from the pager's
 * adapter when it is created and again on each page selection, then marks the selected position.
 */
package com.privaria.camera;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.privaria.widget.ConnectViewPager;

/**
 * Keeps the circle indicator on the page that the connect pager shows.
 */
public class TabController implements ViewPager.OnPageChangeListener {

    private final ConnectViewPager mPager;
    private final CircleTabView mTabView;

    public TabController(ConnectViewPager pager, CircleTabView tabView) {
        mPager = pager;
        mTabView = tabView;
        syncTabCount();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The count is updated before the selection so that tabSelect checks its range against the
        // adapter's current count.
        syncTabCount();
        mTabView.tabSelect(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void syncTabCount() {
        PagerAdapter adapter = mPager.getAdapter();
        if (adapter != null) {
            mTabView.setTabCount(adapter.getCount());
        }
    }
}
