/*
 * Runs the slave side of a MINA TCP link to the master. connect builds a fresh connector and
 * worker thread. sessionOpened adopts the session and sends characteristic 1 with the name, and
 * each reply steps the handshake on: 1 is answered with 2 and the name, 2 with 3 and the token,
 * and 3 marks the link ready. Callbacks are posted to the worker's Handler only while the event's
 * session is still the current one, so events from a released or replaced connection are dropped.
 * Messages travel as type-59906 envelopes, and type 65027 carries file info.
 */
package app.net;

import android.os.Handler;
import android.os.HandlerThread;

import java.net.InetSocketAddress;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

import app.permission.Logger;

/**
 * The slave's connection to the master's {@link TcpServer}: logs in (characteristic 1), sends its
 * name (2) and the party token (3), then carries characteristic-0 messages and received files.
 * Callbacks run in order on one worker thread.
 */
public class MasterChannel {
    private static final String TAG = "MasterChannel";

    private final String token;
    /**
     * Read on MINA's I/O threads during the handshake and set from the caller's thread, hence
     * volatile.
     */
    private volatile String name;
    /**
     * Copy-on-write, so the worker can iterate while callbacks are added or removed on other
     * threads; addCallback keeps entries unique.
     */
    private final CopyOnWriteArrayList<TransferListener.Callback> callbacks = new CopyOnWriteArrayList<>();
    private NioSocketConnector connector;
    /**
     * The adopted session, set in sessionOpened and cleared by release or sessionClosed; dispatch
     * compares each event's session against it.
     */
    private volatile IoSession session;
    /**
     * True only after the master answers characteristic 3, and send drops messages until then.
     */
    private volatile boolean ready;
    /**
     * Recreated on each connect together with handler; every listener callback runs here, in
     * posting order.
     */
    private HandlerThread worker;
    private Handler handler;

