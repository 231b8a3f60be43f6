/*
 * Runs a TCP server on a MINA NioSocketAcceptor whose filter chain logs, decodes envelopes and
 * sends keep-alive probes. A peer is registered as an InnerClient, indexed both by session and by
 * host address, when it sends a login message. From then on, received messages, received files,
 * completed sends and disconnects are posted to a TcpServerHandler on its own HandlerThread, so
 * ServerListener and per-client Callback code runs off the MINA I/O threads. A client is reported
 * as connected only after it sends a device id equal to serverName. stopServer posts
 * MSG_ON_CLOSED, and the handler thread then unbinds the acceptor and ends its own looper.
 */
package app.net;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import com.coloros.musiclink.WeakHandler;
import app.permission.Logger;

public class TcpServer {
    /**
     * Guards startServer and stopServer against running twice; a failed bind sets it back to false
     * so the next startServer can retry.
     */
    private volatile boolean bound;
    private NioSocketAcceptor acceptor;
    /**
     * One entry per registered session; sessionClosed removes it, and getClients exposes its
     * values as a live view.
     */
    private ConcurrentHashMap<IoSession, TransferListener> sessions = new ConcurrentHashMap<>();
    /**
     * Keyed by host address only, without the port, so a host has at most one registered client
     * and a second login from it replaces the first.
     */
    private ConcurrentHashMap<String, TransferListener> clientsByAddress = new ConcurrentHashMap<>();
    /**
     * Created only after a successful bind and set to null by stopServer; every event post checks
     * it for null, so I/O events arriving after stop are dropped.
     */
    private TcpServerHandler handler;
    private CopyOnWriteArrayList<ServerListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Compared with the device id a client sends; the connected event fires only on an exact,
     * non-empty match.
     */
    private String serverName;

    public TcpServer(String name) {
        this.serverName = name;
    }

