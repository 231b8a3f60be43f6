package app.musicplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.coloros.musiclink.mediaplayer.MusicInfo;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;

import app.permission.Logger;
import app.player.MusicPlayer;

/**
 * base on music play  controller
 *basic abstract music play controller<br>
 */

public abstract class BaseMusicController {

    private static final String TAG = "BaseController";

    public MusicInfo currentMusic;
    /**
     * The lists are public, and clearLists null-checks them, so they may be reassigned to null.
     */
    public ArrayList<MusicInfo> musicList = new ArrayList<>();

    public ArrayList<String> deviceNames = new ArrayList<>();
    public MusicPlayer player;
    /**
     * Posted runnables always run on the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public Gson gson = new Gson();
    public Context context;

    public BaseMusicController(Context context) {
        // Keeps the application context, so the controller does not hold on to an Activity.
        this.context = context.getApplicationContext();

        player = new MusicPlayer(this.context);
    }

    /**set play listener*/
    public void setPlayerListener(MusicPlayer.PlaybackCallback listener) {
        if(player!=null){
            player.setCallback(listener);
        }
    }

    /**set mute*/
    public void setMuted(boolean isMuted) {
        player.setMute(isMuted);
        // Unmuting sets volume 1, not the level used before muting.
        if (isMuted) {
            player.cancelGradualOut();
            player.setVolume(0);
        } else {
            player.setVolume(1);
        }
    }

    /**
     * 设置播放位置
     *
     * @param position position
     * @param delay    delay
     */
    public void setPlayPosition(long position, long delay) {
        player.seekTo(position, delay);
    }

    public void startPlay() {
        player.play();
        Logger.debug(TAG, "startPlayMusic info =" + currentMusic);
    }

    public void clearLists() {
        if (deviceNames != null) {
            deviceNames.clear();
        }
        if (musicList != null) {
            musicList.clear();
        }
    }

    public int getLatency() {
        // The track's output latency in ms: a guest takes the master's from its own (213).
        return player.getLatency();
    }

    public ArrayList<String> getDeviceNames() {
        // Returns a shallow copy; changes to it do not reach deviceNames.
        return (ArrayList<String>) deviceNames.clone();
    }

    public MusicInfo getCurrentMusic() {
        return currentMusic;
    }

    /**
     * get the playback position
     * @return playback position
     *
     **/
    public long getPosition() {
        // The playback position in µs, which the sync messages (213) send as the place to start.
        return player.getPosition();
    }

    public String toJson(Object obj) {
        return gson.toJson(obj);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void pause() {
        player.pause();
    }


    public void playNext() {
        if (prepareToPlay()) {
            player.play();
        }
        Logger.debug(TAG, "playNextMusic info =" + currentMusic);
    }


    public void playPrevious() {
        if (prepareToPlay()) {
            player.play();
        }
        Logger.debug(TAG, "playPreMusic info =" + currentMusic);
    }


    /**
     * 记得播放前要调用prepareToPlay方法
     *
     * @return 准备完毕状态
     */
    public boolean prepareToPlay() {
        Logger.verbose(TAG, "prepareToPlay");
        // Returns false with no current music, a null audio info, or an exception. Otherwise it
        // returns true.
        if (currentMusic == null) {
            return false;
        }
        try {
            // Releases the previous playback before preparing the new path.
            player.release();
            MusicPlayer.AudioInfo audioInfo = player.prepare(currentMusic.getPath());
            if (audioInfo == null) {
                Logger.info(TAG, "prepareToPlay setPathAndPrepare audioInfo is null");
                return false;
            }

            // fill in the duration when it is still unknown
            if (currentMusic.getDuration() == 0) {
                // A nonzero duration that is already set is kept.
                currentMusic.setDuration(audioInfo.getDuration());
            }

        } catch (RuntimeException e) {
            Logger.info(TAG, "prepareToPlay setPathAndPrepare error =" + e.getMessage());
            return false;
        }
        return true;
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        // A null runnable or negative delay is ignored.
        if (runnable == null || delayMillis < 0) {
            return;
        }
        // Removing first keeps at most one pending copy of the same runnable, so a repeat call
        // restarts the delay.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, delayMillis);
    }
}
