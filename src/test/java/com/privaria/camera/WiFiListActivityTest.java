package com.privaria.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.standin.StandInCamera;
import com.pelvevan.vpai.R;
import com.pelvevan.vpai.StartApp;
import com.privaria.device.DeviceInfo;
import com.privaria.device.MediaPortListener;
import com.privaria.device.VPaiDevice;
import com.privaria.device.VPaiDeviceConnectionListener;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.Callable;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The camera's WiFi list against the stand-in camera: scan, join a network, forget it. Needs the
 * stand-in to keep networks: getwifilist answers curwifi and list, setwifistationinfo joins,
 * forgetnetwork forgets a network it joined.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WiFiListActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInCamera camera;
    private VPaiDevice device;
    /**
     * volatile because the connection callback can run on a different thread from the one polling
     * in waitFor.
     */
    private volatile boolean connected;

    @Before
    public void setUp() throws Exception {
        System.setProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY, "127.0.0.2");
        camera = new StandInCamera(tmp.newFolder("camera"), "127.0.0.2");
        camera.start();
        device = VPaiDevice.createVPaiDevice(VPaiDevice.VPAI_DEVICE_TYPE_WS);
        device.connectDevice(new VPaiDeviceConnectionListener() {
            public void onDeviceConnectionChanged(VPaiDevice d, DeviceInfo info) {
                // A non-null DeviceInfo means connected; a null one, as on a disconnect, sets the
                // flag back to false.
                connected = info != null;
            }

            public void onDeviceInfoChanged(DeviceInfo info) {
            }
        }, new MediaPortListener() {
            public int onMediaPortConnectted() { return 0; }
            public int onMediaPortDisconnected() { return 0; }
            public void onVideoDataCallback(ByteBuffer data, boolean isAudio, int dataType, int time) { }
            public void onStartRecordCallback(int status, int recordTime, String path) { }
            public void onStopRecordCallback(int status, String path) { }
            public void onTakePicture(String takePicJson) { }
            public void onTakingPicture(int result) { }
            public void onToastCommand(int command) { }
            public void onLivestreamStatusCallback(String json, int status) { }
        }, true);
        // Both checks are needed: the flag only shows the callback ran, and the tests read
        // device.mDeviceInfo directly.
        waitFor(() -> connected && device.mDeviceInfo != null);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        device.close();
        camera.stop();
        System.clearProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY);
    }

    /**
     * Gives every wait in this class a 15 second limit through StartApp.waitFor.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        StartApp.waitFor(done, 15000);
    }

    @Test
    public void scansJoinsAndForgetsANetwork() throws Exception {
        // Station mode is switched on in the shared device info before the screen reads it. The
        // screen gets its device only through the static sVPaiDeviceArgument, so the field must be
        // set before buildActivity.
        device.mDeviceInfo.stationenabled = 1;
        WiFiListActivity.sVPaiDeviceArgument = device;
        final WiFiListActivity activity = Robolectric.buildActivity(WiFiListActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.wifilist);
        // the scan fills the list; its last row opens the form for another network
        waitFor(() -> activity.findViewById(R.id.loading_view).getVisibility() == View.GONE && list.getCount() > 1);

        // row takes the first row whose SSID is not the manual entry, meaning a network that the
        // camera's scan reported.
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (!WiFiListActivity.WiFi.isManual((String) ((Map<?, ?>) list.getItemAtPosition(i)).get(WiFiListActivity.WiFi.SSID))) {
                row = i;
                break;
            }
        }
        // The SSID is kept so the later waits can match it against the current-network row.
        final String ssid = (String) ((Map<?, ?>) list.getItemAtPosition(row)).get(WiFiListActivity.WiFi.SSID);
        // A click on a scanned network must show the password form in connect_wifi_view.
        list.performItemClick(null, row, row);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_wifi_view).getVisibility());
        ((EditText) activity.findViewById(R.id.wifi_passwd_edittext)).setText("standin-pass");
        activity.findViewById(R.id.connect_internet_txtview).performClick();
        // the camera leaves the phone's network to join it: the screen sends the user to the WiFi settings
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm button posted to the main looper, so the finish it triggers
        // has happened before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // back on the camera, the list opened again shows the joined network as the camera's current one
        final WiFiListActivity again = Robolectric.buildActivity(WiFiListActivity.class).setup().get();
        final TextView current = (TextView) again.findViewById(R.id.cur_wifi_ssid);
        waitFor(() -> ssid.equals(current.getText().toString()));
        // The success toast is the ok_camera_connect_internet string formatted with the joined
        // SSID.
        assertEquals(again.getString(R.string.ok_camera_connect_internet, ssid), ShadowToast.getTextOfLatestToast());

        // forgetting it asks first; once the camera has forgotten it, the current row empties
        again.findViewById(R.id.cur_wifi_view).performClick();
        // Only the positive button of the confirm dialog sends the forget request to the camera.
        AlertDialog forget = (AlertDialog) ShadowDialog.getLatestDialog();
        forget.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> again.findViewById(R.id.cur_wifi_view).getVisibility() == View.GONE
                && current.getText().length() == 0);
    }
}
