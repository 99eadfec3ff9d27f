package com.allarix.rxdrone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fh.util.ClientManager;
import com.jieli.lib.dv.control.connect.response.SendResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.HdBoard;

/** The home screen on the HD board's network: the hd service's link, access and the control channel. */
@RunWith(RobolectricTestRunner.class)
public class HdLinkTest {

    @Before
    public void setUp() {
        standin.DroneStandIn.ensureStarted();
    }

    @After
    public void tearDown() {
        ClientManager.getClient().disconnect();
        Phone.idle(100);
    }

    /** Runs the services the app asked to start, as the system would. */
    static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(c, intent).create().startCommand(0, 1);
        }
    }

    private static boolean boardGot(String text) {
        for (String line : HdBoard.get().received) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Starts the home screen with the phone on the HD board's network and waits for access. */
    private static MainApplication startHomeScreenOnHdBoard() throws Exception {
        Phone.joinWifi("HD_drone", "192.168.80.1");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
        Robolectric.buildActivity(MainActivity.class).setup();
        runStartedServices();
        MainApplication app = MainApplication.getApplication();
        for (int i = 0; i < 100 && app.getDeviceDesc() == null; i++) {
            Phone.idle(50);
        }
        return app;
    }

    private static HDManualCtrlActivity startHdScreen() throws Exception {
        MainApplication app = startHomeScreenOnHdBoard();
        Intent intent = new Intent(app, HDManualCtrlActivity.class).putExtra("online", true);
        HDManualCtrlActivity hd = Robolectric.buildActivity(HDManualCtrlActivity.class, intent).setup().get();
        Phone.idle(1000);
        return hd;
    }

    private static int countFrom(int from, String text) {
        int n = 0;
        List<String> all = HdBoard.get().received;
        for (String line : all.subList(from, all.size())) {
            if (line.contains(text)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void homeScreenConnectsToHdBoardAndGainsAccess() throws Exception {
        MainApplication app = startHomeScreenOnHdBoard();

        assertTrue(ClientManager.getClient().isConnected());
        assertTrue(boardGot("\"ver\":\"" + app.getAppVersion() + "\""));
        assertNotNull("no device description after access", app.getDeviceDesc());
        assertEquals(System.getProperty("standin.firmware", "5P1.8.f"), app.getDeviceDesc().getFirmware_version());
        assertEquals(1, app.getDeviceDesc().getNetMode());
    }

    /** The last flip value the board got on its control channel ("0" before any). */
    private static String boardFlipValue() {
        String value = "0";
        for (String line : HdBoard.get().received) {
            if (line.startsWith("udp ") && line.contains("FLIGHT_FLIP")) {
                value = line.contains("\"FLIP_VALUE\":\"1\"") ? "1" : "0";
            }
        }
        return value;
    }

    @Test
    public void flipButtonAsksBoardThenSendsOppositeValueOnControlChannel() throws Exception {
        HDManualCtrlActivity hd = startHdScreen();
        String expected = "0".equals(boardFlipValue()) ? "1" : "0";
        int sent = HdBoard.get().received.size();

        hd.findViewById(R.id.con_rev).performClick();
        for (int i = 0; i < 100 && !boardFlipValue().equals(expected); i++) {
            Phone.idle(50);
        }

        assertTrue(HdBoard.get().received.subList(sent, HdBoard.get().received.size()).toString()
                .contains("{\"topic\":\"FLIGHT_FLIP\",\"op\":\"GET\""));
        assertEquals(expected, boardFlipValue());
    }

    /** The hd service turns the board's emergency-video states into broadcasts: 1 closes the preview, 3 reopens it. */
    @Test
    public void emergencyVideoStatesCloseAndReopenPreview() throws Exception {
        startHdScreen();
        SendResponse ignore = new SendResponse() {
            @Override
            public void onResponse(Integer code) {
            }
        };
        ClientManager.getClient().tryToRecordVideo(true, ignore);
        int from = HdBoard.get().received.size();

        ClientManager.getClient().tryToSaveCycVideo(ignore);
        for (int i = 0; i < 60 && countFrom(from, "OPEN_RT_STREAM") == 0; i++) {
            Phone.idle(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        assertEquals(1, countFrom(from, "\"CLOSE_RT_STREAM\""));
        assertEquals(1, countFrom(from, "\"OPEN_RT_STREAM\""));
    }
}
