package com.privaria.camera.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * Slides a bar in and out with the two given anim resources. A bar that has slid out is
 * INVISIBLE, so views laid out against it keep their places.
 */
public class BarAnimation {

    private final View mBar;
    private final Animation mIn;
    private final Animation mOut;
    private boolean mCancelling;

    public BarAnimation(View bar, int inAnimRes, int outAnimRes) {
        mBar = bar;
        mIn = AnimationUtils.loadAnimation(bar.getContext(), inAnimRes);
        mOut = AnimationUtils.loadAnimation(bar.getContext(), outAnimRes);
        mOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!mCancelling) {
                    mBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /** Slides the bar out when it is shown, else in. */
    public void startToggle() {
        if (mBar.getVisibility() == View.VISIBLE) {
            startOut();
        } else {
            startIn();
        }
    }

    public void startOut() {
        if (mBar.getVisibility() != View.VISIBLE) {
            return;
        }
        if (mBar.getWindowVisibility() != View.VISIBLE) {
            mBar.setVisibility(View.INVISIBLE);
            return;
        }
        mBar.startAnimation(mOut);
    }

    private void startIn() {
        mBar.setVisibility(View.VISIBLE);
        if (mBar.getWindowVisibility() == View.VISIBLE) {
            mBar.startAnimation(mIn);
        }
    }

    /** Stops a running slide; the bar keeps the visibility it had when the slide began. */
    public void cancel() {
        Animation running = mBar.getAnimation();
        if (running == mIn || running == mOut) {
            mCancelling = true;
            mBar.clearAnimation();
            mCancelling = false;
        }
    }

    public boolean bAnimating() {
        Animation running = mBar.getAnimation();
        return (running == mIn || running == mOut) && running.hasStarted() && !running.hasEnded();
    }
}
