/*
 * Shows a popup of attachment images laid out as pages of eight, four to a row, with a row of dots
 * marking the current page. On construction it makes sure the app's external attach folder is
 * filled from attach.zip, then reads the folder's file paths into mAttachList. It then builds a
 * ViewPager whose pages each hold a RecyclerView grid over one slice of that list. Tapping an
 * image passes its absolute path to the listener set through setOnAttachItemSelectListener; with
 * no listener set, taps do nothing.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.pelvevan.vpai.R;
import com.privaria.util.UIUtils;
import com.privaria.util.VPaiPicasso;
import com.privaria.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AttachPopupWindow extends PopupWindow {

    private View mAttachView;
    private Context mContext;
    /**
     * Absolute paths of the attachment files, in the order File.listFiles returned them; both the
     * page count and each page's slice are computed from this list.
     */
    private ArrayList<String> mAttachList = new ArrayList<>();
    private LinearLayout mPointLayout;
    private ViewPager mViewPage;
    private SharedPreferences preferences = null;
    /**
     * Receives the path of a tapped image; may stay null.
     */
    private OnAttachItemSelectListener mListener;

    public AttachPopupWindow(Activity context) {
        super(context);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mAttachView = mInflater.inflate(R.layout.attach_window, null);
        mContext = context;
        this.setContentView(mAttachView);
        //设置窗口宽度
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        //设置窗口高度
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置窗口可点击
        this.setFocusable(true);
        //设置弹出动画
        this.setAnimationStyle(R.style.PopupAnimation_up);
        //设置窗口颜色
        this.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.popup_bg)));
        // initData must run first, because initView sets the pager adapter and builds the dots,
        // and both count pages from mAttachList.
        initData();
        initView();
    }

    private void initData() {
        try {
            // Files live under the app-specific external files directory, in an attach subfolder
            // that is created here if it is absent.
            String mCopyFolder = mContext.getExternalFilesDir(null).getAbsolutePath() + "/attach";
            File copyFile = new File(mCopyFolder);
            if (!copyFile.exists()) {
                copyFile.mkdirs();
            }
            preferences = mContext.getSharedPreferences("attach", mContext.MODE_PRIVATE);
            // isFirst defaults to true, so the first construction after install always unpacks the
            // zip.
            boolean isFirst = preferences.getBoolean("isFirst", true);
            // The folder is rebuilt on first run or whenever it does not hold exactly 80 entries,
            // for example after files were removed; a folder with 80 entries is left as it is.
            if (isFirst || copyFile.listFiles().length != 80) {
                // Existing entries are deleted one by one before the folder itself, since
                // File.delete only removes an empty directory.
                File[] oldFiles = copyFile.listFiles();
                if (oldFiles != null) {
                    for (File oldFile : oldFiles) {
                        oldFile.delete();
                    }
                }
                copyFile.delete();
                // The flag is written only if unZip returns without an IOException, so a failed
                // extraction is tried again on the next construction.
                ZipUtil.unZip(mContext,"attach.zip",mCopyFolder);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isFirst", false);
                editor.apply();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The list is read from disk again after any extraction, so it reflects whatever the
        // folder now holds.
        String mCopyFolder = mContext.getExternalFilesDir(null).getAbsolutePath() + "/attach";
        File file = new File(mCopyFolder);
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            mAttachList.add(files[i].getAbsolutePath());
        }
    }

    private void initView() {
        mViewPage = (ViewPager) mAttachView.findViewById(R.id.attach_viewpager);
        mPointLayout = (LinearLayout) mAttachView.findViewById(R.id.attach_point_layout);
        mViewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // There is nothing to highlight when there are no attachments.
                if (mAttachList == null || mAttachList.size() <= 0) {
                    return;
                }
                // Exactly one dot, the one whose index equals the selected page, gets the selected
                // shape; every other dot is reset to the normal shape.
                int count = mPointLayout.getChildCount();
                for (int i = 0; i < count; i++) {
                    mPointLayout.getChildAt(i).setBackgroundResource(position == i ? R.drawable.indicator_selected_shape : R.drawable.indicator_normal_shape);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        AttachPageAdapter mAdapter = new AttachPageAdapter();
        mViewPage.setAdapter(mAdapter);
        addPointView();
    }

    /**
     * Builds one dot per page, clearing old dots first so repeated calls don't duplicate them.
     */
    private void addPointView() {
        mPointLayout.removeAllViews();
        int pageSize = 8;
        // Rounds up: with 20 files, 20 / 8 = 2 and 16 < 20, so pageCount becomes 3; with 16 files
        // it stays 2.
        int pageCount = mAttachList.size() / pageSize;
        if (mAttachList.size() > pageCount * pageSize) {
            pageCount += 1;
        }
        for (int i = 0; i < pageCount; i++) {
            View pointView = new View(mContext);
            pointView.setBackgroundResource(R.drawable.indicator_normal_shape);
            // Each dot is 20dp square, rounded to the nearest pixel.
            LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams((int) (UIUtils.dp2px(mContext, 20) + 0.5f),
                    (int) (UIUtils.dp2px(mContext, 20) + 0.5f));
            // The first dot starts selected to match page 0 and gets no margins; later dots are
            // spaced 12dp to the left and carry a 20dp bottom margin.
            if (i != 0) {
                mParams.leftMargin = (int) UIUtils.dp2px(mContext, 12);
                mParams.bottomMargin = (int) UIUtils.dp2px(mContext, 20);
            } else {
                pointView.setBackgroundResource(R.drawable.indicator_selected_shape);
            }
            mPointLayout.addView(pointView, mParams);
        }
    }

    /**
     * Each page is a freshly inflated grid, and the page view itself is the key object, which is
     * why isViewFromObject compares by identity and destroyItem removes it from the container.
     */
    private class AttachPageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Uses the same rounded-up count as addPointView, so dots and pages stay equal in
            // number.
            int pageSize = 8;
            int pageCount = mAttachList.size() / pageSize;
            if (mAttachList.size() > pageCount * pageSize) {
                pageCount += 1;
            }
            return pageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout mLinearLayout = (LinearLayout) mInflater.inflate(R.layout.attach_viewgroup, null);
            RecyclerView mRecycleview = (RecyclerView) mLinearLayout.findViewById(R.id.attach_recycler_view);
            // Four columns, so a full page of eight shows two rows.
            mRecycleview.setLayoutManager(new GridLayoutManager(mContext, 4));
            int pageCount = getCount();
            if (pageCount > 0) {
                ArrayList<String> arrayList = new ArrayList<>();
                // NOTE: 不是最后一页,
                if (position < pageCount - 1) {
                    for (int i = position * 8; i < position * 8 + 8; i++) {
                        arrayList.add(mAttachList.get(i));
                    }
                } else if (position == pageCount - 1) {
                    //NOTE: 是最后一页,
                    for (int i = position * 8; i < mAttachList.size(); i++) {
                        arrayList.add(mAttachList.get(i));
                    }
                }
                AttachRecyclerAdapter attachRecyclerAdapter = new AttachRecyclerAdapter(arrayList);
                mRecycleview.setAdapter(attachRecyclerAdapter);
                // Adds 20dp above and below each cell and 10dp to its left, except cells in the
                // first column (positions 0 and 4), which get no left gap so the grid lines up
                // with the page edge.
                mRecycleview.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        outRect.left = (int) UIUtils.dp2px(mContext, 10f);
                        outRect.bottom = (int) UIUtils.dp2px(mContext, 20f);
                        outRect.top = (int) UIUtils.dp2px(mContext, 20f);
                        int pos = parent.getChildLayoutPosition(view);
                        if (pos % 4 == 0) {
                            outRect.left = 0;
                        }
                    }
                });
                // The page is attached only when there is at least one page; the same layout
                // object is returned as the key either way.
                container.addView(mLinearLayout);
            }
            return mLinearLayout;
        }

    }

    /**
     * Binds one page's slice of paths to image cells; the list is the slice built in
     * instantiateItem, not the full mAttachList.
     */
    private class AttachRecyclerAdapter extends RecyclerView.Adapter {

        private List<String> list;

        public AttachRecyclerAdapter(List list) {
            this.list = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
            View view = mInflater.inflate(R.layout.attach_item, parent, false);
            return new AttachHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Positions beyond the slice are ignored instead of throwing.
            if (holder instanceof AttachHolder && position < list.size()) {
                String path = list.get(position);
                VPaiPicasso.localPicasso(mContext).load("file://" + path).resize((int) UIUtils.dp2px(mContext, 50), (int) UIUtils.dp2px(mContext, 50))
                        .centerCrop().into(((AttachHolder) holder).iv);
            }
        }

        @Override
        public int getItemCount() {
            return list != null ? list.size() : 0;
        }

        private class AttachHolder extends RecyclerView.ViewHolder {
            ImageView iv;

            public AttachHolder(View itemView) {
                super(itemView);
                iv = (ImageView) itemView.findViewById(R.id.attach_iv_item);
                // The click listener is set once per holder, so it looks up the holder's current
                // adapter position at tap time rather than the position bound earlier.
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.select(list.get(getAdapterPosition()));
                        }
                    }
                });
            }
        }
    }

    /**
     * Callback for a tapped attachment; path is the absolute file path.
     */
    public interface OnAttachItemSelectListener {
        void select(String path);
    }

    public void setOnAttachItemSelectListener(OnAttachItemSelectListener listener) {
        this.mListener = listener;
    }
}
