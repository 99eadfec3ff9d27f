// Stand-in for the Wi-Fi camera network library's entry class (stubs/, written for this project; not the
// vendor's code). The app only brings the library up and down; the stand-in keeps that state.
package com.wifi;

public class WF_NetAPI {
    private boolean mInited;

    /** Brings the network library up; 0 on success, -1 when it already was. */
    public synchronized int WFNET_Init() {
        if (mInited) {
            return -1;
        }
        mInited = true;
        return 0;
    }

    /** Shuts the network library down; 0 on success, -1 when it was not up. */
    public synchronized int WFNET_Uninit() {
        if (!mInited) {
            return -1;
        }
        mInited = false;
        return 0;
    }
}
