package com.privaria.camera.animation;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fades a view group's background colour out and back in, top edge first: on the way out the top
 * clears while the bottom still holds the colour, on the way back the bottom fills first.
 */
public class VerticalBgFadeAnimation {

    private static final int DURATION = 300;

    private final ViewGroup mView;
    private final int mColor;
    private final GradientDrawable mBackground;
    /** 1 = the full colour, 0 = clear. */
    private float mLevel = 1f;
    private ValueAnimator mAnimator;

    public VerticalBgFadeAnimation(ViewGroup view, int color) {
        mView = view;
        mColor = color;
        mBackground = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[] {color, color});
        view.setBackground(mBackground);
    }

    /** true fades the background out, false brings it back. */
    public void start(boolean fadeOut) {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        float target = fadeOut ? 0f : 1f;
        if (mLevel == target) {
            return;
        }
        if (mView.getWindowVisibility() != View.VISIBLE) {
            apply(target);
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mLevel, target);
        mAnimator.setDuration(DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                apply((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void apply(float level) {
        mLevel = level;
        float bottom = Math.min(1f, level * 2f);
        float top = Math.max(0f, level * 2f - 1f);
        mBackground.setColors(new int[] {withAlpha(bottom), withAlpha(top)});
        mView.invalidate();
    }

    private int withAlpha(float part) {
        int alpha = Math.round(Color.alpha(mColor) * part);
        return Color.argb(alpha, Color.red(mColor), Color.green(mColor), Color.blue(mColor));
    }
}
