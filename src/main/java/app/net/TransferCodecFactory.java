/*
 * Hands the same encoder and decoder instances to every session. The decoder keeps each session's
 * progress in session attributes, and the encoder's writeLock is shared by all sessions.
 */
package app.net;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class TransferCodecFactory implements ProtocolCodecFactory {
    public final BinaryEncoder encoder;
    public final BinaryDecoder decoder;

    public TransferCodecFactory() {
        super();
        this.encoder = new BinaryEncoder();
        this.decoder = new BinaryDecoder();
    }

    @Override
    public ProtocolDecoder getDecoder(IoSession session) {
        return decoder;
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) {
        return encoder;
    }
}
