package com.fh.util;

import com.jieli.lib.dv.control.DeviceClient;

/**
 * Holds the one device client of the HD camera board. The hd CommunicationService connects it; the
 * screens register their listeners on it and send their requests through it.
 */
public class ClientManager {
    private static final DeviceClient client = new DeviceClient();

    public static DeviceClient getClient() {
        return client;
    }
}