    public void addListener(ServerListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @SuppressLint("SocketBindPort")
    public synchronized void startServer(int port) throws IOException {
        Logger.debug("TCPServer", "Tcp server bind " + port);
        // A repeated call while bound only logs; it neither rebinds nor changes the port.
        if (bound) {
            Log.i("TCPServer", "server has bound!!!");
            return;
        }
        bound = true;
        if (handler != null) {
            // Ends the looper of any earlier handler so its worker thread does not outlive the new
            // one.
            handler.getLooper().quit();
        }

        acceptor = new NioSocketAcceptor();

        acceptor.setHandler(new MinaServerIoHandler());

        // Reads use a 4096-byte buffer; write timeout and both-idle time are 10 seconds (MINA
        // measures these in seconds); SO_LINGER 0 makes close reset the connection instead of
        // draining it.
        acceptor.getSessionConfig().setReadBufferSize(4096);
        acceptor.getSessionConfig().setWriteTimeout(10);
        acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 10);
        acceptor.getSessionConfig().setSoLinger(0);

        //心跳设置包
        KeepAliveMessageFactory mHeartMessageFactory = new KeepAliveFactory();
        // After 10 seconds with no traffic the filter sends a keep-alive request built by
        // KeepAliveFactory; with no answer in 30 seconds, KeepAliveTimeoutHandler closes the
        // session. Forwarding keeps idle events reaching MinaServerIoHandler.
        KeepAliveFilter mHeartBeat = new KeepAliveFilter(mHeartMessageFactory,
                IdleStatus.BOTH_IDLE);
        mHeartBeat.setForwardEvent(true);
        mHeartBeat.setRequestInterval(10);
        mHeartBeat.setRequestTimeout(30);
        mHeartBeat.setRequestTimeoutHandler(new KeepAliveTimeoutHandler());

        LoggingFilter logging = new LoggingFilter();
        // Sent and received messages are logged at DEBUG only while the "transfer" log tag is
        // enabled; otherwise message logging is off.
        if (Logger.isEnabled("transfer")) {
            logging.setMessageSentLogLevel(LogLevel.DEBUG);
            logging.setMessageReceivedLogLevel(LogLevel.DEBUG);
        } else {
            logging.setMessageSentLogLevel(LogLevel.NONE);
            logging.setMessageReceivedLogLevel(LogLevel.NONE);
        }

        // Incoming data passes these filters in the order added, so logging sees raw bytes and the
        // keep-alive filter, placed after the codec, sees decoded objects.
        acceptor.getFilterChain().addLast("filter_log", logging);
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new TransferCodecFactory()));
        acceptor.getFilterChain().addLast("keep_alive", mHeartBeat);
        // Lets the port be bound again right after a stop, while old connections are still
        // closing.
        acceptor.setReuseAddress(true);
        acceptor.setDefaultLocalAddress(new InetSocketAddress(port));

        try {
            // On failure bound is reset and the exception rethrown before any worker thread or
            // handler is created.
            acceptor.bind();
        } catch (IOException e) {
            Logger.debug("TCPServer", "bind(): " + e);
            bound = false;
            throw e;
        }

        // All listener callbacks run on this single thread, so they are delivered one at a time in
        // posting order.
        HandlerThread worker = new HandlerThread("TCPServer");
        worker.start();
        handler = new TcpServerHandler(this, worker.getLooper());
    }

    public synchronized void stopServer() {
        Logger.debug("TCPServer", "Tcp server close " + bound);
        if (!bound) {
            Log.i("TCPServer", "server not bound!!!");
            return;
        }
        // bound is cleared and handler detached at once; the acceptor keeps accepting until the
        // worker thread handles MSG_ON_CLOSED.
        bound = false;
        Handler _handler = handler;
        handler = null;
        if (_handler != null) {
            // The acceptor goes with the message, so a server started again before the message
            // is handled keeps its new acceptor.
            _handler.sendMessage(_handler.obtainMessage(MSG_ON_CLOSED, 0, 0, acceptor));
        }
    }

    private void createClient(IoSession session, String deviceId) {
        SocketAddress remoteAddress = session.getRemoteAddress();
        // getHostAddress gives the textual IP without the port, so all connections from one host
        // share one key.
        String address = ((InetSocketAddress) remoteAddress).getAddress().getHostAddress();
        session.setAttribute("keep_alive", Boolean.TRUE);
        synchronized (this) {
            InnerClient existClient = (InnerClient) clientsByAddress.get(address);
            if (existClient != null) {
                if (existClient.getSession() == session) {
                    Logger.info("TCPServer", "createClient client already exist ");
                    return;
                } else {
                    // Closing the older session triggers sessionClosed for it later; that removal
                    // uses remove(key, value), so the newer client's address entry survives.
                    existClient.disconnect();
                }
            }
            InnerClient client = new InnerClient(session);
            client.setAddress(address);

            clientsByAddress.put(address, client);
            sessions.put(session, client);
            Logger.debug("TCPServer", "createClient client ");
        }
    }

    /**
     * Values view of the ConcurrentHashMap: it reflects later additions and removals, and
     * iterating it never throws ConcurrentModificationException.
     */
    public Collection<TransferListener> getClients() {
        return sessions.values();
    }

    /**
     * Closes a session whose keep-alive request went unanswered; the resulting sessionClosed does
     * the client cleanup.
     */
    private class KeepAliveTimeoutHandler implements KeepAliveRequestTimeoutHandler {
        @Override
        public void keepAliveRequestTimedOut(KeepAliveFilter keepAliveFilter, IoSession ioSession) {
            Logger.debug("TCPServer", "MinaServerIoHandler keepAliveRequestTimedOut ");
            if (ioSession != null) {
                ioSession.closeNow();
            }
        }
    }

    /**
     * what codes posted to TcpServerHandler; each case there expects the obj layout its sender
     * builds.
     */
    private static final int MSG_ON_CLIENT_CONNECTED = 1;
    private static final int MSG_ON_RECEIVE_MESSAGE = 3;
    private static final int MSG_ON_RECEIVE_FILE = 4;
    private static final int MSG_ON_SENT_MESSAGE = 5;
    private static final int MSG_ON_SENT_FILE = 6;
    private static final int MSG_ON_CLIENT_DISCONNECTED = 7;
    private static final int MSG_ON_CLOSED = 8;

    /**
     * Runs on MINA I/O threads; it only reads the shared maps and posts work to handler, except
     * for login, which registers the client directly.
     */
    private class MinaServerIoHandler extends IoHandlerAdapter {

        @Override
        public void exceptionCaught(IoSession ioSession, Throwable throwable) throws IOException {
            Logger.warn("TCPServer", "MinaServerIoHandler exceptionCaught ");
            throwable.printStackTrace();
            for (Object key: ioSession.getAttributeKeys()) {
                if (key instanceof FileInfo) {
                    FileInfo fileInfo = (FileInfo) key;
                    Object attr = ioSession.getAttribute(fileInfo);
                    if (attr instanceof FileChannel) {
                        FileChannel channel = (FileChannel) attr;
                        if (channel.isOpen()) {
                            Logger.debug("TCPServer", "exceptionCaught, close file channel");
                            channel.close();
                        }
                    }
                }
            }
        }

        @Override
        public void messageReceived(IoSession ioSession, Object message) {
            if (message instanceof Envelope) {
                Envelope envelope = (Envelope) message;
                int type = envelope.getType();
                Logger.debug("TCPServer", "MinaServerIoHandler messageReceived type " + type);
                switch (type) {
                    case 59906: // message
                        Message msg = (Message) envelope.getPayload();
                        Logger.debug("TCPServer", "TYPE_MESSAGE " + msg);
                        switch (msg.getCharacteristic()) {
                            case 1: // client login
                                createClient(ioSession, msg.getContent());
                                sendAck(ioSession, 1);
                                break;
                            case 2: // client name
                                InnerClient client = (InnerClient) sessions.get(ioSession);
                                if (client != null) {
                                    // The first non-empty name wins; later name messages do not
                                    // overwrite it.
                                    if (client.getName() == null || client.getName().isEmpty()) {
                                        client.setName(msg.getContent());
                                    }

                                }
                                // The ack is sent even when the session never logged in.
                                sendAck(ioSession, 2);
                                break;
                            case 0: // text message
                                // Text from a session that has not logged in is dropped silently.
                                client = (InnerClient) sessions.get(ioSession);
                                if (client != null) {
                                    if (handler != null) {
                                        handler.sendMessage(handler.obtainMessage(MSG_ON_RECEIVE_MESSAGE,
                                                new Object[]{client, envelope.getPayload()}));
                                    }
                                }
                                break;
                            case 3: // client device id
                                client = (InnerClient) sessions.get(ioSession);
                                if (client != null) {
                                    client.setDeviceId(msg.getContent());

                                    // Example: serverName "tv". A device id "tv" stores the id,
                                    // posts MSG_ON_CLIENT_CONNECTED and acks with 3; a device id
                                    // "phone" is stored, but there is no event and no ack.
                                    if (TextUtils.isEmpty(TcpServer.this.serverName) == false
                                        && TextUtils.isEmpty(client.getDeviceId()) == false
                                        && TcpServer.this.serverName.equals(client.getDeviceId())) {
                                        if (handler != null) {
                                            handler.sendMessage(handler.obtainMessage(MSG_ON_CLIENT_CONNECTED, client));
                                        }
                                        sendAck(ioSession, 3);
                                    }
                                }
                                break;
                        }
                        break;
                    case 65027: // file
                        // File envelopes get no ack; the payload is forwarded only for registered
                        // sessions.
                        InnerClient client = (InnerClient) sessions.get(ioSession);
                        if (client != null) {
                            if (handler != null) {
                                handler.sendMessage(handler.obtainMessage(MSG_ON_RECEIVE_FILE,
                                        new Object[]{client, envelope.getPayload()}));
                            }
                        }
                        break;
                }
            } else {
                Logger.warn("TCPServer", "receive unknown msg " + message);
            }
        }

        /**
         * The ack carries only the characteristic echoed back in a message-type envelope;
         * ioSession.write queues it and returns without waiting.
         */
        private void sendAck(IoSession ioSession, int characteristic) {
            Message response = new Message();
            response.setCharacteristic(characteristic);
            Envelope envelope = new Envelope(59906, response);
            ioSession.write(envelope);
        }

        @Override
        public void messageSent(IoSession ioSession, Object obj) throws IOException {
            if (obj instanceof Envelope) {
                Envelope envelope = (Envelope) obj;
                int type = envelope.getType();
                switch (type) {
                    case 59906: // message
                        Message msg = (Message) envelope.getPayload();
                        if (msg.getCharacteristic() == 0) {
                            InnerClient client = (InnerClient) sessions.get(ioSession);
                            if (client != null) {
                                if (handler != null) {
                                    handler.sendMessage(handler.obtainMessage(MSG_ON_SENT_MESSAGE,
                                            new Object[]{client, envelope.getPayload()}));
                                }
                            }
                        }
                        break;
                    case 65027: // file
                        Payload payload = envelope.getPayload();
                        if (payload instanceof FileInfo) {
                            FileInfo fileInfo = (FileInfo) payload;
                            Object attr = ioSession.getAttribute(fileInfo);
                            if (attr instanceof FileChannel) {
                                FileChannel channel = (FileChannel) attr;
                                Logger.info("TCPServer","messageSent, close file channel");
                                channel.close();
                            }
                        }
                        InnerClient client = (InnerClient) sessions.get(ioSession);
                        if (client != null) {
                            if (handler != null) {
                                handler.sendMessage(handler.obtainMessage(MSG_ON_SENT_FILE,
                                        new Object[]{client, envelope.getPayload()}));
                            }
                        }
                        break;
                }
            } else {
                Logger.warn("TCPServer", "sent unknown msg " + obj);
            }
        }

        @Override
        public void sessionClosed(IoSession ioSession) {
            Logger.debug("TCPServer", "MinaServerIoHandler sessionClosed ");
            InnerClient client = (InnerClient) sessions.remove(ioSession);
            if (client != null && client.getSession() == ioSession) {
                clientsByAddress.remove(client.getAddress(), client);

                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(MSG_ON_CLIENT_DISCONNECTED,
                            new Object[]{client, 0}));
                }
                // Clearing the session afterwards makes later sendMessage or sendFile calls on
                // this client log instead of writing.
                client.onSessionClosed(ioSession);
            }
        }
    }

    /**
     * Per-connection TransferListener handed to ServerListener code. Its Callback list is read by
     * TcpServerHandler on the worker thread; session becomes null once the connection closes.
     */
    private static class InnerClient implements TransferListener {
        private CopyOnWriteArrayList<Callback> listeners = new CopyOnWriteArrayList<>();

        private IoSession session;
        private String address;
        /**
         * Host and port as text, used only by toString; address holds the host alone.
         */
        private String remoteAddress;
        private String name;
        private String deviceId;

        private InnerClient(IoSession ioSession) {
            this.session = ioSession;
            SocketAddress remoteAddress = session.getRemoteAddress();
            if (remoteAddress != null) {
                this.remoteAddress = remoteAddress.toString();
            }
            Logger.debug("TCPServer", "InnerClient");

        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setName(String name) {
            this.name = name;
        }

        public IoSession getSession() {
            return session;
        }

        @Override
        public void setCallback(Callback listener) {
            if (listener != null) {
                listeners.add(listener);
            }
        }

        @Override
        public void sendMessage(Message msg) {
            Envelope minaMessage = new Envelope(59906, msg);
            // session is read once, so a close clearing the field after the null check cannot make
            // the write hit null.
            IoSession ioSession = session;
            if (ioSession != null) {
                ioSession.write(minaMessage);
            } else {
                Logger.info("TCPServer", "InnerClient send failed ,connection is not build or closed.");
            }
        }

        @Override
        public void sendFile(FileInfo fileInfo) {
            Logger.debug("TCPServer", "send file to client: FileInfo" + fileInfo.toString());
            Envelope minaMessage = new Envelope(65027, fileInfo);
            IoSession ioSession = session;
            if (ioSession != null) {
                ioSession.write(minaMessage);
            } else {
                Logger.info("TCPServer", "InnerClient send failed ,connection is not build or closed.");
            }
        }

        /**
         * Closes immediately without flushing queued writes; MinaServerIoHandler.sessionClosed
         * then does the cleanup.
         */
        public void disconnect() {
            Logger.info("TCPServer", "InnerClient disconnect");
            IoSession ioSession = session;
            if (ioSession != null) {
                ioSession.closeNow();
            }
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public void onSessionClosed(IoSession ioSession) {
            Logger.debug("TCPServer", "InnerClient onSessionClosed ioSession ");
            // Identity check, so a stale close for another session leaves the current one in
            // place.
            if (this.session == ioSession) {
                this.session = null;
            }
        }

        @Override
        public String toString() {
            return "InnerClient{" +
                    ", mRemoteAddress='" + remoteAddress + '\'' +
                    ", mName='" + name + '\'' +
                    '}';
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }
    }

    /**
     * Runs on the server's HandlerThread and receives the owning TcpServer with each message. obj
     * is the client for MSG_ON_CLIENT_CONNECTED, the acceptor for MSG_ON_CLOSED, and a two-element
     * array of client and payload or error code for the rest.
     */
    private static class TcpServerHandler extends WeakHandler<TcpServer> {

        public TcpServerHandler(TcpServer owner, Looper looper) {
            super(owner, looper);
        }

        @Override
        public void handleMessage(android.os.Message msg, TcpServer owner) {
            switch (msg.what) {
                case MSG_ON_CLIENT_CONNECTED:
                    Logger.debug("TCPServer", "AsyncHandler handleMessage MSG_ON_CLIENT_CONNECTED1");
                    for (ServerListener l :  owner.listeners) {
                        l.onClientConnected((TransferListener) msg.obj);
                    }
                    break;
                case MSG_ON_RECEIVE_MESSAGE:
                    Logger.debug("TCPServer", "AsyncHandler handleMessage MSG_ON_RECEIVE_MESSAGE3");
                    Object[] objects = (Object[]) msg.obj;
                    // Any obj other than a two-element array is logged and skipped, and no
                    // callback runs.
                    if (objects != null && objects.length == 2) {
                        InnerClient client = (InnerClient) objects[0];
                        Message message = (Message) objects[1];
                        CopyOnWriteArrayList<TransferListener.Callback> listeners = client.listeners;
                        for (TransferListener.Callback listener : listeners) {
                            listener.onMessage(message);
                        }
                    } else {
                        Logger.info("TCPServer", "client receive msg params error");
                    }
                    break;
                case MSG_ON_RECEIVE_FILE:
                    Logger.debug("TCPServer", "AsyncHandler handleMessage MSG_ON_RECEIVE_FILE4");
                    objects = (Object[]) msg.obj;
                    if (objects != null && objects.length == 2) {
                        InnerClient client = (InnerClient) objects[0];
                        FileInfo message = (FileInfo) objects[1];
                        CopyOnWriteArrayList<TransferListener.Callback> listeners = client.listeners;
                        for (TransferListener.Callback listener : listeners) {
                            listener.onFileReceived(message);
                        }
                    } else {
                        Logger.info("TCPServer", "client receive file params error");
                    }
                    break;
                case MSG_ON_SENT_MESSAGE:
                    Logger.debug("TCPServer", "AsyncHandler handleMessage MSG_ON_SENT_MESSAGE5");
                    objects = (Object[]) msg.obj;
                    if (objects != null && objects.length == 2) {
                        InnerClient client = (InnerClient) objects[0];
                        Message message = (Message) objects[1];
                        CopyOnWriteArrayList<TransferListener.Callback> listeners = client.listeners;
                        for (TransferListener.Callback listener : listeners) {
                            listener.onMessageSent(message);
                        }
                    } else {
                        Logger.info("TCPServer", "client sent msg params error");
                    }
                    break;
                case MSG_ON_SENT_FILE:
                    Logger.debug("TCPServer", "AsyncHandler handleMessage MSG_ON_SENT_FILE6");
                    objects = (Object[]) msg.obj;
                    if (objects != null && objects.length == 2) {
                        InnerClient client = (InnerClient) objects[0];
                        FileInfo message = (FileInfo) objects[1];
                        CopyOnWriteArrayList<TransferListener.Callback> listeners = client.listeners;
                        for (TransferListener.Callback listener : listeners) {
                            listener.onFileSent(message);
                        }
                    } else {
                        Logger.info("TCPServer", "client sent file params error");
                    }
                    break;
                case MSG_ON_CLIENT_DISCONNECTED:
                    Logger.debug("TCPServer", "AsyncHandler handleMessage MSG_ON_CLIENT_DISCONNECTED7");
                    objects = (Object[]) msg.obj;
                    if (objects != null && objects.length == 2) {
                        InnerClient client = (InnerClient) objects[0];
                        // Posted only by sessionClosed, which passes 0.
                        int errorCode = ((Integer) objects[1]).intValue();
                        CopyOnWriteArrayList<TransferListener.Callback> listeners = client.listeners;
                        for (TransferListener.Callback listener : listeners) {
                            listener.onDisconnected(errorCode);
                        }

                        // Per-client callbacks run first, then server listeners, each in the order
                        // they were added.
                        for (ServerListener l :  owner.listeners) {
                            l.onClientDisconnected(client);
                        }
                    } else {
                        Logger.info("TCPServer", "client on disconnect params error");
                    }
                    break;
                case MSG_ON_CLOSED:
                    Logger.info("TCPServer", "AsyncHandler handleMessage MSG_ON_CLOSED8");
                    // arg1 is 0 as posted by stopServer; listeners are told before the acceptor is
                    // unbound.
                    for (ServerListener l : owner.listeners) {
                        l.onClosed(msg.arg1);
                    }
                    // Quitting here lets this message finish and then ends the worker thread;
                    // messages still queued behind it are discarded.
                    getLooper().quit();
                    NioSocketAcceptor _acceptor = (NioSocketAcceptor) msg.obj;
                    if (_acceptor != null) {
                        _acceptor.getFilterChain().clear();
                        // dispose(false) returns without waiting for the I/O threads to finish.
                        _acceptor.unbind();
                        _acceptor.dispose(false);
                    }
                    // Uses the same lock as startServer, and clears the field only when no newer
                    // acceptor has replaced this one.
                    synchronized (owner) {
                        if (owner.acceptor == _acceptor) {
                            owner.acceptor = null;
                        }
                    }
                    break;
                default:
                    Logger.debug("TCPServer", "AsyncHandler handleMessage " + msg.what);
                    break;
            }
        }

    }

}
