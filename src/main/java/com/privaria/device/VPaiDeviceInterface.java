/*
 * Package-private contract that VPaiDevice implements. It covers lifecycle calls, connection
 * status queries, device commands that report their outcome through a DeviceMessageCallback, and
 * registration of connection, media and response listeners. Because the interface is not public,
 * code outside com.privaria.device can't name this type and reaches these methods through
 * VPaiDevice.
 */
package com.privaria.device;

import com.privaria.device.DeviceMessage.DeviceMessageCallback;
import com.privaria.gallery.FileInfo;

import java.util.List;

interface VPaiDeviceInterface {

    void open();

    void close();

    boolean isOpen();

    boolean needConnect();

    /**
     * VPaiDevice's own implementation ignores all three arguments.
     */
    void connectDevice(final VPaiDeviceConnectionListener connCb, final MediaPortListener mediaCb, boolean retry);

    boolean isCtrlConnect();

    boolean isMediaConnect();

    void requestGetFileList(DeviceMessageCallback cb);

    void requestDeleteRemoteFiles(List<FileInfo> fileInfos, DeviceMessageCallback cb);

    void requestDeleteRemoteFile(String fileName, DeviceMessageCallback cb);

    void requestSyncDeviceTime(DeviceMessageCallback cb);

    void getDeviceInfo(DeviceMessageCallback cb);

    void setDeviceShutdownTime(String param, DeviceMessageCallback cb);

    void setLanguage(String language, DeviceMessageCallback cb);

    void setWifiApInfo(String param, DeviceMessageCallback cb);

    void setWiFiStationInfo(String ssid, String password, String securityMode, DeviceMessageCallback cb);

    void forgetWifiApInfo(String apInfo, DeviceMessageCallback cb);

    void getWifiList(DeviceMessageCallback cb);

    void enableInternet(boolean enable, DeviceMessageCallback cb);

    void upgradeDevice(int code, DeviceMessageCallback cb);

    void upgradeVtpDevice(String downloadURL, DeviceMessageCallback cb);

    void setWifiScanInterval(int interval, DeviceMessageCallback cb);

    void restartDevice(DeviceMessageCallback cb);

    /**
     * Takes raw bytes with no callback, unlike the command methods, so nothing reports whether the
     * send succeeded.
     */
    void send(byte[] data);

    String getDownloadUrl(String fileName);

    void setResolution(int resolution, int frameRate, DeviceMessageCallback cb);

    void setVtpResolution(int resolution, int frameRate, DeviceMessageCallback cb);

    void setAudioOn(int enable, DeviceMessageCallback cb);

    void startLiveStream(String rtmpUri, String streamKey, int width, int height, String template, long slowMoFramePeriodMS, DeviceMessageCallback cb);

    void stopLiveStream(String streamKey, DeviceMessageCallback cb);

    void getLiveStreamStatus(DeviceMessageCallback cb);

    void updateLocation(double altitude, double longitude, DeviceMessageCallback cb);

    void takePicture(int cameraid, int darkfillMode, DeviceMessageCallback cb);

    void startPreview(DeviceMessageCallback cb);

    void stopPreview(DeviceMessageCallback cb);

    void startRecord(DeviceMessageCallback cb);

    void stopRecord(DeviceMessageCallback cb);

    void toggleRecord(DeviceMessageCallback cb, MediaPortConn.RecordOption option);

    /**
     * VPaiDevice ignores a listener already registered by reference, and unregisterConnCallback
     * removes it again.
     */
    void registerConnCallback(VPaiDeviceConnectionListener cb);

    void unregisterConnCallback(VPaiDeviceConnectionListener cb);

    void registerMediaCallback(MediaPortListener cb);

    /**
     * VPaiDevice leaves response registration empty, so on the base class these calls have no
     * effect.
     */
    void registerDeviceResponseCallback(DeviceMessageCallback cb);

    void unregisterDeviceResponseCallback(DeviceMessageCallback cb);

}
