// Stand-in for the JieLi DV-control SDK's setting command (stubs/, written for this project, not the
// vendor's code): a RequestCmd that carries parameters.
package com.jieli.lib.dv.control.json.bean;

public class SettingCmd extends RequestCmd {

    public void setParams(String key, String value) {
        params.put(key, value);
    }
}
