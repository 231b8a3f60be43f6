/*
 * Pairs a frame type with its payload. result holds a status code the encoder sets when a file is
 * skipped, and extras holds string pairs.
 */
package app.net;

import java.util.HashMap;

public class Envelope {
    public int type;
    public Payload payload;
    public int result;
    public HashMap<String, String> extras = new HashMap<>();

    public Envelope(int type, Payload payload) {
        this.type = type;
        this.payload = payload;
    }

    public Payload getPayload() {
        return payload;
    }

    public int getType() {
        return type;
    }

    public void setResult(int result) {
        this.result = result;
    }

}
