/*
 * Lets a dialog built by the app carry a progress bar with a percent label. setProgressVisible
 * must be called before create, because create is where the progress layout is inflated, its bar
 * and label kept, and the layout set as the dialog's view. setProgress stores the number and posts
 * a redraw to the main looper, so a worker thread never touches the views itself. Before create
 * there are no views yet, so only the stored value counts, and create shows it.
 */
package com.privaria.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevan.vpai.R;

/**
 * The app's dialogs: title, message, up to three buttons (each dismisses the dialog after its
 * listener ran) and, when asked, a progress bar that setProgress moves even after create.
 */
public class VPaiDialog {

    private VPaiDialog() {
    }

    public static class Builder extends AlertDialog.Builder {

        private final Context mContext;
        /**
         * The posted redraws land here on the main looper, whichever thread called setProgress.
         */
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());
        private boolean mProgressVisible = false;
        private int mProgress = 0;
        private ProgressBar mProgressBar;
        private TextView mPercent;

        public Builder(Context context) {
            super(context);
            mContext = context;
        }

        public Builder setProgressVisible(boolean visible) {
            mProgressVisible = visible;
            return this;
        }

        /** Progress 0..100; may be called from any thread, before or after create. */
        public Builder setProgress(final int progress) {
            mProgress = progress;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showProgress();
                }
            });
            return this;
        }

        @Override
        public AlertDialog create() {
            // Without setProgressVisible(true) the bar stays null, and every later setProgress
            // only records the number.
            if (mProgressVisible) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.widget_vpai_dialog_progress, null);
                mProgressBar = (ProgressBar) view.findViewById(R.id.widget_dialog_progress);
                mPercent = (TextView) view.findViewById(R.id.widget_dialog_percent);
                showProgress();
                setView(view);
            }
            return super.create();
        }

        private void showProgress() {
            if (mProgressBar != null) {
                mProgressBar.setProgress(mProgress);
                mPercent.setText(mContext.getString(R.string.widget_percent, mProgress));
            }
        }
    }
}
