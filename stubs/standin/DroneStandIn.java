// The drone stand-in (stubs/, written for this project): a plain replacement for the drone and its two
// camera boards, serving the standard board, the HD board and the firmware FTP on 127.0.0.1, so that
// the app can be started and tested on this machine. It is not the real device.
package standin;

public class DroneStandIn {

    private static boolean started;

    /** Starts every part of the stand-in once in this JVM. */
    public static synchronized void ensureStarted() {
        if (started) {
            return;
        }
        StandardBoard.get().start();
        HdBoard.get().start();
        FtpStandIn.get().start();
        started = true;
    }
}
