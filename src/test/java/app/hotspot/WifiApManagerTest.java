/*
 * Tests the hotspot manager against the framework's Wi-Fi shadows. Each test writes a debug
 * settings file that fixes the reported IP, then registers a listener that queues each callback as
 * a short string and waits on that queue. tearDown destroys the singleton manager and clears the
 * debug settings, so the next test starts fresh.
 */
package app.hotspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.coloros.musiclink.MusicLinkApplication;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.permission.DebugConfig;

@RunWith(RobolectricTestRunner.class)
public class WifiApManagerTest {
    /**
     * Holds at most ten events; add throws once it is full.
     */
    private final BlockingQueue<String> events = new ArrayBlockingQueue<>(10);
    private WifiApManager manager;

    @Before
    public void setUp() throws Exception {
        try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), DebugConfig.SETTINGS_FILE))) {
            w.write("ip=127.0.0.1\n");
        }
        DebugConfig.init();
        manager = WifiApManager.getInstance(RuntimeEnvironment.getApplication());
        manager.registerApListener(new ApEventListener() {
            @Override
            public void onApFailed() {
                events.add("failed");
            }

            @Override
            public void onApIpAvailable(String ip) {
                events.add("ip " + ip);
            }

            @Override
            public void onApStopped() {
                events.add("stopped");
            }
        });
    }

    @After
    public void tearDown() {
        manager.destroy();
        DebugConfig.clear();
    }

    @Test
    public void hotspotStartsWithGeneratedCredentialsAndSettingsIp() throws Exception {
        manager.setLocalOnlyHotspot(true, 0);
        assertEquals("ip 127.0.0.1", events.poll(5, TimeUnit.SECONDS));
        // Runs the pending work on every looper so the hotspot start finishes before its
        // configuration is read.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Shadows.shadowOf(looper).idle();
        }

        // The last reservation the application recorded is the hotspot that actually started; its
        // SSID and key must be the ones the manager hands out.
        WifiConfiguration started = MusicLinkApplication.hotspotReservations
                .get(MusicLinkApplication.hotspotReservations.size() - 1).getWifiConfiguration();
        ConnectionRequest info = manager.getWifiApInfo();
        assertTrue(info.mSsid, info.mSsid.startsWith("AndroidShare_"));
        assertEquals(started.SSID, info.mSsid);
        assertEquals(started.preSharedKey, info.mShareKey);
        assertTrue(manager.isApStarted());
    }

    @Test
    public void busyRadioRefusesTheHotspot() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Starts a hotspot directly first, and idles the main looper so that it is running before
        // the manager asks for its own.
        wifi.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback(), null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        manager.setLocalOnlyHotspot(true, 0);
        // With the radio already held, the manager reports failure instead of an IP.
        assertEquals("failed", events.poll(5, TimeUnit.SECONDS));
    }
}
