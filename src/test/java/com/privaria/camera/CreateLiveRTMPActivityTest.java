/*
 * Drives live streaming end to end. setUp starts a StandInCamera and the app and waits for the
 * connected camera page. Each test opens a live page from the shutter in mode 3, fills it in and
 * starts the stream, then hands the live page's result back to the main activity. The helpers run
 * in that order: openLivePage yields the request, startLive waits for the live activity to finish
 * and forwards its result, and stopFromThePage stops from the camera page and confirms with the
 * camera. Checks look at both sides: the camera's live URL and status, and the broadcast records
 * held by StandInServers.
 */
package com.privaria.camera;

import static com.privaria.camera.CameraTestSupport.connectedPage;
import static com.privaria.camera.CameraTestSupport.launchApp;
import static com.privaria.camera.CameraTestSupport.startCamera;
import static com.privaria.camera.CameraTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.pelvevan.standin.StandInCamera;
import com.pelvevan.vpai.MainActivity;
import com.pelvevan.vpai.R;
import com.pelvevan.vpai.StartApp;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.device.DeviceMessage;
import com.privaria.standin.StandInServers;

import java.time.Duration;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Live streams from the camera page's Live mode, to YouTube and to Facebook (their APIs' stand-ins) and
 * to an RTMP address: start and stop reach the stand-in camera, and the page shows LIVE while it streams.
 */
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
        // StandInServers is stopped here rather than in each test, so it is also stopped when a
        // test fails midway.
        if (app != null) {
            app.pause().stop().destroy();
        }
        CameraTestSupport.stopCamera(camera);
        StandInServers.stop();
        StartApp.reset();
    }

    /**
     * Asks the camera for its live status and blocks until the callback answers. -1 means no
     * answer yet; -2 stands for a reply without a status or one that is not JSON. Any reply
     * therefore ends the wait. In these tests 1 is read while a stream runs and 2 after a stop.
     */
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

    /** The camera page's shutter in Live mode, then the platform in its popup: the live page's request. */
    private ShadowActivity.IntentForResult openLivePage(int platform) {
        // In mode 3 the shutter opens the platform popup instead of capturing. The chosen entry
        // starts the live page for a result.
        page.setCameraMode(3);
        page.findViewById(R.id.btn_record).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(platform).performClick();
        ShadowActivity.IntentForResult request = shadowOf(app.get()).getNextStartedActivityForResult();
        // The request code is pinned, and this request's intent is what receiveResult later needs
        // to route the result back.
        assertEquals(2001, request.requestCode);
        return request;
    }

    /** The live page's start, until the page finishes living; the camera page takes its result. */
    private Intent startLive(final CreateLiveStreamActivity live, ShadowActivity.IntentForResult request) throws Exception {
        // The live page finishes itself once the stream is set up, so isFinishing is the signal.
        // Its result must carry broadcast_living as true before it is forwarded.
        live.findViewById(R.id.btn_start_livestream).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return live.isFinishing();
            }
        });
        Intent result = shadowOf(live).getResultIntent();
        assertTrue(result.getBooleanExtra("broadcast_living", false));
        // Robolectric does not pass results between activities on its own, so the test hands the
        // result to the main activity as its activity-result callback would receive it.
        shadowOf(app.get()).receiveResult(request.intent, Activity.RESULT_OK, result);
        return result;
    }

    /** The camera page's stop: the shutter again and the dialog's Stop, until the page shows the preview again. */
    private void stopFromThePage() throws Exception {
        // The toast log is cleared first, so a toast from an earlier stop cannot satisfy the wait
        // below.
        ShadowToast.reset();
        // While streaming, the shutter opens a confirm dialog, and its positive button stops the
        // stream.
        page.findViewById(R.id.btn_record).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(app.get().getString(R.string.livestream_stopped));
            }
        });
        assertEquals(2, cameraLiveStatus());
    }

    @Test
    public void youTubeLiveThenAnRtmpLiveThatShowsLiveOnThePageUntilStoppedThenARecording() throws Exception {
        // The servers are started only by the tests that need them.
        StandInServers.start();
        // the phone's Google account with its YouTube token, and the same user on the stand-in
        Account account = new Account("viewer@example.com", "com.google");
        // The account, its authenticator type and a token for the YouTube scope go into the shadow
        // AccountManager. StandInServers registers the same token as a user, so requests made with
        // it are accepted.
        AccountManager accounts = AccountManager.get(app.get());
        shadowOf(accounts).addAuthenticator("com.google");
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/youtube", "ya29.standin");
        StandInServers.youtube().addUser("ya29.standin");

        ShadowActivity.IntentForResult request = openLivePage(R.id.livestream_platform_youtube);
        // Built separately from the recorded request intent, because Robolectric only records
        // startActivityForResult and launches nothing.
        CreateLiveStreamActivity live = Robolectric.buildActivity(CreateLiveStreamActivity.class, request.intent)
                .setup().get();
        // nobody is signed in: the page opens the account chooser, where the account is picked
        StartApp.settle(600);
        // The chooser request is matched by YouTubeApi.REQUEST_LOGIN_YOUTUBE and answered with the
        // account's name, as the system picker returns it.
        ShadowActivity.IntentForResult chooser = shadowOf(live).getNextStartedActivityForResult();
        assertEquals(YouTubeApi.REQUEST_LOGIN_YOUTUBE, chooser.requestCode);
        shadowOf(live).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
        ((EditText) live.findViewById(R.id.edit_livestream_title)).setText("Stand-in live");
        // broadcast_id names the broadcast created on the server, which the following checks read
        // back.
        String id = startLive(live, request).getStringExtra("broadcast_id");

        JSONObject broadcast = StandInServers.youtube().broadcast(id);
        assertEquals("Stand-in live", broadcast.getJSONObject("snippet").getString("title"));
        assertEquals("live", broadcast.getJSONObject("status").getString("lifeCycleStatus"));
        // The camera must stream to the bound stream's ingestion address joined to its stream name
        // with a slash. That shows the page passed the server's values through to the camera.
        JSONObject ingestion = StandInServers.youtube().stream(broadcast.getJSONObject("contentDetails")
                .getString("boundStreamId")).getJSONObject("cdn").getJSONObject("ingestionInfo");
        assertEquals(ingestion.getString("ingestionAddress") + "/" + ingestion.getString("streamName"),
                camera.getLiveUrl());

        stopFromThePage();
        // Stopping from the page also completes the broadcast on the server.
        assertEquals("complete", StandInServers.youtube().broadcast(id).getJSONObject("status")
                .getString("lifeCycleStatus"));

        // then an RTMP live: the camera streams to the address and key, the page shows LIVE with its timer
        request = openLivePage(R.id.livestream_platform_rtmp);
        final CreateLiveRTMPActivity rtmp = Robolectric.buildActivity(CreateLiveRTMPActivity.class, request.intent)
                .setup().get();
        ((EditText) rtmp.findViewById(R.id.rtmp_url)).setText("rtmp://127.0.0.1/live");
        ((EditText) rtmp.findViewById(R.id.rtmp_stream_key)).setText("standin");
        // The RTMP page combines the typed address and key, joined by a slash, into the watch URL
        // checked below.
        rtmp.findViewById(R.id.btn_rtmp_start).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rtmp.isFinishing();
            }
        });
        Intent result = shadowOf(rtmp).getResultIntent();
        // Here the result code is also checked, and the combined URL is expected both in the extra
        // and at the camera.
        assertEquals(Activity.RESULT_OK, shadowOf(rtmp).getResultCode());
        assertEquals("rtmp://127.0.0.1/live/standin", result.getStringExtra("broadcast_watch_url"));
        assertEquals("rtmp://127.0.0.1/live/standin", camera.getLiveUrl());
        shadowOf(app.get()).receiveResult(request.intent, Activity.RESULT_OK, result);
        final TextView status = (TextView) page.findViewById(R.id.record_status);
        // Polls until the status text starts with LIVE and is on screen; the next wait, for a
        // changed text, shows that the timer ticks.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return status.getText().toString().startsWith("LIVE") && status.isShown();
            }
        });
        final String first = status.getText().toString();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !status.getText().toString().equals(first);
            }
        });
        // While live, the mode bar is hidden and the status takes its place.
        assertFalse(page.findViewById(R.id.camera_mode).isShown());

        // three minutes of the phone's clock later it still streams (nothing of the YouTube screen runs)
        for (int s = 0; s < 180; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        StartApp.settle(500);
        // Status 1 confirms the stream outlived the three minutes, and the earlier YouTube
        // broadcast is still complete.
        assertEquals(1, cameraLiveStatus());
        assertTrue(status.isShown());
        assertEquals("complete", StandInServers.youtube().broadcast(id).getJSONObject("status")
                .getString("lifeCycleStatus"));

        // the page's stop: the LIVE timer goes, the mode bar comes back, and stays
        stopFromThePage();
        // The 2 s settle checks that the status does not come back after the stop.
        StartApp.settle(2000);
        assertFalse(status.isShown());
        assertTrue(page.findViewById(R.id.camera_mode).isShown());

        // a video recording then shows its recording status in place of the mode bar
        page.setCameraMode(1);
        // A mode 1 recording reuses the same status view for its own status.
        page.findViewById(R.id.btn_record).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return page.isRecording();
            }
        });
        StartApp.settle(2000);
        assertTrue(status.isShown());
        assertFalse(page.findViewById(R.id.camera_mode).isShown());
        // The recording is stopped, so the test ends with the camera idle.
        page.findViewById(R.id.btn_record).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !page.isRecording();
            }
        });
    }

    @Test
    public void facebookLiveVideoIsCreatedTheCameraStreamsToItsUrlAndStopEndsIt() throws Exception {
        StandInServers.start();
        // Registers a Graph user whose token and id match the access token set below, so the live
        // page's Graph requests are accepted.
        StandInServers.graph().addUser("EAAstandin", "1000123", "Stand", "In");
        // the token the SDK sets after its sign-in screen, with the live permission the page asks for
        AccessToken.setCurrentAccessToken(new AccessToken("EAAstandin", FacebookSdk.getApplicationId(), "1000123",
                Arrays.asList("public_profile", "publish_actions"), null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                null, null, null));

        ShadowActivity.IntentForResult request = openLivePage(R.id.livestream_platform_facebook);
        CreateLiveStreamActivity live = Robolectric.buildActivity(CreateLiveStreamActivity.class, request.intent)
                .setup().get();
        ((EditText) live.findViewById(R.id.edit_livestream_title)).setText("Stand-in live");
        // Unlike YouTube, there is no chooser step here, since a current access token already
        // exists.
        Intent result = startLive(live, request);

        String id = result.getStringExtra("broadcast_id");
        JSONObject video = StandInServers.graph().liveVideo(id);
        assertEquals("LIVE", video.getString("status"));
        // The Graph live video's stream URL, the camera's live URL and the result's watch URL must
        // all be the same string.
        assertEquals(video.getString("stream_url"), camera.getLiveUrl());
        assertEquals(video.getString("stream_url"), result.getStringExtra("broadcast_watch_url"));

        stopFromThePage();
        // The page's stop also ends the Graph live video.
        assertEquals("LIVE_STOPPED", StandInServers.graph().liveVideo(id).getString("status"));
    }
}
