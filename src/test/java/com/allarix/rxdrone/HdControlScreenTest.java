/*
 * Opens HDManualCtrlActivity on the HD board's network and checks the flight frames HdBoard
 * records. setUp connects home through HdLinkTest, then builds the screen with setup(), and
 * tearDown destroys it and disconnects the client. boardGotFrame advances the main looper and then
 * scans the board's received list for a udp line holding a FLIGHT_CONTROL PUT whose DRONE_DATA
 * equals the given hex.
 */
package com.allarix.rxdrone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fh.util.ClientManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.HdBoard;

/** The HD control screen's flight frames, as the HD board receives them on its control channel. */
@RunWith(RobolectricTestRunner.class)
public class HdControlScreenTest {

    private ActivityController<HDManualCtrlActivity> controller;
    private HDManualCtrlActivity hd;

    @Before
    public void setUp() throws Exception {
        standin.DroneStandIn.ensureStarted();
        HdLinkTest.startHomeOnHdBoard();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HDManualCtrlActivity.class)
                .putExtra("online", true);
        controller = Robolectric.buildActivity(HDManualCtrlActivity.class, intent).setup();
        hd = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        ClientManager.getClient().disconnect();
    }

    /** Runs the screen for ms of its time, then waits up to 5 s for the board to get the frame. */
    private static boolean boardGotFrame(long ms, String hex) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // Matches only the JSON fragment, so other fields on the line may vary.
        String text = "\"topic\":\"FLIGHT_CONTROL\",\"op\":\"PUT\",\"params\":{\"DRONE_DATA\":\"" + hex + "\"}";
        // Up to 100 rounds of Phone.idle(50), rescanning the whole list each time, since older
        // matching lines count as well.
        for (int i = 0; i < 100; i++) {
            for (String line : HdBoard.get().received) {
                // The "udp " prefix keeps only control-channel lines, so an equal hex in another
                // request does not count.
                if (line.startsWith("udp ") && line.contains(text)) {
                    return true;
                }
            }
            Phone.idle(50);
        }
        return false;
    }

    @Test
    public void rockerSendsFrameAndTakeoffFlagIsClearedASecondLater() {
        // The screen starts in speed gear 2: bits 3..2 of flag2 set.
        hd.findViewById(R.id.con_rockercon).performClick();
        assertTrue(boardGotFrame(100, "668080808000009900000C0CA5"));

        hd.findViewById(R.id.con_takeoff).performClick();
        assertTrue(boardGotFrame(0, "668080808001019900000C0CA5"));
        // Cleared before the 1100 ms run, so the neutral frame must be sent after takeoff; 1100 ms
        // leaves margin past the one second.
        HdBoard.get().received.clear();
        assertTrue(boardGotFrame(1100, "668080808000009900000C0CA5"));
    }
}
