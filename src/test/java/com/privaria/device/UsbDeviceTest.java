package com.privaria.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.pelvevan.standin.StandInCamera;
import com.pelvevan.stub.usb.StubUsbCamera;
import com.pelvevan.stub.usb.StubUsbConnection;
import com.privaria.Config;
import com.telsavik.AccessoryUtil;
import com.telsavik.ExitHelper;
import com.telsavik.PortMapper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** USB cameras as the app joins them: ExitHelper's status creates the device entry, as NetworkListener does. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class, shadows = StubUsbConnection.class)
public class UsbDeviceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Atomic references because the listener callbacks that fill them can run off the test thread,
     * while await reads them on it.
     */
    private final AtomicReference<VPaiDevice> device = new AtomicReference<>();
    private final AtomicReference<DeviceInfo> connected = new AtomicReference<>();
    /**
     * Counts video buffers that pass the check in onVideoDataCallback; the preview test waits for
     * at least two.
     */
    private final AtomicInteger frames = new AtomicInteger();

    /** The calls privaria NetworkListener.onUSBDeviceStatus makes on 100 and 101. */
    private final AccessoryUtil.AccessoryListener networkListener = new AccessoryUtil.AccessoryListener() {
        public int checkDeviceMode(UsbDevice d) {
            // Returns mode 3 only for the device with that vendor and product id pair, and mode 1
            // for any other device.
            return d.getVendorId() == 1317 && d.getProductId() == 42145 ? 3 : 1;
        }

        public AccessoryUtil.AccessoryInfo getAccessoryInfomation() {
            return null;
        }

        public void onCustomCommand(byte cmd, byte[] data) {
        }

        public void onUSBDeviceStatus(String snoop, int status) {
            // On 100 a type 0 device has both ports remapped through PortMapper before
            // initUSBDevice. It is stored only if that call succeeds, and initVTPDevice(false)
            // runs first. On 101 a type 2 device is stored only if initVTPDevice(true) succeeds,
            // and it is opened first. Any other status is ignored.
            if (status == 100) {
                VPaiDevice d = VPaiDevice.createVPaiDevice(0);
                d.mediaPort = PortMapper.getInstance().mapPort(d.mediaPort);
                d.ctrlPort = PortMapper.getInstance().mapPort(d.ctrlPort);
                if (d.initUSBDevice(snoop)) {
                    d.initVTPDevice(false);
                    device.set(d);
                }
            } else if (status == 101) {
                VPaiDevice d = VPaiDevice.createVPaiDevice(2);
                if (d.initVTPDevice(true)) {
                    d.open();
                    device.set(d);
                }
            }
        }
    };

    private final VPaiDeviceConnectionListener connListener = new VPaiDeviceConnectionListener() {
        public void onDeviceConnectionChanged(VPaiDevice d, DeviceInfo info) {
            connected.set(info);
        }

        public void onDeviceInfoChanged(DeviceInfo info) {
        }
    };

    private final MediaPortListener mediaListener = new MediaPortListener() {
        public int onMediaPortConnectted() {
            return 0;
        }

        public int onMediaPortDisconnected() {
            return 0;
        }

        public void onVideoDataCallback(ByteBuffer data, boolean isAudio, int dataType, int time) {
            // The int is read at the current position without moving it, so the consumer still
            // sees the whole buffer. With the default big-endian order, a buffer starting 00 00 00
            // 01 counts, while audio and buffers of four bytes or fewer never do.
            if (!isAudio && data.remaining() > 4 && data.getInt(data.position()) == 1) {
                frames.incrementAndGet();
            }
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
    };

    interface Condition {
        boolean met() throws Exception;
    }

    /**
     * The condition is checked before the deadline, so a condition that already holds returns at
     * once. Otherwise each pass runs the main looper's queued work, and after 10 seconds the wait
     * fails with "timed out".
     */
    private static void await(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * ExitHelper is initialized before the listener is registered. The device exists only after
     * the listener has handled a status, and the connect call waits for connListener to receive a
     * DeviceInfo.
     */
    private VPaiDevice plugIn() throws Exception {
        ExitHelper.init(app);
        ExitHelper.register(app, networkListener);
        await(() -> device.get() != null);
        VPaiDevice d = device.get();
        d.connectDevice(connListener, mediaListener, false);
        await(() -> connected.get() != null);
        return d;
    }

    @After
    public void release() {
        // Only a device that the listener stored is closed; a test that failed before plug-in
        // leaves the reference null.
        if (device.get() != null) {
            device.get().close();
        }
        ExitHelper.release();
    }

    @Test
    public void vtpCameraReportsInfoTakesPicturesAndStreams() throws Exception {
        // The stub is attached before plugIn registers the listener, so ExitHelper finds it and
        // reports its status.
        StubUsbCamera camera = StubUsbCamera.attachVtp(app);
        VPaiDevice d = plugIn();
        assertTrue(d.isVTPDevice() && d.isUSBDevice() && d.isMediaConnect());

        d.getDeviceInfo(null);
        String serial = camera.device.getSerialNumber();
        // After the null-callback info request, the device id must come back as the stub's USB
        // serial number.
        await(() -> serial.equals(d.mDeviceInfo.deviceid));
        assertEquals(105, d.mDeviceInfo.version);
        assertEquals("720vpai", d.mDeviceInfo.module);
        assertEquals(1920, d.mDeviceInfo.videoWidth);

        // The picture is expected in Config.cameraDirectory, so Config must be initialized before
        // takePicture.
        Config.init(app); // as the app starts
        AtomicReference<String> picture = new AtomicReference<>();
        // The callback receives a JSON reply whose ret and filename fields are checked below.
        d.takePicture(1920, 960, picture::set);
        await(() -> picture.get() != null);
        JSONObject reply = new JSONObject(picture.get());
        assertEquals(0, reply.getInt("ret"));
        File file = new File(reply.getString("filename"));
        assertEquals(new File(Config.cameraDirectory), file.getParentFile());
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // Masking with 0xff stops sign extension: bytes 0xFF and 0xD8 give 0xFF00 | 0xD8 = 0xFFD8,
        // the JPEG start-of-image marker.
        assertEquals(0xFFD8, ((jpeg[0] & 0xff) << 8) | (jpeg[1] & 0xff));
        BufferedImage image = ImageIO.read(file);
        assertEquals(1920, image.getWidth());
        assertEquals(960, image.getHeight());

        AtomicReference<String> resolution = new AtomicReference<>();
        // The wait covers both the callback reply and the device info showing the new 3840 width,
        // since the two can arrive separately.
        d.setVtpResolution(3840, 1920, resolution::set);
        await(() -> resolution.get() != null && d.mDeviceInfo.videoWidth == 3840);
        assertEquals(1920, d.mDeviceInfo.videoHeight);

        d.startPreview(null);
        // Two counted frames show that the preview streams rather than just sending one buffer.
        await(() -> frames.get() >= 2);
        AtomicReference<String> stopped = new AtomicReference<>();
        d.stopPreview(stopped::set);
        await(() -> stopped.get() != null);
        assertEquals(0, new JSONObject(stopped.get()).getInt("ret"));
    }

    @Test
    public void tunnelCameraConnectsBothChannelsThroughThePortMapper() throws Exception {
        System.setProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY, "127.0.0.2");
        StandInCamera standIn = new StandInCamera(tmp.newFolder("camera"), "127.0.0.2");
        standIn.start();
        try {
            StubUsbCamera.attachTunnel(app, "127.0.0.2");
            VPaiDevice d = plugIn();
            assertEquals("127.0.0.1", d.ipAddr);
            assertTrue(d.isUSBDevice() && !d.isVTPDevice());
            await(() -> d.isCtrlConnect() && d.isMediaConnect());
            await(() -> d.mDeviceInfo != null && StandInCamera.DEVICE_ID.equals(d.mDeviceInfo.deviceid));
            DeviceInfo info = d.mDeviceInfo;
            assertEquals(StandInCamera.MODULE, info.module);
            assertEquals(StandInCamera.VERSION, info.version);
        } finally {
            standIn.stop();
            System.clearProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY);
        }
    }
}
