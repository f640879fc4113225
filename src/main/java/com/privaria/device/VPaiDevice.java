/*
 * Base device model for the camera. It holds the camera's address, ports, identity strings and two
 * separate status scales. It picks a concrete subclass by type code and answers capability
 * questions, such as whether the camera is USB-attached or has a battery. Most command methods
 * required by VPaiDeviceInterface are empty here, so calling them on this class does nothing and
 * never invokes the callback. Connection listeners are kept in a list whose additions and removals
 * lock on the list itself. A static flag set through initVTPDevice is shared by every instance and
 * changes isUSBDevice and hasBattery for all of them.
 */
package com.privaria.device;

import android.util.Log;

import com.privaria.device.DeviceMessage.DeviceMessageCallback;
import com.privaria.gallery.FileInfo;

import java.util.ArrayList;
import java.util.List;

public class VPaiDevice implements VPaiDeviceInterface {

    /**
     * Values for ctrlStatus and mediaStatus. mDeviceStatus uses the separate DeviceStatus scale,
     * where 0 also means idle.
     */
    public static final int STATUS_DISCONNECT = 0;
    public static final int STATUS_CONNECTTING = 1;
    public static final int STATUS_CONNECTED = 2;
    public static final int STATUS_RECORD_READY = 3;
    public static final int STATUS_RECORD_RUNNING = 4;
    public static final int STATUS_RECORD_STOPPED = 5;

    /**
     * Type codes accepted by createVPaiDevice.
     */
    public static final int VPAI_DEVICE_TYPE_WS = 0;
    public static final int VPAI_DEVICE_TYPE_UVC = 1;
    public static final int VPAI_DEVICE_TYPE_VTP = 2;

    public static final String TAG = "Vpai_Device";

    /**
     * initUSBDevice sets ipAddr to this loopback address, and isUSBDevice then treats the instance
     * as USB-attached.
     */
    public static final String USB_DEVICE_ADDRESS = "127.0.0.1";

    /**
     * The system property that names the camera's address. When it is set, discovery asks only
     * this address and new devices default to it.
     */
    public static final String CAMERA_ADDRESS_PROPERTY = "vpai.camera.address";
    public static final String DEFAULT_CAMERA_ADDRESS = "192.168.5.1";

    /**
     * Reads the property on every call and falls back to DEFAULT_CAMERA_ADDRESS when it is unset.
     */
    public static String getCameraAddress() {
        return System.getProperty(CAMERA_ADDRESS_PROPERTY, DEFAULT_CAMERA_ADDRESS);
    }

    /**
     * Unlike getCameraAddress, this checks whether the property is set at all, so a caller can
     * tell an explicit address from the default.
     */
    public static boolean isCameraAddressSet() {
        return System.getProperty(CAMERA_ADDRESS_PROPERTY) != null;
    }

    /**
     * Additions and removals lock on the list itself, but registerConnCallback's duplicate scan
     * runs before it takes that lock.
     */
    protected List<VPaiDeviceConnectionListener> mConnCallbacks = new ArrayList<VPaiDeviceConnectionListener>();

    public CtrlPortConn ctrlPortConn;
    public MediaPortConn mediaPortConn;

    public String name = "";
    /**
     * Captured once when the instance is built, so changing the system property later does not
     * change the address of existing devices.
     */
    public String ipAddr = getCameraAddress();
    public String serialNo = "";
    public String version = "";
    public String module = "720vpai"; // the specific product allow to connect

    public int mediaPort = 8720;
    public int ctrlPort = 8721;

    public int receiveCount = 0;

    public String remoteCtrlPointAddress = null;

    /**
     * Both channel statuses start disconnected, and close returns them there.
     */
    public int ctrlStatus = STATUS_DISCONNECT;
    public int mediaStatus = STATUS_DISCONNECT;

    public DeviceInfo mDeviceInfo = null;
    protected final Object mDeviceInfoObjLock = new Object();
    /**
     * Holds a DeviceStatus value; in this class only updateDeviceStatus and close change it.
     */
    protected int mDeviceStatus = DeviceStatus.IDLE;
    // shared by all instances: set once the connected device is known to be a VTP device
    private static boolean isVTPDevice = false;

