/*
 * Wraps a native audio player behind a Java API. Loading the class loads two native libraries and
 * calls nativeInit once. Each instance hands the native side a weak reference to itself, and
 * native events come back through postEventFromNative, which forwards them to the single static
 * listener. Duration, PCM reads and seeks check the release flag and stop once release has run,
 * while start, pause, prepare and setDataSource call native code directly. AudioInfo and PcmData
 * are value holders that prepare and getPcmData return.
 */
package com.coloros.musiclink;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public class OppoAudioPlayer  {
    private static final String TAG = OppoAudioPlayer.class.getSimpleName();
    /**
     * Static, so every instance shares one listener; the constructor resets it to null, so a
     * listener must be set after the player it belongs to is created.
     */
    private static PlaybackListener sListener;
    /**
     * Volatile so that threads reading it without the lock see the value written inside the
     * synchronized release.
     */
    private volatile boolean mIsRelease = false;

    static {
        // Runs once, when the class is first initialized; both libraries must be loaded before
        // nativeInit, or its native method cannot be resolved.
        System.loadLibrary("x264");
        System.loadLibrary("oppoaudioplayer");
        OppoAudioPlayer.nativeInit();
    }

    public OppoAudioPlayer() {
        // A weak reference lets native code point back to this player without keeping it
        // reachable.
        nativeSetup(new WeakReference<OppoAudioPlayer>(this));
        sListener = null;
    }

    // Called from native code with a weak reference to the player instance
    private static void postEventFromNative(Object o, int what,
                                            int arg1, int arg2, Object obj) {
        // Returns null once the player has been garbage collected, and the event is then dropped.
        OppoAudioPlayer player = ((WeakReference<OppoAudioPlayer>) o).get();
        if (player == null) {
            return;
        }

        // The static field is read once into a local, so a concurrent setPlaybackListener(null)
        // between the check and the call cannot cause a NullPointerException.
        PlaybackListener listener = sListener;
        if (listener != null) {
            // Runs on whatever thread the native code posts from; nothing here moves the call to
            // another thread.
            listener.notify(what, arg1, arg2);
            Log.i(TAG, "event from native, what:" + what + ", arg1:" + arg1 + ", arg2:" + arg2);
        }
    }

    public int getDuration() {
        // Stays 0 after release, so callers cannot tell a released player from a zero-length track
        // by this value alone.
        int durationMs = 0;
        if (!mIsRelease) {
            durationMs = nativeGetDuration();
        } else {
            Log.w(TAG, "getDuration isRelease = true");
        }
        return durationMs;
    }

    public PcmData getPcmData() {
        // Null after release, and also whatever nativeGetPcmData returns before that, so callers
        // must handle null.
        PcmData pcmData = null;
        if (!mIsRelease) {
            pcmData = nativeGetPcmData();
        } else {
            Log.w(TAG, "getPcmData isRelease = true");
        }
        return pcmData;
    }

    public void pause() {
        nativePause();
    }

    public AudioInfo prepare() {
        return nativePrepare();
    }

    /**
     * Guarded so repeated calls, also from two threads at once, reach nativeRelease() at most once.
     */
    public synchronized void release() {
        if (!mIsRelease) {
            nativeRelease();
            mIsRelease = true;
        }
    }

    public void seekTo(long msec) {
        Log.d(TAG, "seekTo() msec = " + msec);
        // Clamps to the int range, for example 3000000000 becomes 2147483647, although msec stays
        // a long when it is passed to nativeSeekTo.
        if (msec > Integer.MAX_VALUE) {
            Log.w(TAG, "seekTo offset " + msec + " is too large, cap to " + Integer.MAX_VALUE);
            msec = Integer.MAX_VALUE;
        } else if (msec < Integer.MIN_VALUE) {
            Log.w(TAG, "seekTo offset " + msec + " is too small, cap to " + Integer.MIN_VALUE);
            msec = Integer.MIN_VALUE;
        }
        // After release the seek is dropped without any warning, unlike getDuration and
        // getPcmData.
        if (!mIsRelease) {
            nativeSeekTo(msec);
        }
    }

    public void setDataSource(String url) {
        nativeSetDataSource(url);
    }

    public void setPlaybackListener(PlaybackListener listener) {
        sListener = listener;
    }

    public void start() {
        nativeStart();
    }

    private static final native void nativeInit();

    private final native void nativeSetup(Object reference);

    private native int nativeGetDuration();

    private final native PcmData nativeGetPcmData();

    private native AudioInfo nativePrepare();

    private native void nativePause();

    private native void nativeRelease();

    private native void nativeSeekTo(long offset);

    private native void nativeSetDataSource(String url);

    private native void nativeStart();

    public interface PlaybackListener {
        /**
         * Event codes that a listener can compare with the first argument notify receives; -1
         * stands for an event that is not otherwise recognized.
         */
        public static final int PLAYBACK_INFO_ERROR = 0;
        public static final int PLAYBACK_INFO_PREPARED = 1;
        public static final int PLAYBACK_INFO_STARTED = 2;
        public static final int PLAYBACK_INFO_SEEK_COMPLETED = 3;
        public static final int PLAYBACK_INFO_PLAY_COMPLETED = 4;
        public static final int PLAYBACK_INFO_OUTPUT_FORMAT_CHANGED = 5;
        public static final int PLAYBACK_INFO_UNKNOW = -1;

        public void notify(int event, int extra1, int extra2);
    }

    public static class AudioInfo {
        private int mChannels;
        private long mDurationMs;
        private int mSampleRate;
        private int mSampleWidth;

        /**
         * The arguments are in the order sample rate, channels, sample width, duration, which is
         * not the order of the fields; the fields cannot change after construction.
         */
        public AudioInfo(int sampleRate, int channels, int sampleWidth, long durationMs) {
            mSampleRate = sampleRate;
            mChannels = channels;
            mSampleWidth = sampleWidth;
            mDurationMs = durationMs;
        }

        public int getChannels() {
            return mChannels;
        }

        public long getDurationMs() {
            return mDurationMs;
        }

        public int getSampleRate() {
            return mSampleRate;
        }

        public int getSampleWidth() {
            return mSampleWidth;
        }
    }

    public static class PcmData {
        private ByteBuffer mBuffer;
        private long mTimestamp;

        /**
         * Stores the given buffer itself, not a copy, together with its timestamp.
         */
        public PcmData(ByteBuffer data, long timestamp) {
            mBuffer = data;
            mTimestamp = timestamp;
        }

        public ByteBuffer getBuffer() {
            return mBuffer;
        }

        public long getTimestamp() {
            return mTimestamp;
        }
    }
}
