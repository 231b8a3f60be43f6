/*
 * Base class for frame bodies, with shared wire helpers. allocate starts an auto-expanding buffer
 * with the 4-byte type. A string is a 4-byte byte count followed by UTF-8 bytes, where 0 means
 * null or empty. A map is a 4-byte byte count followed by alternating key and value strings.
 */
package app.net;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;

public abstract class Payload {
    public static IoBuffer allocate(int type, int capacity) {
        IoBuffer buf = IoBuffer.allocate(capacity, false);
        buf.setAutoExpand(true);
        buf.putInt(type);
        return buf;
    }

    public abstract void encodeBody(IoBuffer buf);

    /**
     * A zero or negative length yields null. If the length exceeds the bytes left, the 4-byte
     * count is rewound and IncompleteDataException is thrown, so the string can be read again
     * later.
     */
    public String readString(IoBuffer buf) {
        int length = buf.getInt();
        if (length > 0 && length <= buf.remaining()) {
            final byte[] buffer = new byte[length];
            buf.get(buffer);
            try {
                return new String(buffer, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            if (length > buf.remaining()) {
                buf.position(buf.position() - 4);
                throw new IncompleteDataException("buffer remaining less than needed.");
            }
            return null;
        }
    }

    public void writeString(IoBuffer buf, String value) {
        // Null and empty strings are both written as 0, so both read back as null.
        if (value == null || value.length() <= 0) {
            buf.putInt(0);
            return;
        }
        try {
            final byte[] sourceBytes = value.getBytes("utf-8");
            buf.putInt(sourceBytes.length);
            buf.put(sourceBytes);
        } catch (Exception e) {
            Log.w("transfer", e.getMessage());
            return;
        }
    }

    /**
     * Subtracts the bytes each pair consumes from the declared size. Example: the pair "a" and "b"
     * takes 4+1+4+1 = 10 bytes, so a declared size of 10 drops to 0 and the loop ends. A negative
     * remainder means the pairs ran past the declared size, and this is only logged.
     */
    public void decodeMap(IoBuffer buf, Map<String, String> map) {
        int bytesSize = buf.getInt();
        while (bytesSize > 0) {
            int startPosition = buf.position();
            // iterate decode every pair of string
            String key = readString(buf);
            String value = readString(buf);
            map.put(key, value);
            bytesSize -= buf.position() - startPosition;
        }
        if (bytesSize < 0) {
            Log.e("transfer", "Decode extra error!!!");
        } 
    }

    /**
     * Reserves a 4-byte count, writes the pairs, then writes the byte count back into the slot.
     * The count excludes the slot itself, which gives 10 for the single pair "a" and "b".
     */
    public void encodeMap(IoBuffer buf, Map<String, String> map) {
        int startPosition = buf.position();
        // set 0 to length field
        buf.putInt(0); // length
        for (Map.Entry<String, String> entry : map.entrySet()) {
            writeString(buf, entry.getKey());
            writeString(buf, entry.getValue());
        }
        int endPosition = buf.position();
        int newBytesSize = endPosition - startPosition - 4;
        buf.position(startPosition);
        buf.putInt(newBytesSize);
        buf.position(endPosition);
    }

    /**
     * Thrown by readString when a string's bytes have not all arrived.
     */
    public static class IncompleteDataException extends RuntimeException {
        public IncompleteDataException(String message) {
            super(message);
        }
    }

    /**
     * Thrown by BinaryDecoder for a frame type it does not handle.
     */
    public static class ProtocolException extends RuntimeException {
        public ProtocolException(String message) {
            super(message);
        }
    }
}
