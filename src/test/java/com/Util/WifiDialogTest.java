/*
 * Robolectric tests of the Wi-Fi list on the home screen. openList puts the phone on a network
 * that is no drone's with the given SSIDs scanned, starts MainActivity and returns the list of the
 * WifiDialog shown for that activity. The test checks that the list stays empty until Refresh,
 * that repeated Refresh keeps one scan thread, that only drone networks are listed in scan order,
 * that tapping one enables its saved configuration, and that Cancel ends the scan.
 */
package com.Util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allarix.rxdrone.MainActivity;
import com.allarix.rxdrone.Phone;
import com.allarix.rxdrone.R;
import com.fh.util.ClientManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


/** The Wi-Fi list the home screen opens while no drone is connected. */
@RunWith(RobolectricTestRunner.class)
public class WifiDialogTest {

    private final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.WIFI_SERVICE);

    /** Starts the home screen on a network that is no drone's while ssids are in range. */
    private ListView openList(String... ssids) {
        // No drone connection, so the home screen opens the Wi-Fi list.
        ClientManager.getClient().disconnect();
        Phone.joinWifi("HomeNet", "192.168.1.1");
        Phone.scanned(ssids);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.idle(100);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Shown dialogs can belong to other activities, so only one still showing whose
            // wrapped context is this activity counts.
            if (dialog instanceof WifiDialog && ((ContextWrapper) dialog.getContext()).getBaseContext() == home && dialog.isShowing()) {
                return (ListView) dialog.findViewById(R.id.new_devices);
            }
        }
        throw new AssertionError("the Wi-Fi list did not open");
    }

    private static String ssidAt(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_ssid)).getText().toString();
    }

    @Test
    public void offDroneNetworkListFillsOnRefreshWithDroneNetworksAndTapConnectsSavedOne() throws Exception {
        WifiConfiguration saved = new WifiConfiguration();
        // Saved configurations keep the SSID in quotes, as WifiConfiguration stores it.
        saved.SSID = "\"drone_12ab\"";
        int id = wifi.addNetwork(saved);

        ListView list = openList("HomeNet", "drone_12ab", "Cafe", "RX_cam_01");
        assertEquals("the list fills only on Refresh", 0, list.getAdapter().getCount());

        View dialog = (View) list.getParent();
        dialog.findViewById(R.id.btn_refesh).performClick();
        dialog.findViewById(R.id.btn_refesh).performClick();
        assertEquals("one scan keeps going however often Refresh is pressed", 1, Phone.liveThreads(WifiDialog.ScanWifiThread.class));

        // Of the four scanned SSIDs, HomeNet and Cafe are left out; the two drone networks keep
        // their scan order.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("drone_12ab", ssidAt(list, 0));
        assertEquals("RX_cam_01", ssidAt(list, 1));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The first element is the network id passed to enableNetwork, which must be the saved
        // configuration's id.
        assertEquals(Integer.valueOf(id), shadowOf(wifi).getLastEnabledNetwork().first);

        dialog.findViewById(R.id.btn_cancel).performClick();
        assertEquals("the scan ends with the list", 0, Phone.liveThreads(WifiDialog.ScanWifiThread.class));
    }

}
