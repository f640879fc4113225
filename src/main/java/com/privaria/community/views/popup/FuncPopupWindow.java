/*
 * A popup menu of viewer actions whose item clicks go to one FuncItemListener. The caller builds
 * it with initItems (or setupMenu then setupLayout), adjusts item visibility and text, and sets
 * the listener. The community flag given at construction decides whether report, download and
 * delete appear, and the 3D item starts hidden until showVr180Item.
 */
package com.privaria.community.views.popup;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvevan.vpai.R;

/**
 * The viewers' "more" menu: screenshot, pano/3D switch, 3D conversion, and for community posts
 * report, download and delete.
 */
public class FuncPopupWindow extends PopupWindow implements View.OnClickListener {

    public interface FuncItemListener {
        void cutFunc();

        void vr180();

        void transferFun();

        void reportFun();

        void downloadFun();

        void deleteFun();
    }

    private final Activity activity;
    /** Whether the menu is for a community post (report, download, delete shown). */
    private final boolean community;
    private View content;
    private TextView cutItem;
    private TextView vr180Item;
    private TextView transferItem;
    private TextView reportItem;
    private TextView downloadItem;
    private TextView deleteItem;
    private FuncItemListener listener;

    public FuncPopupWindow(Activity activity, boolean community) {
        super(activity);
        this.activity = activity;
        this.community = community;
    }

    /** Builds both the items and the window. */
    public void initItems() {
        // Order matters: setupLayout installs the view that setupMenu inflates, and would set a
        // null content view if run first.
        setupMenu();
        setupLayout();
    }

    public void setupMenu() {
        content = LayoutInflater.from(activity).inflate(R.layout.popup_func_menu, null);
        cutItem = (TextView) content.findViewById(R.id.func_cut);
        vr180Item = (TextView) content.findViewById(R.id.func_vr180);
        transferItem = (TextView) content.findViewById(R.id.func_transfer);
        reportItem = (TextView) content.findViewById(R.id.func_report);
        downloadItem = (TextView) content.findViewById(R.id.func_download);
        deleteItem = (TextView) content.findViewById(R.id.func_delete);
        // All six items share this window as click listener; onClick tells them apart by view id.
        for (View v : new View[]{cutItem, vr180Item, transferItem, reportItem, downloadItem, deleteItem}) {
            v.setOnClickListener(this);
        }
        // The 3D item stays hidden until showVr180Item, whatever the community flag.
        vr180Item.setVisibility(View.GONE);
        // For example, community false hides report, download and delete, leaving cut and
        // transfer.
        int communityVisibility = community ? View.VISIBLE : View.GONE;
        reportItem.setVisibility(communityVisibility);
        downloadItem.setVisibility(communityVisibility);
        deleteItem.setVisibility(communityVisibility);
    }

    public void setupLayout() {
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // With a background set, focusable and outside-touchable, a touch outside the popup or the
        // back key dismisses it.
        setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.popup_bg)));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void setFuncItemListener(FuncItemListener listener) {
        this.listener = listener;
    }

    /**
     * This and the accessors below use the views setupMenu creates, so setupMenu must have run
     * first.
     */
    public void setVr180Text(String text) {
        vr180Item.setText(text);
    }

    public String getVr180Text() {
        return vr180Item.getText().toString();
    }

    public void showVr180Item() {
        vr180Item.setVisibility(View.VISIBLE);
    }

    public void hideTransferItem() {
        transferItem.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Clicks before a listener is set are ignored; the popup itself is not dismissed here.
        if (listener == null) {
            return;
        }
        // Each id maps to one listener method; any other id does nothing.
        int id = v.getId();
        if (id == R.id.func_cut) {
            listener.cutFunc();
        } else if (id == R.id.func_vr180) {
            listener.vr180();
        } else if (id == R.id.func_transfer) {
            listener.transferFun();
        } else if (id == R.id.func_report) {
            listener.reportFun();
        } else if (id == R.id.func_download) {
            listener.downloadFun();
        } else if (id == R.id.func_delete) {
            listener.deleteFun();
        }
    }
}
