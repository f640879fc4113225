package com.privaria.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.pelvevan.standin.StandInCamera;
import com.pelvevan.vpai.MainActivity;
import com.privaria.device.VPaiDevice;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    /** The app with the microphone permission granted (video, time-lapse and live modes ask for it). */
    static void stopCamera(StandInCamera camera) {
        camera.stop();
        System.clearProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY);
    }

    static ActivityController<MainActivity> launchApp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The camera page of the running app, once its device is connected with preview. */
    static CameraControlView connectedPage(Activity activity) throws Exception {
        final CameraControlView page = find(activity.getWindow().getDecorView(), CameraControlView.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return CameraControlView.mCurVPaiDevice != null
                        && CameraControlView.mCurVPaiDevice.ctrlStatus == 2
                        && CameraControlView.mCurVPaiDevice.isMediaConnect();
            }
        });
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
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    static File[] filesEndingWith(File dir, final String suffix) {
        File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(suffix));
        return files == null ? new File[0] : files;
    }
}
