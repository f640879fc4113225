/*
 * Shows text toasts, one at a time, by posting each request to the main looper. Every request
 * cancels the toast still showing before it makes the next one, so messages replace each other
 * instead of queueing. The anchor is read and cleared inside that posted runnable, so it places
 * only the next toast.
 */
package com.privaria.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * The app's one toast: a new message replaces the one showing. Safe to call from any thread.
 */
public class VPaiToast {
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Toast mToast;
    private View mAnchorView;

    public VPaiToast(Context context) {
        // The application context lets the helper outlive the activity that created it.
        mContext = context.getApplicationContext();
    }

    public void show(int resId) {
        show(mContext.getString(resId), Toast.LENGTH_SHORT);
    }

    public void show(int resId, int duration) {
        show(mContext.getString(resId), duration);
    }

    public void show(CharSequence text) {
        show(text, Toast.LENGTH_SHORT);
    }

    /** The next toast shows just below this view; null shows it at the default place. */
    public void setAnchorView(View view) {
        mAnchorView = view;
    }

    private void show(final CharSequence text, final int duration) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mToast != null) {
                    mToast.cancel();
                }
                mToast = Toast.makeText(mContext, text, duration);
                if (mAnchorView != null) {
                    int[] location = new int[2];
                    mAnchorView.getLocationOnScreen(location);
                    // The y offset is the anchor's screen top plus its height: a top of 300 and a
                    // height of 48 give 348.
                    mToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
                            location[1] + mAnchorView.getHeight());
                    mAnchorView = null;
                }
                mToast.show();
            }
        });
    }
}
