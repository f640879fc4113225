package com.privaria.camera.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvevan.vpai.R;
import com.privaria.camera.CameraControlView;
import com.privaria.camera.FilterPickView;
import com.privaria.vpaiphoto.VPaiVideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * The renderer's filters in a FilterPickView. Each position holds a filter mode (the renderer's
 * numbers, 0 none to 11 X-Pro II); after remove() positions and modes differ, and setSelected maps
 * a position to its mode before it hands the mode to the camera page or the video viewer.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /** Names by filter mode. */
    private static final int[] FILTER_NAMES = {
            R.string.camera_filter_none,
            R.string.camera_filter_original,
            R.string.camera_filter_sketch,
            R.string.camera_filter_beauty,
            R.string.camera_filter_inkwell,
            R.string.camera_filter_hefe,
            R.string.camera_filter_hudson,
            R.string.camera_filter_rise,
            R.string.camera_filter_sierra,
            R.string.camera_filter_sutro,
            R.string.camera_filter_walden,
            R.string.camera_filter_xproii
    };

    private final FilterPickView mPicker;
    private final Context mContext;
    private final List<Integer> mModes = new ArrayList<Integer>();
    private CameraControlView mCameraControlView;
    private VPaiVideoView mVideoView;
    private OnItemClickListener mListener;
    private int mSelected;

    /** Only shows the choice; the host applies it from its click listener. */
    public FilterAdapter(FilterPickView picker, Context context) {
        mPicker = picker;
        mContext = context;
        for (int mode = 0; mode < FILTER_NAMES.length; mode++) {
            mModes.add(mode);
        }
    }

    public FilterAdapter(FilterPickView picker, CameraControlView cameraControlView) {
        this(picker, cameraControlView.getContext());
        mCameraControlView = cameraControlView;
    }

    public FilterAdapter(FilterPickView picker, Context context, VPaiVideoView videoView) {
        this(picker, context);
        mVideoView = videoView;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /** Drops the filter at position; later positions move up by one. */
    public void remove(int position) {
        if (position < 0 || position >= mModes.size()) {
            return;
        }
        mModes.remove(position);
        if (mSelected > position) {
            mSelected--;
        }
        notifyItemRemoved(position);
    }

    /** Shows position as chosen and applies its filter with the beauty level. */
    public void setSelected(int position, int level) {
        if (position < 0 || position >= mModes.size()) {
            return;
        }
        mSelected = position;
        notifyDataSetChanged();
        int mode = mModes.get(position);
        if (mCameraControlView != null) {
            mCameraControlView.setFilterMode(mode, level);
        } else if (mVideoView != null) {
            mVideoView.setVideoMode(mode, level);
        }
    }

    /** Shows position as chosen and scrolls it into sight, without applying it. */
    public void changeView(int position) {
        if (position < 0 || position >= mModes.size()) {
            return;
        }
        mSelected = position;
        notifyDataSetChanged();
        mPicker.scrollToPosition(position);
    }

    @Override
    public FilterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.camera_filter_item, parent, false);
        return new FilterHolder(view);
    }

    @Override
    public void onBindViewHolder(FilterHolder holder, int position) {
        holder.name.setText(FILTER_NAMES[mModes.get(position)]);
        holder.itemView.setSelected(position == mSelected);
    }

    @Override
    public int getItemCount() {
        return mModes.size();
    }

    class FilterHolder extends RecyclerView.ViewHolder {
        final TextView name;

        FilterHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.camera_filter_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    mSelected = position;
                    notifyDataSetChanged();
                    if (mListener != null) {
                        mListener.onItemClick(v, position);
                    }
                }
            });
        }
    }
}
