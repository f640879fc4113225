/*
 * Callback pair for connection changes and updated DeviceInfo, registered through
 * registerConnCallback.
 */
package com.privaria.device;

public interface VPaiDeviceConnectionListener {
    void onDeviceConnectionChanged(VPaiDevice device, DeviceInfo deviceInfo);

    void onDeviceInfoChanged(DeviceInfo deviceInfo);
}
