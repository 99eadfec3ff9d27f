// Stand-in for the JieLi DV-control SDK's error codes (stubs/, written for this project, not the
// vendor's code): the errorType a device notification carries.
package com.jieli.lib.dv.control.utils;

public class Code {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_UNKNOWN_TOPIC = 1;
    public static final int ERROR_BAD_PARAM = 2;
    public static final int ERROR_NO_SDCARD = 3;
    public static final int ERROR_RT_STREAM = 17;

    public static String getCodeDescription(int code) {
        switch (code) {
            case ERROR_NONE:
                return "no error";
            case ERROR_UNKNOWN_TOPIC:
                return "unknown topic";
            case ERROR_BAD_PARAM:
                return "bad parameter";
            case ERROR_NO_SDCARD:
                return "no SD card";
            case ERROR_RT_STREAM:
                return "real-time stream failed";
            default:
                return "unknown error " + code;
        }
    }
}
