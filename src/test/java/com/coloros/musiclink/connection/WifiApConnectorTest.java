/*
 * Drives the WifiApConnector singleton against Robolectric's Wi-Fi shadows, with a WPA2 network
 * and an open network in the scan results. Listener callbacks are recorded as strings in events.
 * settle drains every live looper, both the main thread's and the connector's own, and advance
 * moves the clock in 10 s steps, settling after each one. The tests cover joining and switching
 * networks, mapping capabilities to security types, the 50 s failure report and its reset for the
 * next join, and the single network callback that destroy releases. tearDown destroys the shared
 * instance and drains what that leaves queued.
 */
package com.coloros.musiclink.connection;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.hotspot.ApStateListener;
import app.hotspot.ConnectionRequest;
import app.permission.DebugConfig;

@RunWith(RobolectricTestRunner.class)
public class WifiApConnectorTest {
    /**
     * Callbacks in arrival order, so the tests can assert their sequence.
     */
    private final List<String> events = new ArrayList<>();
    private WifiApConnector connector;

    private static ScanResult network(String ssid, String capabilities) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // The last BSSID digit is the SSID length, so "PartyAP" and "OpenAP" get different BSSIDs
        // (07 and 06).
        result.BSSID = "02:00:00:00:00:0" + ssid.length();
        result.capabilities = capabilities;
        return result;
    }

    /** Runs what the main thread and the connector's thread have due, several rounds. */
    private static void settle() {
        // Work run on one looper may post to another, so a single pass can leave work queued. Five
        // rounds let such chains finish.
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Skips loopers whose thread has ended, such as a connector thread that was
                // already quit.
                if (looper.getThread().isAlive()) {
                    try {
                        Shadows.shadowOf(looper).idle();
                    } catch (IllegalStateException quitMeanwhile) {
                        // destroy() quit the connector's looper between the check and the idle
                    }
                }
            }
        }
    }

    /** Lets time pass in steps of the connector's 10 s check interval. */
    private static void advance(long millis) {
        // Rounds up to whole steps. 40_000 runs four steps (40 s), 10_000 runs one, and 15_000
        // would run two (20 s).
        for (long step = 0; step < millis; step += 10_000) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10_000));
            settle();
        }
    }

    @Before
    public void setUp() throws Exception {
        try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), DebugConfig.SETTINGS_FILE))) {
            w.write("ip=127.0.0.2\nserver=127.0.0.1\n");
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        Shadows.shadowOf(wifi).setScanResults(Arrays.asList(
                network("PartyAP", "[WPA2-PSK-CCMP][ESS]"), network("OpenAP", "[ESS]")));
        // Every test gets the same instance from the companion accessor, which is why tearDown
        // calls destroy.
        connector = WifiApConnector.Companion.getInstance();
        connector.addListener(new ApStateListener() {
            @Override
            public void onApEnabled(String ipAddress) {
                events.add("enabled " + ipAddress);
            }

            @Override
            public void onApDisabled() {
                events.add("disabled");
            }
        });
    }

    @After
    public void tearDown() {
        connector.destroy();
        settle();
    }

    @Test
    public void slaveJoinsWpaAndOpenNetworksAndReportsTheServer() {
        connector.connectToWifiAp(new ConnectionRequest("PartyAP", "secret123", -1));
        settle();
        // Joining reports the server address from the settings, not the device's own ip.
        assertEquals(Arrays.asList("enabled 127.0.0.1"), events);

        connector.connectToWifiAp(new ConnectionRequest("OpenAP", "", -1));
        settle();
        // Switching networks first reports the old one disabled, then the new one enabled.
        assertEquals(Arrays.asList("enabled 127.0.0.1", "disabled", "enabled 127.0.0.1"), events);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // WifiInfo returns SSIDs wrapped in quotes.
        assertEquals("\"OpenAP\"", wifi.getConnectionInfo().getSSID());
    }

    @Test
    public void securityTypeFollowsCapabilities() {
        // The codes rise with the security: 0 open, 1 WEP, 2 PSK, 3 EAP.
        assertEquals(0, connector.getSecurityType(network("a", "[ESS]")));
        assertEquals(1, connector.getSecurityType(network("b", "[WEP][ESS]")));
        assertEquals(2, connector.getSecurityType(network("c", "[WPA2-PSK-CCMP][ESS]")));
        assertEquals(3, connector.getSecurityType(network("d", "[WPA2-EAP-CCMP][ESS]")));
    }

    @Test
    public void secondJoinAfterFailedOneGetsItsFullRetries() {
        // "Missing" is not in the scan results, so the join cannot succeed.
        connector.connectToWifiAp(new ConnectionRequest("Missing", "secret123", -1));
        settle();
        advance(40_000);
        assertEquals(Arrays.asList(), events);
        // The failure is reported only at the fifth 10 s check, after 50 s in all.
        advance(10_000);
        assertEquals(Arrays.asList("disabled"), events);

        // A second unreachable network again stays silent for 40 s, so the retry count starts over
        // for each new request.
        connector.connectToWifiAp(new ConnectionRequest("Gone", "secret123", -1));
        settle();
        advance(40_000);
        assertEquals(Arrays.asList("disabled"), events);
        advance(10_000);
        assertEquals(Arrays.asList("disabled", "disabled"), events);
    }

    @Test
    public void retriedJoinKeepsOneNetworkRequestAndDestroyReleasesIt() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        connector.connectToWifiAp(new ConnectionRequest("Missing", "secret123", 2));
        settle();
        advance(20_000);
        // After two 10 s checks, the shadow still holds exactly one network callback.
        assertEquals(1, Shadows.shadowOf(cm).getNetworkCallbacks().size());
        connector.destroy();
        settle();
        // destroy unregisters the callback that the join left registered.
        assertEquals(0, Shadows.shadowOf(cm).getNetworkCallbacks().size());
    }
}
