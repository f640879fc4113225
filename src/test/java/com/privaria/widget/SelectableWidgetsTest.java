/*
 * Checks two selectable widgets in a bare Activity. TabPageView.setTabSelect sets the selected
 * state of the tab and of its text label, in both directions. DisplayModeSwitcher reports a picked
 * mode to its listener, hides itself and makes the view given to setOtherParentView visible again,
 * but only after it was shown; closing it unopened leaves that view as it was.
 */
package com.privaria.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.pelvevan.vpai.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SelectableWidgetsTest {

    @Test
    public void tabSelectionMarksTheTabAndItsLabel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TabPageView camera = new TabPageView(activity);
        TabPageView gallery = new TabPageView(activity);
        // The label is looked up once and checked after both calls.
        View galleryLabel = gallery.findViewById(R.id.widget_tab_text);

        // One tab is deselected while the other is selected, as a pair of tabs is used.
        camera.setTabSelect(false);
        gallery.setTabSelect(true);
        assertFalse(camera.isSelected());
        assertTrue(gallery.isSelected());
        assertTrue(galleryLabel.isSelected());

        // Deselecting clears the label too.
        gallery.setTabSelect(false);
        assertFalse(galleryLabel.isSelected());
    }

    @Test
    public void switcherReportsSlotPlusOneAndGivesBackTheButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayModeSwitcher switcher = new DisplayModeSwitcher(activity);
        View panoramaButton = new View(activity);
        final List<Integer> modes = new ArrayList<Integer>();
        switcher.setOtherParentView(panoramaButton);
        switcher.setOnDisplayModeSwitchListener(new DisplayModeSwitcher.DisplayModeSwitchListener() {
            @Override
            public void onDisplayModeSelected(int mode) {
                modes.add(mode);
            }
        });

        // Closing a switcher that is not open leaves a hidden button hidden (VR180 hides it).
        panoramaButton.setVisibility(View.GONE);
        // closePopup without a prior showSwitcher must not reveal the hidden button.
        switcher.closePopup();
        assertEquals(View.GONE, panoramaButton.getVisibility());

        // INVISIBLE before showing, so VISIBLE afterwards can only come from the switcher.
        panoramaButton.setVisibility(View.INVISIBLE);
        switcher.showSwitcher();
        // Picking the crystal-ball item is what closes the switcher here.
        switcher.findViewById(R.id.widget_mode_crystalball).performClick();

        assertEquals(1, modes.size());
        // That item reports mode 2.
        assertEquals(2, (int) modes.get(0));
        assertEquals(View.GONE, switcher.getVisibility());
        assertEquals(View.VISIBLE, panoramaButton.getVisibility());
        // The picked item stays marked as selected after the switcher closes.
        assertTrue(switcher.findViewById(R.id.widget_mode_crystalball).isSelected());
    }
}
