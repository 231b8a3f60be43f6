/*
 * Turns outgoing Envelopes into the frames that BinaryDecoder reads: a 4-byte type written by
 * Payload.allocate, an 8-byte body length, then the body. A heartbeat or message envelope becomes
 * one buffer. A file envelope becomes a FileInfo frame followed by a FileRegion of the raw file
 * bytes, both written under writeLock so no other frame can fall between them. A missing or
 * unopenable file is skipped, and a result code is set on the envelope instead of throwing.
 */
package app.net;

import android.content.ContentResolver;
import android.os.ParcelFileDescriptor;

import app.permission.DebugConfig;
import app.permission.FileUtils;
import app.permission.Logger;

import com.coloros.musiclink.MusicLinkApplication;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.file.FilenameFileRegion;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class BinaryEncoder implements ProtocolEncoder {
    /**
     * TransferCodecFactory gives this one encoder to every session, so this lock orders writes
     * across all of them.
     */
    public final Object writeLock = new Object();

    /**
     * Reserves 8 bytes, encodes the body, then writes the real length back into the reserved slot.
     * Example: for a heartbeat, the type takes bytes 0 to 3, lengthPos is 4 and the body ends at
     * 16, so the length is 16 - 4 - 8 = 4. flip makes the buffer readable from the type onward.
     */
    public final void writeWithLength(ProtocolEncoderOutput out, Envelope envelope, IoBuffer buf) {
        Payload payload = envelope.getPayload();
        int lengthPos = buf.position();
        buf.putLong(0);// placeholder for the body length, filled in after the body is written.
        payload.encodeBody(buf);
        int endPos = buf.position();
        buf.position(lengthPos);
        buf.putLong(endPos - lengthPos - 8);
        buf.position(endPos);
        buf.flip();
        // There are 2 kinds of data should be written: file info and file body, the file body should
        // not be interrupted by other messages between the file info message.
        synchronized (writeLock) {
            out.write(buf);
        }
    }

    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws
            IOException {
        Envelope envelope = (Envelope) message;
        int type = envelope.getType();
        switch (type) {
            case 59905: {
                // This is only the starting capacity. Payload.allocate turns on auto-expand, so
                // larger bodies still fit.
                IoBuffer buffer = Payload.allocate(type, 16);
                writeWithLength(out, envelope, buffer);
                break;
            }
            case 59906: {
                IoBuffer buffer = Payload.allocate(type, 1024);
                writeWithLength(out, envelope, buffer);
                break;
            }
            case 65027: {
                FileInfo fileInfo = (FileInfo) envelope.getPayload();
                int mediaId = fileInfo.getMediaId();
                File fileToSend = fileInfo.getFile();
                String filePath = fileToSend.getAbsolutePath();

                if (!fileToSend.exists()) {
                    Logger.d("BinaryEncoder", "file not exist, ignore this file: " + filePath);
                    // Nothing is written for this envelope. Only result 1001 records the skip.
                    envelope.setResult(1001);
                    break;
                }
                FileChannel fileChannel = null;
                // Open file failed means sender in wrong situation, we should ignore the file directly.
                // To distinguish open file error with mina internal error, we just catch Exception here.
                try {
                    fileChannel = openFileChannel(session, fileInfo, fileToSend, mediaId);
                } catch (Exception e) {
                    Logger.d("BinaryEncoder", "encode file info get file channel failed"
                            + e.getMessage());
                    envelope.setResult(1002);
                    return;
                }

                // Null comes from a failed media-store lookup. Nothing is written and no result is
                // set.
                if (fileChannel == null) {
                    return;
                }
                // The region length comes from the opened channel, while the FileInfo body carries
                // mFile.length().
                long fileLength = fileChannel.size();
                IoBuffer buffer = Payload.allocate(type, 1024);
                int lengthPos = buffer.position();
                buffer.putLong(0); // preset the length field
                fileInfo.encodeBody(buffer);
                int endPos = buffer.position();
                buffer.position(lengthPos);
                buffer.putLong(endPos - lengthPos - 8);
                buffer.position(endPos);
                buffer.flip();
                if (Logger.isLoggable("transfer")) {
                    Logger.d("transfer", "encode file path : " + filePath + "file length "
                            + fileLength);
                }
                synchronized (writeLock) {
                    out.write(buffer);
                    out.write(new FilenameFileRegion(fileToSend, fileChannel, 0, fileLength));
                }
                break;
            }
            default: {
                Logger.d("BinaryEncoder", "encode data type not support " + type);
            }
        }
    }

    @Override
    public void dispose(IoSession session) {
        // Do nothing
    }

    /**
     * In media-store mode, opens the file through the content resolver by media id and returns
     * null for a negative id or a null descriptor. Otherwise it opens the path directly. The
     * channel is stored in the session with the FileInfo object itself as the key.
     */
    public final FileChannel openFileChannel(IoSession session, FileInfo fileInfo, File fileToSend, int mediaId)
            throws FileNotFoundException {
        FileChannel fileChannel;
        FileInputStream fileInputStream;
        if (DebugConfig.useMediaStore()) {
            if (mediaId < 0) {
                Logger.d("BinaryEncoder", "getFileChannel mediaId less than 0");
                return null;
            }
            ContentResolver cr = MusicLinkApplication.getContext().getContentResolver();
            ParcelFileDescriptor pfd = cr.openFileDescriptor(FileUtils.getMediaUri(mediaId), "r");
            if (pfd == null) {
                Logger.d("BinaryEncoder", "getFileChannel pfd null");
                return null;
            }
            FileDescriptor fd = pfd.getFileDescriptor();
            fileInputStream = new FileInputStream(fd);
        } else {
            fileInputStream = new FileInputStream(fileToSend);
        }
        fileChannel = fileInputStream.getChannel();
        session.setAttribute(fileInfo, fileChannel);
        return fileChannel;
    }
}
