/*
 * A popup that lists share targets, all of which report to the single click listener the caller
 * passes in. Callers show or hide targets through showShareItem, by bit mask or by ShareItem.
 * FeatureFlags.weixinEnabled and vpaiCloudEnabled are checked both in the constructor and on every
 * request to show a target, so a disabled target stays hidden whatever is asked, while hiding
 * works regardless of the flags.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.pelvevan.vpai.R;
import com.privaria.FeatureFlags;

public class SharePopupWindow extends PopupWindow {

    private View mShareView;
    private View mFacebookView;
    private View mYouTubeView;
    private View mVpaiCloudView;
    private View mOthersView;
    private View mWeixinView;

    /**
     * Each target has its own bit, and ALL is the OR of all five, so masks can be combined:
     * FACEBOOK | YOUTUBE is 0x03 and changes both views in one call.
     */
    public static final int FACEBOOK = 0x01;
    public static final int YOUTUBE = 0x02;
    public static final int VPAICLOUD = 0x04;
    public static final int OTHERS = 0x08;
    public static final int WEIXIN = 0x10;
    public static final int ALL = 0x1F;

    public SharePopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mShareView = inflater.inflate(R.layout.share_window, null);

        // 设置SharePopupWindow的View
        this.setContentView(mShareView);
        // 设置SharePopupWindow弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置SharePopupWindow弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置SharePopupWindow弹出窗体可点击
        this.setFocusable(true);
        // 设置SharePopupWindow弹出窗体动画效果
        this.setAnimationStyle(R.style.PopupAnimation_up);
        // 实例化一个ColorDrawable
        ColorDrawable dw = new ColorDrawable(context.getResources().getColor(R.color.popup_bg));
        // 设置SharePopupWindow弹出窗体的背景
        this.setBackgroundDrawable(dw);

        // Every target gets the same listener, which is passed the clicked view, so the caller
        // tells the targets apart by their view ids.
        mFacebookView = (View) mShareView.findViewById(R.id.share_to_facebook);
        mFacebookView.setOnClickListener(itemsOnClick);
        mYouTubeView = (View) mShareView.findViewById(R.id.share_to_youtube);
        mYouTubeView.setOnClickListener(itemsOnClick);
        mVpaiCloudView = (View) mShareView.findViewById(R.id.share_to_vpaicloud);
        mVpaiCloudView.setOnClickListener(itemsOnClick);
        mOthersView = (View) mShareView.findViewById(R.id.share_to_others);
        mOthersView.setOnClickListener(itemsOnClick);
        mWeixinView = (View) mShareView.findViewById(R.id.share_to_weixin);
        mWeixinView.setOnClickListener(itemsOnClick);

        // Disabled targets are hidden from the start; showShareItem checks the same flags again
        // before showing them.
        if (!FeatureFlags.weixinEnabled) {
            mWeixinView.setVisibility(View.GONE);
        }
        if (!FeatureFlags.vpaiCloudEnabled) {
            mVpaiCloudView.setVisibility(View.GONE);
        }
    }

    /**
     * Each bit is tested on its own, so one call can change several views, and bits above 0x1F are
     * ignored. With 0x1F, the ALL block runs and the five single-bit blocks then apply the same
     * settings again. E.g. 0x05 with is_visible true shows Facebook and, if enabled, the cloud
     * target, and leaves the rest as they were.
     */
    public void showShareItem(int which, boolean is_visible) {
        if ((which & 0x1F) == 0x1F) {
            if (is_visible) {
                mFacebookView.setVisibility(View.VISIBLE);
                mYouTubeView.setVisibility(View.VISIBLE);
                if (FeatureFlags.weixinEnabled) {
                    mWeixinView.setVisibility(View.VISIBLE);
                }
                if (FeatureFlags.vpaiCloudEnabled) {
                    mVpaiCloudView.setVisibility(View.VISIBLE);
                }
                mOthersView.setVisibility(View.VISIBLE);
            } else {
                mFacebookView.setVisibility(View.GONE);
                mYouTubeView.setVisibility(View.GONE);
                mWeixinView.setVisibility(View.GONE);
                mVpaiCloudView.setVisibility(View.GONE);
                mOthersView.setVisibility(View.GONE);
            }
        }

        if ((which & 0x01) == 0x1) {
            if (is_visible) {
                mFacebookView.setVisibility(View.VISIBLE);
            } else {
                mFacebookView.setVisibility(View.GONE);
            }
        }

        if ((which & 0x02) == 0x2) {
            if (is_visible) {
                mYouTubeView.setVisibility(View.VISIBLE);
            } else {
                mYouTubeView.setVisibility(View.GONE);
            }
        }

        if ((which & 0x04) == 0x4) {
            if (is_visible && FeatureFlags.vpaiCloudEnabled) {
                mVpaiCloudView.setVisibility(View.VISIBLE);
            } else {
                mVpaiCloudView.setVisibility(View.GONE);
            }
        }

        if ((which & 0x08) == 0x8) {
            if (is_visible) {
                mOthersView.setVisibility(View.VISIBLE);
            } else {
                mOthersView.setVisibility(View.GONE);
            }
        }

        if ((which & 0x10) == 0x10) {
            if (is_visible && FeatureFlags.weixinEnabled) {
                mWeixinView.setVisibility(View.VISIBLE);
            } else {
                mWeixinView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Names one target per call, or ALL, for the second showShareItem.
     */
    public enum ShareItem {
        ALL, FACEBOOK, YOUTUBE, VPAICLOUD, WEIXIN, OTHERS
    }

    /**
     * Same result as the mask version but for a single target at a time, with the same flag checks
     * on showing.
     */
    public void showShareItem(ShareItem item, boolean is_visible) {
        switch (item) {
        case ALL:
            if (is_visible) {
                mFacebookView.setVisibility(View.VISIBLE);
                mYouTubeView.setVisibility(View.VISIBLE);
                if (FeatureFlags.weixinEnabled) {
                    mWeixinView.setVisibility(View.VISIBLE);
                }
                if (FeatureFlags.vpaiCloudEnabled) {
                    mVpaiCloudView.setVisibility(View.VISIBLE);
                }
                mOthersView.setVisibility(View.VISIBLE);
            } else {
                mFacebookView.setVisibility(View.GONE);
                mYouTubeView.setVisibility(View.GONE);
                mWeixinView.setVisibility(View.GONE);
                mVpaiCloudView.setVisibility(View.GONE);
                mOthersView.setVisibility(View.GONE);
            }
            break;

        case FACEBOOK:
            if (is_visible) {
                mFacebookView.setVisibility(View.VISIBLE);
            } else {
                mFacebookView.setVisibility(View.GONE);
            }
            break;

        case YOUTUBE:
            if (is_visible) {
                mYouTubeView.setVisibility(View.VISIBLE);
            } else {
                mYouTubeView.setVisibility(View.GONE);
            }
            break;

        case VPAICLOUD:
            if (is_visible && FeatureFlags.vpaiCloudEnabled) {
                mVpaiCloudView.setVisibility(View.VISIBLE);
            } else {
                mVpaiCloudView.setVisibility(View.GONE);
            }
            break;

        case OTHERS:
            if (is_visible) {
                mOthersView.setVisibility(View.VISIBLE);
            } else {
                mOthersView.setVisibility(View.GONE);
            }
            break;

        case WEIXIN:
            if (is_visible && FeatureFlags.weixinEnabled) {
                mWeixinView.setVisibility(View.VISIBLE);
            } else {
                mWeixinView.setVisibility(View.GONE);
            }
            break;

        default:
            break;
        }
    }
}
