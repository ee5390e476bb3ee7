/*
 * Stand-in for the Datecs pinpad SDK (com.datecs.pinpad): not served by any registry. The
 * identification a pinpad reports.
 */
package com.datecs.pinpad;

public class DeviceInfo {

    private final String deviceSerialNumber;
    private final String firmwareName;
    private final String applicationName;
    private final String applicationVersion;

    public DeviceInfo(String deviceSerialNumber, String firmwareName, String applicationName, String applicationVersion) {
        this.deviceSerialNumber = deviceSerialNumber;
        this.firmwareName = firmwareName;
        this.applicationName = applicationName;
        this.applicationVersion = applicationVersion;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public String getFirmwareName() {
        return firmwareName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }
}
