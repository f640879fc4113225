package com.telsavik;

import android.content.Context;
import android.hardware.usb.UsbDevice;

/**
 * The app's entry to the USB layer: it joins the host transport to the TCP tunnel (PortMapper)
 * and to the VTP command proxy, and hands USB events to the registered listener.
 */
public final class ExitHelper {
    private static boolean registered;

    private ExitHelper() {
    }

    public static void init(Context context) {
        UsbHostTransfer.getInstance().init(context);
        VtpProxy.getInstance().initialize(context.getApplicationContext(), UsbHostTransfer.getInstance());
    }

    /** Starts listening for USB cameras; the listener hears of each one found, opened or lost. */
    public static synchronized void register(Context context, AccessoryUtil.AccessoryListener listener) {
        AccessoryUtil.setListener(listener);
        UsbHostTransfer.getInstance().start2(context, listener, PortMapper.getInstance(), VtpProxy.getInstance());
        registered = true;
    }

    /** Opens a camera attached while the app runs. */
    public static synchronized void openUsbDevice(UsbDevice device) {
        if (registered) {
            UsbHostTransfer.getInstance().tryOpenDevice(device);
        }
    }

    /** Closes the open camera and stops listening. */
    public static synchronized void release() {
        if (registered) {
            UsbHostTransfer.getInstance().deinit();
            registered = false;
        }
    }
}
