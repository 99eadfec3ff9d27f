// Stand-in for the JieLi DV-control SDK's constants (stubs/, written for this project, not the
// vendor's code): the connection states DeviceClient reports to OnConnectStateListener.
package com.jieli.lib.dv.control.utils;

public class Constants {
    /** The link to the device is up. */
    public static final int DEVICE_STATE_CONNECTED = 0;
    /** The device closed the link, or disconnect() was called. */
    public static final int DEVICE_STATE_DISCONNECTED = 1;
    /** The link could not be opened, or reading from it failed. */
    public static final int DEVICE_STATE_EXCEPTION = 4;
    /** Writing a request to the link failed. */
    public static final int DEVICE_STATE_UDP_EXCEPTION = 5;
    /** Nothing, not even a keep-alive, came from the device in time. */
    public static final int DEVICE_STATE_UDP_TIMEOUT = 6;

    public static String getConnectDescription(int state) {
        switch (state) {
            case DEVICE_STATE_CONNECTED:
                return "connected";
            case DEVICE_STATE_DISCONNECTED:
                return "disconnected";
            case DEVICE_STATE_EXCEPTION:
                return "connection error";
            case DEVICE_STATE_UDP_EXCEPTION:
                return "send error";
            case DEVICE_STATE_UDP_TIMEOUT:
                return "device timed out";
            default:
                return "unknown state " + state;
        }
    }
}
