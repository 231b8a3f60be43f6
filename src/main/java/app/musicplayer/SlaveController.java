/*
 * Runs the listening side of a shared playback session: it joins a master device over a
 * MasterChannel using the IP, port and token from a QRCodeInfo, keeps a clock offset through
 * SlaveTimeSync, and mirrors the master's playlist, client list, current track and play state.
 * startTransferClient connects, onConnected sends the initial requests, and each reply arrives
 * through onMessage, which stamps its receive time before handleMasterMessage dispatches on the
 * command number. A missing track file is requested from the master, and playback starts muted at
 * the master's position, corrected for clock offset and latency, until the master's ready message
 * unmutes it. Two state fields, masterPlayState and playAlongState, carry the master's state and
 * the local wish to play along. Disconnects schedule reconnect tries, and destroy tears everything
 * down.
 */
package app.musicplayer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.coloros.musiclink.controller.ClientInfo;
import com.coloros.musiclink.mediaplayer.MusicInfo;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.hotspot.QRCodeInfo;
import app.net.FileInfo;
import app.net.MasterChannel;
import app.net.Message;
import app.net.TransferListener;
import app.permission.DebugConfig;
import app.permission.Logger;
import app.permission.StatisticsUtils;
import app.timesync.SlaveTimeSync;
import app.timesync.TimeOffset;

/**
 * Registers itself with timeSync for offset changes and with master for connection, message and
 * file callbacks; both registrations happen in startTransferClient and are removed in destroy.
 */
public class SlaveController extends BaseMusicController implements TimeOffset.OffsetListener, TransferListener.Callback {
    private static final String TAG = "SlaveController";

    private SlaveTimeSync timeSync;
    private MasterChannel master;
    private QRCodeInfo connectInfo;
    /**
     * 0 after construction or a reset (221), 1 when the master plays (211 with "true", or
     * 206/208/209), 2 when it is paused (211 otherwise, or 207).
     */
    private volatile int masterPlayState = 0;
    /**
     * 0 initially and after a reset, 1 set by startPlay, a playing 211 or a track change from 0 or
     * 3, 2 set by pause, and 3 when the master pauses while this was 1.
     */
    private volatile int playAlongState = 0;
    /**
     * Makes startTransferClient a no-op until destroy clears it.
     */
    private boolean started;
    /**
     * Local path of the last file requested in syncMusicFile, so the same track is not requested
     * twice; cleared by requestInitialSync, a reset (221) and destroy.
     */
    private String syncedPath;
    private SlaveListener listener;
    private PlayerListener playerCallback;
    private boolean connected;
    /**
     * Set by the first offset callback and not cleared in the shown code, so only that first
     * callback can send ready or report sync complete.
     */
    private boolean timeSynced;
    private int reconnectTimes;
    private static final int MAX_RECONNECT_TIMES = 3;
    /**
     * Up to MAX_RECONNECT_TIMES tries, 3000 ms apart, on the port first connected to. A try
     * reschedules itself only while still disconnected. onConnected cancels it and resets the count.
     */
    private Runnable reconnectRunnable = new Runnable(){

        @Override
        public void run() {
            Logger.i(TAG, "mReconnectRunnable mReConnectTimes =" + reconnectTimes);
            if (reconnectTimes < MAX_RECONNECT_TIMES) {
                reconnectTimes++;
                if (connectInfo != null && !connected) {
                    master.connect(connectInfo.getIp(), connectInfo.getPort());
                    postDelayed(reconnectRunnable, 3000L);
                }
                if (listener != null) {
                    listener.onReconnecting(reconnectTimes);
                }
            } else {
                if (listener != null) {
                    listener.onReconnectFailed();
                }
                pause();
                clearLists();
                destroy();
            }
        }
    };
    /**
     * Set on disconnect so the next track info is applied even when its path is unchanged; cleared
     * once a track info is applied.
     */
    private boolean needResync;

    public SlaveController(Context context, QRCodeInfo qrCodeInfo) {
        super(context);
        connectInfo = qrCodeInfo;
        init();
    }

    /**
     * timeSync and master exist only when a QRCodeInfo was given. Every other method dereferences
     * them, so the constructor needs a non-null one.
     */
    private void init() {
        if (connectInfo != null) {
            timeSync = new SlaveTimeSync(connectInfo.getIp());
            master = new MasterChannel(DebugConfig.getDeviceName(), connectInfo.getToken());
        }
        Logger.debug(TAG, "init mQRCodeInfo=" + connectInfo);
    }

    @Override
    public boolean isPlaying() {
        // Requires the local play-along wish and an unpaused player; the master's state is not
        // checked here.
        return playAlongState == 1
                && !player.isPaused();
    }

