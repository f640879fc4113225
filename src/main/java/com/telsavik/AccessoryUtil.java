package com.telsavik;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.os.Build;

import java.io.IOException;

/**
 * The USB layer's shared types, and the accessory-side helpers: the snoop answer this side gives,
 * which accessories it accepts, and the state reports handed to the registered listener.
 */
public final class AccessoryUtil {

    private static AccessoryListener sListener;

    private AccessoryUtil() {
    }

    /** Writes one frame to the USB link. */
    interface StreamWriter {
        void write(byte[] data, int len) throws IOException;
    }

    /** Receives the frames read from the USB link. */
    interface PacketListener {
        void onPacket(UsbVtpPacket packet);

        void onPacket(PacketHeader header);

        void onPacketWritten(PacketHeader header);

        void onUsbReset();

        void reset();
    }

    public interface DeviceCallback {
        /** -1 unknown, 0 switch to accessory, 1 TCP over USB, 2 UVC (switch to bulk), 3 VTP. */
        int checkDeviceMode(UsbDevice device);

        AccessoryInfo getAccessoryInfomation();

        void onCustomCommand(byte cmd, byte[] data);

        /** 100 connected (snoop answered), 101 VTP connected, 0 disconnected, 2 open failed, -500 no permission. */
        void onUSBDeviceStatus(String snoop, int status);
    }

    /** What the app registers to hear of USB cameras. */
    public interface AccessoryListener extends DeviceCallback {
    }

    interface ErrorCallback {
        void onError(String message, int code);
    }

    /** The strings sent to a device switching into accessory mode, in the order of their ids 0 to 5. */
    public static class AccessoryInfo {
        public String manufacturer;
        public String model;
        public String description;
        public String version;
        public String uri;
        public String serial;
    }

    static void setListener(AccessoryListener listener) {
        sListener = listener;
    }

    /** The snoop answer: "_PID_" marks it as a stable identity of this side. */
    static String getSnoopResponse() {
        return Build.MANUFACTURER + "_PID_" + Build.MODEL;
    }

    static boolean isSupportedAccessory(UsbAccessory accessory) {
        if (accessory == null) {
            return false;
        }
        AccessoryInfo info = sListener == null ? null : sListener.getAccessoryInfomation();
        return info == null || (info.manufacturer.equals(accessory.getManufacturer()) && info.model.equals(accessory.getModel()));
    }

    static void notifyAccessoryState(String version, int state) {
        if (sListener != null) {
            sListener.onUSBDeviceStatus(version, state);
        }
    }
}
