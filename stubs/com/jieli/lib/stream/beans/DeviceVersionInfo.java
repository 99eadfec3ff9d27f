// Stand-in for the JieLi stream SDK's device version bean (stubs/, written for this project, not the
// vendor's code): what ParseHelper reads out of the board's version text.
package com.jieli.lib.stream.beans;

public class DeviceVersionInfo {
    private final String firmwareVersion;

    public DeviceVersionInfo(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
}
