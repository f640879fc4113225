package com.privaria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevan.vpai.R;

/**
 * The capture progress shown over the camera preview. When the picture is saved it flies to the
 * gallery tab (the point given to initStranslateAnimation) and disappears.
 */
public class DownloadProgressView extends FrameLayout {

    public interface MyAnimationListener {
        void onAnimationEnd();
    }

    private static final int SHOW_DURATION = 200;
    private static final int HIDE_DURATION = 500;

    private final ProgressBar mProgressBar;
    private final TextView mPercent;
    private boolean mHasTarget = false;
    private int mTargetX;
    private int mTargetY;

    public DownloadProgressView(Context context) {
        this(context, null);
    }

    public DownloadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.widget_panel_bg);
        int pad = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
        setPadding(pad, pad, pad, pad);
        LayoutInflater.from(context).inflate(R.layout.widget_download_progress, this);
        mProgressBar = (ProgressBar) findViewById(R.id.widget_download_bar);
        mPercent = (TextView) findViewById(R.id.widget_download_percent);
        setProgress(0);
        setVisibility(INVISIBLE);
    }

    /** Screen point (x, y) the view flies to when hidePopupWindow runs. */
    public void initStranslateAnimation(int x, int y) {
        mTargetX = x;
        mTargetY = y;
        mHasTarget = true;
    }

    /** Shows the view from 0 %, fading in; listener (may be null) hears the end of the fade. */
    public void showPopupWindow(final MyAnimationListener listener) {
        resetView();
        setProgress(0);
        setAlpha(0f);
        setVisibility(VISIBLE);
        animate().alpha(1f).setDuration(SHOW_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });
    }

    /**
     * Flies the shown view to the target point, then hides it and calls listener. Returns false,
     * and does nothing, when the view is not shown or no target was given.
     */
    public boolean hidePopupWindow(final MyAnimationListener listener) {
        if (getVisibility() != VISIBLE || !mHasTarget) {
            return false;
        }
        resetView();
        int[] location = new int[2];
        getLocationOnScreen(location);
        float dx = mTargetX - (location[0] + getWidth() / 2f);
        float dy = mTargetY - (location[1] + getHeight() / 2f);
        animate().translationX(dx).translationY(dy).scaleX(0.1f).scaleY(0.1f).alpha(0.3f)
                .setDuration(HIDE_DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        setUnVisibility();
                        if (listener != null) {
                            listener.onAnimationEnd();
                        }
                    }
                });
        return true;
    }

    /** Hides the view at once, dropping any running animation without calling its listener. */
    public void setUnVisibility() {
        resetView();
        setVisibility(INVISIBLE);
    }

    /** Hides the view at once, as setUnVisibility. */
    public void hideWindow() {
        setUnVisibility();
    }

    public int getProgress() {
        return mProgressBar.getProgress();
    }

    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
        mPercent.setText(getResources().getString(R.string.widget_percent, mProgressBar.getProgress()));
    }

    private void resetView() {
        animate().cancel();
        setTranslationX(0f);
        setTranslationY(0f);
        setScaleX(1f);
        setScaleY(1f);
        setAlpha(1f);
    }
}