    public boolean isMasterPlaying() {
        return masterPlayState == 1;
    }

    /** Playing can start once the master plays and the current track's file is here. */
    public boolean canPlay() {
        return isMasterPlaying() && isMusicFileExist();
    }

    @Override
    public void pause() {
        // Only records the wish not to play along; the player is not touched here, and later track
        // changes keep this state because onMusicChanged resumes only from 0 or 3.
        playAlongState = 2;
    }

    public void setListener(SlaveListener listener) {
        this.listener = listener;
    }

    public void setPlayerCallback(PlayerListener playerCallback) {
        this.playerCallback = playerCallback;
    }

    public void startTransferClient () {
        Logger.debug(TAG, "startTransferClient mStarted=" + started);
        if (!started) {
            started = true;
            timeSync.start ();
            timeSync.setOffsetListener(this);
            // The callback is registered before connect so onConnected and early messages are not
            // missed.
            master.addCallback(this);
            if (connectInfo != null) {
                master.connect(connectInfo.getIp(), connectInfo.getPort());
            }
        }
    }

    public void sendDeviceName(String name) {
        // Empty names and the current name are ignored; the channel's name is set before sending,
        // so a repeated call with the same name sends nothing.
        if (!TextUtils.isEmpty(name) && !name.equals(master.getName())) {
            master.setName(name);
            Message msg = new Message();
            msg.setCmd(220);
            msg.setContent(name);
            master.send(msg);
        }
    }

    public void destroy() {
        Logger.debug(TAG, "destroy");
        // The pending reconnect try is removed first so it cannot reconnect the channel closed
        // below.
        handler.removeCallbacks(reconnectRunnable);
        timeSync.setOffsetListener(null);
        timeSync.stop();
        master.removeCallback(this);
        master.close();
        player.release();
        started = false;
        // Later callbacks reach no SlaveListener, while playerCallback is kept.
        listener = null;
        syncedPath = null;
        player.release();
    }

