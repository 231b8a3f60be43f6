/*
 * Tests the guest's playback screen against a master that the test plays itself. setUp writes the
 * DebugConfig settings file and gives the Wi-Fi shadow two scanned networks. Each party test
 * starts a TcpServer on a free port, builds a QR code URL that names that port, and starts
 * SlavePlayActivity with it. The server's callback stores the connected guest and passes every
 * message it sends to answer(), which replies by command number. The real transport and Wi-Fi
 * threads run on their own, so tests poll with await(), which runs the main looper between short
 * sleeps. tearDown destroys the screen, stops the server and waits for the settings clear queued
 * on AsyncTask's executor.
 */
package com.coloros.musiclink.ui.slave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.coloros.musiclink.R;
import com.coloros.musiclink.mediaplayer.MusicInfo;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import app.hotspot.QRCodeInfo;
import app.net.FileInfo;
import app.net.Message;
import app.net.ServerListener;
import app.net.TcpServer;
import app.net.TransferListener;
import app.permission.DebugConfig;
import app.player.MusicPlayerTest;

/**
 * The guest screen against a master on loopback: the master's side is the real transport server
 * (127.0.0.2 in the QR code) answering the requests as the party engine's master does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlavePlayActivityTest {
    /**
     * The same token goes to TcpServer and into every QR code the guest reads.
     */
    private static final String TOKEN = "party-token";
    private final Gson gson = new Gson();
    private ActivityController<SlavePlayActivity> controller;
    private TcpServer server;
    /**
     * Written inside onClientConnected and read by reply() from both the test thread and the
     * server callback. volatile makes the latest connection visible to each of them.
     */
    private volatile TransferListener guest;
    /**
     * track and source are set by joinParty before the master starts, because answer() reads them
     * as soon as the guest asks.
     */
    private MusicInfo track;
    private File source;

    @Before
    public void setUp() throws Exception {
        try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), DebugConfig.SETTINGS_FILE))) {
            w.write("ip=127.0.0.1\nserver=127.0.0.2\nbroadcast=127.0.0.1\ndevice_name=Guest\n");
        }
        DebugConfig.init();
        // Two parties: the connector skips a network joined less than 10 s ago, so each test joins its own.
        List<ScanResult> aps = new ArrayList<>();
        for (String ssid : new String[] {"PartyAP", "EndingAP"}) {
            ScanResult ap = new ScanResult();
            ap.SSID = ssid;
            // aps.size() + 1 gives ...:01 for PartyAP and ...:02 for EndingAP, so the two entries
            // never share a BSSID.
            ap.BSSID = "02:00:00:00:00:0" + (aps.size() + 1);
            ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
            aps.add(ap);
        }
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Only these two networks are ever scanned, so AbsentAP in the timeout test is never
        // found.
        Shadows.shadowOf(wifi).setScanResults(aps);
    }

    @After
    public void tearDown() throws InterruptedException {
        // controller is null if a test failed before start(). The host-leaving test destroys the
        // screen itself, so it is skipped here.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            // server is null when a test has already stopped it and cleared the field.
            server.stopServer();
        }
        settle();
        // The screen clears the settings on AsyncTask's serial executor: let that run first.
        CountDownLatch cleared = new CountDownLatch(1);
        // AsyncTask.execute uses the serial executor, so this countdown runs only after tasks
        // queued before it. Waiting up to 5 s for it means the clear has run.
        AsyncTask.execute(cleared::countDown);
        assertTrue(cleared.await(5, TimeUnit.SECONDS));
    }

    /**
     * toUrl() turns these fields into the URL the screen expects. The IP matches the server
     * address in the settings file, and the port is the one the master listens on.
     */
    private String qrCode(String ssid, int port) {
        QRCodeInfo info = new QRCodeInfo();
        info.ip = "127.0.0.2";
        info.ssid = ssid;
        info.password = "secret123";
        info.port = port;
        info.token = TOKEN;
        return info.toUrl();
    }

    private SlavePlayActivity start(String qrCode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlavePlayActivity.class)
                .putExtra("qr_code_info", qrCode);
        // setup() runs onCreate through to visible at once, so the screen reads the "qr_code_info"
        // extra before this returns.
        controller = Robolectric.buildActivity(SlavePlayActivity.class, intent).setup();
        return controller.get();
    }

    /** Runs what the main thread has due; background loopers (Wi-Fi, transport) run on their own. */
    private static void settle() {
        // idle() runs only messages already due. It does not move the main looper's clock.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The 10 s limit is wall-clock time. The condition is checked before each settle() and
        // sleep, so a condition that is already true returns at once.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            settle();
            Thread.sleep(20);
        }
    }

    /**
     * guest must already be set by a client connection, or sendMessage is called on null.
     */
    private void reply(int cmd, String content) {
        Message m = new Message();
        m.setCmd(cmd);
        m.setContent(content);
        m.setSendTime(System.currentTimeMillis());
        guest.sendMessage(m);
    }

    /** The master's answers to the guest's requests. */
    private void answer(Message m) {
        // Each request gets one reply: 214 gets 215 with the track as JSON, 201 gets 202 with a
        // one-track list, 210 gets 211 with "true", 217 gets 219 with no content, and 205 gets the
        // file itself. Any other command is ignored.
        switch (m.getCmd()) {
            case 214: reply(215, gson.toJson(track)); break;
            // The name before ';' in the first entry, "Host", is what the tests expect in the
            // title "Host's party" and in the party-end toast.
            case 203: reply(204, gson.toJson(Arrays.asList("Host;Model", "Guest;Pixel"))); break;
            case 201: reply(202, gson.toJson(Collections.singletonList(track))); break;
            case 210: reply(211, "true"); break;
            case 205:
                FileInfo file = new FileInfo();
                file.setFile(source);
                // Any "legacy" value other than "0", including a missing one (null), makes the
                // second argument true.
                file.setTargetPath(DebugConfig.getTargetPath(source.getName(), !"0".equals(m.getExtras().get("legacy"))));
                guest.sendFile(file);
                break;
            case 217: reply(219, null); break;
            default: break;
        }
    }

    private int startMaster() throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port. The socket is closed so that TcpServer
        // can bind the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new TcpServer(TOKEN);
        server.addListener(new ServerListener() {
            // Of the callbacks, only onMessage acts. guest is replaced by each new client, so
            // replies go to the most recent connection.
            @Override public void onClientConnected(TransferListener client) {
                client.setCallback(new TransferListener.Callback() {
                    @Override public void onMessage(Message message) { answer(message); }
                    @Override public void onFileReceived(FileInfo info) { }
                    @Override public void onDisconnected(int progress) { }
                    @Override public void onFileSent(FileInfo info) { }
                    @Override public void onConnected() { }
                    @Override public void onMessageSent(Message message) { }
                });
                guest = client;
            }
            @Override public void onClientDisconnected(TransferListener client) { }
            @Override public void onClosed(int event) { }
        });
        // The server is listening before joinParty puts this port into the QR code and starts the
        // screen.
        server.startServer(port);
        return port;
    }

    /** Joins, on network {@code ssid}, a loopback master that plays one 90 s track. */
    private SlavePlayActivity joinParty(String ssid) throws Exception {
        source = new File(Environment.getExternalStorageDirectory(), "host/night.wav");
        MusicPlayerTest.writeWav(source, 8000 * 90);
        track = new MusicInfo();
        track.setTitle("Night Drive");
        track.setArtist("The Hosts");
        track.setAlbum("Loopback");
        // This is the path on the master's side. The bytes actually sent come from source.
        track.setPath("/storage/emulated/0/Music/night.wav");
        track.setSize(source.length());
        // 90_000 ms is the value the screen is expected to show as "01:30".
        track.setDuration(90_000);
        return start(qrCode(ssid, startMaster()));
    }

    @Test
    public void guestJoinsShowsTheMastersTrackAndFollowsItsPause() throws Exception {
        SlavePlayActivity activity = joinParty("PartyAP");
        TextView title = activity.findViewById(R.id.slave_track_name);
        ImageView play = activity.findViewById(R.id.icon_play);

        await("the track title", () -> "Night Drive".equals(title.getText().toString()));
        // Artist and album are shown joined by "-".
        assertEquals("The Hosts-Loopback", ((TextView) activity.findViewById(R.id.slave_track_artist_album)).getText().toString());
        assertEquals("01:30", ((TextView) activity.findViewById(R.id.all_time)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.slave_music_control).getVisibility());
        await("the host's name in the title", () -> "Host's party".contentEquals(activity.getSupportActionBar().getTitle()));
        // The file arrives, the guest reports ready and the master's 219 starts it in step.
        String pause = activity.getString(R.string.pause);
        await("the playing icon", () -> pause.contentEquals(play.getContentDescription()));
        // While playing, the icon is ic_play_bg and its content description is the pause string.
        assertEquals(R.drawable.ic_play_bg, Shadows.shadowOf(play.getDrawable()).getCreatedFromResId());

        View decor = activity.getWindow().getDecorView();
        // With GraphicsMode NATIVE the decor view draws real pixels. createBitmap throws if the
        // decor is still 0 wide or high, and the write fails if no target folder exists.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/slave-play.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // 207 is pushed from the master without any request. The screen should switch to the
        // paused icon and stay open.
        reply(207, null);
        String playWord = activity.getString(R.string.play);
        await("the paused icon", () -> playWord.contentEquals(play.getContentDescription()));
        assertEquals(R.drawable.ic_pause_bg, Shadows.shadowOf(play.getDrawable()).getCreatedFromResId());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void hostLeavingEndsThePartyWithItsMessageAfterTheReconnectTries() throws Exception {
        SlavePlayActivity activity = joinParty("EndingAP");
        await("the host's name in the title", () -> "Host's party".contentEquals(activity.getSupportActionBar().getTitle()));
        server.stopServer();
        // Cleared so that tearDown does not stop the server a second time.
        server = null;

        await("the screen to close", () -> {
            // Each poll also moves the main looper 1 s ahead, so the screen's delayed retries run
            // within await's 10 s wall-clock limit.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return activity.isFinishing();
        });
        // The screen is destroyed before the toast is checked, to show the toast outlives it.
        controller.pause().stop().destroy();
        assertEquals(activity.getString(R.string.tips_someone_s_party_end, "Host"), ShadowToast.getTextOfLatestToast());
        assertFalse("still showing after the screen is gone", Shadows.shadowOf(ShadowToast.getLatestToast()).isCancelled());
    }

    @Test
    public void malformedQrCodeClosesTheScreen() {
        // This URL has the wrong host and no ssid, port or token, and the screen is expected to
        // finish during setup().
        SlavePlayActivity activity = start("http://elsewhere.example/?ip=127.0.0.2");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noMasterNetworkWithinTwentySecondsFailsAndCloses() {
        // Starting the screen lets some looper time pass; the timeout counts from onCreate.
        long created = SystemClock.uptimeMillis();
        // Nothing listens on 8953, and AbsentAP is not among the scanned networks.
        SlavePlayActivity activity = start(qrCode("AbsentAP", 8953));
        settle();
        // This runs the clock to 100 ms short of 20 s after created. The next 200 ms then passes
        // the deadline, so the finish and the toast appear only in that step.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 19_900 - SystemClock.uptimeMillis()));
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.wlan_connect_fail), ShadowToast.getTextOfLatestToast());
    }
}
