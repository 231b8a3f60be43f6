/*
 * Tests the party engine end to end over loopback with real sockets. A shadow audio listener logs
 * every PCM write and sleeps as long as the data would play, so the test can see when each player
 * reaches frame 0 and compare wall times. Helpers start a master and a slave, log in raw clients,
 * build wire frames and stand in for the master's clock-sync and TCP sides. Each resource goes
 * into a list that tearDown closes newest first. The waits poll with fixed limits, so a stuck
 * engine fails its test instead of hanging.
 */
package app.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.coloros.musiclink.mediaplayer.MusicInfo;

import app.hotspot.QRCodeInfo;
import app.net.FileInfo;
import app.net.Message;
import app.net.Payload;
import app.net.ServerListener;
import app.net.TcpServer;
import app.net.TransferListener;
import app.permission.DebugConfig;
import app.player.MusicPlayerTest;
import app.player.PlaylistManager;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

/**
 * The party engine over loopback. Both sides of UDP 8956 cannot live in one process, so the
 * tests either run the real master and slave together (their clocks are the same, offset 0), or
 * one real side against the transport and a raw clock-sync peer on 127.0.0.2.
 */
@RunWith(RobolectricTestRunner.class)
public class PartyEngineTest {
    /**
     * Given to the master, the TCP server and every client's login.
     */
    private static final String TOKEN = "engine-test-token";
    /**
     * Frames per second of the test tracks and of the pacer's timing.
     */
    private static final int RATE = 8000;

    private final Context context = RuntimeEnvironment.getApplication();
    /** Every PCM write of every player: {track, wall time, first frame (mod 65536)}. */
    private final List<Object[]> writes = new CopyOnWriteArrayList<>();
    /**
     * Runs on each AudioTrack write. The first two bytes are read as a little-endian 16-bit
     * sample; since each sample holds its frame number, a value of 0 marks a track's start.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener pacer = (track, data, format) -> {
        writes.add(new Object[] {track, System.currentTimeMillis(), (data[0] & 0xff) | (data[1] & 0xff) << 8});
        // Halving the byte count gives mono 16-bit frames: 1600 bytes are 800 frames and sleep 100
        // ms at 8000 a second, which keeps write times near real playback.
        try {
            // Plays in real time, as a phone's track does.
            Thread.sleep(data.length / 2 * 1000L / RATE);
        } catch (InterruptedException ignored) {
        }
    };
    /**
     * Resources to close after each test, in reverse order of adding.
     */
    private final List<AutoCloseable> closing = new ArrayList<>();
    private final Events events = new Events();

    /** Records what the slave tells its screen. */
    private static class Events implements SlaveController.SlaveListener {
        /**
         * Unbounded, so callbacks from any thread never block.
         */
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        @Override public void onApkReceived(String path) { queue.add("apk"); }
        @Override public void onMusicInfoUpdated(boolean changed) { queue.add("music " + changed); }
        @Override public void onSendingMusic() { queue.add("sending"); }
        @Override public void onConnected() { queue.add("connected"); }
        @Override public void onSyncComplete() { queue.add("synced"); }
        @Override public void onClientsUpdated() { queue.add("clients"); }
        @Override public void onReconnecting(int times) { queue.add("reconnecting " + times); }
        @Override public void onReconnectFailed() { queue.add("failed"); }
        @Override public void onOverLimit() { queue.add("over limit"); }
        @Override public void onReset() { queue.add("reset"); }

        void await(String event) throws InterruptedException {
            // Skips the other events in order; each poll waits up to 10 s, so this fails only
            // after 10 s with no event at all.
            for (String e; (e = queue.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (e.equals(event)) {
                    return;
                }
            }
            throw new AssertionError("no " + event);
        }
    }

