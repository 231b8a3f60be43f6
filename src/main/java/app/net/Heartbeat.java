/*
 * Keep-alive body that holds a single 4-byte int. KeepAliveFactory creates it and matches on its
 * value.
 */
package app.net;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Keep-alive payload: 1 for a request, 2 for a response.
 */
public class Heartbeat extends Payload {
    public int value;

    @Override
    public void encodeBody(IoBuffer buf) {
        buf.putInt(value);
    }

    /**
     * Reads back the 4 bytes that encodeBody writes, and always returns false.
     */
    public boolean decodeBody(IoBuffer buf) {
        value = buf.getInt();
        return false;
    }

    public Heartbeat() {
        super();
    }

    public Heartbeat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
