package com.privaria.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevan.vpai.R;

/**
 * A tab (or login button) of an icon above a label, given in the layout as app:tpvIcon and
 * app:tpvText. Children declared in the layout are kept after them. setTabSelect marks the tab
 * and its children selected, so the label turns to the highlight colour and selector icons show
 * their selected state.
 */
public class TabPageView extends LinearLayout {

    public TabPageView(Context context) {
        this(context, null);
    }

    public TabPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        LayoutInflater.from(context).inflate(R.layout.widget_tab_page_view, this);
        ImageView icon = (ImageView) findViewById(R.id.widget_tab_icon);
        TextView text = (TextView) findViewById(R.id.widget_tab_text);
        Drawable iconDrawable = null;
        CharSequence label = null;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabPageView);
            iconDrawable = a.getDrawable(R.styleable.TabPageView_tpvIcon);
            label = a.getText(R.styleable.TabPageView_tpvText);
            a.recycle();
        }
        icon.setImageDrawable(iconDrawable);
        icon.setVisibility(iconDrawable == null ? View.GONE : View.VISIBLE);
        text.setText(label);
        text.setVisibility(label == null ? View.GONE : View.VISIBLE);
    }

    public void setTabSelect(boolean select) {
        setSelected(select);
    }
}