    public VPaiDevice() {
        Log.d(TAG, "create a VPaiDevice:" + this);
    }

    /**
     * Only VPAI_DEVICE_TYPE_VTP yields a VPaiVTPDevice. UVC, WS and any unknown code all yield a
     * VPaiWSDevice, so createVPaiDevice(1) and createVPaiDevice(99) give the same class.
     */
    static public VPaiDevice createVPaiDevice(int type) {
        VPaiDevice device;
        switch (type) {
            case VPAI_DEVICE_TYPE_VTP:
                device = new VPaiVTPDevice();
                break;
            case VPAI_DEVICE_TYPE_UVC:
            case VPAI_DEVICE_TYPE_WS:
            default:
                device = new VPaiWSDevice();
                break;
        }
        return device;
    }

    /**
     * True for the loopback address set by initUSBDevice. It is also true whenever the shared VTP
     * flag is set, whatever this instance's address is.
     */
    public boolean isUSBDevice() {
        //TODO: how to check a USB device?
        return USB_DEVICE_ADDRESS.equals(ipAddr) || isVTPDevice();
    }

    public boolean isVTPDevice() {
        return isVTPDevice;
    }

    public boolean is5MCamera() {
        return false;
    }

    public boolean isSmalleye1684() {
        return false;
    }

    public boolean hasSDCard() {
        return false;
    }

    /**
     * Derived from isUSBDevice, so setting the shared VTP flag makes every instance report no
     * battery.
     */
    public boolean hasBattery() {
        return !isUSBDevice();
    }

    @Override
    public String toString() {
        return String.format("Device name:%s, ipAddr:%s, serialNo:%s, version:%s, module:%s, mediaPort:%d, ctrlPort:%d",
                name, ipAddr, serialNo, version, module, mediaPort, ctrlPort);
    }

    /**
     * Points this instance at the loopback address, which makes isUSBDevice true, and clears
     * serial and version; it always returns true.
     */
    public boolean initUSBDevice(String module) {
        this.ipAddr = USB_DEVICE_ADDRESS;
        this.serialNo = "";
        this.version = "";
        this.module = module;
        return true;
    }

    /**
     * Writes the static flag rather than a field of this instance, so it affects every device
     * object; it always returns true.
     */
    public boolean initVTPDevice(boolean isVTPDevice) {
        VPaiDevice.isVTPDevice = isVTPDevice;
        return true;
    }

    /**
     * Returns true only while previewing (DeviceStatus.PREVIEWING, value 1); idle, recording and
     * live states all return false.
     */
    public boolean canUpdateResolution() {
        return mDeviceStatus == DeviceStatus.PREVIEWING;
    }

    public void updateDeviceStatus(int status) {
        mDeviceStatus = status;
    }

    public int getDeviceStatus() {
        return mDeviceStatus;
    }

    @Override
    public void open() {
    }

    /**
     * Resets all three status fields to their zero values. Address, ports, listeners and the port
     * connection objects are left as they are.
     */
    @Override
    public void close() {
        mediaStatus = STATUS_DISCONNECT;
        ctrlStatus = STATUS_DISCONNECT;
        mDeviceStatus = DeviceStatus.IDLE;
    }

    @Override
    public boolean isOpen() {
        return false;
    }

    @Override
    public boolean needConnect() {
        return false;
    }

    /**
     * Empty here: neither listener is stored or called, and retry has no effect.
     */
    @Override
    public void connectDevice(final VPaiDeviceConnectionListener connCb, final MediaPortListener mediaCb, boolean retry) {

    }


    @Override
    public boolean isCtrlConnect() {
        return false;
    }


    /**
     * Like the other request methods in this class, this is empty: cb is never called, so a caller
     * waiting on it gets no answer from this class.
     */
    @Override
    public void requestDeleteRemoteFiles(List<FileInfo> fileInfos, DeviceMessageCallback cb) {

    }

    @Override
    public void requestDeleteRemoteFile(String fileName, DeviceMessageCallback cb) {

    }

    @Override
    public void requestGetFileList(DeviceMessageCallback cb) {

    }

    @Override
    public void requestSyncDeviceTime(DeviceMessageCallback cb) {
    }

    @Override
    public void getDeviceInfo(DeviceMessageCallback cb) {

    }


