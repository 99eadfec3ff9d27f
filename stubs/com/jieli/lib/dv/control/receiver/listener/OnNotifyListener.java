// Stand-in for the JieLi DV-control SDK's notification callback (stubs/, written for this project, not
// the vendor's code). Called on the main thread for every line the device sends.
package com.jieli.lib.dv.control.receiver.listener;

import com.jieli.lib.dv.control.json.bean.NotifyInfo;

public interface OnNotifyListener {
    void onNotify(NotifyInfo data);
}
