/*
 * Binds the FileInfo list given by its owner to grid cells and keeps the selection as a separate
 * list of the same objects. Each notifyDataSetChanged drops selected files that are no longer in
 * the list. Each bind starts a thread that decodes a small thumbnail and posts it to the main
 * thread, where it is used only if the cell still waits for that same source, so a recycled cell
 * never shows an older file's picture.
 */
package com.privaria.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevan.vpai.R;
import com.privaria.common.util.FileMediaType;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A grid of photo and video thumbnails with names. The galleries also use it to mark the files
 * picked in selection mode. shareOnly: the files are only shared, not kept in the cloud, so the
 * cells leave out the file size.
 */
public class FileGridListAdapter extends BaseAdapter {
    /**
     * The smallest width and height, in pixels, a thumbnail is decoded down to.
     */
    private static final int THUMB_SIZE = 320;

    private final Context mContext;
    /**
     * The owner's own list, not a copy: the owner changes it and then calls notifyDataSetChanged.
     */
    private final List<FileInfo> mFileList;
    private final boolean mShareOnly;
    /**
     * Looked up with remove, contains and retainAll, which go by FileInfo.equals; FileInfo does
     * not override it, so the same object must be passed.
     */
    private final List<FileInfo> mSelected = new ArrayList<FileInfo>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSelectionMode;

    public FileGridListAdapter(Context context, List<FileInfo> fileList, boolean shareOnly) {
        mContext = context;
        mFileList = fileList;
        mShareOnly = shareOnly;
    }

    public void setSelectionMode(boolean selectionMode) {
        mSelectionMode = selectionMode;
        // Turning the mode on or off always starts with nothing selected.
        mSelected.clear();
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return mSelectionMode;
    }

    public void toggleSelected(int position) {
        FileInfo file = mFileList.get(position);
        // remove returns false when the file was not selected, so one call both selects and
        // unselects.
        if (!mSelected.remove(file)) {
            mSelected.add(file);
        }
        notifyDataSetChanged();
    }

    public List<FileInfo> getSelectedList() {
        // A copy, so the caller's changes do not touch the selection.
        return new ArrayList<FileInfo>(mSelected);
    }

    @Override
    public void notifyDataSetChanged() {
        // Runs on every refresh: after showFiles puts new objects in the list, earlier selections
        // no longer match and are dropped.
        mSelected.retainAll(mFileList);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFileList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled cell is reused as it is, so every view in it is set again below.
            convertView = View.inflate(mContext, R.layout.file_grid_item, null);
        }
        FileInfo file = mFileList.get(position);
        ImageView thumb = (ImageView) convertView.findViewById(R.id.file_grid_thumb);
        TextView name = (TextView) convertView.findViewById(R.id.file_grid_name);
        View videoMark = convertView.findViewById(R.id.file_grid_video);
        View selectMark = convertView.findViewById(R.id.file_grid_selected);

        // The size follows the name after two spaces, and is left out for share-only lists or when
        // it is not known.
        name.setText(mShareOnly || file.size == null ? file.name : file.name + "  " + file.size);
        videoMark.setVisibility(file.fileType == FileMediaType.MEDIA_TYPE_VIDEO ? View.VISIBLE : View.GONE);
        selectMark.setVisibility(mSelectionMode && mSelected.contains(file) ? View.VISIBLE : View.GONE);
        loadThumbnail(thumb, file);
        return convertView;
    }

    /** A local photo itself or the file's thumbnail URL, decoded small on a work thread. */
    private void loadThumbnail(final ImageView view, FileInfo file) {
        String local = null;
        String url = null;
        // Sources in order: a local thumbnail, the photo itself when it is local (no url), then
        // thumbnailUrl, then thunbnailUrl.
        if (file.thumbnailPath != null) {
            local = file.thumbnailPath;
        } else if (file.url == null && file.fileType == FileMediaType.MEDIA_TYPE_PHOTO) {
            local = file.getFullPath();
        } else if (file.thumbnailUrl != null) {
            url = file.thumbnailUrl;
        } else if (file.thunbnailUrl != null) {
            url = file.thunbnailUrl;
        }
        // The placeholder goes in first, so a recycled cell does not keep the old picture while it
        // loads.
        view.setImageResource(file.fileType == FileMediaType.MEDIA_TYPE_VIDEO
                ? R.drawable.gallery_video_placeholder : R.drawable.gallery_photo_placeholder);
        final String key = local != null ? local : url;
        // The tag names the source the cell now waits for; a later bind replaces it.
        view.setTag(key);
        if (key == null) {
            // With no source the placeholder stays.
            return;
        }
        final boolean isLocal = local != null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(key, isLocal);
                if (bitmap == null) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The cell may have been bound to another file while decoding; the picture
                        // is used only if the tag still matches.
                        if (key.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }, "GalleryThumb").start();
    }

    private static Bitmap decode(String source, boolean isLocal) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            if (isLocal) {
                // Bounds are read first only for a local file.
                BitmapFactory.decodeFile(source, opts);
            }
            int sample = 1;
            // The sample doubles while both halved sides stay at least 320: for 4000x3000 it goes
            // 2, 4, 8 and stops before 16 (250 < 320), giving 500x375.
            while (opts.outWidth / (sample * 2) >= THUMB_SIZE && opts.outHeight / (sample * 2) >= THUMB_SIZE) {
                sample *= 2;
            }
            // New options, so inJustDecodeBounds is off and the real pixels are decoded.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            if (isLocal) {
                return BitmapFactory.decodeFile(source, opts);
            }
            InputStream in = new URL(source).openStream();
            try {
                return BitmapFactory.decodeStream(in, null, opts);
            } finally {
                // The stream is closed even when decoding throws.
                in.close();
            }
        } catch (Exception e) {
            // Any failure, local or over the network, gives null, and the placeholder stays.
            return null;
        }
    }
}
