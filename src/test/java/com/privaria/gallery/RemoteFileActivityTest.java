/*
 * Runs RemoteFileActivity against a StandInCamera server on a loopback address. setUp initialises
 * the app through GalleryTestUtil and starts the server over a temporary folder. It then creates a
 * WS-type VPaiDevice and waits until its connection listener reports a DeviceInfo. The test passes
 * that device to the activity through the static sVPaiDevice field before building it. tearDown
 * destroys the activity, then closes the device, stops the server and clears the address property.
 */
package com.privaria.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.pelvevan.standin.StandInCamera;
import com.pelvevan.vpai.R;
import com.privaria.device.DeviceInfo;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.device.VPaiDeviceConnectionListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** The camera's SD-card album against the stand-in camera on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemoteFileActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInCamera camera;
    private VPaiDevice device;
    private ActivityController<RemoteFileActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The runner uses the plain Application, so the pieces the gallery needs are set up
        // through GalleryTestUtil instead.
        GalleryTestUtil.initApp(RuntimeEnvironment.getApplication());
        System.setProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY, "127.0.0.2");
        camera = new StandInCamera(tmp.newFolder("camera"), "127.0.0.2");
        camera.start();
        // The connection callback may arrive on another thread. The AtomicReference makes the
        // DeviceInfo visible to the polling condition below.
        final AtomicReference<DeviceInfo> connected = new AtomicReference<DeviceInfo>();
        device = VPaiDevice.createVPaiDevice(VPaiDevice.VPAI_DEVICE_TYPE_WS);
        device.connectDevice(new VPaiDeviceConnectionListener() {
            public void onDeviceConnectionChanged(VPaiDevice d, DeviceInfo info) {
                connected.set(info);
            }

            public void onDeviceInfoChanged(DeviceInfo info) {
            }
        }, new MediaPortListener() {
            // The album only needs the connection, so every media-port callback is a no-op and the
            // int-returning ones return 0.
            public int onMediaPortConnectted() { return 0; }
            public int onMediaPortDisconnected() { return 0; }
            public void onVideoDataCallback(ByteBuffer data, boolean isAudio, int dataType, int time) { }
            public void onStartRecordCallback(int status, int recordTime, String path) { }
            public void onStopRecordCallback(int status, String path) { }
            public void onTakePicture(String takePicJson) { }
            public void onTakingPicture(int result) { }
            public void onToastCommand(int command) { }
            public void onLivestreamStatusCallback(String url, int status) { }
        }, true);
        GalleryTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return connected.get() != null;
            }
        });
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        device.close();
        camera.stop();
        System.clearProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY);
    }

    @Test
    public void listsTheCamerasFilesAndDeletesOneThere() throws Exception {
        File folder = camera.getFolder();
        File older = GalleryTestUtil.write(folder, "VID_20200101_101010.mp4", 5000);
        File newer = GalleryTestUtil.write(folder, "IMG_20210101_101010.jpg", 3000);

        // Must be assigned before the activity is built: the device reaches the activity through
        // this static field, not through the intent.
        RemoteFileActivity.sVPaiDevice = device;
        controller = Robolectric.buildActivity(RemoteFileActivity.class).setup();
        final RemoteGalleryView view = (RemoteGalleryView) controller.get().findViewById(R.id.remote_files_view);
        GalleryTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GalleryTestUtil.count(view) == 2;
            }
        });
        GridView grid = (GridView) view.findViewById(R.id.file_grid);
        // Item 0 must be the JPG, not the MP4 written before it. It is reported with fileType 1,
        // its 3000-byte size and a URL served by the camera.
        FileInfo first = (FileInfo) grid.getAdapter().getItem(0);
        assertEquals(newer.getName(), first.name);
        assertEquals(1, first.fileType);
        assertEquals(3000, first.lsize);
        assertTrue(first.url.startsWith("http://127.0.0.2"));

        // Long-pressing position 1, the MP4, enters selection mode with it picked. Delete then
        // removes it from the camera folder, the grid drops to one entry, and selection mode ends.
        GalleryTestUtil.longPress(grid, 1);
        assertTrue(view.isInSelectionMode());
        view.findViewById(R.id.file_grid_delete).performClick();
        GalleryTestUtil.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GalleryTestUtil.count(view) == 1;
            }
        });
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertFalse(view.isInSelectionMode());
    }
}
