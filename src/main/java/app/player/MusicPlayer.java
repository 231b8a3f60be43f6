/*
 * Plays an audio file by pulling decoded PCM blocks from a decoder player and streaming them into
 * an AudioTrack on a dedicated thread. prepare builds a PlayTask holding the decoder, the decoded
 * format and the track. play starts that task on a new thread, and pause and play then switch the
 * shared state field, which the loop waits on under stateLock. seekTo only records a target that
 * the loop applies before its next write, and can hold back the first write after the seek. Volume
 * fades in through countdown timers and is forced to zero while muted or after a transient focus
 * loss; release stops the task and frees the decoder and track.
 */
package app.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.coloros.musiclink.OppoAudioPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import app.permission.DebugConfig;
import app.permission.Logger;

/** The played song relationship is
 * [prepare] -> [play] | [pause] -> [release]
 */
public class MusicPlayer {
    private static final String TAG = "MusicPlayer";

    /**
     * Single-bit channel position masks, as the bit comments show. For a two-channel source,
     * setChannel accepts only the first two entries, because only those lie inside the stereo
     * mask.
     */
    public static final int[] CHANNEL_OPTIONS =
            new int[]{AudioFormat.CHANNEL_OUT_FRONT_LEFT, //0b00100
                    AudioFormat.CHANNEL_OUT_FRONT_RIGHT,  //0b01000
                    AudioFormat.CHANNEL_OUT_FRONT_CENTER, //0b10000
                    AudioFormat.CHANNEL_OUT_BACK_LEFT,      //0b1000000
                    AudioFormat.CHANNEL_OUT_BACK_RIGHT};  //0b10000000

    /**
     * stateLock guards every state change. The play thread also waits on it while paused, and
     * release waits on it for the thread to finish. seekLock is used only to wait for the
     * decoder's seek-completed event.
     */
    private final Object stateLock = new Object();
    private final Object seekLock = new Object();

    // 0 released, 1 playing, 2 prepared, 3 paused
    private volatile int state = 0;
    /**
     * seekTo stores this in microseconds, truncated to whole milliseconds; writePcm stores each
     * block's decoder timestamp as is.
     */
    private volatile long position;
    /**
     * Thread running the current PlayTask; a new one is created each time play starts from the
     * prepared state.
     */
    private Thread playThread;
    private PlayTask playTask;
    private PlaybackCallback callback;
    /**
     * Channel mask that prepare applies to every newly prepared song.
     */
    private int defaultChannel;
    private boolean isMute;
    private AudioManager audioManager;
    /**
     * True from a transient focus loss until focus is gained again. While it is set,
     * setTrackVolume writes 0 whatever volume is asked for.
     */
    private boolean focusLoss = false;
    /**
     * Non-null exactly while focus has been requested through bindFocusListener, which keeps a
     * second request from being made.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener = null;

    /**
     * Handles events from the decoder. Error and completion both call release; completion then
     * reports the current task's AudioInfo, which is still readable because release does not clear
     * playTask.
     */
    private OppoAudioPlayer.PlaybackListener playbackListener = new OppoAudioPlayer.PlaybackListener() {
        @Override
        public void notify(int what, int arg1, int arg2) {
            Logger.debug(TAG, "mPlaybackListener notify what =" + what +
                    ",arg1 =" + arg1 + ",arg2 =" + arg2);
            switch (what) {
                // Wakes applySeek, which waits up to 100 ms on seekLock for the seek to complete.
                case PLAYBACK_INFO_SEEK_COMPLETED:
                    synchronized (seekLock) {
                        seekLock.notifyAll();
                    }
                    break;

                case PLAYBACK_INFO_ERROR:
                    release();
                    break;

                case PLAYBACK_INFO_PLAY_COMPLETED:
                    release();
                    if (callback != null) {
                        AudioInfo info = playTask == null ? null : playTask.audioInfo;
                        callback.onComplete(info);
                    }
                    break;
            }
        }
    };

    /**
     * Reads the configured output channel and falls back to front center when the config yields 0.
     * Because isMute starts false, audio focus is requested here whenever the audio service is
     * available.
     */
    public MusicPlayer(Context context) {
        defaultChannel = DebugConfig.getChannel(context);
        if (defaultChannel == 0) {
            defaultChannel = AudioFormat.CHANNEL_OUT_FRONT_CENTER;
        }
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        bindFocusListener();
    }

