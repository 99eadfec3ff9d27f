package com.allarix.bean;

/**
 * What the HD camera board tells about itself once it grants access.
 */
public class DeviceDesc {
    private String firmware_version;
    /** The real-time stream format the board sends. */
    private int videoType;
    /** 0 = sdk, 1 = socket. */
    private int netMode;

    public String getFirmware_version() {
        return firmware_version;
    }

    public void setFirmware_version(String firmware_version) {
        this.firmware_version = firmware_version;
    }

    public int getVideoType() {
        return videoType;
    }

    public void setVideoType(int videoType) {
        this.videoType = videoType;
    }

    public int getNetMode() {
        return netMode;
    }

    public void setNetMode(int netMode) {
        this.netMode = netMode;
    }
}