    private ClientInfo getClientInfo() {
        ClientInfo info = new ClientInfo();
        info.setModel(Build.MODEL);
        info.setAndroidVersion(Build.VERSION.SDK_INT);
        info.setColorOsVersion(DebugConfig.getColorOsVersion());
        info.setTransferVersion(1010);
        // If the package lookup throws, "0.0.0" and 0 are sent instead, so client info goes out
        // either way.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.setAppVersionName(packageInfo.versionName);
            info.setAppVersionCode(packageInfo.versionCode);
        }catch (Exception e) {
            info.setAppVersionName("0.0.0");
            info.setAppVersionCode(0);
        }
        return info;
    }

    private void requestPlayList() {
        Message msg = new Message();
        msg.setCmd(201);
        master.send(msg);
    }

    private void requestClientList() {
        Message msg = new Message();
        msg.setCmd(203);
        master.send(msg);
    }

    private void sendClientInfo() {
        Message msg = new Message();
        msg.setCmd(216);
        msg.setContent(toJson(getClientInfo()));
        master.send(msg);
    }

    private void requestCurrentMusicInfo() {
        Message msg = new Message();
        msg.setCmd(214);
        master.send(msg);
    }

    private void requestPlayerState() {
        Message msg = new Message();
        msg.setCmd(210);
        master.send(msg);
    }

    private void requestInitialSync() {
        // Cleared first so syncMusicFile asks for the current file again after a reconnect, even
        // if it was requested before.
        syncedPath = null;
        // The requests are only sent here; each reply is handled by its case in
        // handleMasterMessage as it arrives.
        requestCurrentMusicInfo ();
        requestClientList();
        requestPlayList ();
        sendClientInfo();
        requestPlayerState();
    }

    /**
     * Asks the master to send the current track's file, once per path; the received file comes
     * back through onFileReceived.
     */
    private void syncMusicFile() {
        Logger.debug(TAG, "syncMusicFile");
        if (currentMusic != null) {
            if (!TextUtils.isEmpty (syncedPath) && syncedPath.equals(currentMusic.getPath())) {
                Logger.i(TAG, "syncMusicFile, already sync  file =" + currentMusic.getTitle());
            } else {
                // Recorded before sending, so a repeated track info for the same path while the
                // file is on its way does not request it again.
                syncedPath = currentMusic.getPath();
                Message msg = new Message();
                msg.setCmd(205);
                msg.setContent(toJson(currentMusic));
                // The same storage flag picks the local path in updateCurrentMusicInfo and
                // updatePlayList, and "legacy" tells the master which mode this side uses.
                boolean isLegacy = DebugConfig.isExternalStorageLegacy();
                Logger.debug(TAG, "isExternalStorageLegacy " + isLegacy);
                if (isLegacy) {
                    msg.putExtra("legacy", "1");
                } else {
                    msg.putExtra("legacy", "0");
                }
                master.send(msg);
                if (listener != null) {
                    listener.onSendingMusic();
                }
            }
        }
    }

    @Override
    public void startPlay() {
        // Resumes the player directly; the base startPlay, which the position and ready paths use,
        // is not called here.
        playAlongState = 1;
        player.play();
    }

    /**
     * Parses the track JSON and maps its path to a local one by file name, so the comparison below
     * is between local paths, for example a master path ending in a.mp3 becomes
     * DebugConfig.getMusicPath("a.mp3", isLegacy).
     */
    private void updateCurrentMusicInfo(Message msg) {
        Logger.debug(TAG, "updateCurrentMusicInfo mCurrentMusicInfo =" + currentMusic);
        String data = msg.getContent();
        if (!TextUtils.isEmpty (data)) {
            try {
                MusicInfo musicInfo = gson.fromJson(data,
                        new TypeToken<MusicInfo>() {
                        }.getType());
                Logger.debug(TAG, "updateCurrentMusicInfo newMusicInfo = " + musicInfo);
                if (musicInfo != null && !TextUtils.isEmpty(musicInfo.getPath())) {
                    String currentPath = "";
                    boolean isLegacy = DebugConfig.isExternalStorageLegacy();
                    String name = new File(musicInfo.getPath()).getName();
                    musicInfo.setPath(DebugConfig.getMusicPath(name, isLegacy));
                    if (currentMusic != null) {
                        currentPath = currentMusic.getPath();
                    }

                    String masterMusicPath = musicInfo.getPath();
                    int cmd = msg.getCmd();
                    // The same path counts as unchanged for 206 and 215, but 208, 209 and a
                    // pending resync always rebuild the track.
                    if (masterMusicPath.equals(currentPath) && cmd != 208 &&
                            cmd != 209 && !needResync) {
                        listener.onMusicInfoUpdated(false);
                        Logger.e(TAG, "updateCurrentMusicInfo MusicFile not Changed ");
                    } else {
                        currentMusic = musicInfo;
                        // A file with the expected size is prepared and, while the master plays,
                        // reported ready; otherwise the old player is released and the file
                        // requested.
                        if (isMusicFileExist()) {
                            prepareToPlay ();
                            if (isMasterPlaying()) {
                                sendPlayerReady();
                            }
                        } else {
                            Logger.debug(TAG, "updateCurrentMusicInfo MusicFile not Exist ");
                            player.release();
                            syncMusicFile();
                        }
                        needResync = false;
                        listener.onMusicInfoUpdated (true);
                    }
                }
            } catch (Exception e) {
                Logger.i(TAG, "updateCurrentMusicInfo error =" + e);
            }
        }
    }

    /**
     * Applied only while the master plays, and a content with fewer than three fields is ignored.
     * Example with offset 0, sendTime 1000 and receiveTime 1040: deltaTime is 40; content
     * "2000&5000&100" with a local latency of 150 gives masterRef 50, and at now 1100 the delay is
     * 2000 - (1100 + 0 + 40) - 50 = 810, so position 5000 is set with delay 810.
     */
    private void updatePlayPosition(Message msg) {
        try {
            if (isMasterPlaying()) {
                long offset = timeSync.getOffset();
                // getReceiveTime was stamped in onMessage before dispatch; offset is added to the
                // local time as in the delay below.
                long deltaTime = msg.getReceiveTime() + offset - msg.getSendTime();

                if (!TextUtils.isEmpty (msg.getContent())) {
                    // content is "masterTime&masterPos&masterLatency"
                    String[] array = msg.getContent().split("&");
                    if (array.length >= 3) {
                        long masterTime = Long.parseLong(array[0]);
                        long masterPos = Long.parseLong(array[1]);
                        long masterLatency = Long.parseLong(array[2]);
                        long masterRef = 0;
                        // A non-positive master latency means no correction from the local
                        // latency.
                        if (masterLatency > 0) {
                            masterRef = getLatency() - masterLatency;
                        }
                        long delay = masterTime - (System.currentTimeMillis() + offset + deltaTime) - masterRef;

                        setPlayPosition(masterPos, delay);

                        Logger.debug(TAG, "updatePlayPosition offset =" + offset
                                + ",delay =" + delay + ",messageDelay =" + deltaTime);
                        DebugConfig.debugLog("slave update play position message =" + msg);
                        // Base startPlay runs after the position is set, so playback begins from
                        // the scheduled position.
                        super.startPlay();
                    }
                }
            } else {
                Logger.i(TAG, "updatePlayPosition master not playing");
            }
        } catch (Exception e) {
            Logger.i(TAG, "updatePlayPosition error =" + e);
        }
    }

    private void updateClients(Message msg) {
        String list = msg.getContent();
        try {
            // Empty content keeps the previous deviceNames, but the listener is still notified.
            if (!TextUtils.isEmpty (list)) {
                deviceNames = gson.fromJson(list,
                        new TypeToken<ArrayList<String>>() {
                        }.getType());
            }
            if (listener != null) {
                listener.onClientsUpdated();
            }
        }catch (Exception e) {
            Logger.i(TAG, "updateClients error =" + e);
        }
    }

    private void updatePlayList(Message msg) {
        String data = msg.getContent();
        try {
            if (!TextUtils.isEmpty(data)) {
                // Empty content keeps the previous list, whose paths are mapped again below.
                musicList = gson.fromJson(data, new TypeToken<ArrayList<MusicInfo>>() {
                }.getType());
            }
            if (musicList != null) {
                boolean isLegacy = DebugConfig.isExternalStorageLegacy();
                // Each master path is replaced by the local music path with the same file name,
                // matching how currentMusic paths are mapped.
                for (MusicInfo info : musicList) {
                    String name = new File(info.getPath()).getName();
                    info.setPath(DebugConfig.getMusicPath(name, isLegacy));
                }
            }
        } catch (Exception e) {
            Logger.i(TAG, "updatePlayList error =" + e);
        }
    }

    /**
     * Tells the master this side is prepared and starts playback muted; only a 219 with
     * playAlongState 1 unmutes it.
     */
    private void sendPlayerReady() {
        Message msg = new Message();
        msg.setCmd(217);
        master.send(msg);
        setMuted(true);
        super.startPlay();
    }

    private void onMusicChanged(Message msg) {
        // Set before updateCurrentMusicInfo so that its isMasterPlaying check sends ready for a
        // track already present.
        masterPlayState = 1;
        updateCurrentMusicInfo(msg);
        // Only 0 or 3 are moved to 1, so a local pause (2) survives the master changing tracks.
        if (playAlongState == 0 || playAlongState == 3) {
            playAlongState = 1;
        }
        setMuted(true);
    }

    private boolean isMusicFileExist() {
        boolean result = false;
        if (currentMusic != null) {
            String path = currentMusic.getPath();
            if (!TextUtils.isEmpty (path)) {
                File file = new File(path);
                // A file of another length, such as a partial copy, counts as missing and is
                // requested again.
                if (file.exists() && file.length() == currentMusic.getSize()) {
                    result = true;
                }
            }
        }
        Logger.debug(TAG, "isMusicFileExist, result =" + result);
        return result;
    }

    private void handleMasterMessage(Message msg) {
        Logger.debug(TAG, "handleMasterMessage message =" + msg);
        int id = msg.getCmd();
        // Command numbers not listed fall through to default and are ignored.
        switch (id) {
            case 202:

                Logger.e(TAG, "handleMasterMessage MASTER_RESPONSE_SYNC_PLAYLIST");
                updatePlayList(msg);
                break;
            case 204:

                Logger.e(TAG, "handleMasterMessage MASTER_RESPONSE_SYNC_CLIENT");
                updateClients(msg);
                break;
            case 211:

                Logger.e(TAG, "handleMasterMessage MASTER_RESPONSE_SYNC_PLAYER_STATE");
                // Any content other than "true" counts as not playing. Not playing leaves
                // playAlongState unchanged.
                boolean isPlaying = Boolean.parseBoolean(msg.getContent());
                masterPlayState = isPlaying ? 1 : 2;
                if (isPlaying) {
                    playAlongState = 1;
                }
                if (playerCallback != null) {
                    playerCallback.onPlayerStateSynced();
                }
                break;
            case 213:

                Logger.e(TAG, "handleMasterMessage MASTER_RESPONSE_SYNC_PLAYER_POSITION");
                updatePlayPosition(msg);
                break;
            case 206:
            case 208:
            case 209:

                Logger.e(TAG, "handleMasterMessage id =" + id);
                onMusicChanged(msg);
                break;
            case 215:

                Logger.e(TAG, "handleMasterMessage MASTER_RESPONSE_SYNC_CURRENT_MUSIC_INFO");
                updateCurrentMusicInfo(msg);
                break;
            case 221:

                // Drops all mirrored state and the player, so the next track info starts from
                // scratch.
                masterPlayState = 0;
                playAlongState = 0;
                player.release();
                syncedPath = null;
                musicList.clear();
                currentMusic = null;
                listener.onReset();
                break;
            case 219:

                Logger.e(TAG, "handleMasterMessage MASTER_READY_TO_PLAY");
                // Unmutes only when playing along, and reports playing only if the player is also
                // not paused.
                boolean shouldPlay = playAlongState == 1;
                if (shouldPlay) {
                    setMuted(false);
                }
                if (playerCallback != null) {
                    playerCallback.onPlayingChanged(shouldPlay && !player.isPaused());
                }
                break;
            case 207:

                Logger.e(TAG, "handleMasterMessage MASTER_SEND_PAUSE_PLAYER");
                masterPlayState = 2;

                // Only an active play-along becomes 3, so the next track change resumes it, while
                // a local pause (2) stays.
                if (playAlongState == 1) {
                    playAlongState = 3;
                }

                player.pause();

                if (playerCallback != null) {
                    playerCallback.onPlayingChanged(false);
                }
                break;
            case 218:

                Logger.e(TAG, "handleMasterMessage MASTER_CLIENTS_OVER_LIMIT");
                Logger.i(TAG, "client over limit , disconnect it");
                // The listener is told before destroy, because destroy clears it.
                if (listener != null) {
                    listener.onOverLimit();
                }
                destroy();
                break;
            default:
                break;
        }
    }

    @Override
    public void onOffsetChanged(long offset) {
        if (!timeSynced) {
            timeSynced = true;
            boolean playing = isMasterPlaying();
            if (playing && isMusicFileExist()) {
                sendPlayerReady();
                if (listener != null) {
                    listener.onSyncComplete ();
                }
            } else if (!playing) {
                if (listener != null) {
                    listener.onSyncComplete ();
                }
            }
        }
        Logger.debug(TAG, "onTimeSyncSuccess offset =" + offset);
    }

    @Override
    public void onFileReceived(FileInfo fileInfo) {
        Logger.debug(TAG, "onReceive FileInfo =" + fileInfo);
        if (fileInfo != null) {
            String path = fileInfo.getTargetPath();
            if (!TextUtils.isEmpty(path)) {
                if (currentMusic != null && path.equals(currentMusic.getPath())) {
                    prepareToPlay ();
                    if (listener != null) {
                        listener.onSyncComplete();
                    }
                    if (isMasterPlaying()) {
                        sendPlayerReady();
                    }
                } else if (path.endsWith(".apk")) {
                    if (listener != null) {
                        listener.onApkReceived(path);
                    }
                }
            }
        }
    }

    @Override
    public void onFileSent(FileInfo fileInfo) {
        Logger.debug(TAG, "onSent FileInfo =" + fileInfo);
    }

    @Override
    public void onDisconnected(int cause) {
        // The first retry is scheduled 3000 ms later, and reconnectRunnable continues from the
        // current count.
        connected = false;
        postDelayed(reconnectRunnable, 3000L);
        Logger.i(TAG, "mClientListener onDisconnected try to reconnect");
        needResync = true;
    }

    @Override
    public void onMessage(Message message) {
        // Stamped before dispatch so updatePlayPosition can work out the message delay from it.
        message.setReceiveTime(System.currentTimeMillis());
        handleMasterMessage(message);
    }

    @Override
    public void onMessageSent(Message message) {
        Logger.debug(TAG, "onSent message =" + message);
    }

    @Override
    public void onConnected() {
        connected = true;
        handler.removeCallbacks(reconnectRunnable);
        reconnectTimes = 0;
        requestInitialSync();
        Map<String, String> map = new HashMap<>();
        if (connectInfo != null) {
            map.put("token", connectInfo.getToken());
        }
        StatisticsUtils.setStartTime(SystemClock.elapsedRealtime());
        StatisticsUtils.recordEventWithParams(context, "connect_success", map);
        Logger.debug(TAG, "mClientListener onConnected");
        if (listener != null) {
            listener.onConnected();
        }
    }

    /**
     * UI callbacks from this controller; destroy drops the registered one.
     */
    public interface SlaveListener {
        void onApkReceived(String path);

        void onMusicInfoUpdated(boolean changed);

        void onSendingMusic();

        void onConnected();

        void onSyncComplete();

        void onClientsUpdated();

        void onReconnecting(int times);

        void onReconnectFailed();

        void onOverLimit();

        void onReset();
    }

    /**
     * Playback callbacks; unlike SlaveListener, destroy does not clear this one.
     */
    public interface PlayerListener {
        void onPlayingChanged(boolean playing);

        void onPlayerStateSynced();
    }
}