    /**
     * @param isMute true.mute false unmute
     */
    public void setMute(boolean isMute) {
        Logger.debug(TAG, "setMute, isMute =" + isMute);
        // Only records the flag. It takes effect on the next setTrackVolume call, stops onWrite
        // reports and keeps bindFocusListener from requesting focus; the current track volume is
        // left as it is.
        this.isMute = isMute;
    }

    public void setCallback(PlaybackCallback callback) {
        this.callback = callback;
    }

    /**
     * Acts only from state 0. When a song is playing, paused or prepared, the current song's info
     * comes back and path is ignored, so preparing a new path while playing returns the old song.
     * On decoder or track failure null is returned and state ends at 0.
     */
    public AudioInfo prepare(String path) {
        synchronized (stateLock) {
            switch (state) {
                case 1:
                case 3:
                    Logger.info(TAG, "setPathAndPrepare Is playing state");
                    return playTask == null ? null : playTask.audioInfo;
                case 2:
                    Logger.info(TAG, "setPathAndPrepare , state is prepared");
                    return playTask == null ? null : playTask.audioInfo;
                default:
                    // Claiming state 2 inside the lock makes a concurrent prepare return early
                    // instead of building a second task.
                    state = 2;
                    break;
            }
        }

        position = 0;
        // Frees the previous task's decoder and track before the field is replaced; both release
        // helpers swallow exceptions, so an already released task is tolerated.
        if (playTask != null) {
            Logger.info(TAG, "setPathAndPrepare release play task");
            playTask.releaseAudioPlayer();
            playTask.releaseAudioTrack();
        }
        playTask = new PlayTask();
        Logger.debug(TAG, "setPathAndPrepare new player");
        playTask.player = new OppoAudioPlayer();
        playTask.player.setPlaybackListener(playbackListener);
        playTask.player.setDataSource(path);
        OppoAudioPlayer.AudioInfo info = playTask.player.prepare();

        if (info != null) {
            playTask.audioInfo = new AudioInfo();
            playTask.audioInfo.path = path;
            playTask.audioInfo.durationMs = info.getDurationMs();
            playTask.audioInfo.channelCount = info.getChannels();
            playTask.audioInfo.sampleRate = info.getSampleRate();
            playTask.audioInfo.sampleWidth = info.getSampleWidth();
            // Must follow the audioInfo assignments, because setChannel reads playTask.audioInfo
            // and returns early when it is null.
            setChannel(defaultChannel);
            playTask.player.start();
            Logger.debug(TAG, "setPathAndPrepare start player");
            //the track is initialized after player.start
            try {
                // createAudioTrack sets state 3 while it builds the track and 2 once the track
                // plays. An early return or a throw from track.play leaves state at 3, which the
                // check below turns into failure.
                createAudioTrack(playTask);
            } catch (IllegalStateException e) {
                Logger.error(TAG, "createAudioTrack error e =" + e);
                e.printStackTrace();
            }
            synchronized (stateLock) {
                // A track that could not be built or started leaves state 3: nothing is prepared,
                // so the player counts as released.
                if (state == 3) {
                    state = 0;
                    return null;
                }
            }
            return playTask.audioInfo;
        } else {
            // If prepare fails, the player is released and null is returned because audioInfo was
            // never set. State goes back to 0, so a later prepare tries again.
            playTask.player.release();
            synchronized (stateLock) {
                state = 0;
            }
            Logger.error(TAG, "setPathAndPrepare info =null");
            return playTask.audioInfo;
        }
    }

    /**
     * Only applies while playing and with a track; mute or focus loss turn the value into 0. A
     * running fade timer overwrites it on its next tick.
     */
    public void setVolume(float volume) {
        if (playTask == null) {
            Logger.error(TAG, "set volume failed, the state is not prepared.");
            return;
        }
        AudioTrack audioTrack = playTask.track;

        if (state == 1 && audioTrack != null) {
            setTrackVolume(audioTrack, volume);
        }
    }

    /**
     * Stops the current task's fade-in timer and leaves the volume where its last tick put it,
     * which is 0 if no tick has run since fadeInTrack.
     */
    public void cancelGradualOut() {
        if (playTask != null && playTask.fadeTimer != null) {
            playTask.fadeTimer.cancel();
            Logger.debug(TAG, "cancelGradualOut");
        }
    }

