/*
 * Turns the incoming byte stream into Envelope messages one frame at a time, keeping progress in a
 * per-session DecodeState stored as a session attribute. Each frame starts with a 12-byte header
 * (a 4-byte type and an 8-byte body length), which is read once; after that, calls go by type
 * until the body can be handled. Heartbeat and message bodies are decoded in one step. A file
 * frame decodes its FileInfo first, then writes the raw file bytes that follow to disk over as
 * many calls as needed before it emits the envelope. Returning false makes the cumulative decoder
 * wait for more bytes, and clearing the state makes the next call read a new header.
 */
package app.net;

import android.util.Log;

import app.permission.FileUtils;
import app.permission.Logger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class BinaryDecoder extends CumulativeProtocolDecoder {
    /**
     * Key for the session's DecodeState. Removing it is what ends a frame.
     */
    public final AttributeKey stateKey = new AttributeKey(getClass(), "CACHEPKG");

    public void clearState(IoSession session) {
        session.removeAttribute(stateKey);
    }

    /**
     * Creates the state lazily, so the first call for a session, and the first call after
     * clearState, starts with headerPending true.
     */
    public final DecodeState getState(IoSession session) {
        DecodeState decodeState;
        if (session.getAttribute(stateKey) != null) {
            decodeState = (DecodeState) session.getAttribute(stateKey);
        } else {
            decodeState = new DecodeState();
            session.setAttribute(stateKey, decodeState);
        }
        return decodeState;
    }

    /**
     * For 59905 and 59906, nothing is read until at least state.length bytes are buffered, so the
     * body decoders never see a partial body. Returns false to wait for more data. An unknown type
     * throws, and the state is left with headerPending false.
     */
    public final boolean decodeByType(IoSession session, IoBuffer in, ProtocolDecoderOutput out,
            DecodeState state) throws IOException {
        int type = state.type;
        switch (type) {
            case 59905: {
                if (in.remaining() >= state.length) {
                    Heartbeat payload = new Heartbeat();
                    payload.decodeBody(in);
                    out.write(new Envelope(59905, payload));
                    clearState(session);
                    return true;
                }
                break;
            }
            case 59906: {
                if (in.remaining() >= state.length) {
                    Message payload = new Message();
                    payload.decodeBody(in);
                    out.write(new Envelope(59906, payload));
                    clearState(session);
                    return true;
                }
                break;
            }
            case 65027: {
                // The FileInfo is decoded only on the first pass. Later calls go straight to
                // streaming the body.
                if (!state.inFileBody) {
                    return decodeFileRegion(session, in, out, state);
                }
                return decodeFileBody(session, in, out, state);
            }
            default: {
                Log.e("BinaryDecoder", "No this data type, type : " + type);
                throw new Payload.ProtocolException("No this data type!");
            }
        }
        return false;
    }

    /**
     * Takes at most the bytes still owed, so any bytes of the next frame stay in the buffer.
     * Example: fileSize 1000, received 900 and 300 bytes buffered means 100 are written and 200
     * are left for the next header. Returns false only when the buffer is empty and bytes are
     * still owed.
     */
    public final boolean decodeFileBody(IoSession session, IoBuffer in, ProtocolDecoderOutput out,
            DecodeState state) throws IOException {
        int remaining = in.remaining();
        long remainLength = state.fileSize - state.received;
        long writeBytes = Math.min(remaining, remainLength);
        try {
            if (writeBytes > 0) {
                byte[] dst = new byte[(int)writeBytes];
                in.get(dst);
                // Counted even when there is no channel, so bytes for a file that could not be
                // opened are still drained.
                state.received += writeBytes;
                if (state.fileChannel != null) {
                    try {
                        state.fileChannel.write(ByteBuffer.wrap(dst));
                    } catch (IOException e) {
                        // As when the file cannot be made: the rest is read off, not reported.
                        Log.w("BinaryDecoder", "processFileBody: write failed " + e.getMessage());
                        state.pendingMessage = null;
                    }
                }
            } else if (remaining == 0) {
                return false;
            }
        } finally {
            // This also runs after the early return. So for a zero-length file with an empty
            // buffer, received equals fileSize (0) and the envelope is still emitted.
            long received = state.received;
            if (received == state.fileSize) {
                // The state is cleared before the streams are closed, so the next call starts a
                // new header even if close throws.
                clearState(session);
                // A file that could not be created or opened is consumed but not reported.
                if (state.pendingMessage != null) {
                    out.write(state.pendingMessage);
                }
                Log.e("BinaryDecoder", "processFileBody close");
                if (state.fileChannel != null) {
                    state.fileChannel.close();
                }
                if (state.fileStream != null) {
                    state.fileStream.close();
                }
            } else if (received > state.fileSize) {
                Log.e("BinaryDecoder", "Written file length great than file length.");
                if (state.fileChannel != null) {
                    state.fileChannel.close();
                }
                if (state.fileStream != null) {
                    state.fileStream.close();
                }
            }
        }
        return true;
    }

    @Override
    public boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out)
            throws IOException {
        DecodeState state = getState(session);
        if (!state.headerPending) {
            return decodeByType(session, in, out, state);
        }
        return decodeHeader(session, in, out, state);
    }

    /**
     * Waits for the whole FileInfo (state.length bytes), then records the announced size and the
     * envelope to emit once the body is complete. It then streams whatever body bytes already
     * arrived in the same buffer.
     */
    public final boolean decodeFileRegion(IoSession session, IoBuffer in, ProtocolDecoderOutput out,
            DecodeState state) throws IOException {
        if (in.remaining() < state.length) {
            return false;
        }
        FileInfo payload = new FileInfo();
        payload.decodeBody(in);
        long fileLength = payload.getLength();
        String targetPath = payload.getTargetPath();
        Envelope message = new Envelope(65027, payload);

        state.inFileBody = true;
        state.fileSize = fileLength;
        state.pendingMessage = message;

        boolean createResult = true;
        try {
            FileUtils.createNewFile(targetPath);
        } catch (IOException e) {
            Log.w("BinaryDecoder", "processFileRegion: createNewFile: " + targetPath + " failed!" +
                    e.getMessage());
            createResult = false;
        }

        // A null pendingMessage means the body is consumed without anything being emitted.
        if (!createResult) {
            state.fileChannel = null;
            state.pendingMessage = null;
        } else {
            // No stream is opened for a zero-length file. The created file stays empty, and
            // decodeFileBody finishes at once.
            if (fileLength > 0) {
                FileOutputStream stream = FileUtils.openOutputStream(targetPath);
                state.fileStream = stream;
                state.fileChannel = stream == null ? null : stream.getChannel();
                if (stream == null) {
                    state.pendingMessage = null;
                }
            }
        }

        return decodeFileBody(session, in, out, state);
    }

    public final boolean decodeHeader(IoSession session, IoBuffer buf, ProtocolDecoderOutput out, 
            DecodeState state) throws IOException {
        // 12 bytes is a 4-byte int type plus an 8-byte long length. The header is consumed only
        // when all 12 bytes are present.
        if (buf.remaining() < 12) {
            return false;
        }
        if (Logger.isLoggable("transfer")) {
            Log.d("transfer", "watingForHeader buffer " + buf.toString());
        } 
        // Read the type and length
        int type = buf.getInt();
        long length = buf.getLong();
        state.type = type;
        state.length = length;
        state.headerPending = false;
        return decodeByType(session, buf, out, state);
    }

    /**
     * Per-session progress. type and length come from the header. inFileBody, fileSize and
     * received track file streaming. fileStream and fileChannel are the open target.
     * pendingMessage is emitted on completion, and null suppresses it.
     */
    public static class DecodeState {
        public int type;
        public long length;
        public boolean headerPending;
        public boolean inFileBody;
        public FileChannel fileChannel;
        public FileOutputStream fileStream;
        public long fileSize;
        public long received;
        public Envelope pendingMessage;

        public DecodeState() {
            headerPending = true;
            inFileBody = false;
        }
    }
}
