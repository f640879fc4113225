/*
 * Drives the About screen under Robolectric against the StandInServers backends. It checks the
 * phone-model and app-version labels, then clicks the update check twice: once with no newer
 * release registered, and once after registering one. Each time it waits for the toast or dialog
 * that the answer produces. setUp starts the servers, initialises Config and puts a VPaiToast into
 * VPaiApplication's static field before any activity is built; tearDown stops the servers.
 */
package com.privaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import com.pelvevan.vpai.R;
import com.privaria.widget.VPaiToast;
import com.privaria.standin.StandInServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AboutActivityTest {

    @Before
    public void setUp() throws Exception {
        // The servers, Config and the static toast are all set before the activity is built,
        // because building it is the first thing each test does.
        StandInServers.start();
        com.privaria.Config.init(RuntimeEnvironment.getApplication());
        VPaiApplication.toast = new VPaiToast(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        StandInServers.stop();
    }

    @Test
    public void aboutShowsModelAndVersionAndTheUpdateCheckOffersTheServersVersion() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Phone model: " + Build.MODEL,
                ((TextView) about.findViewById(R.id.phone_model)).getText().toString());
        assertEquals("App version: 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());

        about.findViewById(R.id.upgrade_check_view).performClick();
        // The reply arrives asynchronously, so the loop drains the main looper every 20 ms until
        // the expected toast text shows or 10 s of real time pass. On timeout the assertion below
        // fails with the wrong text.
        long end = System.currentTimeMillis() + 10000;
        while (!"You have the latest version.".equals(ShadowToast.getTextOfLatestToast())
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("You have the latest version.", ShadowToast.getTextOfLatestToast());

        // Registering version code 2, named 1.1, for the app's package makes the server's release
        // newer than the installed 1.0. The same click then produces a dialog titled with the new
        // version, with the release notes as its message.
        StandInServers.appUpgrade().add("com.pelvevan.vpai", 2, "1.1", "Stand-in app 1.1: quicker camera connection.");
        about.findViewById(R.id.upgrade_check_view).performClick();
        end = System.currentTimeMillis() + 10000;
        // Same polling as above, ended by the first AlertDialog instead of a toast text.
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Version 1.1 is available", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Stand-in app 1.1"));
    }
}
