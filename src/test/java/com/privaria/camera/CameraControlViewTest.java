/*
 * Runs the app's main activity against a StandInCamera in a temporary folder and exercises the
 * camera page: connecting, preview and battery display, dropping and reconnecting, pictures with
 * and without a countdown, video and time-lapse recordings, and the recent and settings buttons.
 * setUp starts the camera, launches the app and waits until the page's static current device is
 * connected. tearDown destroys the activity, stops the camera and resets StartApp for the next
 * test. Steps click a view and then poll with waitFor, because camera replies and files arrive
 * asynchronously. Looper time is advanced by hand where the app schedules delayed work.
 */
package com.privaria.camera;

import static com.privaria.camera.CameraTestSupport.connectedPage;
import static com.privaria.camera.CameraTestSupport.filesEndingWith;
import static com.privaria.camera.CameraTestSupport.findView;
import static com.privaria.camera.CameraTestSupport.launchApp;
import static com.privaria.camera.CameraTestSupport.startCamera;
import static com.privaria.camera.CameraTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.pelvevan.standin.StandInCamera;
import com.pelvevan.vpai.MainActivity;
import com.pelvevan.vpai.R;
import com.pelvevan.vpai.StartApp;
import com.privaria.Config;
import com.privaria.device.VPaiDevice;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.PhotoActivity;
import com.privaria.gallery.VideoActivity;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The camera page of the running app against the stand-in WiFi camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlViewTest {
    /**
     * Gives each test a fresh folder for the camera's files, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInCamera camera;
    private ActivityController<MainActivity> app;
    private CameraControlView page;

    @Before
    public void setUp() throws Exception {
        camera = startCamera(tmp.newFolder("camera"));
        app = launchApp();
        page = connectedPage(app.get());
    }

    /**
     * app is still null if setUp failed before launchApp returned, hence the check. StartApp.reset
     * runs last, after both the activity and the camera are gone.
     */
    @After
    public void tearDown() {
        if (app != null) {
            app.pause().stop().destroy();
        }
        CameraTestSupport.stopCamera(camera);
        StartApp.reset();
    }

    @Test
    public void connectsAndShowsPreviewAndBattery() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.view_preview).getVisibility() == View.VISIBLE
                        && page.findViewById(R.id.battery).getVisibility() == View.VISIBLE;
            }
        });
        // The device info comes from the camera, so a module equal to StandInCamera.MODULE shows
        // the page really read it from this camera.
        assertNotNull(CameraControlView.mCurVPaiDevice.mDeviceInfo);
        assertEquals(StandInCamera.MODULE, CameraControlView.mCurVPaiDevice.mDeviceInfo.module);
        // the camera page reaches VR180 through its vr180 switch only
        assertEquals(View.GONE, page.findViewById(R.id.displaymode_vr180).getVisibility());
    }

    @Test
    public void pageShowsTheDropAndTakesTheCameraBackWhenItReconnects() throws Exception {
        // The views and the device are captured before the drop, because the static mCurVPaiDevice
        // becomes null once the camera disconnects.
        final View preview = page.findViewById(R.id.view_preview);
        final View album = findView(app.get(), R.id.actionbar_camera_sd_album);
        final VPaiDevice device = CameraControlView.mCurVPaiDevice;
        camera.stop();
        waitFor(() -> CameraControlView.mCurVPaiDevice == null && !device.isMediaConnect());
        // Lets 300 ms more pass so the page can hide its views after the disconnect is noticed.
        StartApp.settle(300);
        assertTrue(preview.getVisibility() != View.VISIBLE && album.getVisibility() != View.VISIBLE);
        // The new StandInCamera takes over the same folder, so the camera's files are still there.
        camera = startCamera(camera.getFolder());
        // RemoteCameraConnectManager connects again 10 s after the drop
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> preview.getVisibility() == View.VISIBLE && album.getVisibility() == View.VISIBLE
                && page.findViewById(R.id.battery).getVisibility() == View.VISIBLE);
    }

    @Test
    public void takePictureWithoutCountdownDownloadsTheFileAndDeletesItOnTheCamera() throws Exception {
        // a camera without an SD card hands each picture over: the phone downloads it, then deletes it there
        camera.setSdCard(false);
        // Config.cameraDirectory is shared across tests, so the count is taken before and compared
        // after instead of expecting an empty folder.
        final File phoneDir = new File(Config.cameraDirectory);
        final int before = filesEndingWith(phoneDir, ".jpg").length;
        // In mode 2 the shutter produces a .jpg, as this test's checks show.
        page.setCameraMode(2);
        page.findViewById(R.id.btn_record).performClick();
        // Both conditions must hold: the picture reached the phone, and the camera's copy is gone.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return filesEndingWith(phoneDir, ".jpg").length == before + 1
                        && filesEndingWith(camera.getFolder(), ".jpg").length == 0;
            }
        });
    }

    @Test
    public void countdownFiresTheCaptureAfterItsDelay() throws Exception {
        camera.setSdCard(false);
        final File phoneDir = new File(Config.cameraDirectory);
        final int before = filesEndingWith(phoneDir, ".jpg").length;
        page.setCameraMode(2);
        // The countdown menu is a popup window; its 5-second entry sets the delay before the
        // shutter is pressed.
        findView(app.get(), R.id.actionbar_countdown).performClick();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_menu_contdown_5).performClick();
        // pressed is read from the uptime clock that idleFor advances, so the elapsed checks below
        // measure looper time, not wall time.
        long pressed = SystemClock.uptimeMillis();
        page.findViewById(R.id.btn_record).performClick();
        // the digits 5..1 run on the looper's clock (about 4.9 s); no picture is asked for before
        while (SystemClock.uptimeMillis() - pressed < 3500) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The half-second real pause lets any capture request already sent reach the camera, so
        // both zero counts at 3.5 s really mean none was made.
        Thread.sleep(500);
        assertEquals(0, filesEndingWith(camera.getFolder(), ".jpg").length);
        assertEquals(before, filesEndingWith(phoneDir, ".jpg").length);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return filesEndingWith(phoneDir, ".jpg").length == before + 1;
            }
        });
        // The capture completed only after at least the countdown's span of looper time had gone
        // by.
        assertTrue(SystemClock.uptimeMillis() - pressed >= 4900);
    }

    @Test
    public void recentButtonOpensTheLastPictureTakenInThePhotoViewer() throws Exception {
        // without an SD card (seen at the next device info poll) the picture is kept on the phone
        camera.setSdCard(false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !page.checkHasSDCard();
            }
        });
        final File phoneDir = new File(Config.cameraDirectory);
        final int before = filesEndingWith(phoneDir, ".jpg").length;
        page.setCameraMode(2);
        page.findViewById(R.id.btn_record).performClick();
        // Waiting also for the shutter to be enabled again makes sure the whole capture cycle has
        // ended, not just the file write.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return filesEndingWith(phoneDir, ".jpg").length == before + 1
                        && page.findViewById(R.id.btn_record).isEnabled();
            }
        });
        StartApp.settle(1000);
        // the newest picture (its name holds the time it was taken)
        File last = null;
        for (File f : filesEndingWith(phoneDir, ".jpg")) {
            if (last == null || f.getName().compareTo(last.getName()) > 0) {
                last = f;
            }
        }
        assertTrue(page.findViewById(R.id.btn_recent).isClickable());
        // the page learns its newest file from a rescan that ends on the main looper
        final Intent[] opened = new Intent[1];
        // The click is repeated on each poll because clicks before the rescan lands start nothing.
        // getNextStartedActivity consumes the recorded intent, so the first non-null one is kept.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                page.findViewById(R.id.btn_recent).performClick();
                opened[0] = Shadows.shadowOf(app.get()).getNextStartedActivity();
                return opened[0] != null;
            }
        });
        Intent started = opened[0];
        // The photo viewer gets the file three ways: as the intent's data path, as the name extra
        // and inside the serialized FileInfo. All three must name the newest picture.
        assertEquals(PhotoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(last.getAbsolutePath(), started.getData().getPath());
        assertEquals(last.getName(), started.getStringExtra(PhotoActivity.KEY_PHOTO_CURRENT));
        FileInfo info = (FileInfo) started.getSerializableExtra(PhotoActivity.KEY_FILE_INFO);
        assertEquals(last.getAbsolutePath(), info.getFullPath());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the app runs: a video's thumbnail then fails to load
    public void recordOnTheCameraStartsStopsAndTheRecentButtonOpensTheVideo() throws Exception {
        // Mode 1 with an SD card present records on the camera, so the .mp4 is expected in the
        // camera's folder rather than the phone's.
        page.setCameraMode(1);
        page.findViewById(R.id.btn_record).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.isRecording();
            }
        });
        // A real 1.5 s pause gives the recording some length before the stop click.
        Thread.sleep(1500);
        page.findViewById(R.id.btn_record).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !page.isRecording() && filesEndingWith(camera.getFolder(), ".mp4").length == 1;
            }
        });
        // the recent button opens the video just recorded, once the page has read the camera's files again
        final String name = filesEndingWith(camera.getFolder(), ".mp4")[0].getName();
        final Intent[] opened = new Intent[1];
        // Same repeated click as for the photo; here the video viewer is identified by its
        // file-name extra.
        waitFor(() -> {
            page.findViewById(R.id.btn_recent).performClick();
            opened[0] = Shadows.shadowOf(app.get()).getNextStartedActivity();
            return opened[0] != null;
        });
        assertEquals(VideoActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(name, opened[0].getStringExtra(VideoActivity.KEY_FILE_NAME));
    }

    @Test
    public void timeLapseRecordsAnMp4OnThePhone() throws Exception {
        // Mode 0, the time-lapse case, must write its .mp4 to the phone without any SD-card
        // change.
        recordsAnMp4OnThePhone(0);
    }

    @Test
    public void videoWithSoundRecordsAnMp4OnThePhoneWhenTheCameraHasNoSdCard() throws Exception {
        // Mode 1 ends on the phone only once the page knows the camera has no SD card, hence the
        // wait before the helper runs.
        camera.setSdCard(false);
        waitFor(() -> !page.checkHasSDCard());
        recordsAnMp4OnThePhone(1);
    }

    /**
     * Shared by both phone-recording tests. It counts .mp4 files in the phone folder and records
     * for 3 s of real time between two shutter clicks. It passes once recording has stopped and
     * exactly one new file has appeared.
     */
    private void recordsAnMp4OnThePhone(int mode) throws Exception {
        final File phoneDir = new File(Config.cameraDirectory);
        final int before = filesEndingWith(phoneDir, ".mp4").length;
        page.setCameraMode(mode);
        page.findViewById(R.id.btn_record).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.isRecording();
            }
        });
        Thread.sleep(3000);
        page.findViewById(R.id.btn_record).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                File[] mp4 = filesEndingWith(phoneDir, ".mp4");
                return !page.isRecording() && mp4.length == before + 1;
            }
        });
    }

    @Test
    public void settingsButtonOpensTheCameraSettings() {
        // The settings button sits in the action bar's custom view, which findView also searches.
        findView(app.get(), R.id.actionbar_setting).performClick();
        android.content.Intent started = org.robolectric.Shadows.shadowOf(app.get()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
        // Identity, not equality: the settings activity must receive the very device object the
        // page holds, through a static field rather than the intent.
        assertTrue(SettingActivity.sVPaiDeviceArgument == CameraControlView.mCurVPaiDevice);
    }
}
