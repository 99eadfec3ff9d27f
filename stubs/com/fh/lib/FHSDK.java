// Stand-in for the FH camera SDK's device search (stubs/, written for this project; not the vendor's code).
// The drone stand-in has no FH board, so a search opens a handle and finds no device.
package com.fh.lib;

import java.util.HashSet;
import java.util.Set;

public class FHSDK {
    private static final Set<Integer> sHandles = new HashSet<>();
    private static int sNextHandle = 1;

    /** Opens a search; returns its handle (never 0). */
    public static synchronized int searchDev() {
        int handle = sNextHandle++;
        sHandles.add(handle);
        return handle;
    }

    /** There is no FH board to find: -1 (no more devices), and out is left as it was. */
    public static synchronized int searchNextDev(int handle, Define.DevSearch out) {
        return -1;
    }

    public static synchronized int searchDevClose(int handle) {
        return sHandles.remove(handle) ? 0 : -1;
    }
}
