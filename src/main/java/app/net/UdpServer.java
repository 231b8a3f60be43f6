/*
 * Exchanges Message datagrams on one UDP port through a MulticastSocket. bind opens the socket,
 * resolves the broadcast address and starts an UdpReceiveTask on a single-thread executor.
 * broadcast frames a message with a length prefix and sends it to a given IP or to the broadcast
 * address. Each datagram received is decoded and passed to every UdpMessageListener, unless it
 * matches a message this instance sent, which is recorded in sendQueue. stop ends the receive
 * loop, closes the socket and shuts down the executor.
 */
package app.net;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.core.buffer.IoBuffer;

import app.permission.DebugConfig;
import app.permission.Logger;

public class UdpServer {
    private boolean bound;
    private String localIp;
    private UdpReceiveTask receiver;
    private MulticastSocket socket;
    private InetAddress broadcastAddress;
    /**
     * Resolved addresses keyed by the string they came from; bind pre-seeds the broadcast entry so
     * no lookup is repeated per send.
     */
    private ConcurrentHashMap<String, InetAddress> addressCache;
    private int port;
    private ExecutorService executor;
    private DatagramPacket packet;
    private CopyOnWriteArrayList<UdpMessageListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Messages this instance sent; the receive task removes a match instead of delivering it, so
     * each send suppresses at most one echo.
     */
    private ConcurrentLinkedQueue<Message> sendQueue;

    {
        sendQueue = new ConcurrentLinkedQueue<>();

        addressCache = new ConcurrentHashMap<>();
    }

    public void addListener(UdpMessageListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * A socket or lookup failure is only printed; bound stays true and the receive task then finds
     * a null socket and ends.
     */
    public synchronized void bind(int port) {
        Log.i("UDPServer", "bind");
        if (bound) {
            Log.i("UDPServer", "server has bound!!!");
            return;
        }
        bound = true;
        this.port = port;
        try {
            socket = new MulticastSocket(port);
            socket.setReuseAddress(true);
            // The literal is passed to DebugConfig as a fallback; whatever string comes back is
            // resolved and cached.
            String broadcast = DebugConfig.getBroadcastAddress("192.168.43.255");
            broadcastAddress = InetAddress.getByName(broadcast);
            localIp = DebugConfig.getIpAddress(true);
            addressCache.put(broadcast, broadcastAddress);
            socket.setLoopbackMode(true);
            socket.setBroadcast(true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // One reusable send packet; broadcast sets its data, address and port on each call.
        packet = new DatagramPacket(new byte[0], 0, 0);

        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }

        receiver = new UdpReceiveTask(this);
        if (!executor.isShutdown()) {
            executor.execute(receiver);
        }
    }

    /**
     * Drops the message if not bound. The frame is a long body length followed by the encoded
     * body; 8 bytes are reserved first and patched after encoding. Example: start 4, body 120
     * bytes, end 132; 132 - 4 - 8 = 120 is written at position 4.
     */
    public void broadcast(Message msg, String configIp) {
        if (!bound) {
            Log.i("UDPServer", "server not bound!!!");
            return;
        }

        msg.setReceiver(configIp);
        if (TextUtils.isEmpty(localIp)) {
            localIp = DebugConfig.getIpAddress(true);
        }
        msg.setSender(localIp);

        IoBuffer buffer = Payload.allocate(59906, 8192);
        int start = buffer.position();
        buffer.putLong(0);
        msg.encodeBody(buffer);
        int end = buffer.position();
        buffer.position(start);
        buffer.putLong(end - start - 8);
        buffer.position(end);
        buffer.flip();
        int bufferLength = buffer.remaining();

        // 检查数据包大小
        if (bufferLength > 8192) {
            Logger.info("UDPServer", "buffer is too large, must less than 8192");
            return;
        }

        MulticastSocket _socket = socket;
        if (_socket == null) {
            Logger.info("UDPServer", "broadcast , mSocket = null ");
            return;
        }
        packet.setData(buffer.array(), 0, bufferLength);

        // Queued before sending, so the echo can be recognised even if it returns quickly.
        sendQueue.add(msg);
        try {
            InetAddress inetAddress = null;
            if (!TextUtils.isEmpty(configIp)) {
                inetAddress = addressCache.get(configIp);
                if (inetAddress == null) {
                    inetAddress = InetAddress.getByName(configIp);
                    addressCache.put(configIp, inetAddress);
                }
            }
            // An empty configIp sends to the broadcast address; otherwise the resolved address is
            // cached for reuse.
            packet.setAddress(inetAddress == null ? broadcastAddress : inetAddress);

            packet.setPort(port);
            _socket.send(packet);
        } catch (IOException e) {
            Logger.info("UDPServer", "broadcast error e =" + e);
        }
    }

    public synchronized void stop() {
        Logger.debug("UDPServer", "udp server close " + bound);
        if (!bound) {
            Log.i("UDPServer", "server not bound!!!");
            return;
        }
        bound = false;
        // stopped is set before the socket closes, so the exception from a blocked receive is
        // caught and the loop then exits.
        if (receiver != null) {
            receiver.requestStop();
        }

        MulticastSocket _socket = socket;
        if (_socket != null) {
            try {
                _socket.leaveGroup(broadcastAddress);
            } catch (IOException e) {
                // ignore
            }
            _socket.close();
        }
        socket = null;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public void removeListener(UdpMessageListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    private static class UdpReceiveTask implements Runnable {
        private WeakReference<UdpServer> owner;
        private volatile boolean stopped;
        UdpReceiveTask(UdpServer server) {
            owner = new WeakReference<>(server);
        }

        @Override
        public void run() {
            UdpServer server = owner.get();
            // The socket is captured once; a new bind creates a new task with the new socket.
            MulticastSocket _socket = server.socket;
            byte[] buffer = new byte[8192];
            DatagramPacket packet = new DatagramPacket(buffer, 8192);
            while (!stopped) {
                try {
                    if (_socket == null) {
                        Logger.info("UDPServer", "ReceiveWork , socket is null ");
                        break;
                    }
                    _socket.receive(packet);

                    int offset = packet.getOffset() ;
                    int length = packet.getLength() ;

                    IoBuffer ioBuffer = IoBuffer.wrap(packet.getData(), offset, length);
                    // skip the payload type
                    ioBuffer.getInt();

                    long bodyLength = ioBuffer.getLong();
                    // A datagram shorter than its declared body length is skipped without
                    // decoding.
                    if (ioBuffer.remaining() >= bodyLength) {
                        Message msg;

                        msg = new Message();
                        msg.decodeBody(ioBuffer);
                        msg.setReceiveTime(System.currentTimeMillis());
                        // remove uses Message's own equality; a match means this instance sent it.
                        if (!server.sendQueue.remove(msg)) {
                            // call back to surface
                            for (UdpMessageListener listener : server.listeners) {
                                listener.onMessage(msg);
                            }
                        }
                    }
                    ioBuffer.clear();
                } catch (IOException | RuntimeException e) {
                    // A short or malformed datagram is skipped; the next one is still received.
                    e.printStackTrace();
                }
            }
        }

        void requestStop() {
            stopped = true;
        }

    }

    public interface UdpMessageListener {
        void onMessage(Message msg);
    }
}
