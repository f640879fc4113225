/*
 * Adapter that shows a caller-owned list of AudioFile entries, each by its name without the
 * extension, and marks the one whose absolute path equals mCurrent with a select icon and golden
 * text. setCurrent moves that mark and refreshes the list. setShowMore switches to a layout where
 * position 1 shows a browse row instead of a track and later rows are indented. The list is held
 * by reference, so a caller can add to it and then call notifyDataSetChanged.
 */
package com.privaria.gallery;

import android.content.Context;
import android.graphics.Color;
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
    /**
     * Compared with each row's absolute path; the initial "" leaves no row marked.
     */
    private String mCurrent;
    /**
     * Changing this does not refresh by itself; rows pick it up when the list is next redrawn.
     */
    private boolean mShowMore = false;

    private class ViewHolder {
        TextView mMusicName;
        View mSelectView;
        View mMusicBrowser;
        View mMusicContainer;
        int mNamePaddingLeft;
    }

    public MusicItemAdaper(List<AudioFile> list, Context ctx) {
        this.mList = list;
        this.mContext = ctx;
        mCurrent = "";

        mInflater = LayoutInflater.from(mContext);
    }

    public void setCurrent(String path) {
        mCurrent = path;
        notifyDataSetChanged();
    }

    public void setShowMore(boolean more) {
        mShowMore = more;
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
        AudioFile mf = mList.get(position);
        
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.music_item, null);
        }

        // A holder is created once per inflated view and stored in its tag, so findViewById runs
        // only on the first bind.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.mMusicName = (TextView) convertView.findViewById(R.id.music_name);
            // The layout's own left padding is saved so rows can return to it after being
            // indented.
            holder.mNamePaddingLeft = holder.mMusicName.getPaddingLeft();
            holder.mSelectView = convertView.findViewById(R.id.music_select);
            holder.mMusicBrowser = convertView.findViewById(R.id.music_browser);
            holder.mMusicContainer = convertView.findViewById(R.id.music_container);
            // This runs only when the holder is built, so a view created while mShowMore was false
            // keeps the flag visible.
            if (!mShowMore) {
                View v = convertView.findViewById(R.id.music_flag);
                v.setVisibility(View.VISIBLE);
            }
            convertView.setTag(holder);
        }
        // In show-more mode, row 1 hides the track container and shows the browse view, so that
        // entry's file is never displayed.
        if (position == 1 && mShowMore) {
            holder.mMusicBrowser.setVisibility(View.VISIBLE);
            holder.mMusicContainer.setVisibility(View.GONE);
        } else {
            holder.mMusicBrowser.setVisibility(View.GONE);
            holder.mMusicContainer.setVisibility(View.VISIBLE);
            String s = mf.getName();
            try {
                // lastIndexOf returns -1 when there is no dot, making substring throw; the catch
                // then shows the full name, so "song.mp3" shows "song" and "README" shows
                // "README".
                holder.mMusicName.setText(s.substring(0, s.lastIndexOf('.')));
            } catch (Exception e) {
                holder.mMusicName.setText(s);
            }
            boolean b = mf.getAbsolutePath().equals(mCurrent);
            if (mShowMore && position > 1) {
                // The 50 is in pixels. Rows at other positions get back the name's original left padding.
                holder.mMusicName.setPadding(50, 0, 0, 0);
            } else {
                holder.mMusicName.setPadding(holder.mNamePaddingLeft, 0, 0, 0);
            }
            // Every branch sets both visibility and colour, so a reused row never keeps the mark
            // from an earlier position.
            if (b) {
                holder.mSelectView.setVisibility(View.VISIBLE);
                holder.mMusicName.setTextColor(mContext.getResources().getColor(R.color.golden_pressed));
            } else {
                holder.mSelectView.setVisibility(View.INVISIBLE);
                holder.mMusicName.setTextColor(Color.WHITE);
            }
        }
        return convertView;
    }
}
