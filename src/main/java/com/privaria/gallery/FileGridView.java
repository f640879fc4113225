/*
 * Gives a gallery subclass a grid over its own file list, with a status text and a bottom bar for
 * selection mode. The subclass supplies openFile and deleteFiles and fills the grid with showFiles
 * or showStatus. A tap opens a file or, in selection mode, toggles it; a long press starts
 * selection mode and selects. The delete button hands a copy of the selection to deleteFiles.
 */
package com.privaria.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.pelvevan.vpai.R;

import java.util.ArrayList;
import java.util.List;

/**
 * What the local and the remote gallery share: a grid of files where a tap opens a file, and
 * selection mode (started by the title bar's choose button or a long press) picks files for the
 * bottom bar's buttons.
 */
abstract class FileGridView extends FrameLayout {
    /**
     * The same list object backs the adapter, so it should be changed only through showFiles,
     * which notifies the adapter.
     */
    protected final List<FileInfo> mFileList = new ArrayList<FileInfo>();
    public final FileGridListAdapter mGridViewFileAdapter;
    protected final TextView mStatusView;
    private final View mBottomBar;
    private TextView mControlChooseUI;

    FileGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.file_grid_view, this);
        mStatusView = (TextView) findViewById(R.id.file_grid_status);
        mBottomBar = findViewById(R.id.file_grid_bottom_bar);
        GridView grid = (GridView) findViewById(R.id.file_grid);
        // false, so the cells show file sizes.
        mGridViewFileAdapter = new FileGridListAdapter(context, mFileList, false);
        grid.setAdapter(mGridViewFileAdapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mGridViewFileAdapter.isSelectionMode()) {
                    mGridViewFileAdapter.toggleSelected(position);
                } else {
                    openFile(mFileList.get(position));
                }
            }
        });
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode a long press just toggles, like a tap.
                if (!mGridViewFileAdapter.isSelectionMode()) {
                    setSelectionMode(true);
                }
                mGridViewFileAdapter.toggleSelected(position);
                // Returning true consumes the press, so a click does not follow and toggle the
                // file back.
                return true;
            }
        });
        findViewById(R.id.file_grid_delete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                List<FileInfo> selected = mGridViewFileAdapter.getSelectedList();
                // With nothing selected the delete button does nothing.
                if (!selected.isEmpty()) {
                    deleteFiles(selected);
                }
            }
        });
    }

    protected abstract void openFile(FileInfo file);

    protected abstract void deleteFiles(List<FileInfo> files);

    /** Shows files, or the status text when there are none. */
    protected void showFiles(List<FileInfo> files) {
        mFileList.clear();
        mFileList.addAll(files);
        mGridViewFileAdapter.notifyDataSetChanged();
        // Set on every call, so an earlier status text is replaced by the empty message.
        mStatusView.setText(R.string.gallery_empty);
        mStatusView.setVisibility(mFileList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    protected void showStatus(int resId) {
        mStatusView.setText(resId);
        mStatusView.setVisibility(View.VISIBLE);
    }

    public void setControlGalleryChooseUI(TextView controlUI) {
        mControlChooseUI = controlUI;
    }

    /** The choose button (item null) toggles selection mode; returns true when it is on afterwards. */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            // Only the choose button's null item is handled; real menu items return false for
            // others to handle.
            return false;
        }
        setSelectionMode(!mGridViewFileAdapter.isSelectionMode());
        return mGridViewFileAdapter.isSelectionMode();
    }

    public boolean isInSelectionMode() {
        return mGridViewFileAdapter.isSelectionMode();
    }

    public void quitSelectionMode() {
        setSelectionMode(false);
    }

    private void setSelectionMode(boolean on) {
        // The adapter clears the selection on each switch.
        mGridViewFileAdapter.setSelectionMode(on);
        mBottomBar.setVisibility(on ? View.VISIBLE : View.GONE);
        // Only a visible grid relabels the choose button; a hidden one leaves it as it is.
        if (mControlChooseUI != null && getVisibility() == View.VISIBLE) {
            mControlChooseUI.setText(on ? R.string.menu_unselect : R.string.menu_select);
        }
    }
}
