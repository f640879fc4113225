/*
 * Draws mTabCount equal circles in a row centred inside the padding and measures itself just wide
 * enough for that row. The circle at index mSelected takes the selected colour and all others take
 * the normal colour. TabController sets the count and selection from the pager; a count or index
 * out of range is ignored.
 */
package com.privaria.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.pelvevan.vpai.R;

/**
 * A row of small circles, one per page of the connect pager; the selected page's circle is filled
 * in the selected colour.
 */
public class CircleTabView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The radius, gap and both colours are read from resources once, in the constructor.
     */
    private final float mRadius;
    private final float mGap;
    private final int mNormalColor;
    private final int mSelectedColor;
    /**
     * The default of two circles holds until setTabCount is given a different positive count.
     */
    private int mTabCount = 2;
    private int mSelected;

    public CircleTabView(Context context) {
        this(context, null);
    }

    public CircleTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRadius = getResources().getDimension(R.dimen.camera_tab_circle_radius);
        mGap = getResources().getDimension(R.dimen.camera_tab_circle_gap);
        mNormalColor = getResources().getColor(R.color.camera_tab_circle_normal);
        mSelectedColor = getResources().getColor(R.color.camera_tab_circle_selected);
    }

    public void tabSelect(int index) {
        if (index < 0 || index >= mTabCount) {
            return;
        }
        mSelected = index;
        invalidate();
    }

    public void setTabCount(int count) {
        if (count > 0 && count != mTabCount) {
            mTabCount = count;
            // Keeps the selection in range when the count shrinks: a selection of 3 with a new
            // count of 2 becomes 1.
            if (mSelected >= count) {
                mSelected = count - 1;
            }
            // A layout pass is requested because the measured width depends on the count.
            requestLayout();
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With 3 tabs, radius 4 and gap 6, the width is 3·8 + 2·6 = 36, plus the left and right
        // padding.
        int width = (int) Math.ceil(mTabCount * 2 * mRadius + (mTabCount - 1) * mGap)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float rowWidth = mTabCount * 2 * mRadius + (mTabCount - 1) * mGap;
        // x is the centre of the first circle: the left padding, plus half the space left over
        // beside the row, plus one radius.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + mRadius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < mTabCount; i++) {
            mPaint.setColor(i == mSelected ? mSelectedColor : mNormalColor);
            canvas.drawCircle(x, y, mRadius, mPaint);
            x += 2 * mRadius + mGap;
        }
    }
}
