/*
 * Connects the phone to the HD board's network and checks the access request, the flip sequence
 * and the emergency-video stream requests the app sends. startHomeOnHdBoard and countFrom are
 * package-level helpers that the other HD tests reuse. countFrom counts lines from an index in
 * HdBoard's shared received list, so each test takes the list size before it acts. tearDown
 * destroys any HD screen a test opened, disconnects the client and idles briefly.
 */
package com.allarix.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fh.util.ClientManager;
import com.jieli.lib.dv.control.connect.response.SendResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.HdBoard;

/** The phone on the HD board's network: the hd service's link, access, notifications and control channel. */
@RunWith(RobolectricTestRunner.class)
public class HdLinkTest {

    @Before
    public void setUp() {
        standin.DroneStandIn.ensureStarted();
    }

    private ActivityController<HDManualCtrlActivity> screen;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        ClientManager.getClient().disconnect();
        Phone.idle(100);
    }

    /** Starts the home screen with the phone on the HD board's network and waits for access. */
    static ActivityController<MainActivity> startHomeOnHdBoard() {
        // The network name and gateway address are what put the app on the HD board rather than
        // the standard camera board.
        Phone.joinWifi("HD_drone", "192.168.80.1");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits up to 100 rounds of Phone.idle(50) for access to give a device description; it
        // returns even if none arrives, so callers assert on it.
        for (int i = 0; i < 100 && MainApplication.getApplication().getDeviceDesc() == null; i++) {
            Phone.idle(50);
        }
        return home;
    }

    private HDManualCtrlActivity startHdScreen() {
        startHomeOnHdBoard();
        Intent intent = new Intent(MainApplication.getApplication(), HDManualCtrlActivity.class).putExtra("online", true);
        screen = Robolectric.buildActivity(HDManualCtrlActivity.class, intent).setup();
        // Phone.idle(1000) gives the new screen time to finish opening before a test taps it.
        Phone.idle(1000);
        return screen.get();
    }

    /** How many requests holding text the board got after its first from. */
    static int countFrom(int from, String text) {
        int n = 0;
        List<String> all = HdBoard.get().received;
        // from must not exceed the list size, or subList throws; with from 3 and 5 lines, only the
        // last two are checked.
        for (String line : all.subList(from, all.size())) {
            if (line.contains(text)) {
                n++;
            }
        }
        return n;
    }

    /** The last flip value the board got on its control channel ("0" before any). */
    private static String boardFlipValue() {
        String value = "0";
        // Every matching line overwrites value, so the last one wins, and a line without
        // FLIP_VALUE "1" counts as "0".
        for (String line : HdBoard.get().received) {
            if (line.startsWith("udp ") && line.contains("FLIGHT_FLIP")) {
                value = line.contains("\"FLIP_VALUE\":\"1\"") ? "1" : "0";
            }
        }
        return value;
    }

    @Test
    public void homeScreenConnectsToHdBoardAndGainsAccess() {
        int from = HdBoard.get().received.size();
        startHomeOnHdBoard();
        MainApplication app = MainApplication.getApplication();

        assertTrue(ClientManager.getClient().isConnected());
        assertTrue(countFrom(from, "{\"topic\":\"APP_ACCESS\",\"op\":\"PUT\",\"params\":{\"ver\":\"" + app.getAppVersion() + "\"}}") > 0);
        assertNotNull("no device description after access", app.getDeviceDesc());
        // Defaults to "5P1.8.f" when no test has set the property.
        assertEquals(System.getProperty("standin.firmware", "5P1.8.f"), app.getDeviceDesc().getFirmware_version());
        assertEquals(1, app.getDeviceDesc().getNetMode());
    }

    @Test
    public void flipButtonAsksBoardThenSendsOppositeValueOnControlChannel() {
        HDManualCtrlActivity hd = startHdScreen();
        // Taken before the tap: the board must end up with the opposite of whatever it holds now.
        String expected = "0".equals(boardFlipValue()) ? "1" : "0";
        int from = HdBoard.get().received.size();

        hd.findViewById(R.id.con_rev).performClick();
        for (int i = 0; i < 100 && !boardFlipValue().equals(expected); i++) {
            Phone.idle(50);
        }

        // Exactly one GET per tap over tcp; the new value then goes out on the udp control
        // channel.
        assertEquals(1, countFrom(from, "tcp {\"topic\":\"FLIGHT_FLIP\",\"op\":\"GET\""));
        assertEquals(expected, boardFlipValue());
    }

    /** The hd service turns the board's emergency-video states into broadcasts: 1 closes the preview, 3 reopens it. */
    @Test
    public void emergencyVideoStatesCloseAndReopenPreview() {
        startHdScreen();
        // No-op callback, since only the requests the board receives are checked.
        SendResponse ignore = new SendResponse() {
            @Override
            public void onResponse(Integer code) {
            }
        };
        // Recording starts before from is taken, so its own requests are not counted below.
        ClientManager.getClient().tryToRecordVideo(true, ignore);
        int from = HdBoard.get().received.size();

        ClientManager.getClient().tryToSaveCycVideo(ignore);
        // Up to 60 rounds of Phone.idle(50) until the reopen request shows up.
        for (int i = 0; i < 60 && countFrom(from, "OPEN_RT_STREAM") == 0; i++) {
            Phone.idle(50);
        }

        // Exactly one close and one reopen, matching states 1 and 3 once each.
        assertEquals(1, countFrom(from, "\"CLOSE_RT_STREAM\""));
        assertEquals(1, countFrom(from, "\"OPEN_RT_STREAM\""));
    }
}
