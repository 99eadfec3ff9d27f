/*
 * Starts MainActivity with DroneStandIn running and checks the commands StandardBoard receives,
 * the toasts shown, and the application's UUID and SD-card state. setUp joins the wifi_camera_1234
 * network and closes any CommandHub link left open; tearDown closes the link again, idles so its
 * broadcast lands in this test, and restores the board's SD card. waitFor and startMain are shared
 * with StandardPreviewTest.
 */
package com.allarix.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.jieli.lib.stream.tools.CommandHub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.DroneStandIn;
import standin.StandardBoard;

/** MainActivity's start on a standard board's Wi-Fi: the link, its status requests, its errors, the SD card. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StandardBoardLinkTest {

    private MainApplication app;

    @Before
    public void setUp() {
        DroneStandIn.ensureStarted();
        // CommandHub is a shared instance, so a link left by an earlier test is closed before this
        // one starts.
        CommandHub.getInstance().close();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        Phone.joinWifi("wifi_camera_1234", "192.168.1.1");
    }

    @After
    public void tearDown() {
        CommandHub.getInstance().close();
        Phone.idle(200); // the link's disconnect broadcast reaches this test's screens, not the next test's
        // StandardBoard.get() returns one shared board; sdcardChangeOnBoardReachesApplication
        // turns its card off, so it is switched back on for later tests.
        StandardBoard.get().setSdcard(true);
    }

    /**
     * Polls for up to 5 seconds, idling 50 ms per round so the main looper and started services
     * keep running; returns false on timeout so the caller's assertTrue fails instead of hanging.
     */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Phone.idle(50);
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }

    static MainActivity startMain() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Services the activity started during setup run only once their queued intents are
        // drained here.
        Phone.runStartedServices();
        return activity;
    }

    @Test
    public void startConnectsAndAsksModeRecordingAndPhotoState() throws Exception {
        final StandardBoard board = StandardBoard.get();
        // Drops commands recorded during earlier tests so the checks below see only this start's
        // commands.
        board.received.clear();
        final MainActivity activity = startMain();
        assertEquals("wifi_camera_1234", ((TextView) activity.findViewById(R.id.m_ssid)).getText().toString());
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return board.received.contains("get 1 0001") && board.received.contains("get 1 0027")
                        && board.received.contains("get 1 0009") && app.getDeviceUUID() != null;
            }
        }));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.connectsucces)));
        assertEquals(StandardBoard.BOARD_UUID, app.getDeviceUUID());
    }

    @Test
    public void noBoardListeningShowsConnectionError() throws Exception {
        System.setProperty("device.host", "127.0.0.2");
        try {
            final MainActivity activity = startMain();
            assertTrue(waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowToast.showedToast(activity.getString(R.string.connecterror));
                }
            }));
        } finally {
            System.setProperty("device.host", "127.0.0.1");
        }
    }

    @Test
    public void sdcardChangeOnBoardReachesApplication() throws Exception {
        startMain();
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.isSdcardExist();
            }
        }));
        StandardBoard.get().setSdcard(false);
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app.isSdcardExist();
            }
        }));
    }
}
