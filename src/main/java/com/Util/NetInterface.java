package com.Util;

/**
 * Network status report: status is the text to show, funName the function that reports it.
 */
public interface NetInterface {
    void status(String status, String funName);
}
