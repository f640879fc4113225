package com.privaria.camera;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The horizontal list of filters over the preview and the photo/video viewers; FilterAdapter
 * fills it.
 */
public class FilterPickView extends RecyclerView {

    public FilterPickView(Context context) {
        super(context);
    }

    public FilterPickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterPickView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
