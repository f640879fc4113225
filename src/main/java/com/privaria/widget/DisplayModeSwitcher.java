package com.privaria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvevan.vpai.R;

/**
 * The projection picker that opens in place of the panorama button: panorama, crystal ball and
 * little planet, in that order. Hidden until showSwitcher; picking slot 0, 1 or 2 closes it and
 * reports 1, 2 or 3 to the listener.
 */
public class DisplayModeSwitcher extends LinearLayout implements View.OnClickListener {

    public interface DisplayModeSwitchListener {
        void onDisplayModeSelected(int mode);
    }

    private final View[] mItems = new View[3];
    private DisplayModeSwitchListener mListener;
    private View mOtherParentView;

    public DisplayModeSwitcher(Context context) {
        this(context, null);
    }

    public DisplayModeSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.widget_panel_bg);
        LayoutInflater.from(context).inflate(R.layout.widget_display_mode_switcher, this);
        mItems[0] = findViewById(R.id.widget_mode_panorama);
        mItems[1] = findViewById(R.id.widget_mode_crystalball);
        mItems[2] = findViewById(R.id.widget_mode_asteroid);
        for (View item : mItems) {
            item.setOnClickListener(this);
        }
        setCurrentMode(0);
        setVisibility(GONE);
    }

    public void setOnDisplayModeSwitchListener(DisplayModeSwitchListener listener) {
        mListener = listener;
    }

    /** The button the switcher opens from; it shows again when the switcher closes. */
    public void setOtherParentView(View view) {
        mOtherParentView = view;
    }

    /** Marks slot 0, 1 or 2 as the current projection. */
    public void setCurrentMode(int index) {
        for (int i = 0; i < mItems.length; i++) {
            mItems[i].setSelected(i == index);
        }
    }

    public void showSwitcher() {
        setVisibility(VISIBLE);
    }

    /** Closes the switcher if it is open and shows the button it opened from. */
    public void closePopup() {
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
            if (mOtherParentView != null) {
                mOtherParentView.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < mItems.length; i++) {
            if (mItems[i] == v) {
                setCurrentMode(i);
                closePopup();
                if (mListener != null) {
                    mListener.onDisplayModeSelected(i + 1);
                }
                return;
            }
        }
    }
}