    public boolean isMute() {
        return isMute;
    }

    /**
     * Returns the AudioTrack result, 0 on success. Any exception is swallowed and reported as
     * AudioTrack.ERROR, so callers test for a nonzero result to detect a dead track.
     */
    private int setTrackVolume(AudioTrack track, float volume) {
        Logger.debug(TAG,"setAudioTrackVolume, volume =" + volume);
        if (isMute || focusLoss) {
            Logger.debug(TAG,"setAudioTrackVolume," + isMute + " - " + focusLoss
                    + " volume =" + volume);
            volume = 0;
        }
        int rtn = AudioTrack.ERROR;
        try {
            rtn = track.setVolume(volume);
        } catch (Exception e) {
        }
        return rtn;
    }

    /**
     * From paused: state becomes 1 and notify wakes the play thread waiting in playLoop, which
     * then applies any pending seek, restarts the track and starts the fade timer. fadeInTrack
     * runs while stateLock is still held, so the woken thread cannot start the timer before the
     * volume has dropped to 0.
     */
    public void play(){
        synchronized (stateLock) {
            switch (state) {
                case 1:
                    Logger.info(TAG, "Is playing state");
                    return;
                case 3:
                    state = 1;
                    stateLock.notify();
                    bindFocusListener();
                    fadeInTrack(playTask);
                    Logger.info(TAG, "play, state is pause");
                    return;
                case 2:
                    state = 1;
                    break;
                default:
                    Logger.info(TAG, "play, state is not prepared");
                    return;
            }
        }
        // Creates the fade timer on first use and silences the track; playLoop starts the timer
        // once the thread runs.
        fadeInTrack(playTask);

        // Interrupts any thread left from an earlier song before a new one is created.
        if (playThread != null) {
            playThread.interrupt();
        }
        if (playTask == null || playTask.audioInfo == null) {
            Logger.error(TAG, "play, music info error");
            return;
        } else {
            bindFocusListener();
            playThread = new Thread(playTask, "MusicPlayer");
            playThread.start();
        }
    }

    /**
     * Only changes state. The play thread notices on its next pass, after the current block has
     * been written, then pauses and flushes the track, calls onPause and waits.
     */
    public void pause() {
        synchronized (stateLock) {
            if (state == 1) {
                state = 3;
                Logger.info(TAG, "pause ");
            } else {
                Logger.info(TAG, "play, state is not playing");
            }
        }
    }

    /**
     * time is in microseconds, as the debug log labels it, and is converted to milliseconds and
     * clamped to the duration. Example: time 125,400,000 gives 125,400 ms; with a 120,000 ms
     * duration it is clamped to 120,000 and position becomes 120,000,000. The play thread applies
     * seekToMs before its next write.
     */
    public void seekTo(final long time, final long waitTime) {
        long seekTo = time / 1000;
        if (playTask == null) {
            Logger.error(TAG, "seekTo, the currentPlayTask is not prepared.");
            return;
        }

        AudioInfo info = playTask.audioInfo;
        if (info == null) {
            Logger.error(TAG, "seekTo, the audioInfo is not prepared.");
            return;
        }

        if (seekTo > info.getDuration()) {
            seekTo = info.getDuration();
        }

        // Drops the volume to 0 so the jump is silent; the loop restarts the fade timer after
        // applySeek.
        fadeInTrack(playTask);
        playTask.seekToMs = seekTo;
        position = seekTo * 1000;
        // writePcm subtracts the time since this call from waitTime. Example: with waitTime 500
        // and 120 ms spent seeking, the first write after the seek sleeps 380 ms.
        if (waitTime > 0) {
            playTask.writeDelayMs = waitTime;
            playTask.seekTime = System.currentTimeMillis();
        }
        Logger.debug(TAG, "seekTo durationInUs =" + seekTo);
        DebugConfig.debugLog("seekTo ,durationInUs =" + time + ",delayInMs =" + waitTime);
    }

    public long getPosition() {
        return position;
    }

