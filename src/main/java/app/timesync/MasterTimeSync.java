/*
 * Answers clock-sync requests as the master side of a UDP exchange on port 8956. The listener
 * forwards commands 100 and 102 to a private HandlerThread, where handleTimeSync runs on them. A
 * 100 records when the sender asked and echoes its content back as 101. A later 102 carries the
 * slave's send and receive times; these are combined with that record into a delay and an offset,
 * which go back as 103. start binds the port, and stop quits the looper and closes the channel.
 */
package app.timesync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;

import app.net.Message;
import app.net.UdpServer;
import app.permission.DebugConfig;
import app.permission.Logger;
import com.coloros.musiclink.WeakHandler;

public class MasterTimeSync extends TimeOffset {

    private static final String TAG = "MasterTimeSync";
    public static final boolean DEBUG = DebugConfig.enabled;
    public UdpServer channel;

    public Handler handler;
    /**
     * Holds the time in milliseconds at which each sender's latest 100 arrived; a new request
     * overwrites the old entry.
     */
    public HashMap<String, Long> requestTimes = new HashMap<>();

    public MasterTimeSync() {
        HandlerThread thread = new HandlerThread("MasterTimeSync");
        thread.start();
        handler = new MasterHandler(this, thread.getLooper());
        channel = new UdpServer();
    }

    public void start() {

        // Drops any sync messages still queued from an earlier run before the port is bound.
        handler.removeCallbacksAndMessages(null);

        channel.bind(8956);
        channel.addListener(messageListener);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        // Once the looper has quit, the handler rejects new messages, so calling start after stop
        // no longer processes sync traffic.
        handler.getLooper().quitSafely();

        channel.stop();
        channel.removeListener(messageListener);
    }

    public UdpServer.UdpMessageListener messageListener = new UdpServer.UdpMessageListener() {
        @Override
        public void onMessage(Message message) {
            if (isSyncMessage(message)) {
                handler.sendMessage(handler.obtainMessage(MasterHandler.MSG_SYNC, message));
            }
        }
    };

    public final void handleTimeSync(Message msg) {
        if (DEBUG) Logger.debug(TAG, "handleTimeSync, msg =" + msg);
        switch (msg.getCmd()) {
            // slave asks to start a sync round
            case 100:
                final String sender = msg.getSender();
                // An empty sender records no time, but the 101 reply still goes out, so that
                // sender's later 102 fails the lookup.
                if (!TextUtils.isEmpty(sender)) {
                    requestTimes.put(sender, System.currentTimeMillis());
                }
                final Message startSyncMsg = new Message();
                startSyncMsg.setCmd(101);
                // The 101 echoes the slave's content unchanged, which lets the slave match the
                // reply against its sequence number.
                startSyncMsg.setContent(msg.getContent());
                channel.broadcast(startSyncMsg, sender);
                if (DEBUG)
                    Logger.debug(TAG, "handleTimeSync, slave request sync time startSyncMsg =" + startSyncMsg);
                break;
            // slave reports its send and receive times
            case 102:
                try {
                    String content = msg.getContent();
                    if (!TextUtils.isEmpty(content)) {
                        // The content is expected as sequence&slaveSend&slaveReceived. With fewer
                        // than three fields, no reply is sent.
                        String[] times = content.split("&");
                        if (times.length >= 3) {
                            int sequence = Integer.parseInt(times[0]);
                            long slaveSendTimeMS = Long.parseLong(times[1]);
                            long slaveReceivedTimeMS = Long.parseLong(times[2]);
                            long masterReceivedTimeMS = System.currentTimeMillis();
                            // If no 100 was recorded for this sender, unboxing the null Long
                            // throws NullPointerException, which the catch below logs.
                            long masterSentTimeMS = requestTimes.get(msg.getSender());
                            // Example: the slave sends at 1000, the master gets it at 1510, the
                            // slave gets the echo at 1020 and the master gets this at 1530. Then
                            // the round trip delay = (20 + 20) / 2 = 20, and the two sums carry
                            // one round trip more than twice the offset: offset = (530 + 490 - 20)
                            // / 2 = 500. Division truncates.
                            long delayTime = ((masterReceivedTimeMS - masterSentTimeMS) + (slaveReceivedTimeMS - slaveSendTimeMS)) / 2;
                            // A positive offset means the master's clock reads ahead of the
                            // slave's.
                            long offsetTime = ((masterReceivedTimeMS - slaveSendTimeMS) + (masterSentTimeMS - slaveReceivedTimeMS) - delayTime) / 2;
                            final Message sendSyncTimeMsg = new Message();
                            sendSyncTimeMsg.setCmd(103);
                            sendSyncTimeMsg.setContent(sequence + "&" + delayTime + "&" + offsetTime);
                            channel.broadcast(sendSyncTimeMsg, msg.getSender());
                            if (DEBUG)
                                Logger.debug(TAG, "handleTimeSync, master send sync time args delayTime =" + delayTime + ",offsetTime =" + offsetTime);
                        }
                    }
                } catch (Exception e) {
                    // Number parse errors also land here, and no 103 is sent for that round.
                    Logger.error(TAG, "handleTimeSync, error =" + e.getMessage());
                }
                break;
        }
    }

    public final boolean isSyncMessage(Message msg) {
        // Only slave-originated commands pass; all others are dropped before they reach the
        // handler thread.
        return msg.getCmd() == 100
                || msg.getCmd() == 102;
    }

    public static class MasterHandler extends WeakHandler<MasterTimeSync> {

        public static final int MSG_SYNC = 1;

        public MasterHandler(MasterTimeSync owner, Looper looper) {
            super(owner, looper);
        }

        @Override
        public void handleMessage(android.os.Message msg, MasterTimeSync owner) {
            // Runs on the sync thread and unwraps the app-level Message carried in obj; a null obj
            // is ignored.
            switch (msg.what) {
                case MSG_SYNC:
                    if (msg.obj != null) {
                        owner.handleTimeSync((Message) msg.obj);
                    }
                    break;
            }
        }
    }
}
