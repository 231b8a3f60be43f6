/*
 * Payload that describes a file transfer. The encoder writes the target path, the file's current
 * on-disk length and the extras map. The decoder reads the same fields in the same order, passes
 * the path through DebugConfig.resolvePath, and stores the length, which tells BinaryDecoder how
 * many raw bytes follow.
 */
package app.net;

import app.permission.DebugConfig;

import java.io.File;
import java.util.HashMap;

import org.apache.mina.core.buffer.IoBuffer;

public class FileInfo extends Payload {
    public HashMap<String, String> mExtras = new HashMap<>();
    public int mediaId;
    public String mTargetPath;
    public File mFile;
    public long mLength;

    @Override
    public void encodeBody(IoBuffer buf) {
        writeString(buf, getTargetPath());
        // The sender uses the file's actual length rather than mLength.
        buf.putLong(mFile.length());
        encodeMap(buf, getExtras());
    }

    /**
     * Fills mExtras directly and always returns false.
     */
    public boolean decodeBody(IoBuffer buf) {
        String targetPath = readString(buf);
        boolean hasSdaDir = DebugConfig.hasSdaDir();
        targetPath = DebugConfig.resolvePath(targetPath, false, hasSdaDir);
        setTargetPath(targetPath);
        // Length of the file body that follows this info.
        setLength(buf.getLong());
        decodeMap(buf, mExtras);
        return false;
    }

    public HashMap<String, String> getExtras() {
        // Returns a shallow copy, so changes by the caller do not reach mExtras.
        return (HashMap<String, String>) mExtras.clone();
    }

    public File getFile() {
        return mFile;
    }

    public long getLength() {
        return mLength;
    }

    public int getMediaId() {
        return mediaId;
    }

    public String getTargetPath() {
        return mTargetPath;
    }

    public void setFile(File file) {
        mFile = file;
    }

    public void setLength(long length) {
        mLength = length;
    }

    public void setMediaId(int id) {
        mediaId = id;
    }

    public void setTargetPath(String targetPath) {
        mTargetPath = targetPath;
    }

    @Override
    public String toString() {
        return "FileInfo{" +
                "mExtras=" + mExtras +
                ", mTargetPath='" + mTargetPath + '\'' +
                ", mFile=" + mFile +
                ", mLength=" + mLength +
                '}';
    }
}
