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

import com.fh.util.ClientManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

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

    @Test
    public void homeScreenConnectsToHdBoardAndGainsAccess() throws Exception {
        Phone.joinWifi("HD_drone", "192.168.80.1");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(new ArrayList<ScanResult>());
        Robolectric.buildActivity(MainActivity.class).setup();
        runStartedServices();
        MainApplication app = MainApplication.getApplication();
        for (int i = 0; i < 100 && app.getDeviceDesc() == null; i++) {
            Phone.idle(50);
        }

        assertTrue(ClientManager.getClient().isConnected());
        assertTrue(boardGot("\"ver\":\"" + app.getAppVersion() + "\""));
        assertNotNull("no device description after access", app.getDeviceDesc());
        assertEquals(System.getProperty("standin.firmware", "5P1.8.f"), app.getDeviceDesc().getFirmware_version());
        assertEquals(1, app.getDeviceDesc().getNetMode());
    }
}
