package com.privaria.camera.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fades a view from one alpha to another. The view is made visible when the fade starts; a fade
 * that ends at alpha 0 leaves the view GONE.
 */
public class FadeAnimation {

    /** Called once, when the next fade after setAnimationEndListener ends. */
    public interface onAnimationEnd {
        void onAnimationEnd();
    }

    private final float mFrom;
    private final float mTo;
    private int mDuration = 300;
    private onAnimationEnd mEndListener;
    private Animation mAnimation;
    private View mView;

    public FadeAnimation(float from, float to) {
        mFrom = from;
        mTo = to;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setAnimationEndListener(onAnimationEnd listener) {
        mEndListener = listener;
    }

    public void start(final View view) {
        mView = view;
        if (view.getWindowVisibility() != View.VISIBLE) {
            // Not on screen: the animation would never run, so the end state is applied at once.
            mAnimation = null;
            finish(view);
            return;
        }
        AlphaAnimation animation = new AlphaAnimation(mFrom, mTo);
        animation.setDuration(mDuration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mAnimation == animation) {
                    mAnimation = null;
                }
                finish(view);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mAnimation = animation;
        view.setVisibility(View.VISIBLE);
        view.startAnimation(animation);
    }

    /** True while this object's last fade is still running on its view. */
    public boolean bAnimating() {
        return mAnimation != null && mView != null && mView.getAnimation() == mAnimation
                && !mAnimation.hasEnded();
    }

    private void finish(View view) {
        view.setVisibility(mTo > 0f ? View.VISIBLE : View.GONE);
        onAnimationEnd listener = mEndListener;
        mEndListener = null;
        if (listener != null) {
            listener.onAnimationEnd();
        }
    }
}
