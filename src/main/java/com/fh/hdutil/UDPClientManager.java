package com.fh.hdutil;

import com.jieli.lib.dv.control.UdpClient;

/**
 * Holds the one UDP client that carries flight-control and flip commands to the HD camera board.
 */
public class UDPClientManager {
    private static final UdpClient client = new UdpClient();

    public static UdpClient getClient() {
        return client;
    }
}
