/*
 * Drives JoinWifiActivity under Robolectric against a shadowed WifiManager that hears two WPA2
 * networks. Before each test, setUp calls phone, which writes a debug settings file, reloads
 * DebugConfig, grants location and Wi-Fi state permissions and installs the scan results. Each
 * test opens the screen for one SSID through open, types a password and presses the toolbar's
 * finish item found through menu. It then checks one of two outcomes: the result handed back to
 * the caller, or, after the main looper's clock runs past the wait, the unlocked inputs and the
 * failure tip.
 */
package com.coloros.musiclink.ui.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;

import com.coloros.musiclink.R;
import com.coui.appcompat.toolbar.COUIToolbar;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.permission.DebugConfig;
import app.permission.SingleThreadRunner;

@RunWith(RobolectricTestRunner.class)
public class JoinWifiActivityTest {
    private WifiManager wifi;

    /**
     * Builds one scan entry whose BSSID ends in 10 plus the SSID length, so "PartyAP" gets 17 and
     * "OldAP" gets 15, and the two networks never share a BSSID.
     */
    static ScanResult network(String ssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "02:00:00:00:00:" + (10 + ssid.length());
        result.capabilities = capabilities;
        result.level = level;
        return result;
    }

    /** The phone's addresses on loopback, location granted, and the networks the radio hears. */
    static WifiManager phone(ScanResult... heard) throws Exception {
        // The settings file has to exist before DebugConfig.init runs, because init reads these
        // values from it.
        try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), DebugConfig.SETTINGS_FILE))) {
            w.write("ip=127.0.0.2\nserver=127.0.0.1\n");
        }
        DebugConfig.init();
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so permission checks made while the screen starts
        // already pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(heard));
        return wifi;
    }

    @Before
    public void setUp() throws Exception {
        wifi = phone(network("PartyAP", "[WPA2-PSK-CCMP][ESS]", -50), network("OldAP", "[WPA2-PSK-CCMP][ESS]", -60));
    }

    private JoinWifiActivity open(String ssid) {
        // setup() takes the activity through create, start and resume, so the toolbar menu and
        // inputs are live when open returns; type is passed as 2 unchanged.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JoinWifiActivity.class)
                .putExtra("ssid", ssid).putExtra("type", 2);
        return Robolectric.buildActivity(JoinWifiActivity.class, intent).setup().get();
    }

    private static Menu menu(Activity activity) {
        return ((COUIToolbar) activity.findViewById(R.id.join_wifi_toolbar)).getMenu();
    }

    @Test
    public void joinsWithTheTypedPasswordAndHandsItBack() {
        JoinWifiActivity activity = open("PartyAP");
        activity.passwordInput.setText("short");
        // A five-character password is expected to be refused: the finish action reports that it
        // was not handled.
        assertFalse(menu(activity).performIdentifierAction(R.id.menu_finish, 0));

        activity.passwordInput.setText("secret123");
        assertTrue(menu(activity).performIdentifierAction(R.id.menu_finish, 0));
        // Runs the tasks the join posted to the main looper, so the result and finish they set are
        // visible to the checks below.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("secret123", shadowOf(activity).getResultIntent().getStringExtra("password"));
    }

    @Test
    public void timeoutRemovesTheFailedNetworkAndUnlocksTheInputs() throws Exception {
        // A network for OldAP is saved with an old key first, so the test can later prove that
        // this exact network id is gone; the quotes follow WifiConfiguration's form for string
        // SSIDs and keys.
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"OldAP\"";
        saved.preSharedKey = "\"oldpass99\"";
        int id = wifi.addNetwork(saved);
        JoinWifiActivity activity = open("OldAP");
        activity.passwordInput.setText("newpass99");
        assertTrue(menu(activity).performIdentifierAction(R.id.menu_finish, 0));
        // While the join is pending, the password field must be locked.
        assertFalse(activity.passwordInput.isEnabled());

        // Moves the main looper's clock 21 seconds ahead, running every task delayed by up to that
        // long, which includes the join's timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        CountDownLatch removed = new CountDownLatch(1);
        // Queues a marker on SingleThreadRunner and waits up to 5 s for it to run, so that work
        // submitted there earlier, such as the removal checked below, gets its turn first.
        SingleThreadRunner.INSTANCE.execute(removed::countDown);
        assertTrue(removed.await(5, TimeUnit.SECONDS));

        assertTrue(wifi.getConfiguredNetworks().stream().noneMatch(c -> c.networkId == id));
        assertFalse(activity.isFinishing());
        assertTrue(activity.passwordInput.isEnabled());
        // The tip must be the enter_password_tip_failed text formatted with the failed SSID.
        assertEquals(activity.getString(R.string.enter_password_tip_failed, "OldAP"), activity.tipsText.getText().toString());
    }
}
