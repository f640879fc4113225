/*
 * Drives the app's USB camera path end to end under Robolectric. Each test attaches a stub camera,
 * or grants an accessory, and then starts the app side with ExitHelper.init and register. It then
 * waits for the statuses that App records: 101 once a VTP camera is open, 100 once a tunnel camera
 * or accessory is open, and 0 once it is closed. Waiting polls a condition while idling the main
 * looper, so callbacks posted there get to run. App keeps what it receives in concurrent lists and
 * atomic references, which the polling test thread reads. After each test, release() calls
 * ExitHelper.release so that the next test's init starts afresh.
 */
package com.telsavik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.pelvevan.stub.usb.StubUsbCamera;
import com.pelvevan.stub.usb.StubUsbConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** A camera plugged in over USB, as the app joins it: ExitHelper, UsbHostTransfer, VtpProxy, PortMapper. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = StubUsbConnection.class)
public class UsbCameraTest {

    /** Plays the app's side as privaria NetworkListener and VPaiVTPDevice do. */
    static class App implements AccessoryUtil.AccessoryListener, VtpProxy.VtpListener {
        /**
         * Every status from onUSBDeviceStatus, in arrival order; tests look for 101 or 100 as the
         * open signal and read the last entry for the 0 that follows a detach.
         */
        final List<Integer> statuses = new CopyOnWriteArrayList<>();
        /**
         * Filled in step with statuses, so index i of both lists belongs to one call;
         * String.valueOf turns a null snoop into the text "null" rather than failing.
         */
        final List<String> snoops = new CopyOnWriteArrayList<>();
        /**
         * Only the reply to command 1 with result 0 lands here, as a clone, so the stored bytes do
         * not share the array passed to the callback.
         */
        final AtomicReference<byte[]> sysInfo = new AtomicReference<>();
        /**
         * Reply to command 34 with result 0, kept as the array passed in, without a copy.
         */
        final AtomicReference<byte[]> picture = new AtomicReference<>();
        final List<byte[]> stream = new CopyOnWriteArrayList<>();
        /**
         * Percents in arrival order; the firmware test compares the whole list, so a repeated or
         * missing step fails it.
         */
        final List<Integer> progress = new CopyOnWriteArrayList<>();

        /**
         * Null gives -1, the single vendor and product pair 0x0525 and 0xA4A1 gives 3, and any
         * other device gives 1.
         */
        public int checkDeviceMode(UsbDevice d) {
            if (d == null) {
                return -1;
            }
            return d.getVendorId() == 0x0525 && d.getProductId() == 0xA4A1 ? 3 : 1;
        }

        /**
         * No accessory information is offered by this listener.
         */
        public AccessoryUtil.AccessoryInfo getAccessoryInfomation() {
            return null;
        }

        public void onCustomCommand(byte cmd, byte[] data) {
        }

        public void onUSBDeviceStatus(String snoop, int status) {
            snoops.add(String.valueOf(snoop));
            statuses.add(status);
        }

        /**
         * Replies with a nonzero result, and replies to any command other than 1 or 34, are
         * dropped without a trace.
         */
        public void onCommandReplyListen(int command, int result, byte[] reply) {
            if (command == 1 && result == 0) {
                sysInfo.set(reply.clone());
            } else if (command == 34 && result == 0) {
                picture.set(reply);
            }
        }

        /**
         * The done flag is ignored; only the percent is recorded.
         */
        public void onUpdateProgressListen(int percent, boolean done) {
            progress.add(percent);
        }

        public void onVtpStreamListen(byte[] data, int type) {
            stream.add(data);
        }
    }

