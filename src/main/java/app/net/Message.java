/*
 * Carries one app message as a MINA payload. encodeBody writes cmd, characteristic, content,
 * sender, receiver, send time, extras and a length-prefixed byte block, and decodeBody reads them
 * back in that same order. receiveTime, start and offset stay local and are never encoded.
 * Equality and hashing use cmd, characteristic, sendTime and the three strings, and ignore extras
 * and bytes.
 */
package app.net;

import android.text.TextUtils;
import android.util.Log;

import app.permission.Logger;

import java.util.Arrays;
import java.util.HashMap;

import org.apache.mina.core.buffer.IoBuffer;

public class Message extends Payload implements Comparable<Message> {
    public int cmd;
    public int characteristic;
    public long sendTime;
    public long receiveTime;
    public String sender;
    public String receiver;
    public String content;
    public HashMap<String, String> extras;
    public byte[] bytes;
    public int start;
    public int offset;

    public Message() {
        // sendTime defaults to construction time; setSendTime or decodeBody overwrite it.
        extras = new HashMap<String, String>();
        sendTime = System.currentTimeMillis();
    }

    public void putExtra(String key, String value) {
        // A null or empty key or value is skipped without notice, so an extra can never hold an
        // empty string.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        extras.put(key, value);
    }

    @Override
    public void encodeBody(IoBuffer buf) {
        // The field order here must match decodeBody exactly, so a change on one side needs the
        // same change on the other.
        buf.putInt(getCmd());
        buf.putInt(characteristic);
        writeString(buf, content);
        writeString(buf, sender);
        writeString(buf, receiver);
        buf.putLong(sendTime);
        // Encodes the copy from getExtras, a snapshot of the map at this moment.
        encodeMap(buf, getExtras());
        // A null or empty array is written as length 0, and decodeBody then gives an empty array,
        // not null: bytes null, then int 0, then new byte[0].
        if (bytes != null && bytes.length > 0) {
            buf.putInt(bytes.length);
            buf.put(bytes);
        } else {
            buf.putInt(0);
        }
        if (Logger.isLoggable("transfer")) {
            Log.d("transfer", "encode cmd " + cmd);
        }
    }

    public boolean decodeBody(IoBuffer buf) {
        cmd = buf.getInt();
        characteristic = buf.getInt();
        content = readString(buf);
        sender = readString(buf);
        receiver = readString(buf);
        sendTime = buf.getLong();
        decodeMap(buf, extras);
        // The length read from the wire sizes the array directly, and a negative value throws when
        // the array is allocated.
        int length = buf.getInt();
        bytes = new byte[length];
        if (length > 0) {
            buf.get(bytes);
        }
        // Returns false in every case, whatever was read.
        return false;
    }

    @Override
    public int compareTo(Message another) {
        // Returns 0 for every pair, so ordering by this never moves a message.
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        Message message = (Message) object;

        if (cmd != message.cmd ||
                characteristic != message.characteristic ||
                sendTime != message.sendTime) {
            return false;
        }
        if (sender != null ? !sender.equals(message.sender) : message.sender != null) {
            return false;
        }
        if (receiver != null ? !receiver.equals(message.receiver) : message.receiver != null) {
            return false;
        }
        return content != null ? content.equals(message.content) : message.content == null;

    }

    @Override
    public int hashCode() {
        int result = cmd;
        result = 31 * result + characteristic;
        // Folds the 64-bit time into 32 bits by XOR of its two halves, as Long.hashCode does.
        result = 31 * result + (int) (sendTime ^ (sendTime >>> 32));
        result = 31 * result + (sender != null ? sender.hashCode() : 0);
        result = 31 * result + (receiver != null ? receiver.hashCode() : 0);
        result = 31 * result + (content != null ? content.hashCode() : 0);
        return result;
    }

    public int getCharacteristic() {
        return characteristic;
    }

    public String getContent() {
        return content;
    }

    public HashMap<String, String> getExtras() {
        // A shallow copy: changing the result leaves this message's extras alone, so new entries
        // go through putExtra.
        return (HashMap<String, String>) extras.clone();
    }

    public int getCmd() {
        return cmd;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public long getSendTime() {
        return sendTime;
    }

    public String getSender() {
        return sender;
    }

    public void setCharacteristic(int characteristic) {
        this.characteristic = characteristic;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    @Override
    public String toString() {
        // Prints the whole byte block, so logging a message with a large payload prints every
        // byte.
        return "Message{" +
                "mId=" + cmd +
                ", mCharacteristic=" + characteristic +
                ", mSendTime=" + sendTime +
                ", mReceiveTime=" + receiveTime +
                ", mSender='" + sender + '\'' +
                ", mReceiver='" + receiver + '\'' +
                ", mContent='" + content + '\'' +
                ", mExtras=" + extras +
                ", mBytes=" + Arrays.toString(bytes) +
                ", mStart=" + start +
                ", mOffset=" + offset +
                '}';
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }
}
