package com.pelvevan.vpai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelvevan.standin.StandInCamera;
import com.privaria.camera.RemoteCameraConnectManager;
import com.privaria.cloud.CloudView;
import com.privaria.device.VPaiDevice;
import com.privaria.gallery.GalleryContainer;
import com.privaria.standin.StandInServers;
import com.privaria.widget.VPaiViewPager;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start (VPaiApplication, MainActivity, VPaiMainView) with the stand-in camera and servers.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Each test gets a fresh folder for the camera's files, and it is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInCamera camera;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        StandInServers.start();
        System.setProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY, "127.0.0.2");
        camera = new StandInCamera(tmp.newFolder("camera"), "127.0.0.2");
        camera.start();
        main = StartApp.launch();
    }

    @After
    public void tearDown() {
        // Null when a test has already destroyed the activity and cleared the controller.
        if (main != null) {
            main.pause().stop().destroy();
        }
        camera.stop();
        StandInServers.stop();
        StartApp.reset();
        System.clearProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY);
    }

    @Test
    public void startsToTheCameraTabAndConnectsTheCamera() throws Exception {
        final MainActivity activity = main.get();
        // Both are needed: the control link is up, and the splash view has gone, leaving the main
        // view.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                VPaiDevice device = RemoteCameraConnectManager.curDevice();
                return device != null && device.isCtrlConnect()
                        && activity.findViewById(R.id.splash_view).getVisibility() != View.VISIBLE;
            }
        });
        assertEquals("127.0.0.2", RemoteCameraConnectManager.curDevice().ipAddr);
        assertTrue(activity.findViewById(R.id.main_view).isShown());
        // Index 1 is the camera tab of the three.
        assertEquals(1, pager().getCurrentItem());
        assertTrue(activity.findViewById(R.id.camera_preview).isSelected());
        assertFalse(activity.findViewById(R.id.my_gallery).isSelected());
        // the community tab is off: three tabs
        assertEquals(null, activity.findViewById(R.id.community));
        // A null lookup shows the community tab was never inflated.
        assertTrue(activity.getActionBar().isShowing());
    }

    @Test
    public void eachTabShowsItsPage() throws Exception {
        StartApp.settle(1000);
        MainActivity activity = main.get();

        activity.findViewById(R.id.cloud).performClick();
        StartApp.settle(500);
        // without the community tab the tabs are gallery 0, camera 1, cloud 2
        assertEquals(2, pager().getCurrentItem());
        assertTrue(hasPage(CloudView.class));
        assertTrue(activity.findViewById(R.id.cloud).isSelected());
        // The action bar's custom view is a TextView that holds the current tab's title.
        assertEquals(activity.getString(R.string.tab_cloud),
                ((TextView) activity.getActionBar().getCustomView()).getText().toString());

        activity.findViewById(R.id.my_gallery).performClick();
        StartApp.settle(500);
        assertEquals(0, pager().getCurrentItem());
        assertTrue(hasPage(GalleryContainer.class));
        // The gallery page puts its own view with gallery_tab into the action bar instead of a
        // plain title.
        assertNotNull(activity.getActionBar().getCustomView().findViewById(R.id.gallery_tab));

        activity.findViewById(R.id.camera_preview).performClick();
        StartApp.settle(500);
        assertEquals(1, pager().getCurrentItem());
        assertTrue(activity.findViewById(R.id.camera_preview).isSelected());
    }

    @Test
    public void backAsksToQuit() throws Exception {
        StartApp.settle(1000);
        main.get().onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // This compares against the literal English text, so it depends on the default locale.
        assertEquals("Quit VPai?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(main.get().isFinishing());

        // The neutral button closes the dialog, and the activity keeps running.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        StartApp.settle(100);
        assertFalse(dialog.isShowing());
        assertFalse(main.get().isFinishing());
    }

    @Test
    public void closedBeforeTheDelayedSetupRunsItNeverRuns() throws Exception {
        MainActivity activity = main.get();
        // The activity is destroyed before any queued main-looper message has run.
        main.pause().stop().destroy();
        main = null;
        // the slide-in (50 ms) and the delayed setup (350 ms later) were still queued
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Being registered would mean the delayed setup ran after destroy.
        assertFalse(EventBus.getDefault().isRegistered(activity));
    }

    @Test
    public void withoutOpenGlEs2OnlyOffersToQuit() throws Exception {
        // The activity is built without StartApp, so the device configuration can be set before
        // setup creates it.
        ActivityController<MainActivity> bare = Robolectric.buildActivity(MainActivity.class);
        ConfigurationInfo gles1 = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x10000 is OpenGL ES
        // 1.0.
        gles1.reqGlEsVersion = 0x10000;
        shadowOf((ActivityManager) bare.get().getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(gles1);
        bare.setup();
        StartApp.settle(500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(bare.get().getString(R.string.opengles_version_dismatch),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Only the dialog is offered, and the main view never appears.
        assertFalse(bare.get().findViewById(R.id.main_view).isShown());
        bare.pause().stop().destroy();
    }

    private VPaiViewPager pager() {
        return (VPaiViewPager) main.get().findViewById(R.id.viewpager);
    }

    private boolean hasPage(Class<?> type) {
        VPaiViewPager pager = pager();
        // The pager's children are the page views currently attached.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The condition is checked first, then the looper is settled 50 ms at a time until it holds or
     * 10 s of wall time have passed.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            StartApp.settle(50);
        }
    }
}