    /**
     * On first call, builds a 3 s fade timer without starting it; on later calls, cancels the
     * existing one. Either way the volume is set to 0, and playLoop starts the timer. Each 50 ms
     * tick sets volume to 1 minus the accelerated remaining fraction. Example: with 1500 ms left
     * the fraction 0.5 becomes 0.25, giving volume 0.75.
     */
    private void fadeInTrack(final PlayTask task) {
        if (task == null) {
            return;
        }

        final AudioTrack track = task.track;
        if (track == null) {
            return;
        }
        CountDownTimer fadeTimer = task.fadeTimer;
        if (fadeTimer != null) {
            fadeTimer.cancel();
        } else {
            task.fadeTimer = new CountDownTimer(3000, 50) {
                @Override
                public void onTick(long millisUntilFinished) {
                    float value = millisUntilFinished / 3000f;
                    Interpolator interpolator = new AccelerateInterpolator();
                    value = interpolator.getInterpolation(value);
                    try {
                        // A nonzero result means the track rejected the call, so the fade stops
                        // and full volume is tried once.
                        if (setTrackVolume(track, 1.0f - value) != 0) {
                            cancel();
                            setTrackVolume(track, 1.0f);
                        }
                    } catch (IllegalStateException e) {
                        cancel();
                    }
                }

                @Override
                public void onFinish() {
                    try {
                        setTrackVolume(track, 1.0f);
                    } catch (IllegalStateException e) {
                    }
                }
            };
        }
        setTrackVolume(track, 0f);
    }

    /**
     * One-second fade up or down used on focus changes. A new timer is made per call and none is
     * kept, so overlapping calls both keep writing volume. When fading down, focusLoss is already
     * true, so every tick writes 0 and the drop is immediate.
     */
    private void fadeVolume(final boolean trendUp) {
        if (playTask == null) {
            return;
        }
        final AudioTrack track = playTask.track;

        if (track == null) {
            return;
        }

        if (trendUp) {
            setTrackVolume(track, 0f);
        }
        new CountDownTimer(1000, 50) {
            @Override
            public void onTick(long millisUntilFinished) {
                float value = millisUntilFinished / 1000f;
                Interpolator interpolator = new AccelerateInterpolator();
                value = interpolator.getInterpolation(value);
                try {
                    if (setTrackVolume(track, trendUp ? 1.0f - value : value) != 0) {
                        cancel();
                        setTrackVolume(track, trendUp ? 1.0f : 0f);
                    }
                } catch (IllegalStateException e) {
                    cancel();
                }
            }

            @Override
            public void onFinish() {
                try {
                    setTrackVolume(track, trendUp ? 1.0f : 0f);
                } catch (IllegalStateException e) {
                }
            }
        }.start();
    }

    /**
     * Returns 0 when there is no track or the query throws IllegalStateException.
     */
    public int getLatency() {
        if (playTask == null || playTask.track == null) {
            return 0;
        } else {
            try {
                return queryLatency(playTask.track);
            } catch (IllegalStateException e) {
            }
        }
        return 0;
    }

