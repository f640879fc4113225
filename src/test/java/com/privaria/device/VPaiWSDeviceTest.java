/*
 * Tests the WS-type VPaiDevice against a StandInCamera started on a loopback address. A system
 * property points the device at that address, and both control and media channels are connected
 * before each test. The listener callbacks record what they receive in atomic fields, and the
 * tests poll those fields through waitFor, which idles the main looper between checks so that
 * callbacks posted there get delivered. request turns any call that answers through a
 * DeviceMessageCallback into a blocking call that returns the reply string. The tests cover device
 * info and its periodic refresh, preview frames, downloading a photo over HTTP, listing and
 * deleting files, recording, and reconnecting after the camera goes away.
 */
package com.privaria.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelvevan.standin.StandInCamera;
import com.privaria.device.DeviceMessage.DeviceMessageCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A WiFi camera device (control and media channels) against the stand-in camera on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VPaiWSDeviceTest {
    /**
     * Gives each test a fresh directory that serves as the camera's storage folder and is removed
     * after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInCamera camera;
    private VPaiDevice device;
    /**
     * Holds the DeviceInfo from the latest connection change. reportsADropAndConnectsAgain waits
     * for it to become null once the camera stops, so null is read as disconnected.
     */
    private final AtomicReference<DeviceInfo> connectedInfo = new AtomicReference<DeviceInfo>();
    /**
     * Counts media-port connections. It is reset to 0 before a reconnect so that the wait only
     * sees the new connection.
     */
    private final AtomicInteger mediaConnected = new AtomicInteger();
    /**
     * Counted by onVideoDataCallback only for video buffers that pass its byte check.
     */
    private final AtomicInteger frames = new AtomicInteger();
    private final AtomicInteger infoChanges = new AtomicInteger();
    /**
     * Holds the start status as a string, so waitFor can compare it with "0".
     */
    private final AtomicReference<String> recordStarted = new AtomicReference<String>();
    /**
     * Holds "status path" as one string, which the recording test splits on spaces.
     */
    private final AtomicReference<String> recordStopped = new AtomicReference<String>();

    private final VPaiDeviceConnectionListener connListener = new VPaiDeviceConnectionListener() {
        @Override
        public void onDeviceConnectionChanged(VPaiDevice d, DeviceInfo info) {
            // Each call overwrites the previous value, so only the latest connection state is
            // kept.
            connectedInfo.set(info);
        }

        @Override
        public void onDeviceInfoChanged(DeviceInfo info) {
            infoChanges.incrementAndGet();
        }
    };

    private final MediaPortListener mediaListener = new MediaPortListener() {
        public int onMediaPortConnectted() {
            mediaConnected.incrementAndGet();
            return 0;
        }

        public int onMediaPortDisconnected() {
            return 0;
        }

        public void onVideoDataCallback(ByteBuffer data, boolean isAudio, int dataType, int time) {
            // Counts only video buffers with more than four remaining bytes whose byte at position
            // + 3 equals 1. The absolute get leaves the buffer's position unchanged. For example,
            // 5 remaining bytes with a 1 at offset 3 counts, while exactly 4 remaining bytes never
            // counts.
            if (!isAudio && data.remaining() > 4 && data.get(data.position() + 3) == 1) {
                frames.incrementAndGet();
            }
        }

        public void onStartRecordCallback(int status, int recordTime, String path) {
            recordStarted.set("" + status);
        }

        public void onStopRecordCallback(int status, String path) {
            // The status and path are joined with one space. A path that contains a space would
            // split into more parts, and stopped[1] would then hold only the part before that
            // space.
            recordStopped.set(status + " " + path);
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

    @Before
    public void setUp() throws Exception {
        // The property must be set before createVPaiDevice and connectDevice, so that the device
        // targets the camera's address. tearDown clears it.
        System.setProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY, "127.0.0.2");
        camera = new StandInCamera(tmp.newFolder("camera"), "127.0.0.2");
        // The camera is started before the device is created, so the connect finds it listening.
        camera.start();
        device = VPaiDevice.createVPaiDevice(VPaiDevice.VPAI_DEVICE_TYPE_WS);
        device.connectDevice(connListener, mediaListener, true);
        // Setup only finishes once both the control channel (info delivered) and the media port
        // are connected. Otherwise it fails after 5 s.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return connectedInfo.get() != null && mediaConnected.get() > 0;
            }
        });
    }

    @After
    public void tearDown() {
        // The device is closed before the camera stops, and the property is cleared last so the
        // next test sets its own.
        device.close();
        camera.stop();
        System.clearProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY);
    }

    @Test
    public void connectsBothChannelsAndReadsDeviceInfo() throws Exception {
        // ipAddr is taken from the system property set in setUp.
        assertEquals("127.0.0.2", device.ipAddr);
        assertTrue(device.isCtrlConnect() && device.isMediaConnect());
        assertEquals(VPaiDevice.STATUS_CONNECTED, device.ctrlStatus);
        DeviceInfo info = device.mDeviceInfo;
        assertEquals(StandInCamera.MODULE, info.module);
        assertEquals(StandInCamera.VERSION, info.version);
        assertEquals(StandInCamera.DEVICE_ID, info.deviceid);
        assertTrue(device.hasSDCard());

        // the device info is asked again every 10 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return infoChanges.get() > 0;
            }
        });

        // Waiting for at least two frames rather than one shows that frames keep arriving after
        // the first.
        device.startPreview(null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return frames.get() >= 2;
            }
        });
    }

    @Test
    public void takenPictureDownloadsOverHttp() throws Exception {
        String reply = request(new Request() {
            public void send(DeviceMessageCallback cb) {
                device.takePicture(0, 0, cb);
            }
        });
        DeviceMessage.TakePictureResult result = DeviceMessage.parseTakePictureResult(reply);
        assertEquals(0, result.ret);
        // getDownloadUrl maps the camera-side path in the reply to an HTTP URL on port 8721 under
        // DCIM/, which the next line checks up to the last slash.
        String url = device.getDownloadUrl(result.url);
        assertEquals("http://127.0.0.2:8721/DCIM/", url.substring(0, url.lastIndexOf('/') + 1));

        // The URL's last path segment is the file name inside the camera folder. Comparing the
        // downloaded bytes with that file proves the HTTP server sent the whole file.
        File file = new File(camera.getFolder(), url.substring(url.lastIndexOf('/') + 1));
        byte[] downloaded = download(url);
        assertArrayEquals(Files.readAllBytes(file.toPath()), downloaded);
        // These two bytes are the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, downloaded[0]);
        assertEquals((byte) 0xD8, downloaded[1]);
    }

    @Test
    public void listsAndDeletesFilesAndReportsAFailedDelete() throws Exception {
        File photo = new File(camera.getFolder(), "P20240101_120000_1.jpg");
        // The three-byte content is arbitrary; only the file's name is compared in the listing.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});

        JSONObject list = new JSONObject(request(new Request() {
            public void send(DeviceMessageCallback cb) {
                device.requestGetFileList(cb);
            }
        }));
        JSONArray files = list.getJSONArray("list");
        assertEquals(1, files.length());
        assertEquals(photo.getName(), files.getJSONObject(0).getString("name"));

        Request delete = new Request() {
            public void send(DeviceMessageCallback cb) {
                device.requestDeleteRemoteFile(photo.getName(), cb);
            }
        };
        // The first delete succeeds and removes the file. Sending the same Request again targets a
        // missing file.
        assertEquals(DeviceMessage.ERR_CODE_CTRLPOINT_NO_ERROR, DeviceMessage.parse(request(delete)).ret);
        assertFalse(photo.exists());
        // the file is gone: the camera's error reply reaches the callback
        assertEquals(DeviceMessage.ERR_CODE_CTRLPOINT_STORAGE_ERROR, DeviceMessage.parse(request(delete)).ret);
    }

    @Test
    public void recordsAFileFromStartToStop() throws Exception {
        device.startPreview(null);
        // The same call starts a recording here and stops it below, depending on whether one is
        // running. Its completion is seen through recordStarted and recordStopped.
        device.toggleRecord(null, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "0".equals(recordStarted.get());
            }
        });
        // Keeps the recording running briefly after it starts, before the second toggle stops it.
        // The length check below needs a non-empty file.
        Thread.sleep(300);
        device.toggleRecord(null, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return recordStopped.get() != null;
            }
        });
        String[] stopped = recordStopped.get().split(" ");
        assertEquals("0", stopped[0]);
        // The reported path's last segment names the video file inside the camera folder.
        File video = new File(camera.getFolder(), stopped[1].substring(stopped[1].lastIndexOf('/') + 1));
        assertTrue(video.length() > 0);

        String again = request(new Request() {
            public void send(DeviceMessageCallback cb) {
                // Calls stopRecord on the media connection directly, with nothing recording, so
                // the reply carries the not-started error instead of a listener callback.
                device.mediaPortConn.stopRecord(cb);
            }
        });
        assertEquals(DeviceMessage.MEDIA_RECORDER_ERROR_NOT_START, DeviceMessage.parse(again).ret);
    }

    @Test
    public void reportsADropAndConnectsAgain() throws Exception {
        // Stopping the camera drops both channels. The wait requires the listener to report a null
        // DeviceInfo and the device to report that it needs a connection.
        camera.stop();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return connectedInfo.get() == null && device.needConnect();
            }
        });
        assertEquals(VPaiDevice.STATUS_DISCONNECT, device.ctrlStatus);
        // While disconnected, getDownloadUrl returns null even for a well-formed camera URL.
        assertEquals(null, device.getDownloadUrl("http://127.0.0.2:8721/DCIM/a.jpg"));

        // A new StandInCamera on the same folder and address. It replaces the field so that
        // tearDown stops this instance.
        camera = new StandInCamera(camera.getFolder(), "127.0.0.2");
        camera.start();
        mediaConnected.set(0);
        // Reconnects with the same listeners, this time passing false as the last argument. The
        // wait then requires both channels again.
        device.connectDevice(connListener, mediaListener, false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return connectedInfo.get() != null && mediaConnected.get() > 0;
            }
        });
        assertFalse(device.needConnect());
    }

    private interface Request {
        void send(DeviceMessageCallback cb);
    }

    /**
     * Sends the request and blocks until the callback delivers a non-null reply, or fails after 5
     * s. The reply is kept in an AtomicReference because the callback may run on another thread.
     */
    private static String request(Request request) throws Exception {
        final AtomicReference<String> reply = new AtomicReference<String>();
        request.send(new DeviceMessageCallback() {
            @Override
            public void onMessageResult(String result) {
                reply.set(result);
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return reply.get() != null;
            }
        });
        return reply.get();
    }

    private static byte[] download(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Asserts status 200 before reading, so an error status fails the test instead of reading
        // an error body.
        assertEquals(200, conn.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[4096];
            int n;
            // Copies the stream in 4096-byte chunks until read returns -1.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 5 s from the first call. The condition is checked before any sleep, so
        // an already-true condition returns at once.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop and the test.
                fail("timed out");
            }
            // Runs the tasks queued on the main looper, so listener calls posted there take effect
            // between polls.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
