package com.privaria.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvevan.standin.StandInCamera;
import com.pelvevan.vpai.MainActivity;
import com.pelvevan.vpai.R;
import com.pelvevan.vpai.StartApp;
import com.privaria.Config;
import com.privaria.camera.RemoteCameraConnectManager;
import com.privaria.device.VPaiDevice;
import com.privaria.standin.StandInServers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Camera firmware upgrade: the app started on MainActivity finds the stand-in WiFi camera (version
 * StandInCamera.VERSION), asks the stand-in firmware server over HTTPS, downloads the file, offers
 * the upgrade and sends it through UpgradeDeviceActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    /**
     * A fresh folder per test for the camera's files, removed by JUnit afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Created and started in setUp, stopped in tearDown.
     */
    private StandInCamera camera;
    /**
     * Set by each test; stays null if a test fails before launching, which tearDown checks.
     */
    private ActivityController<MainActivity> main;

    @AfterClass
    public static void stopServers() {
        // Pairs with the start in setUp: the servers are stopped once, after the last test.
        StandInServers.stop();
    }

    @Before
    public void setUp() throws Exception {
        // once for the class (443 is free again only a moment after a stop), in the test's own
        // environment (its TLS provider)
        StandInServers.start();
        // Set before the camera and the app start, so VPaiDevice reads this address.
        System.setProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY, "127.0.0.2");
        // The camera listens on the same loopback address the property names.
        camera = new StandInCamera(tmp.newFolder("camera"), "127.0.0.2");
        camera.start();

        Context context = RuntimeEnvironment.getApplication();
        // room for the download, MainActivity in front (StartApp.launch puts the phone on WiFi)
        for (String dir : new String[] {Environment.getExternalStorageDirectory().getPath(),
                Config.storageRootDirectory, Config.updateDirectory}) {
            // registerStats(path, blockCount, freeBlocks, availableBlocks) with 1000000 for each,
            // so space checks on these three folders find room.
            ShadowStatFs.registerStats(dir, 1000000, 1000000, 1000000);
        }
        // Files left by an earlier test would break this test's cleanup check or the empty-folder
        // check in currentCameraGetsNoOffer; listFiles is null when the folder does not exist.
        File[] left = new File(Config.updateDirectory).listFiles(); // Config's folders are static
        for (int i = 0; left != null && i < left.length; i++) {
            left[i].delete();
        }
        // The shadow ActivityManager reports MainActivity as the top task, for code that asks
        // which activity is in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, MainActivity.class);
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    @After
    public void tearDown() {
        // The camera stops and StartApp resets even if destroying the activity throws.
        try {
            if (main != null) {
                main.pause().stop().destroy();
            }
        } finally {
            camera.stop();
            StartApp.reset();
        }
    }

    @Test
    public void oldCameraIsOfferedTheDownloadedFirmwareAndGetsEveryByte() throws Exception {
        // Offers VERSION + 100 for the camera's module; served is the file the server will send.
        File served = StandInServers.firmware().add(StandInCamera.MODULE, StandInCamera.VERSION + 100,
                "Stand-in firmware: steadier WiFi.");
        // an earlier download for this camera's version is cleaned up
        File older = new File(Config.updateDirectory,
                StandInCamera.MODULE + "-" + StandInCamera.VERSION + "-" + (StandInCamera.VERSION + 50) + ".zip");
        // Three arbitrary bytes; only the name matters, since the test checks that the file is
        // gone.
        Files.write(older.toPath(), new byte[] {1, 2, 3});

        // After launch the test only waits: finding the camera, checking for firmware and
        // downloading happen without further calls from it.
        main = StartApp.launch();
        // The offer shows only once the download is done, so the file can be compared right after.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return upgradeOffer() != null;
            }
        });
        // Named module-from-to.zip: with VERSION v the file is MODULE-v-(v+100).zip.
        File downloaded = new File(Config.updateDirectory, StandInCamera.MODULE + "-" + StandInCamera.VERSION
                + "-" + (StandInCamera.VERSION + 100) + ".zip");
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(downloaded.toPath()));
        assertFalse(older.exists());

        AlertDialog offer = upgradeOffer();
        // The positive button accepts the upgrade.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
        // Takes the recorded intent, since Robolectric records started activities without
        // launching them.
        Intent intent = startedUpgrade();
        assertNotNull(intent);

        // The test builds the upgrade activity itself from the captured intent.
        final UpgradeDeviceActivity upgrade = Robolectric.buildActivity(UpgradeDeviceActivity.class, intent)
                .setup().get();
        final ProgressBar bar = (ProgressBar) upgrade.findViewById(R.id.upgrade_progressbar);
        // Progress reaching 100 marks the end of the transfer to the camera.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bar.getProgress() == 100;
            }
        });
        assertFalse(upgrade.isFinishing()); // a failed upgrade closes at once, a good one after the reboot wait
        // What the camera received must equal the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(served.toPath()), camera.getFirmware());
        // The note shows the reboot message after a good transfer.
        assertEquals(upgrade.getString(R.string.msg_update_reboot),
                ((TextView) upgrade.findViewById(R.id.idnote)).getText().toString());
    }

    @Test
    public void currentCameraGetsNoOffer() throws Exception {
        // The server offers exactly the version the camera already has.
        StandInServers.firmware().add(StandInCamera.MODULE, StandInCamera.VERSION, "Already installed.");

        main = StartApp.launch();
        // Waits until a current device exists with ctrlStatus 2 before giving the check its time.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                VPaiDevice device = RemoteCameraConnectManager.curDevice();
                return device != null && device.ctrlStatus == 2;
            }
        });
        // the check runs 2 s after the connection; give it and an answer time
        for (int i = 0; i < 40; i++) {
            // 40 rounds of 100 ms simulated and 50 ms real: 4 s on the looper clock and about 2 s
            // of wall time for the server's answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // No offer, no started upgrade, an empty update folder, and the device still current.
        assertNull(upgradeOffer());
        assertNull(startedUpgrade());
        File[] files = new File(Config.updateDirectory).listFiles();
        assertTrue(files == null || files.length == 0);
        assertNotNull(RemoteCameraConnectManager.curDevice());
    }

    /** The started UpgradeDeviceActivity's intent, or null. */
    private static Intent startedUpgrade() {
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so other started activities are
        // consumed on the way and a later call will not see this upgrade intent again.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !UpgradeDeviceActivity.class.getName().equals(intent.getComponent().getClassName())));
        return intent;
    }

    /** The upgrade dialog on screen, or null. */
    private static AlertDialog upgradeOffer() {
        // Matches by title, so another AlertDialog showing at the same time is ignored; dismissed
        // dialogs do not count.
        String title = RuntimeEnvironment.getApplication().getString(R.string.msg_update_dlg_title);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Runs the main looper (its clock too) while the sockets and worker threads go on in real time. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 30 s wall-clock limit, after which the test fails.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each round moves the main looper 100 ms of simulated time, running due and delayed
            // tasks, then sleeps 20 ms so sockets and worker threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
