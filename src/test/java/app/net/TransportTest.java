/*
 * Exercises the transport end to end on loopback. Each test starts a TcpServer with a fixed token
 * on a freshly picked free port, connects MasterChannel clients to it, and reads what both sides
 * report from blocking queues polled with timeouts. Server-level events (new clients, removals,
 * closes) go into the shared registry queue. The callbacks of each channel and each server-side
 * client go into their own Events queue, so tests can assert the order of events on each side. The
 * decoder and UdpServer tests drive the codec and a datagram socket directly, with no TCP
 * connection.
 */
package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import app.permission.DebugConfig;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Transport over real loopback sockets: TcpServer with MasterChannel, the codec, UdpServer. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    /**
     * Shared secret the server is built with; a channel that logs in with any other string never
     * completes its handshake.
     */
    private static final String TOKEN = "party-token";
    /**
     * Every channel opened by connect, in order, so tests can reach them by index and tearDown can
     * close them all.
     */
    private final List<MasterChannel> channels = new ArrayList<>();
    /**
     * Filled only by the listener installed in setUp: TransferListener objects for new clients,
     * and strings such as "removed a" or "closed 0" for removals and server closes.
     */
    private final BlockingQueue<Object> registry = new LinkedBlockingQueue<>();
    private TcpServer server;
    private int port;

    /** Records what a MasterChannel or a server-side client reports, in order. */
    private static class Events implements TransferListener.Callback {
        /**
         * Each callback adds one marker: the object itself for received messages and files, fixed
         * strings otherwise, so a sequence of polls shows the order of connect, send, receive and
         * close.
         */
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        @Override public void onMessage(Message message) { queue.add(message); }
        @Override public void onFileReceived(FileInfo info) { queue.add(info); }
        @Override public void onDisconnected(int progress) { queue.add("closed"); }
        @Override public void onFileSent(FileInfo info) { queue.add("sent " + info.getTargetPath()); }
        @Override public void onConnected() { queue.add("complete"); }
        @Override public void onMessageSent(Message message) { queue.add("sent " + message.getCmd()); }

        /**
         * Returns null after five seconds with nothing queued, so a missing event fails the next
         * assertion instead of hanging the test.
         */
        Object next() throws InterruptedException {
            return queue.poll(5, TimeUnit.SECONDS);
        }
    }

    @Before
    public void setUp() throws Exception {
        try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), DebugConfig.SETTINGS_FILE))) {
            w.write("ip=127.0.0.1\nbroadcast=127.0.0.1\n");
        }
        DebugConfig.init();
        // Binding port 0 lets the OS choose a free port; the socket is closed again so the server
        // can bind that number right after.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new TcpServer(TOKEN);
        server.addListener(new ServerListener() {
            @Override public void onClientConnected(TransferListener listener) { registry.add(listener); }
            @Override public void onClientDisconnected(TransferListener listener) { registry.add("removed " + listener.getName()); }
            @Override public void onClosed(int event) { registry.add("closed " + event); }
        });
        server.startServer(port);
    }

    @After
    public void tearDown() {
        for (MasterChannel channel : channels) {
            channel.close();
        }
        server.stopServer();
        DebugConfig.clear();
    }

    /**
     * The callback is added before connect, so even the handshake completion lands in the returned
     * queue.
     */
    private Events connect(String name, String token) {
        MasterChannel channel = new MasterChannel(name, token);
        channels.add(channel);
        Events events = new Events();
        channel.addCallback(events);
        channel.connect("127.0.0.1", port);
        return events;
    }

    /**
     * Fails with a ClassCastException if a removal or close string comes first, and returns null
     * after five seconds with nothing queued.
     */
    private TransferListener nextClient() throws InterruptedException {
        return (TransferListener) registry.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Fills every field with values derived from cmd: non-ASCII content, extras, a send time
     * beyond the int range, and raw bytes.
     */
    private static Message fullMessage(int cmd) {
        Message m = new Message();
        m.setCmd(cmd);
        m.setContent("héllo ✓ " + cmd);
        m.setSender("s" + cmd);
        m.setReceiver("r" + cmd);
        m.setSendTime(1234567890123L + cmd);
        m.putExtra("legacy", "1");
        m.putExtra("k", "v" + cmd);
        m.bytes = new byte[] {1, 2, (byte) cmd};
        return m;
    }

    /**
     * Checks equality plus content, extras and the byte array one by one, because the received
     * object is a decoded copy.
     */
    private static void assertSameMessage(Message sent, Object received) {
        Message m = (Message) received;
        assertEquals(sent, m);
        assertEquals(sent.getContent(), m.getContent());
        assertEquals(sent.getExtras(), m.getExtras());
        assertArrayEquals(sent.bytes, m.bytes);
    }

    @Test
    public void tokenHandshakeThenMessagesBothWays() throws Exception {
        // With a wrong token nothing reaches the channel callback within a second, and no client
        // is registered.
        Events wrong = connect("intruder", "wrong");
        assertNull(wrong.queue.poll(1, TimeUnit.SECONDS));
        assertTrue(registry.isEmpty());
        channels.get(0).close();
        // The server forgets the closed session before the next login from this address.
        assertEquals("removed intruder", registry.poll(5, TimeUnit.SECONDS));

        // This login is index 1 in channels, because the intruder took index 0.
        Events slave = connect("guest;Pixel", TOKEN);
        assertEquals("complete", slave.next());
        TransferListener client = nextClient();
        assertEquals("guest;Pixel", client.getName());

        Events master = new Events();
        client.setCallback(master);
        // Each message is checked on both sides: the receiver gets the decoded copy, and the
        // sender reports it as sent by its command number.
        Message up = fullMessage(216);
        channels.get(1).send(up);
        assertSameMessage(up, master.next());
        assertEquals("sent 216", slave.next());

        Message down = fullMessage(215);
        client.sendMessage(down);
        assertEquals("sent 215", master.next());
        assertSameMessage(down, slave.next());

        // Stopping the server closes the connected channel and reports onClosed with 0 to the
        // registry listener.
        server.stopServer();
        assertEquals("closed", slave.next());
        assertEquals("closed 0", registry.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void fileLandsByteIdenticalAtItsResolvedPath() throws Exception {
        Events slave = connect("guest", TOKEN);
        assertEquals("complete", slave.next());
        TransferListener client = nextClient();
        Events master = new Events();
        client.setCallback(master);

        // Seed 7 gives the same 5000 bytes on every run.
        byte[] data = new byte[5000];
        new Random(7).nextBytes(data);
        File source = File.createTempFile("track", ".wav");
        source.deleteOnExit();
        Files.write(source.toPath(), data);
        FileInfo info = new FileInfo();
        info.setFile(source);
        info.setTargetPath(DebugConfig.getTargetPath("song.wav", false));
        client.sendFile(info);

        // The receiver is expected to store the file under the music path for the name, with a
        // length and bytes that match the source exactly.
        String local = DebugConfig.getMusicPath("song.wav", false);
        assertEquals("sent " + info.getTargetPath(), master.next());
        FileInfo received = (FileInfo) slave.next();
        assertEquals(local, received.getTargetPath());
        assertEquals(data.length, received.getLength());
        assertArrayEquals(data, Files.readAllBytes(new File(local).toPath()));

        // A target whose folder cannot be made (a file stands there) is not reported as received.
        new File(Environment.getExternalStorageDirectory(), "Blocked").createNewFile();
        FileInfo blocked = new FileInfo();
        blocked.setFile(source);
        blocked.setTargetPath("Blocked/song.wav");
        client.sendFile(blocked);
        // Events arrive in order, so getting this message as the next slave event proves that no
        // FileInfo was reported for the blocked file.
        Message after = fullMessage(215);
        client.sendMessage(after);
        assertSameMessage(after, slave.next());
    }

    @Test
    public void reconnectFromTheSameAddressReplacesTheOldClient() throws Exception {
        Events first = connect("a", TOKEN);
        assertEquals("complete", first.next());
        assertEquals("a", ((TransferListener) registry.poll(5, TimeUnit.SECONDS)).getName());
        Events second = connect("b", TOKEN);
        assertEquals("complete", second.next());
        assertEquals("closed", first.next());
        // The new client's registration and the old client's removal can arrive in either order,
        // so both are gathered into a set.
        Set<String> told = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            Object event = registry.poll(5, TimeUnit.SECONDS);
            told.add(event instanceof TransferListener ? ((TransferListener) event).getName() : (String) event);
        }
        assertEquals(new HashSet<>(Arrays.asList("b", "removed a")), told);
        // The old session's close must not forget the new client: a third login replaces it too.
        Events third = connect("c", TOKEN);
        assertEquals("complete", third.next());
        assertEquals("closed", second.next());
        // After three logins from one address, only the latest client remains.
        assertEquals(1, server.getClients().size());
    }

    @Test
    public void restartBeforeTheCloseIsHandledKeepsTheNewServer() throws Exception {
        // This listener holds onClosed until the restart is done, so the close notification from
        // the stop is still running while the new server starts.
        CountDownLatch restarted = new CountDownLatch(1);
        server.addListener(new ServerListener() {
            @Override public void onClientConnected(TransferListener listener) { }
            @Override public void onClientDisconnected(TransferListener listener) { }
            @Override public void onClosed(int event) {
                try {
                    restarted.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        });
        server.stopServer();
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server.startServer(port);
        restarted.countDown();
        // The first stop is still reported, and the new server then accepts a login and sends no
        // close within a second, so the late close did not shut it down.
        assertEquals("closed 0", registry.poll(5, TimeUnit.SECONDS));
        Events slave = connect("guest", TOKEN);
        assertEquals("complete", slave.next());
        assertNull(slave.queue.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void decoderRejectsUnknownTypeAndWaitsForTheRest() throws Exception {
        BinaryDecoder decoder = new BinaryDecoder();
        // Keep partial frames, as on a socket.
        decoder.setTransportMetadataFragmentation(false);
        ProtocolCodecSession session = new ProtocolCodecSession();
        Message sent = fullMessage(203);
        // Start is where the body length goes: a zero placeholder is written first and patched
        // once the body is encoded, with end minus start minus 8, which is the body alone.
        IoBuffer frame = Payload.allocate(59906, 64);
        int start = frame.position();
        frame.putLong(0);
        sent.encodeBody(frame);
        int end = frame.position();
        frame.putLong(start, end - start - 8);
        frame.flip();
        byte[] bytes = new byte[frame.remaining()];
        frame.get(bytes);

        // Header and part of the body, then the rest: one message comes out only at the end.
        decoder.decode(session, IoBuffer.wrap(bytes, 0, 20), session.getDecoderOutput());
        // The first 20 bytes are the 12-byte header plus 8 body bytes, which is not a full
        // message, so nothing is output and the decoder keeps them for the next call.
        assertTrue(session.getDecoderOutputQueue().isEmpty());
        decoder.decode(session, IoBuffer.wrap(bytes, 20, bytes.length - 20), session.getDecoderOutput());
        Envelope out = (Envelope) session.getDecoderOutputQueue().poll();
        assertEquals(59906, out.getType());
        assertSameMessage(sent, out.getPayload());

        // A string longer than what has arrived asks for more and leaves the buffer as it was.
        IoBuffer partial = IoBuffer.allocate(8).putInt(10).put(new byte[] {1, 2, 3}).flip();
        // The int prefix claims 10 bytes, but only 3 follow.
        assertThrows(Payload.IncompleteDataException.class, () -> sent.readString(partial));
        assertEquals(0, partial.position());

        // A header with type 4242 and zero length; a new session is used so that no bytes
        // cumulated by the earlier decodes are prepended.
        IoBuffer unknown = IoBuffer.allocate(12).putInt(4242).putLong(0).flip();
        assertThrows(Payload.ProtocolException.class,
                () -> decoder.decode(new ProtocolCodecSession(), unknown, session.getDecoderOutput()));
    }

    @Test
    public void udpReachesAPeerOnLoopbackAndDropsItsOwnEcho() throws Exception {
        int udpPort = 28956;
        DatagramSocket peer = new DatagramSocket(null);
        peer.setReuseAddress(true);
        peer.bind(new InetSocketAddress("127.0.0.2", udpPort));
        peer.setSoTimeout(5000);
        UdpServer udp = new UdpServer();
        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        udp.addListener(received::add);
        udp.bind(udpPort);
        try {
            Message hello = fullMessage(100);
            udp.broadcast(hello, "127.0.0.2");
            DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
            peer.receive(packet);
            // The datagram is parsed by hand: an int type, then a long length equal to the bytes
            // left, then the body.
            IoBuffer in = IoBuffer.wrap(packet.getData(), 0, packet.getLength());
            assertEquals(59906, in.getInt());
            long length = in.getLong();
            assertEquals(in.remaining(), length);
            Message got = new Message();
            got.decodeBody(in);
            // The sender is expected to be the IP from the settings file.
            assertEquals("127.0.0.1", got.getSender());
            assertSameMessage(hello, got);

            // Broadcast (set to this host) comes back to the server itself and is dropped;
            // the peer's frame that follows is delivered.
            udp.broadcast(fullMessage(101), null);
            // A datagram too short for a header is skipped; the frame after it still arrives.
            peer.send(new DatagramPacket(new byte[3], 3, InetAddress.getByName("127.0.0.1"), udpPort));
            // Builds a frame by hand, patching the length at offset 4, just after the int type,
            // with the position minus the 12 header bytes.
            Message reply = fullMessage(102);
            IoBuffer frame = Payload.allocate(59906, 256);
            frame.putLong(0);
            reply.encodeBody(frame);
            frame.putLong(4, frame.position() - 12);
            frame.flip();
            peer.send(new DatagramPacket(frame.array(), frame.remaining(),
                    InetAddress.getByName("127.0.0.1"), udpPort));
            // Only the reply comes out of the listener queue, and nothing more within 300 ms, so
            // neither the echoed broadcast nor the 3-byte datagram was delivered.
            assertSameMessage(reply, received.poll(5, TimeUnit.SECONDS));
            assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            // Frees the fixed port even when an assertion fails.
            udp.stop();
            peer.close();
        }
    }
}