    public MasterChannel(String deviceName, String token) {
        this.name = deviceName;
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addCallback(TransferListener.Callback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(TransferListener.Callback callback) {
        callbacks.remove(callback);
    }

    /** Connects in the background; a previous connection is dropped without a callback. */
    public synchronized void connect(String ip, int port) {
        Logger.debug(TAG, "connect " + ip + ":" + port);
        // Nulls session before closing it, so the old session's sessionClosed no longer matches in
        // dispatch and no onDisconnected reaches callbacks.
        release();
        worker = new HandlerThread(TAG);
        worker.start();
        handler = new Handler(worker.getLooper());

        // A keep-alive request goes out after 10 seconds with neither reads nor writes, and no
        // answer within 30 seconds closes the session; forwarded idle events still reach
        // ChannelHandler.
        KeepAliveFilter keepAlive = new KeepAliveFilter(new KeepAliveFactory(), IdleStatus.BOTH_IDLE);
        keepAlive.setForwardEvent(true);
        keepAlive.setRequestInterval(10);
        keepAlive.setRequestTimeout(30);
        keepAlive.setRequestTimeoutHandler(KeepAliveRequestTimeoutHandler.CLOSE);

        NioSocketConnector c = new NioSocketConnector();
        c.setConnectTimeoutMillis(10000);
        c.getSessionConfig().setReadBufferSize(4096);
        // Incoming bytes pass the codec before keep-alive, so both the filter and ChannelHandler
        // see decoded objects.
        c.getFilterChain().addLast("codec", new ProtocolCodecFilter(new TransferCodecFactory()));
        c.getFilterChain().addLast("keep_alive", keepAlive);
        c.setHandler(new ChannelHandler());
        connector = c;
        // A failed connect is only logged: no session opens, so callers get neither onConnected
        // nor onDisconnected.
        c.connect(new InetSocketAddress(ip, port)).addListener((ConnectFuture future) -> {
            if (!future.isConnected()) {
                Logger.warn(TAG, "connect failed: " + future.getException());
            }
        });
    }

    /** Sends an application message; dropped until the handshake is done. */
    public void send(Message message) {
        IoSession s = session;
        // Waiting for ready keeps application messages out of the handshake; a dropped message is
        // lost, not queued.
        if (s == null || !ready) {
            Logger.info(TAG, "send dropped, not connected: " + message);
            return;
        }
        s.write(new Envelope(59906, message));
    }

    /**
     * Synchronized with connect and sessionOpened, so closing cannot interleave with a session
     * being adopted.
     */
    public synchronized void close() {
        Logger.debug(TAG, "close");
        release();
    }

    /**
     * Callers hold the lock (connect and close). dispose(false) returns without waiting for I/O
     * threads, and quitSafely lets callbacks already due run before the worker ends.
     */
    private void release() {
        IoSession s = session;
        session = null;
        ready = false;
        if (s != null) {
            s.closeNow();
        }
        if (connector != null) {
            connector.dispose(false);
            connector = null;
        }
        if (worker != null) {
            worker.quitSafely();
            worker = null;
            handler = null;
        }
    }

    /**
     * Writes handshake steps straight to the given session, bypassing send's ready check, since
     * the handshake is what sets ready.
     */
    private void write(IoSession s, int characteristic, String content) {
        Message msg = new Message();
        msg.setCharacteristic(characteristic);
        msg.setContent(content);
        s.write(new Envelope(59906, msg));
    }

    /**
     * Posts only while a worker exists and s is still the current session.
     */
    private void dispatch(IoSession s, Runnable task) {
        Handler h = handler;
        if (h != null && s == session) {
            h.post(task);
        }
    }

    private class ChannelHandler extends IoHandlerAdapter {
        @Override
        public void sessionOpened(IoSession s) {
            synchronized (MasterChannel.this) {
                // Rejects a session whose connector has since been released or replaced by a newer
                // connect.
                if (connector == null || s.getService() != connector) {
                    s.closeNow();
                    return;
                }
                session = s;
            }
            s.setAttribute("keep_alive", Boolean.TRUE);
            // Starts the handshake: characteristic 1 carrying this device's name.
            write(s, 1, name);
        }

        @Override
        public void messageReceived(IoSession s, Object message) {
            if (!(message instanceof Envelope)) {
                Logger.warn(TAG, "receive unknown msg " + message);
                return;
            }
            Envelope envelope = (Envelope) message;
            if (envelope.getType() == 65027) {
                FileInfo info = (FileInfo) envelope.getPayload();
                dispatch(s, () -> {
                    for (TransferListener.Callback c : callbacks) {
                        c.onFileReceived(info);
                    }
                });
            } else if (envelope.getType() == 59906) {
                Message msg = (Message) envelope.getPayload();
                // Each handshake reply advances one step; characteristics outside 0 to 3 are
                // ignored.
                switch (msg.getCharacteristic()) {
                    case 1:
                        write(s, 2, name);
                        break;
                    case 2:
                        write(s, 3, token);
                        break;
                    case 3:
                        // Set before onConnected is posted, so a callback can send at once.
                        ready = true;
                        dispatch(s, () -> {
                            for (TransferListener.Callback c : callbacks) {
                                c.onConnected();
                            }
                        });
                        break;
                    case 0:
                        dispatch(s, () -> {
                            for (TransferListener.Callback c : callbacks) {
                                c.onMessage(msg);
                            }
                        });
                        break;
                }
            }
        }

        @Override
        public void messageSent(IoSession s, Object message) {
            // Only characteristic-0 messages report onMessageSent; handshake writes stay silent.
            if (message instanceof Envelope && ((Envelope) message).getType() == 59906) {
                Message msg = (Message) ((Envelope) message).getPayload();
                if (msg.getCharacteristic() == 0) {
                    dispatch(s, () -> {
                        for (TransferListener.Callback c : callbacks) {
                            c.onMessageSent(msg);
                        }
                    });
                }
            }
        }

        @Override
        public void sessionClosed(IoSession s) {
            Logger.debug(TAG, "sessionClosed");
            // Posted before session is cleared, so dispatch still matches s and callbacks get
            // onDisconnected(0); after release or a newer connect it no longer matches and nothing
            // is posted.
            dispatch(s, () -> {
                for (TransferListener.Callback c : callbacks) {
                    c.onDisconnected(0);
                }
            });
            synchronized (MasterChannel.this) {
                // Clears only if no newer session has taken over in the meantime.
                if (session == s) {
                    session = null;
                    ready = false;
                }
            }
        }

        @Override
        public void exceptionCaught(IoSession s, Throwable cause) {
            Logger.warn(TAG, "exceptionCaught " + cause);
        }
    }
}
