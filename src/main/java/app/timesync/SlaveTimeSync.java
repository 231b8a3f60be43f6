/*
 * Runs the slave side of the clock-sync exchange on UDP port 8956 and smooths the results into the
 * inherited offset. Every 500 ms, sendSyncTask sends a 100 with a fresh sequence number. A
 * matching 101 triggers a 102 with the request's send time and the echo's arrival time. A matching
 * 103 hands the master's delay and offset to dealDelayTime. In this flow the task and all message
 * handling share one HandlerThread. dealDelayTime adopts an offset only when recent delays are
 * steady, and reports each adopted value to offsetListener.
 */
package app.timesync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.net.Message;
import app.net.UdpServer;
import app.permission.DebugConfig;
import app.permission.Logger;
import com.coloros.musiclink.WeakHandler;

public class SlaveTimeSync extends TimeOffset {
    private static final String TAG = "SlaveTimeSync";
    public static final boolean DEBUG = DebugConfig.enabled;
    /**
     * This 5 ms ceiling applies to the delay standard deviation. stdThreshold starts at the same
     * value and then follows the last accepted deviation.
     */
    private static final double STD_OK = 5;
    /**
     * Holds a rolling window of at most five delays. offsetHistory collects offsets only until the
     * first sync.
     */
    public List<Long> delayHistory;
    public List<Long> offsetHistory;
    public double stdThreshold = 5;
    public String peerId;
    public UdpServer channel;
    public Handler handler;
    public AtomicInteger sequence = new AtomicInteger();
    public long requestSentTime;
    public boolean synced;
    public long lastOffset;
    public int goodCount;
    public OffsetListener offsetListener;

    public SlaveTimeSync(String peerId) {
        HandlerThread thread = new HandlerThread("SlaveTimeSync");
        thread.start();
        handler = new SlaveHandler(this, thread.getLooper());
        channel = new UdpServer();
        delayHistory = new ArrayList<>();
        offsetHistory = new ArrayList<>();
        this.peerId = peerId;
    }

    public void setOffsetListener(OffsetListener listener) {
        this.offsetListener = listener;
    }

    /**
     * The first sample sets the offset at once, and the second does nothing. From the third sample
     * on, the population standard deviation of the delay window decides whether the offset is
     * accepted, held for confirmation, or discarded.
     */
    public final void dealDelayTime(long delay, long offset) {
        if (DEBUG)
            Logger.debug(TAG, "dealDelayTime, delay =" + delay + ",offset =" + offset
                    + ",delay time list size =" + delayHistory.size());
        delayHistory.add(delay);
        if (!synced) {
            offsetHistory.add(offset);
        }
        int size = delayHistory.size();
        if (size < 3) {
            if (size == 1) {
                setOffset(offset);
                lastOffset = offset;
            }
        } else {
            if (size > 5) {
                delayHistory.remove(0);
            }
            double sum = 0;
            for (long d : delayHistory) {
                sum += d;
            }
            double avg = sum / delayHistory.size();
            double varianceSum = 0;
            for (long d : delayHistory) {
                varianceSum += (d - avg) * (d - avg);
            }
            double std = Math.sqrt(varianceSum / delayHistory.size());
            // Steady branch: the deviation must be below 5 and within 0.5 of the last accepted
            // deviation, so each acceptance can loosen the threshold by at most 0.5.
            if (std <= stdThreshold + 0.5 && std < STD_OK) {
                // Example with current and last offset both 500: samples 510, 511, 510, 511 give
                // goodCount 0, 1, 2, 3, so the first three are held and the fourth is adopted. A
                // sample within 3 ms of the current offset is adopted at once and resets the
                // count.
                if (Math.abs(offset - getOffset()) > 3 && Math.abs(offset - lastOffset) <= 3) {
                    goodCount++;
                } else {
                    goodCount = 0;
                }
                if (Math.abs(offset - getOffset()) > 3 && goodCount < 3) {
                    if (DEBUG)
                        Logger.debug(TAG, "dealDelayTime, delay good ,need more check ,std =" + std);
                } else {
                    stdThreshold = std;
                    setOffset(offset);
                    offsetHistory.clear();
                    if ( offsetListener != null) {
                        offsetListener.onOffsetChanged(offset);
                    }
                    synced = true;
                    if (DEBUG) Logger.debug(TAG, "dealDelayTime, delay good ,std =" + std);
                }
                // lastOffset advances on every steady sample, whether accepted or held, so
                // confirmation needs consecutive agreeing samples.
                lastOffset = offset;
            } else if (std <= STD_OK) {
                if (DEBUG) Logger.debug(TAG, "dealDelayTime, delay ok condition,std =" + std);
                goodCount = 0;
                //if first sync ok, set offset
                if (!synced) {
                    stdThreshold = std;
                    setOffset(offset);
                    offsetHistory.clear();
                    if ( offsetListener != null) {
                        offsetListener.onOffsetChanged(offset);
                    }
                    synced = true;
                    if (DEBUG) Logger.debug(TAG, "dealDelayTime, delay ok used by slave at first time ,std =" + std);
                }
            } else {
                if (DEBUG) Logger.debug(TAG, "dealDelayTime, delay bad std =" + std);
                //restart the delay history from the current sample
                delayHistory.clear();
                // After the restart, the next sample makes the size 2 and is ignored, and the
                // first-sample rule never fires again.
                delayHistory.add(delay);
                //if still not synced after more than 20 samples, use the average offset
                if (!synced && offsetHistory.size() > 20) {
                    Logger.debug(TAG,"dealDelayTime, set avgOffset");
                    long total = 0;
                    for (int i = 0; i < offsetHistory.size(); i++) {
                        total += offsetHistory.get(i);
                    }
                    // Integer division truncates, so offsets 10 and 11 average to 10. synced stays
                    // false, so the history refills and another average follows after 21 more
                    // offsets.
                    long avgOffset = total / offsetHistory.size();
                    setOffset(avgOffset);
                    offsetHistory.clear();
                    if ( offsetListener != null) {
                        offsetListener.onOffsetChanged(avgOffset);
                    }
                }
                goodCount = 0;
            }
        }
    }

