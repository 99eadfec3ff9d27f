// Stand-in for the JieLi DV-control SDK's connection-state callback (stubs/, written for this project,
// not the vendor's code). States are the Constants.DEVICE_STATE_* values.
package com.jieli.lib.dv.control.connect.listener;

public interface OnConnectStateListener {
    void onStateChanged(Integer state);
}