    @Before
    public void setUp() throws Exception {
        try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), DebugConfig.SETTINGS_FILE))) {
            w.write("ip=127.0.0.1\nbroadcast=127.0.0.1\n");
        }
        DebugConfig.init();
        ShadowAudioTrack.addAudioDataListener(pacer);
    }

    @After
    public void tearDown() throws Exception {
        // Newest first: the master's player is released before the master is destroyed, and
        // sockets opened later close before the servers they reached.
        for (int i = closing.size() - 1; i >= 0; i--) {
            closing.get(i).close();
        }
        ShadowAudioTrack.removeAudioDataListener(pacer);
        // Clears the playlist singleton so the next test builds its own.
        PlaylistManager.instance = null;
        DebugConfig.clear();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Checks up to 200 times, 50 ms apart, about 10 s in all, then asserts once more so the
        // failure names what never happened.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** A 5 s mono WAV in the master's music folder whose samples count its frames. */
    private static MusicInfo track(int id, String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + name);
        // 5 s at 8000 frames a second is 40000 frames.
        MusicPlayerTest.writeWav(file, 5 * RATE);
        MusicInfo info = new MusicInfo();
        info.setMediaId(id);
        info.setTitle(name);
        info.setPath(file.getPath());
        info.setSize(file.length());
        return info;
    }

    private MasterController startMaster(MusicInfo... tracks) {
        PlaylistManager playlist = new PlaylistManager(context);
        for (MusicInfo t : tracks) {
            playlist.add(t);
        }
        // The tracks are committed before the master is created.
        playlist.commit();
        PlaylistManager.instance = null;
        MasterController master = MasterController.getInstance(context);
        QRCodeInfo qr = new QRCodeInfo();
        qr.ip = "127.0.0.1";
        qr.token = TOKEN;
        master.setQRCodeInfo(qr);
        // Registered for tearDown right after the server starts, so a later failing assertion
        // still stops it.
        master.startTransferServer();
        closing.add(master::destroy);
        closing.add(master.player::release);
        return master;
    }

    private SlaveController startSlave(String ip, int port) {
        QRCodeInfo qr = new QRCodeInfo();
        qr.ip = ip;
        qr.port = port;
        qr.token = TOKEN;
        // The QR info carries the address, port and token; startTransferClient then connects with
        // them.
        SlaveController slave = new SlaveController(context, qr);
        slave.setListener(events);
        slave.startTransferClient();
        closing.add(slave::destroy);
        return slave;
    }

    /** The first write of frame 0 at or after {@code since} by {@code track} (same) or by another. */
    private Object[] firstStart(long since, Object track, boolean same) throws InterruptedException {
        // Sixty rounds of 50 ms give the write about 3 s to appear. Each round scans the list from
        // its start, so the earliest matching write is returned.
        for (int i = 0; i < 60; i++) {
            for (Object[] w : writes) {
                // With a null track and same false, every write passes the track test, so a start
                // by any player counts.
                if ((long) w[1] >= since && (int) w[2] == 0 && (w[0] == track) == same) {
                    return w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no start after " + since);
    }

    private static byte[] frame(Message msg) {
        // clockPeer reads an int and a long before the body, so the body starts at byte 12; the
        // long at offset 4 is first written as 0.
        IoBuffer frame = Payload.allocate(59906, 256);
        frame.putLong(0);
        msg.encodeBody(frame);
        // Fills that long with the body's length: a body ending at position 52 gives 40.
        frame.putLong(4, frame.position() - 12);
        // Flips so the bytes from the start up to the end of the body are copied out.
        frame.flip();
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);
        return bytes;
    }

    private static Message message(int cmd, int characteristic, String content) {
        Message msg = new Message();
        msg.setCmd(cmd);
        msg.setCharacteristic(characteristic);
        msg.setContent(content);
        return msg;
    }

    /** A raw client that logs in from {@code from} with the token, as a slave phone does. */
    private Socket rawLogin(String from, int port) throws Exception {
        Socket socket = new Socket();
        closing.add(socket);
        // Binding to a chosen loopback address makes each raw client appear from its own source
        // address.
        socket.bind(new InetSocketAddress(from, 0));
        socket.connect(new InetSocketAddress("127.0.0.1", port));
        OutputStream out = socket.getOutputStream();
        // Three frames of command 0; "raw " plus the address is what the server later reports as
        // the client's name, and the third frame carries the token.
        out.write(frame(message(0, 1, "raw " + from)));
        out.write(frame(message(0, 2, "raw " + from)));
        out.write(frame(message(0, 3, TOKEN)));
        out.flush();
        return socket;
    }

    @Test
    public void masterAndSlavePlayOneTrackInStep() throws Exception {
        MusicInfo a = track(1, "a.wav");
        // A second track, used once the master moves on.
        MusicInfo b = track(2, "b.wav");
        // 8953 is taken: the master falls back to 8955 and writes it into the QR info.
        ServerSocket blocker = new ServerSocket();
        closing.add(blocker);
        // An earlier test's server lets the port go on its own thread.
        waitFor("8953 free", () -> {
            try {
                // The first successful bind ends the wait. waitFor's final check calls this again:
                // the second bind throws on the already bound socket, and isBound still answers
                // true.
                blocker.bind(new InetSocketAddress(8953));
                return true;
            } catch (java.io.IOException e) {
                return blocker.isBound();
            }
        });
        MasterController master = startMaster(a, b);
        // With 8953 held, the port in the master's QR info must be 8955.
        assertEquals(8955, master.getQRCodeInfo().port);
        long played = System.currentTimeMillis();
        master.startPlay();
        waitFor("master plays", () -> !writes.isEmpty());
        // The first write comes from the master's own player; its track object later tells master
        // writes apart from slave writes.
        Object masterTrack = writes.get(0)[0];
        // The master's own start comes 500 ms on in real time; the looper clock below runs ahead
        // of it, so the sync is taken only after that start.
        firstStart(played + 450, masterTrack, true);

        // The slave connects to the port the master wrote into its QR info.
        SlaveController slave = startSlave("127.0.0.1", master.getQRCodeInfo().port);
        events.await("connected");
        // The slave asks for the missing file and gets it byte-identical where it looks for it.
        events.await("sending");
        events.await("synced");
        // Where the slave should have stored the track; its current music must point there and
        // hold the same bytes as the master's file.
        String local = DebugConfig.getMusicPath("a.wav", DebugConfig.isExternalStorageLegacy());
        assertEquals(local, slave.getCurrentMusic().getPath());
        assertArrayEquals(Files.readAllBytes(new File(a.getPath()).toPath()), Files.readAllBytes(new File(local).toPath()));
        assertTrue(slave.canPlay());
        // The master and the one slave.
        assertEquals(2, slave.getDeviceNames().size());

        // The slave's 217 makes the master sync positions 2 s later: both restart at 0, 500 ms on.
        waitFor("slave ready", () -> master.handler.hasCallbacks(master.seekRunnable)
                && writes.stream().anyMatch(w -> w[0] != masterTrack));
        long sync = System.currentTimeMillis();
        // Advances the main looper 2 s so the pending seek runnable runs.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        long masterStart = (long) firstStart(sync, masterTrack, true)[1];
        long slaveStart = (long) firstStart(sync, masterTrack, false)[1];
        // The master must restart at least 450 ms after sync, and the slave within 100 ms of it: a
        // master start at sync + 520 allows the slave between sync + 421 and sync + 619.
        assertTrue("master " + (masterStart - sync), masterStart - sync >= 450);
        assertTrue("apart " + (slaveStart - masterStart), Math.abs(slaveStart - masterStart) < 100);
        assertTrue(slave.isPlaying());

        master.pause();
        // Pausing the master must stop the slave and clear canPlay.
        waitFor("slave paused", () -> !slave.isPlaying() && !slave.canPlay());

        master.playNext();
        // On the next track, the slave must load b.wav and become ready, then play it from bytes
        // equal to the master's copy.
        waitFor("slave follows", () -> "b.wav".equals(slave.getCurrentMusic().getTitle()) && slave.canPlay());
        assertTrue(slave.isPlaying());
        assertArrayEquals(Files.readAllBytes(new File(b.getPath()).toPath()),
                Files.readAllBytes(new File(slave.getCurrentMusic().getPath()).toPath()));
    }

    @Test
    public void eleventhClientIsTurnedAway() throws Exception {
        MasterController master = startMaster(track(1, "a.wav"));
        int port = master.getQRCodeInfo().port;
        for (int i = 10; i < 20; i++) {
            rawLogin("127.0.0." + i, port);
        }
        // Eleven names: the master's own entry plus the ten clients.
        waitFor("ten clients", () -> master.getDeviceNames().size() == 11);
        startSlave("127.0.0.1", port);
        // The eleventh login is refused and the slave is told so.
        events.await("over limit");
        // The refused slave must not be added.
        assertEquals(11, master.getDeviceNames().size());
    }

    @Test
    public void fileAskedForWhileOneIsSentGoesOutNext() throws Exception {
        MasterController master = startMaster(track(1, "a.wav"));
        BlockingQueue<FileInfo> sent = new LinkedBlockingQueue<>();
        // A stub transport whose only effect is to record each file handed to sendFile.
        SlaveClient client = new SlaveClient(new TransferListener() {
            @Override public void setCallback(Callback callback) { }
            @Override public String getName() { return "guest"; }
            @Override public void sendFile(FileInfo fileInfo) { sent.add(fileInfo); }
            @Override public void setName(String name) { }
            @Override public void sendMessage(Message message) { }
        }, master);
        FileInfo first = new FileInfo();
        FileInfo second = new FileInfo();
        master.onFileQueued(first, client);
        // With nothing outstanding, the first file goes out at once.
        assertEquals(first, sent.poll(5, TimeUnit.SECONDS));
        master.onFileQueued(second, client);
        // The second file was queued while the first was still outstanding; reporting the first as
        // sent must release the second.
        master.onFileSent(first, client);
        assertEquals(second, sent.poll(5, TimeUnit.SECONDS));
    }

    /** The master's side of clock sync on 127.0.0.2: its clock runs {@code shift} ms ahead. */
    private BlockingQueue<Integer> clockPeer(long shift) throws Exception {
        BlockingQueue<Integer> answered = new LinkedBlockingQueue<>();
        DatagramSocket peer = new DatagramSocket(null);
        peer.setReuseAddress(true);
        peer.bind(new InetSocketAddress("127.0.0.2", 8956));
        closing.add(peer);
        // Runs until tearDown closes the socket; receive then throws and the loop ends.
        Thread thread = new Thread(() -> {
            byte[] buf = new byte[8192];
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    peer.receive(packet);
                    IoBuffer in = IoBuffer.wrap(packet.getData(), 0, packet.getLength());
                    // Skips the int and long header ahead of the body.
                    in.getInt();
                    in.getLong();
                    Message msg = new Message();
                    msg.decodeBody(in);
                    // The sequence number is the content before the first ampersand.
                    String seq = msg.getContent().split("&")[0];
                    // Answers each command with that command plus one. A 100 gets back only the
                    // sequence; any other command gets the sequence, 1 and the shift, such as
                    // "7&1&3000".
                    Message reply = message(msg.getCmd() + 1, 0, msg.getCmd() == 100 ? seq : seq + "&1&" + shift);
                    reply.setSender("127.0.0.2");
                    byte[] out = frame(reply);
                    peer.send(new DatagramPacket(out, out.length, InetAddress.getByName("127.0.0.1"), 8956));
                    // Records the reply commands so the test can wait for a 103, the reply to a
                    // 102.
                    answered.add(reply.getCmd());
                }
            } catch (Exception closed) {
                // The socket was closed.
            }
        });
        thread.start();
        return answered;
    }

    /** The master's side of TCP: the real transport, answering like a master by hand. */
    private TcpServer masterWire(BlockingQueue<Object> clients) throws Exception {
        int port;
        // Opens and closes a socket on port 0 to borrow a free port number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Only clients that log in with this token are handed on.
        TcpServer server = new TcpServer(TOKEN);
        server.addListener(new ServerListener() {
            // Set on the server's thread before it hands on the slave's first requests.
            @Override public void onClientConnected(TransferListener listener) { collect(listener); clients.add(listener); }
            @Override public void onClientDisconnected(TransferListener listener) { }
            @Override public void onClosed(int event) { }
        });
        server.startServer(port);
        closing.add(server::stopServer);
        // The port goes into the queue after the server starts and before any slave is pointed at
        // it, so it is always taken first and the client listeners follow.
        clients.add(port);
        return server;
    }

    /** The slave's messages on the master's side. */
    private final BlockingQueue<Message> inbox = new LinkedBlockingQueue<>();

    private void collect(TransferListener client) {
        // Every message a client sends lands in the inbox; the other callbacks are ignored.
        client.setCallback(new TransferListener.Callback() {
            @Override public void onMessage(Message message) { inbox.add(message); }
            @Override public void onFileReceived(FileInfo info) { }
            @Override public void onDisconnected(int progress) { }
            @Override public void onFileSent(FileInfo info) { }
            @Override public void onConnected() { }
            @Override public void onMessageSent(Message message) { }
        });
    }

    private static Message next(BlockingQueue<Message> inbox) throws InterruptedException {
        // Waits up to 10 s and fails if nothing has arrived.
        Message msg = inbox.poll(10, TimeUnit.SECONDS);
        assertTrue("no message", msg != null);
        return msg;
    }

    @Test
    public void slaveFetchesTheTrackAndStartsOnMasterTimeThroughItsOffset() throws Exception {
        // The fake master's clock runs 3000 ms ahead of the slave's.
        long shift = 3000;
        MusicInfo a = track(1, "a.wav");
        BlockingQueue<Integer> answered = clockPeer(shift);
        BlockingQueue<Object> clients = new LinkedBlockingQueue<>();
        masterWire(clients);
        SlaveController slave = startSlave("127.0.0.2", (int) clients.take());
        TransferListener client = (TransferListener) clients.poll(10, TimeUnit.SECONDS);
        events.await("connected");
        int[] asked = new int[5];
        for (int i = 0; i < 5; i++) {
            asked[i] = next(inbox).getCmd();
        }
        // The slave's first five requests after connecting, in this order.
        assertArrayEquals(new int[] {214, 203, 201, 216, 210}, asked);

        // Replies by hand, as a master would: a 211 with "true", then a 215 carrying the track as
        // JSON.
        client.sendMessage(message(211, 0, "true"));
        client.sendMessage(message(215, 0, slave.toJson(a)));
        Message request = next(inbox);
        // The slave asks for the missing file with a 205. Its legacy extra chooses the target
        // path, and any value but "0" means legacy.
        assertEquals(205, request.getCmd());
        FileInfo file = new FileInfo();
        file.setFile(new File(a.getPath()));
        file.setTargetPath(DebugConfig.getTargetPath("a.wav", !"0".equals(request.getExtras().get("legacy"))));
        // The file is sent to where the slave will look for it.
        client.sendFile(file);
        // After receiving the file, the slave sends a 217.
        assertEquals(217, next(inbox).getCmd());
        waitFor("slave plays", () -> !writes.isEmpty());
        // The slave takes the first offset its master reports.
        // (Its requests go out every 500 ms of the looper clock.)
        for (int i = 0; i < 20 && !answered.contains(103); i++) {
            // Each round moves the looper 500 ms and gives the threads 100 ms to run, for up to 20
            // rounds, until clockPeer has answered a 102.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(answered.contains(103));
        // Gives the slave time to take in the offset before the position arrives.
        Thread.sleep(100);

        // The master starts 600 ms from now on its own clock, which is 3 s ahead of the slave's.
        long start = System.currentTimeMillis();
        // The start on the master's clock is now + 3000 + 600; through its 3000 ms offset, the
        // slave maps it to now + 600 on its own clock.
        Message position = message(213, 0, (start + shift + 600) + "&0&0");
        position.setSendTime(start + shift);
        client.sendMessage(position);
        long began = (long) firstStart(start + 1, null, false)[1];
        // The slave's first frame-0 write must land within 150 ms of that time, that is, between
        // 451 and 749 ms after start.
        assertTrue("started after " + (began - start), Math.abs(began - start - 600) < 150);
    }

    private static boolean retryPlanned() {
        // Reads the main looper's next scheduled task time; the tests take a positive value as a
        // pending retry.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0;
    }

    @Test
    public void droppedSlaveReconnectsToItsPortUntilDestroyed() throws Exception {
        BlockingQueue<Object> clients = new LinkedBlockingQueue<>();
        masterWire(clients);
        int port = (int) clients.take();
        SlaveController slave = startSlave("127.0.0.1", port);
        // The slave's session name, kept to recognise the slave when it reconnects.
        String name = ((TransferListener) clients.poll(10, TimeUnit.SECONDS)).getName();
        events.await("connected");

        // A login from the same address replaces the slave's session.
        rawLogin("127.0.0.1", port);
        // The replacing session is the raw client's.
        assertEquals("raw 127.0.0.1", ((TransferListener) clients.poll(10, TimeUnit.SECONDS)).getName());
        waitFor("retry planned", PartyEngineTest::retryPlanned);
        // Advances the looper 3 s so the planned retry runs.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        events.await("reconnecting 1");
        events.await("connected");
        // The reconnected session carries the slave's original name.
        assertEquals(name, ((TransferListener) clients.poll(10, TimeUnit.SECONDS)).getName());

        // Dropped again and destroyed before the retry: nothing connects any more.
        rawLogin("127.0.0.1", port);
        clients.poll(10, TimeUnit.SECONDS);
        waitFor("retry planned", PartyEngineTest::retryPlanned);
        // Destroying the slave while the retry is pending must cancel it, so 10 s of looper time
        // then bring no new session.
        slave.destroy();
        ShadowLooper.idleMainLooper(10000, TimeUnit.MILLISECONDS);
        assertNull(clients.poll(1, TimeUnit.SECONDS));
    }
}
