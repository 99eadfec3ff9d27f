/*
 * Immutable holder of a host, port, user and pwd, set once by the constructor and read back
 * through the getters; no value is checked, so null or out-of-range input passes straight through.
 */
package com.fh.util;

/**
 * Where and as whom a firmware file is uploaded over FTP.
 */
public class FTPLoginInfo {
    private final String host;
    private final int port;
    private final String user;
    private final String pwd;

    public FTPLoginInfo(String host, int port, String user, String pwd) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.pwd = pwd;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPwd() {
        return pwd;
    }
}