    /**
     * Queries only below API level 29 and returns 0 otherwise. Any reflection failure is printed
     * and also yields 0; a null result is treated as 0.
     */
    private int queryLatency(AudioTrack audioTrack) {
        int latency = 0;
        if (Build.VERSION.SDK_INT < 29) {
            if (audioTrack != null) {

                try {
                    // getLatency() is not public, so it is called by reflection
                    Method method = Class.forName("android.media.AudioTrack").getMethod("getLatency");
                    Object rtn = method.invoke(audioTrack);
                    latency = rtn == null ? 0 : (Integer)rtn;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return latency;
    }

    public boolean isPlaying() {
        synchronized (stateLock) {
            return state == 1;
        }
    }

    public boolean isPaused() {
        synchronized (stateLock) {
            return state == 3;
        }
    }

    /**
     * Setting state 0 first ends the play loop's while condition. The task is marked stopped, its
     * listener is detached so no further decoder events arrive, and the track and decoder are
     * freed under stateLock. The thread is then interrupted and this waits up to 100 ms for the
     * notify in run's finally. playTask, playThread and audio focus are left in place.
     */
    public void release() {
        Logger.debug(TAG, "release");

        synchronized (stateLock) {
            state = 0;
        }

        // A local copy keeps a concurrent prepare that replaces the field from changing which task
        // is released partway through.
        PlayTask playTask = this.playTask;
        if (playTask != null) {
            synchronized (stateLock) {
                playTask.stopped = true;
                if (playTask.player!= null) {
                    playTask.player.setPlaybackListener(null);
                }
                playTask.releaseAudioTrack();
                playTask.releaseAudioPlayer();
                Logger.debug(TAG, "release player");
            }
        }

        if(playThread != null){
           playThread.interrupt();
           synchronized (stateLock) {
               try {
                   Logger.debug(TAG, "wait release start");
                   stateLock.wait(100);
               } catch (InterruptedException e) {
               }
               Logger.debug(TAG, "wait release end");
           }
       }
    }

    /**
     * Builds a 16-bit PCM streaming track with the minimum buffer size for the decoded rate.
     * sampleWidth is not used. State 3 marks the build in progress and becomes 2 only after
     * track.play returns; an IllegalStateException from play propagates to prepare, which catches
     * it.
     */
    private void createAudioTrack(PlayTask task) {
        synchronized (stateLock) {
            Logger.debug(TAG, "createAudioTrack mState =" + state);
            state = 3;
        }

        int sampleRate = task.audioInfo.sampleRate;
        // Any count other than 1, including 0 or more than 2, maps to a stereo track.
        int channel = task.audioInfo.channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minSize = AudioTrack.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT);
        try {
            task.track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
        } catch (IllegalArgumentException e) {
            Logger.debug(TAG, "createAudioTrack exception = " + e.getMessage());
            return;
        }

        task.track.play();
        synchronized (stateLock) {
            state = 2;
            stateLock.notify();
        }
    }

    private void setChannel(int channel) {
        if (playTask == null) {
            Logger.error(TAG, "set channel failed, the state is not prepared.");
            return;
        }

        AudioInfo audioInfo = playTask.audioInfo;

        if (audioInfo == null) {
            Logger.error(TAG, "set channel failed, the state is not prepared.");
            return;
        }

        // Checks the requested mask against the decoded channel count. Mono accepts only MONO (4).
        // Stereo accepts any subset of STEREO's 0b1100 bits, so FRONT_CENTER (0b10000 & 0b1100 = 0)
        // is refused and channel stays unset. A count of 0 is logged but still stored, and counts
        // above 2 are stored unchecked.
        int maxChannel = audioInfo.channelCount;
        if (maxChannel == 0) {
            Logger.error(TAG, "set channel = 0 ,failed, support channel is "+ maxChannel);
        } else if (maxChannel == 1 && channel != AudioFormat.CHANNEL_OUT_MONO) {
            Logger.error(TAG, "set channel = 1 ,failed, support channel is :" + maxChannel);
            return;
        } else if (maxChannel == 2 && (channel & AudioFormat.CHANNEL_OUT_STEREO) != channel) {
            Logger.error(TAG, "set channel = 2 ,failed, support channel is =" + maxChannel);
            return;
        }
        audioInfo.channel = channel;
    }

    /**
     * Requests focus only when none is held and not muted, so repeated calls do nothing. focusLoss
     * is cleared on each new request whatever the request returns, but the volume is not raised
     * here; the next fade or setVolume call applies it.
     */
    public void bindFocusListener() {
        Log.i(TAG, "checkAndBindFocusListener mIsMute: " + isMute);
        if (audioManager != null && focusListener == null && !isMute) {
            Log.i(TAG, "BindFocusListener");
            focusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {

                    Logger.error(TAG, "onAudioFocusChange focusChange =" + focusChange);
                    // Permanent loss abandons focus but leaves focusLoss and the volume as they
                    // are. Focus is requested again on the next bindFocusListener call, for
                    // example from play.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        unbindFocusListener();
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                            | focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        focusLoss = true;
                        fadeVolume(false);
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        focusLoss = false;
                        fadeVolume(true);
                    }

                    // The callback hears every focus change, including ones not handled above.
                    if (callback != null) {
                        callback.onAudioFocusChange(focusChange);
                    } else {
                        Logger.warn(TAG, "onAudioFocusChange focusChange not impl!!!");
                    }

                }
            };
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            focusLoss = false;
        }
    }

    /**
     * Clearing the field lets the next bindFocusListener call request focus again.
     */
    public void unbindFocusListener() {
        if (audioManager != null && focusListener != null) {
            Log.i(TAG, "unBindFocusListener");
            audioManager.abandonAudioFocus(focusListener);
            focusListener = null;
        }
    }

