package app.timesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import app.net.Message;
import app.net.Payload;
import app.permission.DebugConfig;

import java.io.File;
import java.io.FileWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Clock sync on UDP 8956. The sync service under test binds the port on all addresses (its own
 * address 127.0.0.1 comes from the settings); the other side is a peer socket on 127.0.0.2.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {
    private DatagramSocket peer;

    @Before
    public void setUp() throws Exception {
        try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), DebugConfig.SETTINGS_FILE))) {
            w.write("ip=127.0.0.1\nbroadcast=127.0.0.1\n");
        }
        DebugConfig.init();
        peer = new DatagramSocket(null);
        peer.setReuseAddress(true);
        peer.bind(new InetSocketAddress("127.0.0.2", 8956));
        peer.setSoTimeout(5000);
    }

    @After
    public void tearDown() {
        peer.close();
        DebugConfig.clear();
    }

    private void send(int cmd, String content) throws Exception {
        Message msg = new Message();
        msg.setCmd(cmd);
        msg.setContent(content);
        msg.setSender("127.0.0.2");
        IoBuffer frame = Payload.allocate(59906, 256);
        frame.putLong(0);
        msg.encodeBody(frame);
        frame.putLong(4, frame.position() - 12);
        frame.flip();
        peer.send(new DatagramPacket(frame.array(), frame.remaining(), InetAddress.getByName("127.0.0.1"), 8956));
    }

    private Message receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
        peer.receive(packet);
        IoBuffer in = IoBuffer.wrap(packet.getData(), 0, packet.getLength());
        in.getInt();
        in.getLong();
        Message msg = new Message();
        msg.decodeBody(in);
        return msg;
    }

    @Test
    public void masterReportsTheShiftOfASlaveClock() throws Exception {
        long shift = 5000; // the peer's clock runs 5 s behind the master's
        long oneWay = 100; // and each message takes 100 ms on the way
        MasterTimeSync master = new MasterTimeSync();
        master.start();
        try {
            long sent = System.currentTimeMillis() - shift - oneWay;
            send(100, "7");
            Message echo = receive();
            long arrived = System.currentTimeMillis() - shift + oneWay;
            assertEquals(101, echo.getCmd());
            assertEquals("7", echo.getContent());
            // Answered when the echo arrives; the answer takes its way too.
            Thread.sleep(2 * oneWay);
            send(102, "7&" + sent + "&" + arrived);
            Message result = receive();
            assertEquals(103, result.getCmd());
            String[] parts = result.getContent().split("&");
            assertEquals("7", parts[0]);
            long delay = Long.parseLong(parts[1]);
            long offset = Long.parseLong(parts[2]);
            assertTrue("delay " + delay, Math.abs(delay - 2 * oneWay) < 50);
            assertTrue("offset " + offset, Math.abs(offset - shift) < 50);
        } finally {
            master.stop();
        }
    }

    @Test
    public void slaveAdoptsTheOffsetItsMasterReports() throws Exception {
        SlaveTimeSync slave = new SlaveTimeSync("127.0.0.2");
        BlockingQueue<Long> offsets = new LinkedBlockingQueue<>();
        slave.setOffsetListener(offsets::add);
        slave.start();
        try {
            // Three steady rounds make the first accepted offset.
            for (int round = 0; round < 3; round++) {
                // Requests go out every 500 ms of the looper clock.
                ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
                Message request = receive();
                assertEquals(100, request.getCmd());
                assertEquals("127.0.0.1", request.getSender());
                send(101, request.getContent());
                Message times = receive();
                assertEquals(102, times.getCmd());
                assertTrue(times.getContent().startsWith(request.getContent() + "&"));
                send(103, request.getContent() + "&2&250");
                // The next request would change the sequence: let this answer land first.
                for (int i = 0; i < 500 && slave.delayHistory.size() <= round; i++) {
                    Thread.sleep(10);
                }
            }
            assertEquals(Long.valueOf(250), offsets.poll(5, TimeUnit.SECONDS));
            assertEquals(250, slave.getOffset());
        } finally {
            slave.stop();
        }
    }

    /** Feeds samples of one delay pattern and offsets; returns what the listener was told. */
    private static List<Long> feed(SlaveTimeSync sync, long[] delays, long... offsets) {
        List<Long> told = new ArrayList<>();
        sync.setOffsetListener(told::add);
        for (int i = 0; i < offsets.length; i++) {
            sync.dealDelayTime(delays[i % delays.length], offsets[i]);
        }
        return told;
    }

    @Test
    public void offsetJumpIsTakenOnlyAfterSteadySamples() {
        SlaveTimeSync sync = new SlaveTimeSync("127.0.0.2");
        long[] steady = {10, 11};
        assertEquals(Arrays.asList(100L), feed(sync, steady, 100, 101, 100));
        // A single outlier is ignored; the next sample on the old level confirms it.
        assertEquals(Arrays.asList(100L), feed(sync, steady, 180, 100));
        assertEquals(100, sync.getOffset());
        // A new level is taken on its fourth sample in a row.
        assertEquals(Arrays.asList(), feed(sync, steady, 200, 201, 200));
        assertEquals(100, sync.getOffset());
        assertEquals(Arrays.asList(201L), feed(sync, steady, 201));
        assertEquals(201, sync.getOffset());
        sync.stop();
    }

    @Test
    public void unsteadyDelaysFallBackToTheAverageOffset() {
        SlaveTimeSync sync = new SlaveTimeSync("127.0.0.2");
        long[] offsets = new long[21];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = 20 + 2 * i;
        }
        // Delays jump by 50 ms, so no window is ever steady; after 21 samples the average is used.
        assertEquals(Arrays.asList(40L), feed(sync, new long[] {0, 50}, offsets));
        assertEquals(40, sync.getOffset());
        sync.stop();
    }
}
