/*
 * Supplies MINA's keep-alive filter with heartbeat envelopes of type 59905: value 1 for a request
 * and value 2 for a response. Incoming messages are recognized only when both type and value
 * match. Every method acts only when the session attribute "keep_alive" is Boolean true; otherwise
 * it returns null or false, so heartbeats are neither produced nor recognized.
 */
package app.net;

import android.util.Log;

import app.permission.Logger;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;

public class KeepAliveFactory implements KeepAliveMessageFactory {

    @Override
    public Object getRequest(IoSession session) {
        if (!isKeepAliveEnabled(session)) {
            return null;
        }
        if (Logger.isLoggable("transfer")) {
            Log.d("transfer", "getRequest");
        }
        Heartbeat heartbeat = new Heartbeat(1);
        return new Envelope(59905, heartbeat);
    }

    @Override
    public Object getResponse(IoSession session, Object request) {
        if (!isKeepAliveEnabled(session)) {
            return null;
        }
        if (Logger.isLoggable("transfer")) {
            Log.d("transfer", "getResponse");
        }
        Heartbeat heartbeat = new Heartbeat(2);
        return new Envelope(59905, heartbeat);
    }

    @Override
    public boolean isRequest(IoSession session, Object message) {
        if (!isKeepAliveEnabled(session)) {
            return false;
        }
        boolean isRequest = matchesAlive(message, 1);
        // This line is logged whether or not the message matched.
        if (Logger.isLoggable("transfer")) {
            Log.d("transfer", "isRequest is aliveMsg");
        }
        return isRequest;
    }

    @Override
    public boolean isResponse(IoSession session, Object message) {
        if (!isKeepAliveEnabled(session)) {
            return false;
        }
        boolean isResponse = matchesAlive(message, 2);
        if (Logger.isLoggable("transfer")) {
            Log.d("transfer", "isResponse is aliveMsg");
        }
        return isResponse;
    }

    /**
     * True only for an Envelope of type 59905 that carries a Heartbeat with exactly this value.
     */
    public final boolean matchesAlive(Object message, int value) {
        if (message instanceof Envelope) {
            Envelope msg = (Envelope) message;
            if (msg.getType() == 59905) {
                Payload payload = msg.getPayload();
                if (payload instanceof Heartbeat) {
                    Heartbeat info = (Heartbeat) payload;
                    if (info.getValue() == value) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A missing or non-Boolean attribute counts as disabled.
     */
    public final Boolean isKeepAliveEnabled(IoSession session) {
        Object attribute = session.getAttribute("keep_alive");
        return attribute != null && attribute instanceof Boolean 
                ? (Boolean) attribute : false;
    }
}
