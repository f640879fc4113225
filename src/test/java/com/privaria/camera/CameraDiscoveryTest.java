/*
 * Exercises camera discovery and reconnection directly, without the app's activities. One test
 * runs NetworkListener until its callback reports the camera. The other has
 * RemoteCameraConnectManager connect a device, lose it when the camera stops, and connect again
 * once a new camera is up and ten looper seconds have passed. setUp points VPaiDevice at the
 * camera address through a system property, starts the camera and then calls StartApp.onWifi.
 * tearDown destroys the manager first, then undoes the rest.
 */
package com.privaria.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.pelvevan.standin.StandInCamera;
import com.pelvevan.vpai.StartApp;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.util.NetworkListener;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Finding the WiFi camera (NetworkListener) and keeping it connected (RemoteCameraConnectManager),
 * against the stand-in camera on 127.0.0.2.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraDiscoveryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInCamera camera;
    private Context context;

    @Before
    public void setUp() throws Exception {
        System.setProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY, "127.0.0.2");
        camera = new StandInCamera(tmp.newFolder("camera"), "127.0.0.2");
        camera.start();
        context = RuntimeEnvironment.getApplication();
        StartApp.onWifi();
    }

    @After
    public void tearDown() {
        // Called for every test, including the one that never creates the manager.
        RemoteCameraConnectManager.destory();
        camera.stop();
        System.clearProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY);
        StartApp.reset();
    }

    @Test
    public void discoveryListsTheStandInCamera() throws Exception {
        // The AtomicReference carries the list out of the anonymous callback to the polling loop.
        // It holds a copy, so later changes to the listener's own list cannot alter what is
        // checked.
        final AtomicReference<ArrayList<VPaiDevice>> found = new AtomicReference<ArrayList<VPaiDevice>>();
        NetworkListener listener = new NetworkListener();
        listener.init(context, new NetworkListener.DeviceFoundCallBack() {
            @Override
            public void deviceNotify(ArrayList<VPaiDevice> devices, boolean deleteFlag) {
                // Empty lists are ignored; only a list with at least one device ends the wait.
                if (!devices.isEmpty()) {
                    found.set(new ArrayList<VPaiDevice>(devices));
                }
            }
        });
        try {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return found.get() != null;
                }
            });
            assertEquals(1, found.get().size());
            assertEquals("127.0.0.2", found.get().get(0).ipAddr);
        } finally {
            // deInit sits in finally, so the listener is shut down even when discovery times out
            // or an assertion fails.
            listener.deInit();
        }
    }

    @Test
    public void managerConnectsAgainAfterADrop() throws Exception {
        RemoteCameraConnectManager.create(context);
        final VPaiDevice device = VPaiDevice.createVPaiDevice(VPaiDevice.VPAI_DEVICE_TYPE_WS);
        // Media is a listener that ignores every media event, since only the control connection is
        // checked here.
        RemoteCameraConnectManager.instance().connectCurDevice(device, true, new Media());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return device.isCtrlConnect();
            }
        });

        camera.stop();
        // needConnect turning true shows that the device has registered the drop before a new
        // camera is started.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return device.needConnect();
            }
        });
        // A new StandInCamera takes over the stopped one's folder and address.
        camera = new StandInCamera(camera.getFolder(), "127.0.0.2");
        camera.start();
        // the manager tries again 10 s after the drop
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return device.isCtrlConnect();
            }
        });
        // Reference equality: after reconnecting, the manager's current device is still the same
        // object, not a new one.
        assertTrue(RemoteCameraConnectManager.curDevice() == device);
    }

    /**
     * Polls for up to 20 s of real time, draining the main looper between checks so callbacks
     * posted there run. fail ends the test on timeout.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Every callback returns 0 or does nothing.
     */
    private static class Media implements MediaPortListener {
        public int onMediaPortConnectted() {
            return 0;
        }

        public int onMediaPortDisconnected() {
            return 0;
        }

        public void onVideoDataCallback(ByteBuffer data, boolean isAudio, int dataType, int time) {
        }

        public void onStartRecordCallback(int status, int recordTime, String path) {
        }

        public void onStopRecordCallback(int status, String path) {
        }

        public void onTakePicture(String takePicJson) {
        }

        public void onTakingPicture(int result) {
        }

        public void onToastCommand(int command) {
        }

        public void onLivestreamStatusCallback(String url, int status) {
        }
    }
}
