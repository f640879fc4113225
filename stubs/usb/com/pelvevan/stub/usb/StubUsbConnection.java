package com.pelvevan.stub.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stands in for the USB host stack under UsbDeviceConnection (the bulk transfers to and from a
 * plugged-in camera). Robolectric's own shadow writes every bulk transfer, IN or OUT, into one
 * outgoing pipe and only feeds incoming data to asynchronous UsbRequests; the app reads with
 * blocking bulkTransfer calls, so this shadow routes each transfer by the endpoint's direction to
 * the StubUsbCamera that owns the endpoint. Use it with @Config(shadows = StubUsbConnection.class).
 */
@Implements(UsbDeviceConnection.class)
public class StubUsbConnection extends ShadowUsbDeviceConnection {
    private final Set<StubUsbCamera> cameras = new CopyOnWriteArraySet<>();
    private volatile boolean closed;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        StubUsbCamera camera = StubUsbCamera.owning(endpoint);
        if (camera == null || closed) {
            return -1;
        }
        cameras.add(camera);
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return camera.fromHost(buffer, offset, length);
        }
        return camera.toHost(endpoint, buffer, offset, length, timeout, this);
    }

    @Implementation
    protected void close() {
        closed = true;
        for (StubUsbCamera camera : cameras) {
            camera.hostClosed();
        }
        cameras.clear();
    }

    boolean isClosed() {
        return closed;
    }
}
