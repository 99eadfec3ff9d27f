/*
 * Passes info, warning and error messages to android.util.Log, dropping all of them while the one
 * static isDebug switch is off; it starts on and affects every caller at once.
 */
package com.fh.util;

import android.util.Log;

/**
 * Log wrapper. openOrCloseDebug(false) silences every level.
 */
public class Dbug {
    private static boolean isDebug = true;

    public static void openOrCloseDebug(boolean open) {
        isDebug = open;
    }

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isDebug) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isDebug) {
            Log.e(tag, msg);
        }
    }
}
