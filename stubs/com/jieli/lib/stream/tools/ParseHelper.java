// Stand-in for the JieLi stream SDK's parse helper (stubs/, written for this project, not the vendor's
// code). The board's version text is "name=value" pairs separated by ';', e.g.
// "product=RX-STD;firmware=2.0.3".
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.beans.DeviceVersionInfo;

public class ParseHelper {

    /** Null when there is no text or it names no firmware version. */
    public static DeviceVersionInfo parseDeviceVersionText(String text) {
        if (text == null) {
            return null;
        }
        for (String pair : text.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equals("firmware")) {
                return new DeviceVersionInfo(pair.substring(eq + 1).trim());
            }
        }
        return null;
    }
}