    public void start() {
        handler.removeCallbacksAndMessages(null);

        channel.bind(8956);
        channel.addListener(messageListener);
        // The first request goes out 500 ms after start. sequence is reset to 0 before that task
        // can run.
        handler.postDelayed(sendSyncTask, 500);
        sequence.set(0);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quitSafely();

        channel.removeListener(messageListener);
        channel.stop();
    }

    public UdpServer.UdpMessageListener messageListener = new UdpServer.UdpMessageListener() {
        @Override
        public void onMessage(Message message) {
            if (isSyncMessage(message)) {
                handler.sendMessage(handler.obtainMessage(SlaveHandler.MSG_SYNC, message));
            }
        }
    };

    public Runnable sendSyncTask = new Runnable() {
        @Override
        public void run() {
            final Message msg = new Message();
            msg.setCmd(100);
            // The sequence runs from 1 to 101: once it is above 100 it resets, and the increment
            // makes it 1.
            if (sequence.get() > 100) sequence.set(0);
            msg.setContent(String.valueOf(sequence.incrementAndGet()));
            //first send time sync request command
            channel.broadcast(msg, peerId);
            // Because this task and reply handling share the handler thread, a 101 for this
            // request can't be processed before this value is written.
            requestSentTime = System.currentTimeMillis();
            if (DEBUG) Logger.debug(TAG, "mSendSyncTimeRunnable, msg =" + msg);
            handler.postDelayed(sendSyncTask, 500L);
        }
    };

    public final void handleTimeSync(Message msg) {
        if (DEBUG) Logger.debug(TAG, "handleTimeSync, msg =" + msg);
        switch (msg.getCmd()) {
            // master echoes the sequence of the sync request
            case 101:
                try {
                    int sequenceFromMaster = Integer.parseInt(msg.getContent());
                    // Only a reply to the latest request counts. An echo that arrives after the
                    // next request went out carries an old sequence and is ignored.
                    if (sequence.get() == sequenceFromMaster) {
                        final Message sendTimeSyncMsg = new Message();
                        sendTimeSyncMsg.setCmd(102);
                        // Both times are on the slave's clock; the master combines them with its
                        // own two times.
                        sendTimeSyncMsg.setContent(sequenceFromMaster + "&" + requestSentTime + "&" + System.currentTimeMillis());
                        channel.broadcast(sendTimeSyncMsg, peerId);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "handleTimeSync, error =" + e.getMessage());
                }
                break;
            // master sends the computed delay and offset
            case 103:
                try {
                    String content = msg.getContent();
                    if (!TextUtils.isEmpty(content)) {
                        String[] args = content.split("&");
                        if (args.length >= 3) {
                            int curSequence = Integer.parseInt(args[0]);
                            // Results from an earlier sequence are dropped the same way.
                            if (sequence.get() == curSequence) {
                                long delay = Long.parseLong(args[1]);
                                long offset = Long.parseLong(args[2]);
                                dealDelayTime(delay, offset);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "handleTimeSync, error =" + e.getMessage());
                }
                break;
        }
    }

    public final boolean isSyncMessage(Message msg) {
        int cmd = msg.getCmd();
        // Only master-originated commands reach the handler thread.
        return cmd == 101
                || cmd == 103;
    }

    public static class SlaveHandler extends WeakHandler<SlaveTimeSync> {

        public static final int MSG_SYNC = 1;

        public SlaveHandler(SlaveTimeSync owner, Looper looper) {
            super(owner, looper);
        }

        @Override
        public void handleMessage(android.os.Message msg, SlaveTimeSync owner) {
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