    public void releaseFocus() {
        /*Release audio focus for real */
        unbindFocusListener();
    }


    /**
     * One task per prepared song. It owns the decoder, the track and the fade timer, and the
     * volatile fields carry seek requests from caller threads to the play thread. A value of -1 in
     * seekToMs, seekTime or writeDelayMs means nothing is pending.
     */
    public class PlayTask implements Runnable {
        private volatile boolean stopped;
        private volatile long seekToMs = -1;
        private AudioInfo audioInfo;
        private OppoAudioPlayer player;

        /**
         * Set by applySeek so that the next writePcm applies any pending write delay; only the
         * play thread reads or writes it.
         */
        private boolean waitingAfterSeek;
        private volatile long seekTime = -1;
        private volatile long writeDelayMs = -1;

        private AudioTrack track;
        private CountDownTimer fadeTimer;

        /**
         * The track thread. seekTo and write pcm.
         */
        @Override
        public void run() {
            // The finally notify wakes release from its timed wait as soon as this thread ends,
            // whether normally or by exception.
            try {
                playLoop();
            } catch (IllegalStateException e) {
                if (Logger.isDebug()) {
                    e.printStackTrace();
                }
                Logger.info(TAG, "play " + e.getMessage());
            } catch (Exception e) {
                if (Logger.isDebug()) {
                    e.printStackTrace();
                }
                Logger.info(TAG, "play exception " + e.getMessage());
            } finally {
                synchronized (stateLock) {
                    stateLock.notifyAll();
                }
                Logger.info(TAG, "play task finish ");
            }
        }

        /**
         * onStart fires only if state is still 1 when the thread begins. Each pass checks stopped,
         * applies any pending seek, blocks while paused and then writes one PCM block. State 3
         * keeps the loop alive; 0 or 2 ends it, after which the track and decoder are freed and
         * position is reset.
         */
        private void playLoop () {
            Logger.debug(TAG, "innerPlay start mState =" + state);
            // Reads the field once so a later setCallback does not change the callback used for
            // this song's start and pause reports.
            PlaybackCallback callback = MusicPlayer.this.callback;
            if (callback != null && state == 1) {
                callback.onStart(playTask.audioInfo);
            }
            CountDownTimer fadeTimer = this.fadeTimer;
            if (fadeTimer != null) {
                fadeTimer.start();
            }
            AudioTrack audioTrack = this.track;
            while (MusicPlayer.this.state == 1 ||
                    MusicPlayer.this.state == 3) {
                if (stopped) {
                    break;
                }
                if (applySeek()) {
                    audioTrack.play();
                    if (fadeTimer != null) {
                        fadeTimer.start();
                    }
                }

                try {
                    synchronized (stateLock) {
                        // Pausing and flushing drop the queued audio. wait releases stateLock so
                        // play can change state and notify. On wake, any seek made while paused is
                        // applied before the track restarts, and the loop re-checks in case pause
                        // was called again. An interrupt from release breaks out, and the outer
                        // loop then sees state 0.
                        while (state == 3) {
                            audioTrack.pause();
                            audioTrack.flush();
                            if (callback != null) {
                                callback.onPause(audioInfo);
                            }
                            try {
                                stateLock.wait();
                            } catch (InterruptedException e) {
                                break;
                            }
                            applySeek();
                            audioTrack.play();
                            if (fadeTimer != null) {
                                fadeTimer.start();
                            }
                        }
                    }
                    writePcm();
                } catch (IllegalStateException e) {
                    if (Logger.isDebug()) {
                        e.printStackTrace();
                    }
                    Logger.info(TAG, "play " + e.getMessage());
                }
            }

            position = 0;
            releaseAudioTrack();
            releaseAudioPlayer();
            Logger.debug(TAG, "innerPlay end mState =" + state);
        }

