/*
 * Checks QRCodeActivity, the screen that shows the code guests scan to join a party, with native
 * graphics so ZXing can read its bitmap. Each test either sets MasterController's QR info or
 * leaves it unset, then builds the screen. shownCode then waits for the code, checks that the
 * on-screen and saved copies match the controller's URL, and proves that the transfer server
 * accepts connections on the parsed port. Further tests cover back navigation to
 * MasterPlayActivity, hotspot credentials, a failed hotspot and a launch from the party menu.
 * waitFor and decode are also used by MasterPlayActivityTest.
 */
package com.coloros.musiclink.ui.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.coloros.musiclink.MusicLinkApplication;
import com.coloros.musiclink.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.hotspot.QRCodeInfo;
import app.hotspot.WifiApManager;
import app.musicplayer.MasterController;
import app.permission.DebugConfig;
import app.player.PlaylistManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics makes getPixels return the pixels actually drawn, which decode needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), DebugConfig.SETTINGS_FILE))) {
            // Only the IP is configured; the hotspot test expects to find this address in the
            // code.
            w.write("ip=127.0.0.1\n");
        }
        DebugConfig.init();
    }

    @After
    public void tearDown() {
        MasterController.getInstance(app).destroy();
        WifiApManager.getInstance(app).destroy();
        PlaylistManager.instance = null;
        DebugConfig.clear();
    }

    /** Runs the main looper until {@code done} holds, the other threads working meanwhile. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline is 10 s. Each pass idles every looper, so handlers on background loopers
        // run too, then sleeps 20 ms so plain threads can progress.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            Thread.sleep(20);
        }
    }

    /** The text of the QR code in {@code bitmap}, its see-through parts read as white. */
    static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Any pixel with alpha below 0x80 becomes opaque white: a clear 0x00000000 pixel (alpha 0)
        // turns into 0xFFFFFFFF instead of reading as black, while opaque black 0xFF000000 (alpha
        // 0xFF) is kept.
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] >>> 24) < 0x80) {
                pixels[i] = 0xFFFFFFFF;
            }
        }
        // QRCodeReader throws when it finds no code, which fails the calling test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))))
                .getText();
    }

    /** Waits for the code on screen, checks the saved copy and the server port, returns what it says. */
    private static QRCodeInfo shownCode(QRCodeActivity activity) throws Exception {
        ImageView image = activity.findViewById(R.id.iv_qrcode);
        waitFor(() -> image.getVisibility() == View.VISIBLE);
        // Once the image is shown, the loading view must be gone.
        assertEquals(View.GONE, activity.findViewById(R.id.loading_view_qrcode).getVisibility());
        String url = decode(((BitmapDrawable) image.getDrawable()).getBitmap());
        // The displayed text must equal the controller's current QR info rendered as a URL.
        assertEquals(MasterController.getInstance(activity).getQRCodeInfo().toUrl(), url);
        // The code is also saved as qr_code in the app's files directory, and that copy must
        // decode to the same text.
        byte[] png = Files.readAllBytes(new File(activity.getFilesDir(), "qr_code").toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(url, decode(saved));
        // The URL is parsed back so callers can check each field.
        QRCodeInfo info = new QRCodeInfo().parse(url);
        // The party's transfer server listens on the code's port.
        new Socket("127.0.0.1", info.getPort()).close();
        return info;
    }

    @Test
    public void wifiModeShowsTheGivenNetworkAndHandsOverToThePartyOnBack() throws Exception {
        QRCodeInfo given = new QRCodeInfo();
        given.setToken("party-token");
        given.setIp("127.0.0.1");
        given.setSsid("Living room");
        given.setPassword("secret-pass");
        given.setKeyMgmtType(2);
        MasterController.getInstance(app).setQRCodeInfo(given);

        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        QRCodeInfo shown = shownCode(activity);
        assertEquals("Living room", shown.getSsid());
        assertEquals("secret-pass", shown.getPassword());
        assertEquals("party-token", shown.getToken());
        // A port above zero shows the server was bound before the code was built.
        assertTrue(shown.getPort() > 0);

        // Back hands over to the party: it starts MasterPlayActivity, sets result 101 and
        // finishes.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MasterPlayActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(101, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hotspotModePutsTheHotspotCredentialsInTheCode() throws Exception {
        // No QR info is set, so the screen sets up a hotspot, and the last reservation the
        // application recorded holds its credentials.
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        QRCodeInfo shown = shownCode(activity);

        WifiConfiguration hotspot = MusicLinkApplication.hotspotReservations
                .get(MusicLinkApplication.hotspotReservations.size() - 1).getWifiConfiguration();
        assertEquals(hotspot.SSID, shown.getSsid());
        assertEquals(hotspot.preSharedKey, shown.getPassword());
        assertEquals("127.0.0.1", shown.getIp());
    }

    @Test
    public void failedHotspotToastsAndCloses() throws Exception {
        // Holds a local-only hotspot before the screen opens, so the screen's own request is
        // expected to fail; the idle delivers this request's callback first.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback(), null);
        shadowOf(Looper.getMainLooper()).idle();

        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        // The failure arrives asynchronously, so the test polls until the screen finishes.
        waitFor(activity::isFinishing);
        assertEquals(app.getString(R.string.create_wifi_ap_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchFromThePartyMenuNeverEndsTheParty() throws Exception {
        QRCodeInfo given = new QRCodeInfo();
        given.setToken("party-token");
        MasterController party = MasterController.getInstance(app);
        party.setQRCodeInfo(given);
        // from_dialog marks a launch from the running party's menu.
        Intent menu = new Intent(app, QRCodeActivity.class).putExtra("from_dialog", true);

        // Closed at once, before the code is on screen.
        ActivityController<QRCodeActivity> screen = Robolectric.buildActivity(QRCodeActivity.class, menu).setup();
        // Back is pressed before the code is on screen; no screen is started, yet the result is
        // still 101.
        screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        assertEquals(101, shadowOf(screen.get()).getResultCode());
        // Runs the full teardown, after which the party's controller must still be the shared
        // instance.
        screen.pause().stop().destroy();
        assertSame(party, MasterController.getInstance(app));
    }
}
