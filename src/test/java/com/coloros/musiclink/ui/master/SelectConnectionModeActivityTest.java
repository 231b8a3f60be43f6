/*
 * Tests the host's network-picking screen under Robolectric, using the scan entries built with
 * JoinWifiActivityTest's phone(...) and network(...) helpers. Each test opens the screen through
 * open(), which builds the activity and then calls settle(), so that the list loader's thread and
 * the main looper have both run before any view is read. The shown() and tap() helpers find list
 * rows by their visible SSID text. The first test follows one path end to end: a saved network
 * that fails, an open network, a network that needs a password, Next, and the result from the QR
 * code screen. The MasterController from getInstance(app), which that test reads the invitation
 * from, is destroyed in tearDown so the next test starts without it.
 */
package com.coloros.musiclink.ui.master;

import static com.coloros.musiclink.ui.master.JoinWifiActivityTest.network;
import static com.coloros.musiclink.ui.master.JoinWifiActivityTest.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.coloros.musiclink.R;
import com.coui.appcompat.edittext.COUIInputView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.hotspot.QRCodeInfo;
import app.musicplayer.MasterController;
import app.permission.SingleThreadRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectConnectionModeActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The repeated PartyAP, the blank SSID and the [IBSS] entry are the cases the first test's
        // listing assertion expects to be merged or left out.
        phone(network("PartyAP", "[WPA2-PSK-CCMP][ESS]", -45), network("", "[ESS]", -40),
                network("OpenAP", "[ESS]", -70), network("AdHoc", "[IBSS]", -50),
                network("PartyAP", "[WPA2-PSK-CCMP][ESS]", -80), network("SavedAP", "[WPA2-PSK-CCMP][ESS]", -60));
        app = RuntimeEnvironment.getApplication();
        // Location mode is on in Settings before every test, so the permission test changes only
        // the permission.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    @After
    public void tearDown() {
        MasterController.getInstance(app).destroy();
    }

    /** Lets the list loader's thread and the main thread finish what they have. */
    static void settle() throws InterruptedException {
        // Each round queues a countdown on the runner and waits up to 5 s for it to run, then lets
        // the main looper run 600 ms of its clock. Three rounds give work that one side posts to
        // the other a chance to be picked up and finished.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            SingleThreadRunner.INSTANCE.execute(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
            // idleFor moves the paused main looper's clock forward and runs every message that
            // falls due inside the window, including posts delayed by up to 600 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
    }

    static SelectConnectionModeActivity open() throws InterruptedException {
        // setup() drives the activity through create, start, resume and visible before settle()
        // runs.
        SelectConnectionModeActivity activity = Robolectric.buildActivity(SelectConnectionModeActivity.class).setup().get();
        settle();
        return activity;
    }

    /**
     * Reads only the row views the ListView has laid out, not the whole adapter. Every row must
     * contain an R.id.ssid TextView.
     */
    private static List<String> shown(ListView list) {
        List<String> ssids = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ssids.add(((TextView) list.getChildAt(i).findViewById(R.id.ssid)).getText().toString());
        }
        return ssids;
    }

    private static void tap(ListView list, String ssid) {
        // For an SSID that is not shown, indexOf gives -1, getChildAt(-1) returns null, and the
        // click throws NullPointerException.
        list.getChildAt(shown(list).indexOf(ssid)).performClick();
    }

    @Test
    public void picksNetworksAndInvitesWithTheOneJoined() throws Exception {
        WifiConfiguration saved = new WifiConfiguration();
        // Both values are wrapped in double quotes, the WifiConfiguration convention for ASCII
        // SSIDs and keys.
        saved.SSID = "\"SavedAP\"";
        saved.preSharedKey = "\"oldpass99\"";
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // The returned id is checked later to show that the failed join removed this
        // configuration.
        int id = wifi.addNetwork(saved);
        SelectConnectionModeActivity activity = open();
        ListView list = activity.findViewById(R.id.list_view_wifi);
        View next = activity.findViewById(R.id.btn_next_operation);
        TextView status = activity.findViewById(R.id.status);
        // Of the six entries from setUp, three rows appear in the order PartyAP, OpenAP, SavedAP.
        // The blank name and the [IBSS] entry are absent, and PartyAP appears once.
        assertEquals(List.of("PartyAP", "OpenAP", "SavedAP"), shown(list));
        assertFalse(next.isEnabled());

        // A saved network is joined without a password; when it never comes up it is forgotten.
        tap(list, "SavedAP");
        assertEquals(activity.getString(R.string.wifi_connecting), status.getText().toString());
        // 21 s of main-looper time lets the screen give up on SavedAP, which never comes up here.
        // settle() then runs the failure handling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        settle();
        AlertDialog failure = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(failure.isShowing());
        assertTrue(wifi.getConfiguredNetworks().stream().noneMatch(c -> c.networkId == id));
        assertEquals(View.GONE, activity.findViewById(R.id.ic_selected_wifi).getVisibility());
        assertFalse(next.isEnabled());
        // The failure dialog is closed with its negative button before the next network is tried.
        failure.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // OpenAP has only [ESS] in its capabilities, so the tap goes straight to connecting with
        // no password prompt.
        tap(list, "OpenAP");
        assertEquals(activity.getString(R.string.wifi_connecting), status.getText().toString());
        settle();
        assertEquals(activity.getString(R.string.wifi_connected), status.getText().toString());
        assertEquals("OpenAP", ((TextView) activity.findViewById(R.id.ssid)).getText().toString());
        assertTrue(next.isEnabled());

        // PartyAP is secured and not saved, so this tap opens a bottom sheet that asks for the
        // password instead of joining.
        tap(list, "PartyAP");
        AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = ((COUIInputView) sheet.findViewById(R.id.normal_bottom_sheet_input_view)).getEditText();
        field.setText("secret123");
        // The password typed here, "secret123", is what the invitation is later expected to carry.
        sheet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("PartyAP", ((TextView) activity.findViewById(R.id.ssid)).getText().toString());
        assertEquals(activity.getString(R.string.wifi_connected), status.getText().toString());
        assertTrue(next.isEnabled());

        // Both permissions are granted before Next is clicked. The click is then expected to start
        // QRCodeActivity for a result.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION);
        next.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QRCodeActivity.class.getName(), started.intent.getComponent().getClassName());
        // The invitation names the last network joined, PartyAP, not OpenAP, together with the
        // password typed for it.
        QRCodeInfo invitation = MasterController.getInstance(app).getQRCodeInfo();
        assertEquals("PartyAP", invitation.getSsid());
        assertEquals("secret123", invitation.getPassword());
        assertEquals("127.0.0.2", invitation.getIp());
        assertFalse(invitation.getToken().isEmpty());

        // Delivering result code 101 back from the QR code screen makes this screen finish.
        shadowOf(activity).receiveResult(started.intent, 101, new Intent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutLocationPermissionStaysOnThePromptUntilGranted() throws Exception {
        // Only the fine-location permission is denied. Location mode is still on from setUp.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SelectConnectionModeActivity activity = open();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ic_layout_location_closed).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.select_connection_content).getVisibility());

        // The open screen picks up the grant after settle(), with no lifecycle call from the test.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        settle();
        assertEquals(View.GONE, activity.findViewById(R.id.ic_layout_location_closed).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_connection_content).getVisibility());
    }
}
