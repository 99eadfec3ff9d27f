// Stand-in for the FH camera SDK's play settings (stubs/, written for this project; not the vendor's code):
// the shared values the app sets before opening a stream. userID stays 0 until a login.
package com.fh.lib;

public class PlayInfo {
    public static int userID = 0;
    public static int playType;
    public static int transMode;
    public static int frameCacheNum;
}
