package com.privaria.camera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevan.vpai.R;

/**
 * The beauty levels 0 to 4 of the beauty filter, one cell each in a five-column grid; the chosen
 * level is shown selected.
 */
public class BeautyAdapter extends BaseAdapter {

    private static final int LEVEL_COUNT = 5;

    private final Context mContext;
    private int mSelected;

    public BeautyAdapter(Context context) {
        mContext = context;
    }

    /** For a page that is a view, such as the camera page. */
    public BeautyAdapter(View host) {
        this(host.getContext());
    }

    /** Shows the given level as the chosen one. */
    public void onSelect(int level) {
        mSelected = level;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return LEVEL_COUNT;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(mContext).inflate(R.layout.camera_beauty_item, parent, false);
        }
        view.setText(String.valueOf(position + 1));
        view.setSelected(position == mSelected);
        return view;
    }
}
