/*
 * Drives MainActivity's create-party and join-party buttons with camera, location and Wi-Fi-state
 * permissions granted and high-accuracy location on. scan writes a QR image of the given text,
 * points the camera_image setting at it, and taps join party. It then creates the CaptureActivity
 * from the resulting intent and hands that activity's result back to MainActivity. nearby sets the
 * only network the scan sees. Together they check which screen each code opens and which toast a
 * bad code shows.
 */
package com.coloros.musiclink.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.coloros.musiclink.R;
import com.coloros.musiclink.ui.master.JoinWifiActivity;
import com.coloros.musiclink.ui.master.SelectConnectionModeActivity;
import com.coloros.musiclink.ui.slave.SlavePlayActivity;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.QRCodeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.hotspot.QRCodeInfo;
import app.permission.DebugConfig;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() {
        // Granted before the activity starts, so neither flow stops at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE);
        // Set before the activity is built. A test may switch location off later, since the mode
        // is read when the button is tapped.
        locationMode(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void locationMode(int mode) {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, mode);
    }

    /** Taps a button (a second after the last tap) and returns the screen it opened, if any. */
    private Intent tap(int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(id).performClick();
        // Runs the click's posted work before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Consumes the recorded start; null means the tap opened nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A party's QR code as the host makes it. */
    private static String partyCode(String ssid, String password, int port) {
        QRCodeInfo info = new QRCodeInfo();
        info.setIp("127.0.0.1");
        info.setSsid(ssid);
        info.setPassword(password);
        info.setPort(port);
        info.setToken("5031");
        info.setTransferVersion(1010);
        info.setPlatform("android");
        info.setModel("Pixel");
        return info.toUrl();
    }

    /** "Join party" with the camera seeing a QR code of {@code text}; the scanner's answer goes back. */
    private void scan(String text) throws Exception {
        File picture = new File(app.getCacheDir(), "camera.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            QRCodeUtil.createQRImage(text, 400, 400, out);
        }
        try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), DebugConfig.SETTINGS_FILE))) {
            // Overwrites the whole settings file, and the init after it rereads it, so every scan
            // uses its own picture.
            w.write("camera_image=" + picture.getAbsolutePath() + "\n");
        }
        DebugConfig.init();
        Intent toScanner = tap(R.id.join_party);
        assertEquals(CaptureActivity.class.getName(), toScanner.getComponent().getClassName());
        // create() alone is enough for the scanner to decode the picture and set its result, as
        // the next line asserts.
        ShadowActivity scanner = shadowOf(Robolectric.buildActivity(CaptureActivity.class, toScanner).create().get());
        assertEquals(Activity.RESULT_OK, scanner.getResultCode());
        // Delivers the scanner's code and data to MainActivity as its onActivityResult.
        shadowOf(activity).receiveResult(toScanner, scanner.getResultCode(), scanner.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void nearby(String ssid, String capabilities) {
        ScanResult network = new ScanResult();
        network.SSID = ssid;
        network.BSSID = "02:00:00:00:00:01";
        network.capabilities = capabilities;
        // A one-element list replaces any earlier scan results.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(network));
    }

    @Test
    public void createPartyOpensConnectionModesOnlyWithLocationOn() {
        Intent next = tap(R.id.create_party);
        assertEquals(SelectConnectionModeActivity.class.getName(), next.getComponent().getClassName());

        locationMode(Settings.Secure.LOCATION_MODE_OFF);
        // With location off, the tap starts nothing and shows a dialog instead.
        assertNull(tap(R.id.create_party));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.open_location_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void joinPartyOnAnOpenNetworkOpensTheGuestScreenWithTheCode() throws Exception {
        String code = partyCode("Party_1", "", 9000);
        // The SSID matches the code and has open capabilities, so no password is needed.
        nearby("Party_1", "[ESS]");
        scan(code);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SlavePlayActivity.class.getName(), next.getComponent().getClassName());
        // The guest screen gets the scanned text unchanged.
        assertEquals(code, next.getStringExtra("qr_code_info"));
    }

    @Test
    public void joinPartyOnASecuredNetworkNotSavedAsksForItsPassword() throws Exception {
        // Secured, and the shadow Wi-Fi has no saved configuration for it.
        nearby("Party_2", "[WPA2-PSK-CCMP][ESS]");
        scan(partyCode("Party_2", "", 9000));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(JoinWifiActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Party_2", next.getStringExtra("ssid"));
        // 2 is the PSK code that WifiApConnector.getSecurityType gives for these capabilities.
        assertEquals(2, next.getIntExtra("type", 0));
    }

    @Test
    public void codesThatLeadToNoPartyToastAndStay() throws Exception {
        nearby("Party_1", "[ESS]");
        // Text that is not a party code gives the unrecgonized_qrcode toast.
        scan("https://example.org/not-a-party");
        assertEquals(app.getString(R.string.unrecgonized_qrcode), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A party code whose port is not a number gives error_qrcode instead.
        scan(partyCode("Party_1", "", 9000).replace("&port=9000", "&port=none"));
        assertEquals(app.getString(R.string.error_qrcode), ShadowToast.getTextOfLatestToast());

        // A valid code for a network the scan does not see names that SSID in the toast.
        scan(partyCode("Elsewhere", "", 9000));
        assertEquals(app.getString(R.string.enter_network_error, "Elsewhere"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // None of the bad codes closes the activity.
        assertFalse(activity.isFinishing());
    }
}
