package com.pelvevan.vpai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.pelvevan.standin.StandInCamera;
import com.pelvevan.stub.usb.StubUsbCamera;
import com.pelvevan.stub.usb.StubUsbConnection;
import com.privaria.camera.CameraControlView;
import com.privaria.cloud.CloudConfig;
import com.privaria.device.VPaiDevice;
import com.privaria.standin.StandInServers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command: launches the app under Robolectric as Android would (the manifest's
 * VPaiApplication, then the launcher MainActivity) with the stand-in servers and the stand-in camera
 * running, lets the looper run, clicks the views named in -Dvpai.clicks in order ("back" presses
 * back) and after the start and each step prints the visible screen's view tree and writes a PNG.
 *
 * mvn -q test -Dtest=StartApp -Dvpai.clicks=my_gallery,cloud,back -Dvpai.out=target/start
 * Settings: vpai.camera (wifi, the default, or usb: the VTP stand-in of stubs/usb),
 * vpai.camera.address (default 127.0.0.2), vpai.settle (ms the looper runs after each step, default 3000).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StubUsbConnection.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static Activity current;
    private static Bitmap frame;

    @Test
    public void start() throws Exception {
        File out = new File(System.getProperty("vpai.out", "target/start"));
        out.mkdirs();
        boolean usb = "usb".equals(System.getProperty("vpai.camera", "wifi"));
        StandInServers.start();
        StandInCamera camera = null;
        try {
            // Set in USB mode too: discovery then asks only this loopback address.
            String address = System.getProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY, "127.0.0.2");
            System.setProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY, address);
            if (!usb) {
                File folder = new File(out, "camera");
                folder.mkdirs();
                camera = new StandInCamera(folder, address);
                camera.start();
            }
            ActivityController<MainActivity> main = launch();
            if (usb) {
                attachUsbCamera(main);
            }
            long settle = Long.getLong("vpai.settle", 3000);
            settle(settle);
            int step = 0;
            show(main.get(), out, step, "start");
            String clicks = System.getProperty("vpai.clicks", "");
            for (String name : clicks.split(",")) {
                name = name.trim();
                if (name.isEmpty()) {
                    continue;
                }
                step++;
                if (name.equals("back")) {
                    main.get().onBackPressed();
                } else {
                    View view = find(main.get(), name);
                    if (view == null) {
                        System.out.println("step " + step + ": no visible view " + name);
                    } else {
                        view.performClick();
                    }
                }
                settle(settle);
                show(main.get(), out, step, name);
            }
            main.pause().stop().destroy();
        } finally {
            if (camera != null) {
                camera.stop();
            }
            StandInServers.stop();
            reset();
        }
    }

    /**
     * MainActivity set up on a phone that is on WiFi and has OpenGL ES 2.0 (Robolectric reports
     * none by default, and the app then only offers to quit).
     */
    public static ActivityController<MainActivity> launch() {
        onWifi();
        // Android starts the manifest's providers with the app; Robolectric leaves that to the host.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.pelvevan.vpai.FacebookInitProvider");
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x20000;
        for (Context c : new Context[] {app, main.get()}) {
            shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE))
                    .setDeviceConfigurationInfo(gles);
        }
        current = main.setup().get();
        return main;
    }

    /** The phone is on WiFi (the camera's network), as its connectivity broadcast tells. */
    public static void onWifi() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Android keeps the last connectivity broadcast sticky; the app's NetworkListener reads it.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
    }

    /**
     * Undoes what VPaiApplication.onCreate sets once per process, so the next test's application
     * can start again in this JVM (CloudConfig.initialize throws when called twice), and drops the
     * camera page's process-wide current camera, which Android would lose with the process.
     */
    public static void reset() {
        ReflectionHelpers.setStaticField(CloudConfig.class, "sInst", null);
        ReflectionHelpers.setStaticField(CameraControlView.class, "mCurVPaiDevice", null);
        current = null;
    }

    /**
     * Waits up to timeoutMs of real time for the condition, running 50 ms of the main looper's clock
     * between checks; fails with "timed out".
     */
    public static void waitFor(Callable<Boolean> done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Runs the main looper for the given time, drawing a frame every 50 ms as the screen would (so
     * animations run), and gives the app's network threads time to answer.
     */
    public static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (current != null) {
                drawFrame(current.getWindow().getDecorView());
                if (topWindow(current) != current.getWindow().getDecorView()) {
                    drawFrame(topWindow(current));
                }
            }
            Thread.sleep(10);
        }
    }

    /**
     * Plugs in the USB stand-in camera (VTP) and hands its attach intent to the running
     * MainActivity, as Android does for the activity's USB_DEVICE_ATTACHED filter.
     */
    private static void drawFrame(View root) {
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            // The time that animations read while drawing; the screen sets it before each frame.
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime",
                    SystemClock.uptimeMillis());
            if (frame == null || frame.getWidth() < root.getWidth() || frame.getHeight() < root.getHeight()) {
                frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(frame));
        }
    }

    private static void attachUsbCamera(ActivityController<MainActivity> main) {
        StubUsbCamera usbCamera = StubUsbCamera.attachVtp(RuntimeEnvironment.getApplication());
        main.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, usbCamera.device));
    }

    /** The top window: the latest dialog while it shows, else the activity's. */
    private static View topWindow(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    private static View find(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = id == 0 ? null : topWindow(activity).findViewById(id);
        if (view == null && id != 0) {
            view = activity.getWindow().getDecorView().findViewById(id);
        }
        return view != null && view.isShown() ? view : null;
    }

    private static void show(Activity activity, File out, int step, String name) throws Exception {
        System.out.println("== step " + step + " (" + name + ")");
        View activityRoot = activity.getWindow().getDecorView();
        View top = topWindow(activity);
        print(activityRoot, "");
        if (top != activityRoot) {
            System.out.println("-- dialog");
            print(top, "");
        }
        int w = Math.max(activityRoot.getWidth(), 1);
        int h = Math.max(activityRoot.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        activityRoot.draw(canvas);
        // A screen is opaque: black behind what is left clear (the camera preview's TextureView
        // clears its area without hardware rendering).
        canvas.drawColor(0xFF000000, PorterDuff.Mode.DST_OVER);
        if (top != activityRoot) {
            canvas.drawColor(0x99000000);
            canvas.translate((w - top.getWidth()) / 2f, (h - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File png = new File(out, String.format("step%02d-%s.png", step, name.replaceAll("\\W", "_")));
        OutputStream os = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        } finally {
            os.close();
        }
        System.out.println("screenshot " + png);
    }

    private static void print(View view, String indent) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.isSelected()) {
            line.append(" [selected]");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
