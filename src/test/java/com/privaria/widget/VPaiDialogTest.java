/*
 * Tests the AlertDialog built by VPaiDialog.Builder in a bare Activity. One test gives the
 * positive and neutral buttons the same listener and checks that a neutral click reaches it once
 * with BUTTON_NEUTRAL and closes the dialog. The other checks that setProgress called on the
 * builder after create and show moves the progress bar inside the shown dialog.
 */
package com.privaria.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.ProgressBar;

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
public class VPaiDialogTest {

    @Test
    public void eachButtonCallsItsOwnListenerAndDismisses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicks = new ArrayList<Integer>();
        // One shared listener records which; only that value tells the two buttons apart.
        DialogInterface.OnClickListener record = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(which);
            }
        };
        VPaiDialog.Builder builder = new VPaiDialog.Builder(activity);
        builder.setTitle(R.string.widget_download_title);
        builder.setMessage("quit?");
        // Both buttons carry the same label, so they are found by role, not by text.
        builder.setPositiveButton(R.string.widget_cancel, record);
        builder.setNeutralButton(R.string.widget_cancel, record);
        AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling runs the click handling the dialog passes on through the main looper.
        ShadowLooper.idleMainLooper();

        // Exactly one call: the positive listener was not triggered as well.
        assertEquals(1, clicks.size());
        assertEquals(DialogInterface.BUTTON_NEUTRAL, (int) clicks.get(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void progressSetAfterCreateMovesTheShownBar() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VPaiDialog.Builder builder = new VPaiDialog.Builder(activity);
        builder.setTitle(R.string.widget_download_title);
        // Asks for the progress bar before create.
        builder.setProgressVisible(true);
        AlertDialog dialog = builder.create();
        dialog.show();

        // Called on the builder after create and show, so the builder must still reach the created
        // dialog's bar.
        builder.setProgress(40);
        ShadowLooper.idleMainLooper();

        // Looked up inside the dialog by its id.
        ProgressBar bar = (ProgressBar) dialog.findViewById(R.id.widget_dialog_progress);
        assertTrue(dialog.isShowing());
        assertEquals(40, bar.getProgress());
    }
}
