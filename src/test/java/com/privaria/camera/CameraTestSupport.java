package com.privaria.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;

import com.pelvevan.standin.StandInCamera;
import com.pelvevan.vpai.MainActivity;
import com.pelvevan.vpai.StartApp;
import com.privaria.device.VPaiDevice;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/** Starts the app on the stand-in WiFi camera (127.0.0.2) and waits for the camera page to connect. */
final class CameraTestSupport {
    static final String CAMERA_ADDRESS = "127.0.0.2";

    private CameraTestSupport() {
    }

    static StandInCamera startCamera(File folder) throws Exception {
        System.setProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY, CAMERA_ADDRESS);
        StandInCamera camera = new StandInCamera(folder, CAMERA_ADDRESS);
        camera.start();
        return camera;
    }

    static void stopCamera(StandInCamera camera) {
        if (camera != null) {
            camera.stop();
        }
        System.clearProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY);
    }

    /**
     * The app with the storage permissions it asks for at start granted, and the microphone one
     * (video, time-lapse and live modes ask for it), on a phone whose battery is 80% full.
     */
    static ActivityController<MainActivity> launchApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ActivityController<MainActivity> app = StartApp.launch();
        // the phone has free space for pictures and recordings (Robolectric reports none); on every
        // path, as Config's folders stay those of the first test that loaded it
        ShadowStatFs.registerStats("/", 1000000, 900000, 900000);
        return app;
    }

    /**
     * The camera page of the running app, once its device is connected with preview and the main
     * screen has run its delayed setup (MainActivity's setupDelay, 400 ms after the start).
     */
    static CameraControlView connectedPage(Activity activity) throws Exception {
        final CameraControlView page = find(activity.getWindow().getDecorView(), CameraControlView.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CameraControlView.mCurVPaiDevice != null
                        && CameraControlView.mCurVPaiDevice.ctrlStatus == 2
                        && CameraControlView.mCurVPaiDevice.isMediaConnect();
            }
        });
        StartApp.settle(1000);
        return page;
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A view of the activity's window or of its action bar. */
    static View findView(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null && activity.getActionBar() != null && activity.getActionBar().getCustomView() != null) {
            view = activity.getActionBar().getCustomView().findViewById(id);
        }
        return view;
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        StartApp.waitFor(done, 20000);
    }

    static File[] filesEndingWith(File dir, final String suffix) {
        File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(suffix));
        return files == null ? new File[0] : files;
    }
}
