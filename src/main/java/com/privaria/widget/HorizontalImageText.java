package com.privaria.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevan.vpai.R;

/**
 * An image followed by a label (display mode and interactive mode buttons). The layout gives the
 * two images and the label as app:hitNormalImage, app:hitSelectedImage and app:hitText; setSelect
 * shows the selected image and colours the label.
 */
public class HorizontalImageText extends LinearLayout {

    private final ImageView mImage;
    private final TextView mText;
    private int mNormalRes;
    private int mSelectedRes;

    public HorizontalImageText(Context context) {
        this(context, null);
    }

    public HorizontalImageText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.widget_horizontal_image_text, this);
        mImage = (ImageView) findViewById(R.id.widget_item_image);
        mText = (TextView) findViewById(R.id.widget_item_text);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalImageText);
            mNormalRes = a.getResourceId(R.styleable.HorizontalImageText_hitNormalImage, 0);
            mSelectedRes = a.getResourceId(R.styleable.HorizontalImageText_hitSelectedImage, mNormalRes);
            mText.setText(a.getText(R.styleable.HorizontalImageText_hitText));
            a.recycle();
        }
        updateImage();
    }

    public void setSelect(boolean select) {
        setSelected(select);
        updateImage();
    }

    /** Replaces both images and the label, keeping the selection. */
    public void changeView(int normalRes, int selectedRes, int textRes) {
        mNormalRes = normalRes;
        mSelectedRes = selectedRes;
        mText.setText(textRes);
        updateImage();
    }

    private void updateImage() {
        int res = isSelected() ? mSelectedRes : mNormalRes;
        if (res != 0) {
            mImage.setImageResource(res);
        } else {
            mImage.setImageDrawable(null);
        }
    }
}
