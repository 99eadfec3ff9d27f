/*
 * Holds the HD camera board's current camera and each camera's rate and sample rate as plain
 * mutable fields. The defaults (front camera, rate 30 and sample rate 8000 for both cameras) stand
 * until the HD CommunicationService overwrites each field it can parse from the board's access
 * reply.
 */
package com.allarix.bean;

/**
 * The HD camera board's current camera and the frame and audio sample rates of its two cameras.
 */
public class DeviceSettingInfo {
    /** 1 = front, 2 = rear. */
    private int cameraType = 1;
    /**
     * These initial values also serve as fallbacks in saveDeviceInfo: a field that is missing or
     * not numeric in the access reply leaves the value held here.
     */
    private int frontRate = 30;
    private int frontSampleRate = 8000;
    private int rearRate = 30;
    private int rearSampleRate = 8000;

    public int getCameraType() {
        return cameraType;
    }

    public void setCameraType(int cameraType) {
        this.cameraType = cameraType;
    }

    public int getFrontRate() {
        return frontRate;
    }

    public void setFrontRate(int frontRate) {
        this.frontRate = frontRate;
    }

    public int getFrontSampleRate() {
        return frontSampleRate;
    }

    public void setFrontSampleRate(int frontSampleRate) {
        this.frontSampleRate = frontSampleRate;
    }

    public int getRearRate() {
        return rearRate;
    }

    public void setRearRate(int rearRate) {
        this.rearRate = rearRate;
    }

    public int getRearSampleRate() {
        return rearSampleRate;
    }

    public void setRearSampleRate(int rearSampleRate) {
        this.rearSampleRate = rearSampleRate;
    }
}