    /**
     * The Robolectric application, used for system services and to send broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final App listener = new App();

    interface Condition {
        boolean met();
    }

    private static void await(Condition c) throws InterruptedException {
        await(10000, c);
    }

    /**
     * Checks the condition before the deadline, so a condition that already holds returns at once
     * without idling the looper. Each later round fails with "timed out" once the time is up.
     * Otherwise it runs the tasks due on the paused main looper, then sleeps 10 ms to let
     * background threads move on. With 2000 ms that is about 200 rounds at most.
     */
    private static void await(long millis, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!c.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Runs after every test, failed ones included, so the next test does not start with a device
     * still open.
     */
    @After
    public void release() {
        ExitHelper.release();
    }

    /**
     * The camera is attached before init so that it is already in the device list when the app
     * scans. The VtpProxy listener is set before the wait, and 101 marks the device as open. The
     * camera is returned so that the caller can detach it.
     */
    private StubUsbCamera openVtpCamera() throws InterruptedException {
        StubUsbCamera camera = StubUsbCamera.attachVtp(app);
        ExitHelper.init(app);
        ExitHelper.register(app, listener);
        VtpProxy.getInstance().setListener(listener);
        await(() -> listener.statuses.contains(101));
        return camera;
    }

    @Test
    public void vtpCameraAnswersSysInfoSnapshotAndStreams() throws Exception {
        StubUsbCamera camera = openVtpCamera();

        // The three requests go out back to back without waiting for each other; the following
        // await needs all three results, including at least three stream payloads.
        VtpProxy.getInstance().requestSysInfo();
        VtpProxy.getInstance().requestSnapshot();
        VtpProxy.getInstance().startStreaming();
        await(() -> listener.sysInfo.get() != null && listener.picture.get() != null && listener.stream.size() >= 3);
        // The reply holds the whole frame with its 20-byte header, so version text placed at data
        // offset 32 is read at 52.
        assertEquals("00000105", new String(listener.sysInfo.get(), 52, 8, "US-ASCII"));
        byte[] jpeg = listener.picture.get();
        // JPEG data starts with the FF D8 marker and ends with D9, the last byte of the FF D9
        // marker.
        assertEquals(0xFF, jpeg[0] & 0xff);
        assertEquals(0xD8, jpeg[1] & 0xff);
        assertEquals(0xD9, jpeg[jpeg.length - 1] & 0xff);
        // The first stream payload must begin with the 00 00 00 01 start code of H.264 byte
        // streams.
        assertArrayEquals(new byte[]{0, 0, 0, 1}, Arrays.copyOf(listener.stream.get(0), 4));

        // The detach broadcast closes the camera at once (a lost device alone takes 5 s of failed reads).
        camera.detach();
        // The list is not empty here because 101 was already recorded; the last entry must become
        // 0 within 2 s.
        await(2000, () -> listener.statuses.get(listener.statuses.size() - 1) == 0);

        // Plugged in again while the app runs: MainActivity hands it to ExitHelper.openUsbDevice.
        StubUsbCamera again = StubUsbCamera.attachVtp(app);
        // Cleared so that the following wait cannot be satisfied by the 101 of the first camera.
        listener.statuses.clear();
        // The device is handed over directly, without a second init.
        ExitHelper.openUsbDevice(again.device);
        await(() -> listener.statuses.contains(101));
    }

    /** A keyboard listed before the camera: the scan goes on past it and opens the camera. */
    @Test
    public void theScanGoesPastADeviceThatIsNotTheCamera() throws Exception {
        // A HID interface with a single interrupt IN endpoint (address 0x81 is IN endpoint 1),
        // 8-byte packets, interval 10.
        UsbInterface keys = new UsbInterface(0, 0, "keys", UsbConstants.USB_CLASS_HID, 1, 1);
        keys.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        UsbConfiguration config = new UsbConfiguration(1, "keyboard", 0x80, 50);
        config.setInterfaces(new Parcelable[]{keys});
        UsbDevice keyboard = new UsbDevice.Builder("/dev/bus/usb/002/003", 0x046d, 0xc31c, UsbConstants.USB_CLASS_PER_INTERFACE,
                0, 0, "Keys", "Keyboard", "1.0", new UsbConfiguration[]{config}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Added with permission granted, so the scan can look at it rather than stop at a
        // permission request.
        shadowOf(usb).addOrUpdateUsbDevice(keyboard, true);
        StubUsbCamera.attachVtp(app);
        // Guards the test's premise: if the keyboard were not the first device listed, passing
        // would prove nothing about skipping it.
        assertEquals(keyboard, usb.getDeviceList().values().iterator().next());
        ExitHelper.init(app);
        ExitHelper.register(app, listener);
        // Reaching 101 shows the camera was opened even though a non-camera device was met first.
        await(() -> listener.statuses.contains(101));
    }

    /** The storage writes are acknowledged one by one; progress must not depend on the locale's decimal mark. */
    @Test
    public void firmwareWriteReportsProgressInACommaLocale() throws Exception {
        Locale before = Locale.getDefault();
        // The German locale writes decimals with a comma; the finally block restores the previous
        // default so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        try {
            openVtpCamera();
            File kernel = File.createTempFile("kernel", ".bin");
            // 20000 zero bytes serve as the kernel image.
            Files.write(kernel.toPath(), new byte[20000]);
            VtpProxy.getInstance().scheduleKernelUpdate(kernel, 0x01200000);
            await(() -> listener.progress.contains(100));
            // The exact list, starting at 0 and ending at a single 100, is what the acknowledged
            // writes must produce under this locale.
            assertEquals(Arrays.asList(0, 41, 82, 100), listener.progress);
        } finally {
            Locale.setDefault(before);
        }
    }

    /** The phone as a camera's accessory: a granted accessory opens, its reader answers the snoop, and the end closes it. */
    @Test
    public void aGrantedAccessoryOpensAndItsReaderAnswersTheSnoop() throws Exception {
        // An accessory with manufacturer, model, description, version, no URI and a serial.
        UsbAccessory accessory = new UsbAccessory("VPai", "720", "camera", "1.0", null, "VP1");
        // Granted in the shadow UsbManager so that opening the accessory is not refused.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).grantPermission(accessory);
        // The listener is set before initialize and before the broadcast, so the statuses of the
        // open are not missed.
        AccessoryUtil.setListener(listener);
        UsbAccessoryTransfer.getInstance().initialize(app, PortMapper.getInstance());
        // The broadcast carries the accessory and the granted flag, standing in for the answer to
        // a permission request.
        app.sendBroadcast(new Intent("com.tcp2usb.usbdevice.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Exactly two statuses are expected: 100 for the open, then 0 for the close once the
        // reader reaches the end.
        await(() -> listener.statuses.size() == 2);
        assertEquals(Arrays.asList(100, 0), listener.statuses);
        // The file the accessory writes into, inside Robolectric's temporary folder; its content
        // must end with the snoop response.
        File written = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
        assertTrue(new String(Files.readAllBytes(written.toPath()), "UTF-8").endsWith(AccessoryUtil.getSnoopResponse()));
    }

    @Test
    public void tunnelCameraCarriesTcpToTheServerBehindIt() throws Exception {
        // Listens on an ephemeral loopback port, with a backlog of 4.
        final ServerSocket server = new ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"));
        // Serves one connection and echoes each chunk until end of stream; any error, such as the
        // one thrown when the server is closed, ends the thread quietly.
        Thread echo = new Thread(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] b = new byte[1024];
                int n;
                while ((n = in.read(b)) > 0) {
                    out.write(b, 0, n);
                }
            } catch (Exception ignore) {
            }
        });
        // A daemon thread, so an echo still blocked in accept or read does not keep the JVM alive.
        echo.setDaemon(true);
        echo.start();
        StubUsbCamera camera = StubUsbCamera.attachTunnel(app, "127.0.0.1");
        ExitHelper.init(app);
        ExitHelper.register(app, listener);
        await(() -> listener.statuses.contains(100));
        // indexOf finds the first 100, and the snoop at the same index must equal the answer the
        // stub camera gives.
        assertEquals(camera.getSnoopAnswer(), listener.snoops.get(listener.statuses.indexOf(100)));

        // Gets the local port that carries traffic to the server's port through the camera; the
        // client connects there, not to the server.
        int port = PortMapper.getInstance().mapPort(server.getLocalPort());
        try (Socket s = new Socket("127.0.0.1", port)) {
            // A 5 s read timeout makes a missing echo fail the test rather than hang it.
            s.setSoTimeout(5000);
            s.getOutputStream().write("getdeviceinfo".getBytes("UTF-8"));
            // 13 is the byte length of "getdeviceinfo"; readFully waits for all 13 even if the
            // echo arrives in pieces.
            byte[] back = new byte[13];
            new DataInputStream(s.getInputStream()).readFully(back);
            assertEquals("getdeviceinfo", new String(back, "UTF-8"));
        }

        // The detach broadcast closes the camera at once (a lost device alone takes 5 s of failed reads).
        camera.detach();
        await(2000, () -> listener.statuses.get(listener.statuses.size() - 1) == 0);
        // Closing the server also ends the echo thread if it is still waiting.
        server.close();
    }
}
