package com.privaria.camera;

import static com.privaria.camera.CameraTestSupport.connectedPage;
import static com.privaria.camera.CameraTestSupport.launchApp;
import static com.privaria.camera.CameraTestSupport.startCamera;
import static com.privaria.camera.CameraTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.pelvevan.standin.StandInCamera;
import com.pelvevan.vpai.MainActivity;
import com.pelvevan.vpai.R;
import com.pelvevan.vpai.StartApp;
import com.privaria.device.DeviceMessage;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Live stream to an RTMP address from the camera page: start and stop reach the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class CreateLiveRTMPActivityTest {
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

    @After
    public void tearDown() {
        if (app != null) {
            app.pause().stop().destroy();
        }
        CameraTestSupport.stopCamera(camera);
        StartApp.reset();
    }

    private int cameraLiveStatus() throws Exception {
        final AtomicInteger status = new AtomicInteger(-1);
        CameraControlView.mCurVPaiDevice.getLiveStreamStatus(new DeviceMessage.DeviceMessageCallback() {
            public void onMessageResult(String result) {
                try {
                    status.set(new JSONObject(result).optInt("status", -2));
                } catch (org.json.JSONException e) {
                    status.set(-2);
                }
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return status.get() != -1;
            }
        });
        return status.get();
    }

    @Test
    public void startsAndStopsAnRtmpLiveStream() throws Exception {
        page.setCameraMode(3);
        page.findViewById(R.id.btn_record).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.livestream_platform_rtmp).performClick();
        ShadowActivity.IntentForResult request = shadowOf(app.get()).getNextStartedActivityForResult();
        assertEquals(2001, request.requestCode);

        final CreateLiveRTMPActivity rtmp = Robolectric.buildActivity(CreateLiveRTMPActivity.class, request.intent)
                .setup().get();
        ((EditText) rtmp.findViewById(R.id.rtmp_url)).setText("rtmp://127.0.0.1/live");
        ((EditText) rtmp.findViewById(R.id.rtmp_stream_key)).setText("standin");
        rtmp.findViewById(R.id.btn_rtmp_start).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rtmp.isFinishing();
            }
        });
        Intent result = shadowOf(rtmp).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(rtmp).getResultCode());
        assertEquals("rtmp://127.0.0.1/live/standin", result.getStringExtra("broadcast_watch_url"));
        assertEquals(1, cameraLiveStatus());

        shadowOf(app.get()).receiveResult(request.intent, Activity.RESULT_OK, result);
        final AtomicInteger stopped = new AtomicInteger(-1);
        page.stopLiveStream(result.getStringExtra("broadcast_id"), new DeviceMessage.DeviceMessageCallback() {
            public void onMessageResult(String reply) {
                stopped.set(DeviceMessage.parse(reply).ret);
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return stopped.get() != -1;
            }
        });
        assertEquals(0, stopped.get());
        assertEquals(2, cameraLiveStatus());
    }
}
