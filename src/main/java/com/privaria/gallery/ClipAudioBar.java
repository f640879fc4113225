/*
 * Shows a time range over an audio track and lets the user drag its ends. Times and x positions
 * convert both ways inside a margin of one handle radius at each side, so the handles are never
 * cut off at the edges. A touch picks the nearer handle, and every move clamps it so the start
 * never passes the end, then reports the new range. setTimeLength resets the range and reports it
 * too, so the listener should be set first.
 */
package com.privaria.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The bar under ClipAudioView: the whole audio as a track, the chosen part between a left and a
 * right handle, and a marker at the playing position. Dragging a handle reports the new range
 * (ms) through OnTimeChangeListener.onTimeChange; letting go of a handle reports onBarLeftUp or
 * onBarRightUp.
 */
public class ClipAudioBar extends View {

    public interface OnTimeChangeListener {
        void onTimeChange(long starttime, long endtime);

        void onBarLeftUp();

        void onBarRightUp();
    }

    /**
     * The states of mDragging: which handle the current touch moves, if any.
     */
    private static final int NONE = 0, LEFT = 1, RIGHT = 2;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTimeChangeListener mListener;
    private long mTimeLength;
    /**
     * Kept so that 0 <= mStartTime <= mEndTime <= mTimeLength, and mProgressTime is clamped to the
     * same span.
     */
    private long mStartTime, mEndTime, mProgressTime;
    private int mDragging = NONE;

    public ClipAudioBar(Context context) {
        this(context, null);
    }

    public ClipAudioBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipAudioBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTrackPaint.setColor(Color.DKGRAY);
        mRangePaint.setColor(Color.rgb(0xD4, 0xA0, 0x17));
        mHandlePaint.setColor(Color.WHITE);
        mProgressPaint.setColor(Color.RED);
    }

    public void setOnTimeChangeListener(OnTimeChangeListener listener) {
        mListener = listener;
    }

    /** The audio's length (ms); the chosen range becomes the whole audio. */
    public void setTimeLength(long length) {
        // A negative length becomes 0, and a length of 0 makes onTouchEvent ignore all touches.
        mTimeLength = Math.max(0, length);
        mStartTime = 0;
        mEndTime = mTimeLength;
        mProgressTime = 0;
        // Reporting the reset range lets the owner update its own copy of the range without
        // waiting for a drag.
        notifyTimeChange();
        invalidate();
    }

    public void setProgressTime(long time) {
        // A time past either end sticks to it: 12000 with a length of 10000 draws at 10000, and -5
        // draws at 0.
        mProgressTime = Math.max(0, Math.min(time, mTimeLength));
        invalidate();
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    private float handleRadius() {
        // Half the height, so a handle's circle (drawn at 0.8 of this) fits inside the view's
        // height.
        return getHeight() / 2f;
    }

    private float timeToX(long time) {
        float r = handleRadius();
        float w = getWidth() - 2 * r;
        // With height 40 and width 440, r is 20 and w is 400, so 2500 of 10000 ms maps to 20 + 100
        // = 120; with no length every time maps to the left end r.
        return mTimeLength <= 0 ? r : r + w * time / mTimeLength;
    }

    private long xToTime(float x) {
        float r = handleRadius();
        float w = getWidth() - 2 * r;
        if (w <= 0 || mTimeLength <= 0) {
            return 0;
        }
        // The inverse of timeToX, clamped to the track: x 120 gives 100 / 400 = 0.25 and 2500 ms,
        // and any x left of r gives 0; the cast truncates toward zero.
        float f = Math.max(0f, Math.min(1f, (x - r) / w));
        return (long) (f * mTimeLength);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        float r = handleRadius();
        // The track is a quarter of the height thick, but at least 4 px.
        float half = Math.max(2f, getHeight() / 8f);
        canvas.drawRect(r, cy - half, getWidth() - r, cy + half, mTrackPaint);
        float left = timeToX(mStartTime), right = timeToX(mEndTime);
        canvas.drawRect(left, cy - half, right, cy + half, mRangePaint);
        float p = timeToX(mProgressTime);
        // The 2 px progress line is drawn before the handles, so a handle covers it where they
        // meet.
        canvas.drawRect(p - 1, 0, p + 1, getHeight(), mProgressPaint);
        canvas.drawCircle(left, cy, r * 0.8f, mHandlePaint);
        canvas.drawCircle(right, cy, r * 0.8f, mHandlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTimeLength <= 0) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // The nearer handle takes the touch, and a tie goes to the left one.
            mDragging = Math.abs(x - timeToX(mStartTime)) <= Math.abs(x - timeToX(mEndTime)) ? LEFT : RIGHT;
            // The down point itself moves the handle, so a tap makes it jump there.
            moveHandle(x);
            return true;
        case MotionEvent.ACTION_MOVE:
            moveHandle(x);
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // The last position is applied before the release callbacks, so they see the final
            // range.
            moveHandle(x);
            int was = mDragging;
            mDragging = NONE;
            if (mListener != null) {
                if (was == LEFT) {
                    mListener.onBarLeftUp();
                } else if (was == RIGHT) {
                    mListener.onBarRightUp();
                }
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveHandle(float x) {
        long t = xToTime(x);
        if (mDragging == LEFT) {
            // Clamping to the other end lets the handles meet but not cross.
            mStartTime = Math.min(t, mEndTime);
        } else if (mDragging == RIGHT) {
            mEndTime = Math.max(t, mStartTime);
        } else {
            // With no handle chosen there is nothing to report or redraw.
            return;
        }
        notifyTimeChange();
        invalidate();
    }

    private void notifyTimeChange() {
        if (mListener != null) {
            mListener.onTimeChange(mStartTime, mEndTime);
        }
    }
}
