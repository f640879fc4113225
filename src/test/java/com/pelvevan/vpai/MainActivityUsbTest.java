/*
 * Runs MainActivity under Robolectric with StubUsbConnection shadowing the USB connection, and
 * with no WiFi camera present. The test attaches a stub VTP camera, delivers an attach intent that
 * carries it as EXTRA_DEVICE, and polls until the current device has its control link up. It then
 * checks that the device is a VTP one.
 */
package com.pelvevan.vpai;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.pelvevan.stub.usb.StubUsbCamera;
import com.pelvevan.stub.usb.StubUsbConnection;
import com.privaria.camera.RemoteCameraConnectManager;
import com.privaria.device.VPaiDevice;
import com.privaria.standin.StandInServers;
import com.telsavik.ExitHelper;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * A USB camera plugged in while the app runs reaches MainActivity as a USB_DEVICE_ATTACHED intent,
 * is opened through ExitHelper and becomes the current camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StubUsbConnection.class)
public class MainActivityUsbTest {
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        StandInServers.start();
        // no WiFi camera: discovery asks only this loopback address and finds none
        System.setProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY, "127.0.0.2");
        main = StartApp.launch();
        // The startup is settled first, so the attach intent arrives at a fully set-up activity.
        StartApp.settle(1000);
    }

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy();
        }
        // Closes the opened camera and stops listening, so the next test registers from scratch.
        ExitHelper.release();
        StandInServers.stop();
        StartApp.reset();
        System.clearProperty(VPaiDevice.CAMERA_ADDRESS_PROPERTY);
    }

    @Test
    public void attachedUsbCameraIsOpenedAndConnected() throws Exception {
        StubUsbCamera camera = StubUsbCamera.attachVtp(RuntimeEnvironment.getApplication());
        // newIntent delivers the attach intent to the running activity, as when a camera is
        // plugged in.
        main.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, camera.device));
        MainActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                VPaiDevice device = RemoteCameraConnectManager.curDevice();
                return device != null && device.isCtrlConnect();
            }
        });
        // The camera came in over USB, so the current device must be a VTP device rather than a
        // WiFi one.
        assertTrue(RemoteCameraConnectManager.curDevice().isVTPDevice());
    }
}
