// Stand-in for the JieLi stream SDK's logger (stubs/, written for this project, not the vendor's code):
// Android log lines that the app can switch off.
package com.jieli.lib.stream.util;

import android.util.Log;

public class Dbug {
    private static boolean isOpen = true;

    public static void openOrCloseDebug(boolean open) {
        isOpen = open;
    }

    public static void i(String tag, String msg) {
        if (isOpen) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isOpen) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isOpen) {
            Log.e(tag, msg);
        }
    }
}