        /**
         * Pulls one decoded block, reports its timestamp unless muted, copies the buffer into an
         * array and writes it. Because track.write blocks in streaming mode until the data is
         * queued, this paces the loop to playback speed. A null block is logged and skipped.
         */
        private void writePcm() {
            OppoAudioPlayer.PcmData data = player.getPcmData();
            if (data != null && data.getBuffer() != null) {
                long timeMs = data.getTimestamp();
                if (callback != null && !isMute()) {
                    callback.onWrite(audioInfo, timeMs);
                }
                ByteBuffer buffer = data.getBuffer();
                byte[] pcm = new byte[buffer.remaining()];
                buffer.get(pcm, 0, buffer.remaining());
                int length = pcm.length;
                // Only the first block after a seek with a wait time waits here. position is not
                // updated for that block, so it keeps the value seekTo set. The three fields are
                // cleared whether or not the sleep is interrupted.
                if (waitingAfterSeek && writeDelayMs > 0
                        && seekTime > 0) {
                    long delay = writeDelayMs
                            - (System.currentTimeMillis() - seekTime);
                    Logger.trace("wait before write time ="
                            + delay + ",native delay ="
                            + queryLatency(track));
                    if (delay > 0) {
                        try {
                            Thread.sleep(delay);

                        } catch (InterruptedException e) {
                        } finally {
                            waitingAfterSeek = false;
                            writeDelayMs = -1;
                            seekTime = -1;
                        }
                    } else {
                        waitingAfterSeek = false;
                        writeDelayMs = -1;
                        seekTime = -1;
                    }
                    Logger.trace("wait after");
                } else {
                    position = timeMs;
                }
                track.write(pcm, 0, length);
            } else {
                Logger.error(TAG, " pcm data is null ");
            }
        }

        /**
         * The player field is not cleared, so a later call releases it again; exceptions from that
         * are swallowed.
         */
        private void releaseAudioPlayer() {
            synchronized (stateLock) {
                if (player != null) {
                    try {
                        player.release();
                    } catch (Exception e) {
                    }
                }
                Logger.debug(TAG, "releaseAudioPlayer");
            }
        }

        /**
         * Pause and flush come before stop so queued audio is dropped rather than played out.
         * Exceptions are swallowed because the track may already be released.
         */
        private void releaseAudioTrack() {
            synchronized (stateLock) {
                if (track != null) {
                    try {
                        track.pause();
                        track.flush();
                        track.stop();
                        track.release();
                    } catch (Exception e) {
                    }
                }
                Logger.debug(TAG, "releaseAudioTrack");
            }
        }

        /**
         * Apply seek state.
         * @return true if the seek judgment is executed
         */
        private boolean applySeek () {
            // Runs on the play thread. The track is paused and flushed so audio from the old
            // position is dropped, and the caller restarts it. This returns true whenever a seek
            // was pending, even if the decoder's seekTo threw.
            if (seekToMs >= 0) {
                Logger.debug(TAG, "innerPlay:mSeekTo =" + seekToMs);
                try {
                    player.seekTo(seekToMs);
                    // The listener's case 3 (seek completed) notifies seekLock. Otherwise this
                    // wait ends after 100 ms or on interrupt.
                    synchronized (seekLock) {
                        seekLock.wait(100);
                    }
                } catch (Exception e) {
                }
                track.pause();
                track.flush();
                seekToMs = -1;
                waitingAfterSeek = true;
                return true;
            }
            return false;
        }
    }

    /**
     * Filled by prepare from the decoder's report. channel holds the mask from setChannel and
     * channelCount the decoded count; sampleWidth starts at 1 and is overwritten by prepare.
     * durationMs is in milliseconds, the unit seekTo clamps against.
     */
    public static class AudioInfo {
        public String path;
        public int sampleRate;
        public int sampleWidth = 1;
        public int channel;
        public int channelCount;
        public long durationMs;

        public long getDuration() {
            return durationMs;
        }

        @Override
        public String toString () {
            return "AudioInfo{" +
                    "path='" + path + '\'' +
                    ", sampleRate=" + sampleRate +
                    ", channel=" + channel +
                    ", channelCount=" + channelCount +
                    ", duration=" + durationMs +
                    '}';
        }

    }


    /**
     * onStart, onWrite and onPause are called on the play thread: onWrite once per block unless
     * muted, and onPause each time the loop pauses. onComplete follows release on completion, and
     * onAudioFocusChange comes from the focus listener.
     */
    public interface PlaybackCallback {
        void onStart(AudioInfo audioInfo);

        void onWrite(AudioInfo audioInfo, long pos);

        void onPause(AudioInfo audioInfo);

        void onComplete(AudioInfo audioInfo);

        void onAudioFocusChange(int focusChange);
    }
}
