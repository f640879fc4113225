package com.privaria.device;

/**
 * What a camera reports about itself (the getdeviceinfo reply, or the VTP system info and
 * u-boot variables), plus the firmware update state that UpdateManager keeps with it.
 */
public class DeviceInfo {
    public String module;
    public int version;
    public String product;
    public String manufactory;
    public long sdsize;
    public long sdused;
    public int idletime;
    public int devicestatus;
    public int externalpower;
    public int remainbattery;
    public int stationenabled;
    public String deviceid;
    public String newdeviceid;
    public String mac;
    public String devcheck;
    public String system1addr;
    public String system2addr;
    public String systemflag;
    public int videoWidth;
    public int videoHeight;
    // firmware update state
    public String changelog;
    public int newversion;
    public int isupdate;

    @Override
    public String toString() {
        return "DeviceInfo module:" + module + ", version:" + version + ", product:" + product
                + ", deviceid:" + deviceid + ", battery:" + remainbattery + ", sd:" + sdused + "/" + sdsize;
    }
}
