// Stand-in for the FH camera SDK's definitions (stubs/, written for this project; not the vendor's code):
// only the device-search record the app fills.
package com.fh.lib;

public class Define {

    /** One device found by FHSDK.searchNextDev. */
    public class DevSearch {
        public int isAlive;
        public String devName;
        public String devIP;
        public String port;
    }
}
