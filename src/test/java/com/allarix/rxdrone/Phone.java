/*
 * Sets up Robolectric's shadowed phone so the app under test sees a Wi-Fi network, scan results,
 * mounted storage, a notification sound and running services. joinWifi and scanned write into the
 * shadow WifiManager and ConnectivityManager, while storage and sounds register folders, disk
 * stats and media info. The services map keeps one ServiceController per service class name across
 * calls, and runStartedServices drains the application's queue of started-service intents into
 * those controllers. idle interleaves that draining with main-looper time and real sleeps so other
 * threads can make progress, and liveThreads counts threads of a type that outlive a short join.
 */
package com.allarix.rxdrone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.media.RingtoneManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The phone the app runs on under Robolectric: its Wi-Fi network and its storage. */
public final class Phone {

    /**
     * Keyed by the service's class name; static, so it can hold controllers built for an earlier
     * test's application, which runStartedServices detects and replaces.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private Phone() {
    }

    /** Joins the Wi-Fi network ssid whose DHCP server is gateway (null: no network, DHCP info all zeros). */
    public static void joinWifi(String ssid, String gateway) {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every call resets the scan results to an empty list, so a later scanned call is needed
        // to show networks.
        shadowOf(wifi).setScanResults(new java.util.ArrayList<android.net.wifi.ScanResult>());
        if (ssid == null) {
            shadowOf(wifi).setDhcpInfo(new DhcpInfo());
            shadowOf(cm).setActiveNetworkInfo(null);
            return;
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is stored in double quotes, matching how Android reports SSIDs that decode as
        // UTF-8.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // gateway must be dotted IPv4 text whenever ssid is non-null, since it goes straight into
        // toInt.
        dhcp.serverAddress = toInt(gateway);
        // Gateway and DHCP server share one address.
        dhcp.gateway = dhcp.serverAddress;
        shadowOf(wifi).setDhcpInfo(dhcp);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(network).setExtraInfo("\"" + ssid + "\"");
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    /** The networks the phone's Wi-Fi scan finds. */
    public static void scanned(String... ssids) {
        java.util.List<android.net.wifi.ScanResult> results = new java.util.ArrayList<>();
        for (String ssid : ssids) {
            android.net.wifi.ScanResult r = new android.net.wifi.ScanResult();
            r.SSID = ssid;
            // Every scanned network gets the same signal level of -50.
            r.level = -50;
            results.add(r);
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(results);
    }

    /** Gives the phone mounted storage with a DCIM folder and free space. */
    public static void storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        // Creates the DCIM/Camera path under the storage root, the folder where recordings are
        // looked for.
        new File(root, "DCIM/Camera").mkdirs();
        // Both the external storage root and the data directory report 1<<20 (1048576) blocks with
        // 1<<19 (524288) free and available, so each is half empty.
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    /** Gives the phone its default notification sound. */
    public static void sounds() {
        Context context = RuntimeEnvironment.getApplication();
        // MediaInfo(100, 0) is a 100 ms clip with no preparation delay, registered for the default
        // notification URI so a MediaPlayer given that URI can be prepared under
        // ShadowMediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Runs the services the app asked to start, as the system would: one instance per service. */
    public static void runStartedServices() {
        Intent intent;
        // Loops until the application's queue of started-service intents is empty, so a service
        // started during startCommand is handled in the same call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            // A cached controller is reused only when its service belongs to the current
            // application object.
            if (service == null || service.get().getApplication() != RuntimeEnvironment.getApplication()) {
                if (service != null) {
                    service.destroy(); // left from an earlier test's app
                }
                try {
                    // The service class is loaded by name, built with the first intent and created
                    // once; a missing class becomes an IllegalStateException.
                    service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(intent.getComponent().getClassName(), service);
            }
            // Each queued intent is delivered as a start command with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Runs the main looper and the started services while waiting up to ms for other threads. */
    public static void idle(long ms) {
        // The loop runs at least once, so idle(0) still runs services and 20 ms of looper time;
        // with ms 200 it makes roughly ten rounds, each advancing the main looper's clock by 20 ms
        // and sleeping 20 ms of real time.
        long end = System.currentTimeMillis() + ms;
        do {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once and skips the final idle.
                return;
            }
        } while (System.currentTimeMillis() < end);
        // Runs whatever the main looper has due after the last round.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many threads of type still run, given each 300 ms to end. */
    public static int liveThreads(Class<? extends Thread> type) throws InterruptedException {
        int n = 0;
        // Thread.getAllStackTraces gives a snapshot of the threads alive at this moment.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(thread)) {
                // Waits up to 300 ms for each matching thread, so with k matching threads the call
                // can take up to k times 300 ms.
                thread.join(300);
                n += thread.isAlive() ? 1 : 0;
            }
        }
        return n;
    }

    private static int toInt(String ip) {
        String[] p = ip.split("\\.");
        int v = 0;
        for (int i = 3; i >= 0; i--) {
            v = (v << 8) | Integer.parseInt(p[i]);
        }
        return v;
    }
}
