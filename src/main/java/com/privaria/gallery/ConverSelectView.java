/*
 * Turns a SeekBar into a 0-100 picker that forwards its own seek callbacks to one
 * OnConverSelectListener: onProgressDown when a touch starts, onProgress on each change and
 * onProgressUp when the touch ends.
 */
package com.privaria.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The cover picker of SendVideoActivity: a bar over the clip whose position (0-100, a percentage
 * of the clip's length) chooses the frame used as the video's cover.
 */
public class ConverSelectView extends SeekBar {

    public interface OnConverSelectListener {
        void onProgressDown();

        void onProgress(int progress);

        void onProgressUp();
    }

    private OnConverSelectListener mListener;

    public ConverSelectView(Context context) {
        this(context, null);
    }

    public ConverSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public ConverSelectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setMax(100);
        // The view is its own SeekBar listener, so setting another OnSeekBarChangeListener from
        // outside would cut off this forwarding.
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so a setProgress call from code is reported just like a
                // drag.
                if (mListener != null) {
                    mListener.onProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onProgressDown();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    mListener.onProgressUp();
                }
            }
        });
    }

    public void setOnConverSelectListener(OnConverSelectListener listener) {
        mListener = listener;
    }
}
