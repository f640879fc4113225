package com.privaria.camera.adapter;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvevan.vpai.R;
import com.privaria.camera.CameraControlView;

/**
 * The camera modes in a horizontal list, by their numbers: 0 time-lapse, 1 video, 2 photo,
 * 3 live stream. Selecting one switches the camera page to that mode.
 */
public class ModeAdapter extends RecyclerView.Adapter<ModeAdapter.ModeHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private static final int[] MODE_NAMES = {
            R.string.camera_mode_lapse,
            R.string.camera_mode_video,
            R.string.camera_mode_photo,
            R.string.camera_mode_live
    };

    /** Scroll events further apart than this belong to a new swipe. */
    private static final long SWIPE_GAP_MS = 300;

    private final RecyclerView mRecyclerView;
    private final CameraControlView mCameraControlView;
    private OnItemClickListener mListener;
    private int mSelected = -1;
    private boolean mShowDot = true;
    private float mScrollDistance;
    private long mLastScrollTime;

    public ModeAdapter(RecyclerView recyclerView, CameraControlView cameraControlView) {
        mRecyclerView = recyclerView;
        mCameraControlView = cameraControlView;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Selects the mode at position and switches the camera page to it. A tapped item's view is
     * scrolled to the middle of the list; without a view the list only scrolls it into sight.
     */
    public void setSelected(View view, int position) {
        if (position < 0 || position >= MODE_NAMES.length) {
            return;
        }
        mSelected = position;
        notifyDataSetChanged();
        if (view != null) {
            int dx = (view.getLeft() + view.getRight()) / 2 - mRecyclerView.getWidth() / 2;
            mRecyclerView.smoothScrollBy(dx, 0);
        } else {
            mRecyclerView.scrollToPosition(position);
        }
        mCameraControlView.setCameraMode(position);
    }

    /**
     * A swipe over the controls steps to the next mode (finger to the left) or the previous one.
     * Returns 0 when this scroll step switched the mode, -1 otherwise.
     */
    public int onScroll(float distanceX) {
        long now = SystemClock.uptimeMillis();
        if (now - mLastScrollTime > SWIPE_GAP_MS || Math.signum(distanceX) != Math.signum(mScrollDistance)) {
            mScrollDistance = 0;
        }
        mLastScrollTime = now;
        mScrollDistance += distanceX;
        float step = mRecyclerView.getResources().getDimension(R.dimen.camera_mode_swipe_step);
        if (Math.abs(mScrollDistance) < step) {
            return -1;
        }
        int next = mSelected + (mScrollDistance > 0 ? 1 : -1);
        mScrollDistance = 0;
        if (next < 0 || next >= MODE_NAMES.length) {
            return -1;
        }
        setSelected(null, next);
        return 0;
    }

    /** Shows or hides the dot under the selected mode. */
    public void showDotView(boolean show) {
        if (mShowDot != show) {
            mShowDot = show;
            notifyDataSetChanged();
        }
    }

    @Override
    public ModeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.camera_mode_item, parent, false);
        return new ModeHolder(view);
    }

    @Override
    public void onBindViewHolder(ModeHolder holder, int position) {
        boolean selected = position == mSelected;
        holder.name.setText(MODE_NAMES[position]);
        holder.name.setSelected(selected);
        holder.dot.setVisibility(selected && mShowDot ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return MODE_NAMES.length;
    }

    class ModeHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final View dot;

        ModeHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.camera_mode_name);
            dot = itemView.findViewById(R.id.camera_mode_dot);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && mListener != null) {
                        mListener.onItemClick(v, position);
                    }
                }
            });
        }
    }
}
