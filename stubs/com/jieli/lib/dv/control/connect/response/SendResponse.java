// Stand-in for the JieLi DV-control SDK's send callback (stubs/, written for this project, not the
// vendor's code): 1 means the request was written to the device, 0 that it was not.
package com.jieli.lib.dv.control.connect.response;

public interface SendResponse {
    void onResponse(Integer code);
}
