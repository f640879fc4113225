/*
 * Exercises ConnectViewPager in a bare Activity. On page 1 the WiFi connect and cancel buttons
 * swap visibility through showConnectContent and report their view ids to one listener in click
 * order. The first page saved with saveFirstPage is read back by a pager created afterwards.
 */
package com.privaria.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.pelvevan.vpai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectViewPagerTest {

    @Test
    public void wifiPageOffersCancelWhileSearchingAndRemembersTheCameraKind() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectViewPager pager = new ConnectViewPager(activity);
        activity.setContentView(pager);
        final List<Integer> clicked = new ArrayList<Integer>();
        pager.setOnClickWifiButtonListener(new ConnectViewPager.OnClickWifiButtonListener() {
            @Override
            public void onClick(int id) {
                clicked.add(id);
            }
        });
        // Moving to page 1 and idling the looper lets the pager build that page, so its buttons
        // can be found.
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        View connect = pager.findViewById(R.id.btn_connect_wifi);
        View cancel = pager.findViewById(R.id.btn_cancel_wifi);

        // With (true, false) cancel shows and connect is gone.
        pager.showConnectContent(true, false);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals(View.GONE, connect.getVisibility());
        // Clicks are recorded in order, so cancel lands at index 0.
        cancel.performClick();

        // With (true, true) cancel is hidden; connect is clicked next and lands at index 1.
        pager.showConnectContent(true, true);
        assertEquals(View.GONE, cancel.getVisibility());
        connect.performClick();
        assertEquals(2, clicked.size());
        assertEquals(R.id.btn_cancel_wifi, (int) clicked.get(0));
        assertEquals(R.id.btn_connect_wifi, (int) clicked.get(1));

        // Before anything is saved the first page reads 1.
        assertEquals(1, pager.getFirstPage());
        pager.saveFirstPage(0);
        // A new pager on the same activity reads 0, so the saved value outlives the instance it
        // was saved through.
        assertEquals(0, new ConnectViewPager(activity).getFirstPage());
    }
}
