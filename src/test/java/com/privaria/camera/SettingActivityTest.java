package com.privaria.camera;

import static com.privaria.camera.CameraTestSupport.connectedPage;
import static com.privaria.camera.CameraTestSupport.findView;
import static com.privaria.camera.CameraTestSupport.launchApp;
import static com.privaria.camera.CameraTestSupport.startCamera;
import static com.privaria.camera.CameraTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvevan.standin.StandInCamera;
import com.pelvevan.vpai.MainActivity;
import com.pelvevan.vpai.R;
import com.pelvevan.vpai.StartApp;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The camera settings, opened from the camera page of the running app on the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInCamera camera;
    private ActivityController<MainActivity> app;
    private SettingActivity settings;

    @Before
    public void setUp() throws Exception {
        camera = startCamera(tmp.newFolder("camera"));
        app = launchApp();
        connectedPage(app.get());
        // Code asking the ConnectivityManager now sees an active, connected WiFi network instead
        // of Robolectric's default network state.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        findView(app.get(), R.id.actionbar_setting).performClick();
        // Robolectric does not start activities on its own; it records the intent the settings
        // click sent, and setup() then creates, starts and resumes the screen from it.
        Intent intent = shadowOf(app.get()).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        // The guard keeps tearDown from throwing when setUp failed before launchApp returned, so
        // the camera is still stopped and StartApp still reset.
        if (app != null) {
            app.pause().stop().destroy();
        }
        CameraTestSupport.stopCamera(camera);
        StartApp.reset();
    }

    @Test
    public void changesTheVideoResolution() {
        settings.findViewById(R.id.view_resolution).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = CameraTestSupport.find(dialog.getWindow().getDecorView(), ListView.class);
        // pos ends on the last row whose adapter item equals "1920x960"; the comparison uses
        // equals, so the items must be strings with exactly that text.
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("1920x960".equals(list.getAdapter().getItem(i))) {
                pos = i;
            }
        }
        // A null view is passed, with pos as both the position and the id, which is enough to fire
        // the list's item-click listener.
        list.performItemClick(null, pos, pos);
        // One choice must reach three places: the default shared preferences under
        // CAMERA_RESOLUTION, the txt_resolution label, and the dismissed dialog.
        assertEquals("1920x960", PreferenceManager.getDefaultSharedPreferences(settings)
                .getString(SettingActivity.CAMERA_RESOLUTION, null));
        assertEquals("1920x960", ((TextView) settings.findViewById(R.id.txt_resolution)).getText().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aTypedResolutionWithoutItsHeightIsRefused() {
        ((EditText) settings.findViewById(R.id.ed_set_resolution)).setText("1920x");
        // "1920x" has a width but nothing after the x, so the screen shows its format toast and
        // stays open instead of finishing.
        settings.findViewById(R.id.bt_confirm_resolution).performClick();
        assertEquals("输入错误，请按照格式1920x1080输入", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void sendsTheHotspotPasswordAndRefusesAShortOne() throws Exception {
        settings.findViewById(R.id.config_hotpot_passwd_btn).performClick();
        EditText edit = (EditText) settings.findViewById(R.id.hotpot_passwd_edittext);

        // "short" has five characters, fewer than the eight the camera accepts, so the screen must
        // stay open.
        edit.setText("short");
        settings.findViewById(R.id.update_hotpot_passwd_btn).performClick();
        assertFalse(settings.isFinishing());

        // "standin-pass" has twelve characters, so the request goes to the camera.
        edit.setText("standin-pass");
        settings.findViewById(R.id.update_hotpot_passwd_btn).performClick();
        // the camera keeps a password of 8 or more characters and answers ret 0; the screen then closes
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return settings.isFinishing();
            }
        });
        // Closing after success also opens the system WiFi settings, because the phone has to
        // rejoin the hotspot with the new password.
        assertTrue(shadowOf(settings).getNextStartedActivity().getAction()
                .equals(android.provider.Settings.ACTION_WIFI_SETTINGS));
    }
}
