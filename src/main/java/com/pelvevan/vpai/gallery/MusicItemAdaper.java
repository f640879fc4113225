/*
 * Adapter for a list of AudioFile rows that shows each name without its extension and marks the
 * row whose absolute path equals mCurrent. When show-more is on, row 0 is replaced by a browser
 * entry and its file container is hidden.
 */
package com.pelvevan.vpai.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvevan.vpai.R;

import java.util.List;

public class MusicItemAdaper extends BaseAdapter {
    private Context mContext;
    private List<AudioFile> mList;
    private LayoutInflater mInflater;
    private String mCurrent;
    private boolean mShowMore = false;

    public MusicItemAdaper(List<AudioFile> list, Context context) {
        mList = list;
        mContext = context;
        // Empty at start, so no row is marked until setCurrent is called.
        mCurrent = "";
        mInflater = LayoutInflater.from(mContext);
    }

    public void setCurrent(String current) {
        mCurrent = current;
        // Redraws the list so the marker moves to the new current path.
        notifyDataSetChanged();
    }

    public void setShowMore(boolean showMore) {
        // Does not notify the list; the change shows on the next redraw.
        mShowMore = showMore;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        AudioFile file = mList.get(position);
        View view = convertView;
        if (convertView == null) {
            view = mInflater.inflate(R.layout.music_item, null);
        }
        // The tag is checked even on recycled views, so a holder is created once per row view.
        holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.mMusicName = (TextView) view.findViewById(R.id.music_name);
            holder.mSelectView = view.findViewById(R.id.music_select);
            holder.mMusicBrowser = view.findViewById(R.id.music_browser);
            holder.mMusicContainer = view.findViewById(R.id.music_container);
            view.setTag(holder);
        }
        // Row 0's AudioFile is still fetched above but not shown while show-more is on.
        if (mShowMore && (position == 0)) {
            holder.mMusicBrowser.setVisibility(View.VISIBLE);
            holder.mMusicContainer.setVisibility(View.GONE);
        } else {
            holder.mMusicBrowser.setVisibility(View.GONE);
            holder.mMusicContainer.setVisibility(View.VISIBLE);
            String name = file.getName();
            try {
                // "song.mp3" shows as "song". A name without a dot gives lastIndexOf -1, substring
                // throws, and the full name is shown.
                holder.mMusicName.setText(name.substring(0, name.lastIndexOf('.')));
            } catch (Exception e) {
                holder.mMusicName.setText(name);
            }
            if (file.getAbsolutePath().equals(mCurrent)) {
                holder.mSelectView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the marker's space in the row.
                holder.mSelectView.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }

    private class ViewHolder {
        TextView mMusicName;
        View mSelectView;
        View mMusicBrowser;
        View mMusicContainer;
    }
}
