package com.privaria.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The main screen's pager. Swiping between pages can be turned off; setCurrentItem (tab taps)
 * still switches pages then.
 */
public class VPaiViewPager extends ViewPager {

    private boolean mSlideEnable = true;

    public VPaiViewPager(Context context) {
        super(context);
    }

    public VPaiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlideEnable(boolean enable) {
        mSlideEnable = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mSlideEnable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mSlideEnable && super.onTouchEvent(ev);
    }
}
