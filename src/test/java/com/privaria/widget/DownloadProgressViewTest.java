/*
 * Tests DownloadProgressView's show and hide cycle. While the view has never been shown, hiding
 * returns false and does nothing. After initStranslateAnimation and show, hiding returns true,
 * finishes its animation within one simulated second, calls the listener once and leaves the view
 * not visible. Showing again resets the progress to 0.
 */
package com.privaria.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadProgressViewTest {

    @Test
    public void hideFliesToTheTargetOnlyWhenShownAndReportsTheEnd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadProgressView view = new DownloadProgressView(activity);
        activity.setContentView(view);
        // An array, so the anonymous listener can change the count.
        final int[] ended = new int[1];
        DownloadProgressView.MyAnimationListener listener = new DownloadProgressView.MyAnimationListener() {
            @Override
            public void onAnimationEnd() {
                ended[0]++;
            }
        };

        // Not shown yet, so hide returns false; the count reaching only 1 later shows the listener
        // was not called here.
        assertFalse(view.hidePopupWindow(listener));

        view.initStranslateAnimation(100, 900);
        view.showPopupWindow(null);
        view.setProgress(70);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(70, view.getProgress());

        assertTrue(view.hidePopupWindow(listener));
        // One second of main-looper time lets the hide animation finish and fire its end callback.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(1, ended[0]);
        assertTrue(view.getVisibility() != View.VISIBLE);

        // A second show starts again from progress 0, not the earlier 70.
        view.showPopupWindow(null);
        assertEquals(0, view.getProgress());
    }
}