    @Override
    public void setDeviceShutdownTime(String param, DeviceMessageCallback cb) {

    }

    @Override
    public void setLanguage(String language, DeviceMessageCallback cb) {

    }

    @Override
    public void setWifiApInfo(String param, DeviceMessageCallback cb) {

    }

    @Override
    public void setWiFiStationInfo(String ssid, String password, String securityMode,
                                   DeviceMessageCallback cb) {

    }

    @Override
    public void forgetWifiApInfo(String apInfo, DeviceMessageCallback cb) {

    }

    @Override
    public void getWifiList(DeviceMessageCallback cb) {

    }

    @Override
    public void enableInternet(boolean enable, DeviceMessageCallback cb) {
    }

    @Override
    public void upgradeDevice(int code, DeviceMessageCallback cb) {
    }

    @Override
    public void upgradeVtpDevice(String url, DeviceMessageCallback cb) {
    }

    @Override
    public void setWifiScanInterval(int interval, DeviceMessageCallback cb) {

    }


    @Override
    public void restartDevice(DeviceMessageCallback cb) {

    }

    @Override
    public void send(byte[] data) {

    }

    /**
     * Returns null here for any file name.
     */
    @Override
    public String getDownloadUrl(String fileName) {
        return null;
    }

    @Override
    public boolean isMediaConnect() {
        return false;
    }

    @Override
    public void setResolution(int width, int height, DeviceMessageCallback cb) {

    }

    @Override
    public void setVtpResolution(int width, int height, final DeviceMessageCallback cb) {

    }

    @Override
    public void setAudioOn(int audioOn, DeviceMessageCallback cb) {

    }

    @Override
    public void startLiveStream(String rtmpUri, String streamKey, int width, int height, String template, long timeout, DeviceMessageCallback cb) {

    }

    @Override
    public void stopLiveStream(String streamKey, DeviceMessageCallback cb) {
    }

    @Override
    public void getLiveStreamStatus(DeviceMessageCallback cb) {
    }

    @Override
    public void updateLocation(double altitude, double longitude, DeviceMessageCallback cb) {

    }

    @Override
    public void takePicture(int cameraid, int darkfillMode, DeviceMessageCallback cb) {

    }


    @Override
    public void startPreview(DeviceMessageCallback cb) {

    }

    @Override
    public void stopPreview(DeviceMessageCallback cb) {

    }

    @Override
    public void startRecord(DeviceMessageCallback cb) {

    }

    @Override
    public void stopRecord(DeviceMessageCallback cb) {

    }

    @Override
    public void toggleRecord(DeviceMessageCallback cb, MediaPortConn.RecordOption option) {

    }

    /**
     * A listener already in the list by reference is skipped, so registering the same object twice
     * still leaves one entry. The scan reads the list outside the lock that guards the add.
     */
    @Override
    public void registerConnCallback(VPaiDeviceConnectionListener cb) {
        for (VPaiDeviceConnectionListener listener : mConnCallbacks) {
            if (listener == cb)
                return;
        }
        synchronized (mConnCallbacks) {
            mConnCallbacks.add(cb);
        }
    }


    /**
     * Removes the first element equal to cb; a listener that was never registered leaves the list
     * unchanged.
     */
    @Override
    public void unregisterConnCallback(VPaiDeviceConnectionListener cb) {
        synchronized (mConnCallbacks) {
            mConnCallbacks.remove(cb);
        }
    }

    @Override
    public void registerMediaCallback(MediaPortListener cb) {

    }

    @Override
    public void registerDeviceResponseCallback(DeviceMessageCallback cb) {

    }

    @Override
    public void unregisterDeviceResponseCallback(DeviceMessageCallback cb) {

    }

    /**
     * Values held in mDeviceStatus; canUpdateResolution accepts only PREVIEWING.
     */
    public static class DeviceStatus {
        public static final int IDLE = 0;
        public static final int PREVIEWING = 1;
        public static final int RECORDING = 2;
        public static final int LIVING = 3;
    }

    /**
     * Empty here, like the command methods above; cb is not called.
     */
    public void setVtpSuspend(DeviceMessageCallback cb) {
    }

    public void setVtpResume(DeviceMessageCallback cb) {
    }

}
