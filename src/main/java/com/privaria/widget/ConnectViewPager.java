package com.privaria.widget;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvevan.vpai.R;

/**
 * The camera page's "no camera" content: page 0 tells how to connect a USB camera, page 1 a WiFi
 * camera. The page of the last connected kind is remembered (saveFirstPage) and opened next time.
 */
public class ConnectViewPager extends ViewPager {

    public interface OnClickWifiButtonListener {
        /** id is R.id.btn_connect_wifi or R.id.btn_cancel_wifi. */
        void onClick(int id);
    }

    private static final String KEY_FIRST_PAGE = "connect_first_page";

    private final View[] mPages = new View[2];
    private final View mConnectButton;
    private final View mCancelButton;
    private final View mSearching;
    private final TextView mWifiHint;
    private OnClickWifiButtonListener mWifiButtonListener;

    public ConnectViewPager(Context context) {
        this(context, null);
    }

    public ConnectViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        mPages[0] = inflater.inflate(R.layout.widget_connect_usb, this, false);
        mPages[1] = inflater.inflate(R.layout.widget_connect_wifi, this, false);
        mConnectButton = mPages[1].findViewById(R.id.btn_connect_wifi);
        mCancelButton = mPages[1].findViewById(R.id.btn_cancel_wifi);
        mSearching = mPages[1].findViewById(R.id.widget_connect_searching);
        mWifiHint = (TextView) mPages[1].findViewById(R.id.widget_connect_wifi_hint);
        View.OnClickListener forward = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWifiButtonListener != null) {
                    mWifiButtonListener.onClick(v.getId());
                }
            }
        };
        mConnectButton.setOnClickListener(forward);
        mCancelButton.setOnClickListener(forward);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mPages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(mPages[position]);
                return mPages[position];
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }

    public void setOnClickWifiButtonListener(OnClickWifiButtonListener listener) {
        mWifiButtonListener = listener;
    }

    public void saveFirstPage(int page) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putInt(KEY_FIRST_PAGE, page).apply();
    }

    /** The page saved last; the WiFi page until a camera has connected. */
    public int getFirstPage() {
        return PreferenceManager.getDefaultSharedPreferences(getContext())
                .getInt(KEY_FIRST_PAGE, 1);
    }

    /**
     * On a WiFi network the user has not given up on, the WiFi page shows the search for the
     * camera with a cancel button; otherwise it asks to join the camera's WiFi.
     */
    public void showConnectContent(boolean wifiConnected, boolean cancelled) {
        boolean searching = wifiConnected && !cancelled;
        mSearching.setVisibility(searching ? VISIBLE : GONE);
        mCancelButton.setVisibility(searching ? VISIBLE : GONE);
        mConnectButton.setVisibility(searching ? GONE : VISIBLE);
        mWifiHint.setText(searching ? R.string.widget_connect_searching : R.string.widget_connect_wifi_hint);
    }
}
