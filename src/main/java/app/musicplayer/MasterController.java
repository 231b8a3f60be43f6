/*
 * Runs the host side of a shared-playback session. It keeps the local player and playlist, accepts
 * slave connections through a TCP server, and sends play, pause, track changes and position syncs
 * to connected clients as numbered command messages. setQRCodeInfo must come before
 * startTransferServer, because the server needs the token. startTransferServer then starts time
 * sync, binds the first port that opens, and launches a worker thread that drains pendingFiles one
 * entry at a time. SlaveClient instances call back here for queued files, finished sends,
 * readiness and received APKs. seekRunnable and idleRunnable on the shared handler keep the host
 * muted until clients have been told to start.
 */
package app.musicplayer;

import android.content.Context;
import android.text.TextUtils;

import com.coloros.musiclink.controller.ClientInfo;
import com.coloros.musiclink.mediaplayer.MusicInfo;
import com.coui.appcompat.seekbar.COUISeekBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.hotspot.QRCodeInfo;
import app.net.FileInfo;
import app.net.Message;
import app.net.ServerListener;
import app.net.TcpServer;
import app.net.TransferListener;
import app.permission.DebugConfig;
import app.permission.Logger;
import app.player.PlaylistManager;
import app.timesync.MasterTimeSync;

/**
 * 主机侧控制器
 */
public class MasterController extends BaseMusicController implements ServerListener, SlaveClient.ClientCallback {

    private static final String TAG = "MasterController";

    /**
     * Volatile for the double-checked locking in getInstance. destroy clears it, so the next
     * getInstance builds a new controller.
     */
    private static volatile MasterController instance;

    private QRCodeInfo qrCodeInfo;
    private MasterStateListener mStateListener;
    private TcpServer server;//配对服务器
    private COUISeekBar seekBar;
    /**
     * Iteration works on a snapshot, so onClientDisconnected can remove entries inside its loop
     * and broadcast can run while clients are added.
     */
    private CopyOnWriteArrayList<SlaveClient> clients = new CopyOnWriteArrayList<>();//客户端集合
    /**
     * Only stored and returned through setClientNames and getClientNames. getDeviceNames builds
     * its list from clients instead.
     */
    private ArrayList<String> clientNames = new ArrayList<>();
    /**
     * Keyed by client, so a newer request from the same client replaces its older unsent one. The
     * worker removes an entry at the moment it starts sending.
     */
    private ConcurrentHashMap<SlaveClient, FileInfo> pendingFiles = new ConcurrentHashMap<>();//文件发送队列
    /**
     * Lets seekRunnable repost itself once after a reset. resetPlaybackState clears it, but only
     * while clients exist.
     */
    private boolean syncPending = false;
    /**
     * Stops startTransferServer from starting twice and makes setQRCodeInfo ignore new data.
     * destroy clears it.
     */
    private volatile boolean transferStarted = false;
    private MasterTimeSync timeSync;
    private FileSendWorker sendWorker;
    private PlaylistManager playlistManager;

    public MasterController(Context context) {
        super(context);
        // playlistManager must be set here, because the playback methods dereference it without a
        // null check.
        initMusicManager();
    }

    /**
     * 开启传输服务
     */
    public void startTransferServer() {
        Logger.debug(TAG, "startTransferServer" + transferStarted);
        if (transferStarted) {
            return;
        }
        // Without a token nothing starts, and transferStarted stays false, so a later call can try
        // again.
        if (qrCodeInfo == null || TextUtils.isEmpty(qrCodeInfo.getToken())) {
            Logger.warn(TAG, "Server not initQRCodeInfo!!! mQRCodeInfo =" + qrCodeInfo);
            return;
        }
        transferStarted = true;
        timeSync = new MasterTimeSync();//启动时间同步服务
        timeSync.start();
        server = new TcpServer(qrCodeInfo.getToken());//启动传输服务端
        server.addListener(this);
        // bindPort tries 8953, then 8955, then 8957. If all three fail it returns -1, and that -1
        // is still written into qrCodeInfo.
        int port = bindPort(Arrays.asList(8953, 8955, 8957).iterator());
        qrCodeInfo.setPort(port);
        // An older worker may be blocked in lock.wait. Setting stopped and notifying lets its loop
        // end, so it stops taking entries from pendingFiles alongside the new worker.
        if (sendWorker != null) {//停止旧队列
            sendWorker.stopped = true;
            synchronized (sendWorker.lock) {
                sendWorker.lock.notifyAll();
            }
        }
        sendWorker = new FileSendWorker();//新并发任务开启文件队列发送
        new Thread(sendWorker).start();
    }

    /**
     * 文件发送任务
     */
    private class FileSendWorker implements Runnable {
        /**
         * Set from other threads (startTransferServer, destroy), hence volatile. The run loop
         * checks it after every wake-up.
         */
        volatile boolean stopped;
        final Object lock = new Object();

        @Override
        public void run() {
            // Each pass holds the lock. An empty queue waits for a notify. Otherwise it removes
            // the first entry, sends that file, and waits up to 5000 ms or until onFileSent or
            // onFileQueued notifies. Files therefore go out one at a time.
            while (!stopped) {
                ConcurrentHashMap<SlaveClient, FileInfo> queue = pendingFiles;
                synchronized (lock) {
                    if (queue.isEmpty()) {//没有发送任务，等待
                        try {
                            lock.wait();
                        } catch (InterruptedException ignored) {
                        }
                    } else {//发送文件，并remove任务等待文件发送结果回调
                        Iterator<Map.Entry<SlaveClient, FileInfo>> it = queue.entrySet().iterator();
                        if (it.hasNext()) {
                            SlaveClient client = it.next().getKey();
                            client.sendFile(queue.remove(client));
                        }
                        try {
                            // onFileSent ends this wait early, so the next file starts as soon as
                            // the previous one finishes.
                            lock.wait(5000);//等待数据发送时间
                        } catch (InterruptedException ignored) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the application context, so the singleton does not keep a shorter-lived context
     * alive.
     */
    public static MasterController getInstance(Context context) {
        if (instance == null) {
            synchronized (PlaylistManager.class) {
                if (instance == null) {
                    instance = new MasterController(context.getApplicationContext());
                }
            }
        }
        return instance;
    }


    /**
     * 开始播放
     */
    @Override
    public void startPlay() {
        // With no track chosen yet, it takes the playlist's current track and prepares it. Clients
        // get command 206 with the track before local playback starts. A 500 ms position sync
        // follows, and after 600 ms idleRunnable broadcasts 219 and unmutes.
        if (currentMusic == null) {
            currentMusic = playlistManager.getCurrent();
            prepareToPlay();
        }
        Message message = new Message();
        message.setCmd(206);
        message.setContent(gson.toJson(currentMusic));
        broadcast(message);
        super.startPlay();
        seekAndDelayToPlay();
        postDelayed(idleRunnable, 600L);
        Logger.debug(TAG, "startPlayMusic info =" + currentMusic);
    }

    /**
     * 播放停止
     */
    @Override
    public void pause() {
        // Clients receive command 207 before the host pauses itself. pauseOnly pauses without
        // telling them.
        Message message = new Message();
        message.setCmd(207);
        message.setContent(gson.toJson(currentMusic));
        broadcast(message);
        super.pause();
        Logger.debug(TAG, "pausePlayMusic info =" + currentMusic);
    }

    /**
     * 播放上一首
     */
    @Override
    public void playPrevious() {
        // currentMusic is set first, then the base player switches. resetPlaybackState then mutes
        // and drops any pending sync, and the track goes out with command 208.
        currentMusic = playlistManager.getPrevious();
        super.playPrevious();
        resetPlaybackState();
        Message message = new Message();
        message.setCmd(208);
        message.setContent(gson.toJson(currentMusic));
        broadcast(message);
        Logger.debug(TAG, "playPreMusic info =" + currentMusic);
    }

    /**
     * 播放下一首
     */
    @Override
    public void playNext() {
        // Same order as playPrevious, using getNext and command 209.
        currentMusic = playlistManager.getNext();
        super.playNext();
        resetPlaybackState();
        Message message = new Message();
        message.setCmd(209);
        message.setContent(gson.toJson(currentMusic));
        broadcast(message);
        Logger.debug(TAG, "playNextMusic info =" + currentMusic);
    }

    @Override
    public void setMuted(boolean muted) {
        // With no clients, mute requests are ignored, so a host playing alone is not silenced by
        // resetPlaybackState.
        if (!clients.isEmpty()) {
            super.setMuted(muted);
        }
    }

    /**
     * 同步播放时间
     */
    @Override
    public void setPlayPosition(long position, long delay) {
        // Clients get "startTime&position&latency". For example, now 1,000,000 with delay
        // 500 gives startTime 1,000,500.
        long startTime = System.currentTimeMillis() + delay;
        Message message = new Message();
        message.setCmd(213);
        StringBuilder builder = new StringBuilder();
        message.setContent(builder.append(startTime).append("&").append(position).append("&").append(getLatency()).toString());
        broadcast(message);
        // The host applies the same position and delay only after clients have the message, so
        // every device aims at the same startTime.
        super.setPlayPosition(position, delay);
        Logger.debug(TAG, "setPlayPosition positionInUs =" + position);
    }

    /**
     * 更新音频信息
     */
    public void updateMusicInfo(MusicInfo info) {
        // A null track is ignored.
        if (info != null) {
            // Moves the playlist to the given track, then reads the current item back from the
            // playlist rather than using info directly.
            playlistManager.seekTo(info);
            currentMusic = this.playlistManager.getCurrent();
            prepareToPlay();
            super.startPlay();
            resetPlaybackState();
            Message message = new Message();
            message.setCmd(206);
            message.setContent(gson.toJson(currentMusic));
            broadcast(message);
            //有客户端时尝试做同步
            if (!clients.isEmpty()) {
                // Gives clients 2 s to load the new track before seekRunnable starts the sync
                // sequence.
                postDelayed(seekRunnable, 2000L);
            }
        }
    }

    /**
     * 重置播放状态
     */
    public void resetPlaybackState() {
        // Mutes, which only takes effect while clients exist, and cancels a pending seekRunnable.
        // With clients, it clears syncPending so the next sync sequence runs twice again.
        setMuted(true);
        handler.removeCallbacks(seekRunnable);
        if (!clients.isEmpty()) {
            syncPending = false;
        }
    }

    /**
     * 恢复音乐
     */
    public void restoreMusicInfo(boolean modeEnable) {
        // currentMusic ends as the result of getNext either way. modeEnable only adds a
        // getPrevious call before it.
        if (modeEnable) {
            loadPreviousMusicInfo();
        }
        currentMusic = playlistManager.getNext();
        prepareToPlay();
    }

    /**
     * 播放器暂停
     */
    public void pauseOnly() {
        super.pause();
    }

    /**
     * 播放器释放
     */
    public void releasePlayer() {
        player.release();
    }

    /**
     * 重新取当前音乐，并通知客户端刷新列表
     */
    public void reloadAndResume() {
        // Tells clients 221 and releases the player. Playback is not restarted here.
        currentMusic = playlistManager.getCurrent();
        notifyPlaylistChanged();
        player.release();
    }

    /**
     * 同步播放起点
     */
    Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            // The first run after a reset sets syncPending and reposts itself 2 s later, so
            // clients get two syncs. The second run sees syncPending, does not repost, and with
            // nothing pending posts idleRunnable 600 ms later.
            seekAndDelayToPlay();
            if (!syncPending) {
                syncPending = true;
                postDelayed(seekRunnable, 2000L);
            }
            if (!handler.hasCallbacks(seekRunnable)) {
                postDelayed(idleRunnable, 600L);
            }
        }
    };

    /**
     * 延迟通知客户端，并释放master静音
     */
    Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            // Broadcasts command 219 to clients, then unmutes the host. It ends every sync
            // sequence.
            Message message = new Message();
            message.setCmd(219);
            broadcast(message);
            setMuted(false);
        }
    };

    /**
     * 延迟500ms播放，对齐主机端与客户端的播放位置
     */
    private void seekAndDelayToPlay() {
        long position = 0;
        // Progress 0 keeps position 0. Otherwise getPosition() is used, and only if that is 0 is
        // it derived from the seek bar. Example: 200,123 × 250 = 50,030,750, then /1000 ×1000
        // gives 50,030,000, dropping the part below 1000.
        if (seekBar != null && seekBar.getProgress() != 0) {
            position = getPosition();
            if (position == 0 && currentMusic != null) {
                position = currentMusic.getDuration() * seekBar.getProgress() / 1000L * 1000L;
            }
        }
        // The same 500 ms lead is used for clients and host, so both start at now + 500 ms.
        setPlayPosition(position, 500L);
        Logger.debug(TAG, "seekAndDelayToPlay");
    }

    /**
     * 通知客户端刷新列表
     */
    public void notifyPlaylistChanged() {
        Message client = new Message();
        client.setCmd(221);
        broadcast(client);
    }

    /**
     * 加载上一首音乐的信息
     */
    public void loadPreviousMusicInfo() {
        currentMusic = playlistManager.getPrevious();
    }

    /**
     * 返回当前播放的音乐信息
     *
     * @return 返回当前播放的音乐信息
     */
    public MusicInfo getPlayingMusicInfo() {
        return currentMusic;
    }

    @Override
    public MusicInfo getCurrentMusic() {
        // Unlike getPlayingMusicInfo, this reads the playlist's current item, and it gives null
        // before playlistManager exists. SlaveClient uses it for its replies.
        return playlistManager != null ? playlistManager.getCurrent() : null;
    }

    /**
     * 返回播放列表信息
     *
     * @return 播放列表
     */
    public ArrayList<MusicInfo> getPlaylist() {

        if (playlistManager != null) {
            // Null only without a playlistManager. SlaveClient then replies to command 201 with a
            // 202 that has no content.
            return playlistManager.copyPlaylist();
        }
        return null;
    }

    /**
     * 获取配对数据
     *
     * @return 获取配对数据
     */
    public QRCodeInfo getQRCodeInfo() {
        return qrCodeInfo;
    }

    /**
     * 获取客户端名称列表
     *
     * @return 客户端名称列表
     */
    public ArrayList<String> getClientNames() {
        // Returns the stored list itself, not a copy.
        return clientNames;
    }

    private void initMusicManager() {
        playlistManager = PlaylistManager.getInstance(context);
        this.musicList = playlistManager.copyPlaylist();
    }

    /**
     * 设置seekBar
     */
    public void setSeekBar(COUISeekBar seekBar) {
        // A null argument is ignored, so only destroy clears the field.
        if (seekBar != null) {
            this.seekBar = seekBar;
        }
    }

    /**
     * 初始化配对数据
     *
     * @param info 配对数据
     */
    public void setQRCodeInfo(QRCodeInfo info) {
        // Ignored once the server is running, because startTransferServer has already written the
        // bound port into the held info. A null argument is also ignored.
        if (!transferStarted) {
            if (info != null) {
                this.qrCodeInfo = info;
            }
            Logger.debug(TAG, "initQRCodeInfo QRCodeInfo =" + info);
        }
    }

    /**
     * 绑定端口
     */
    private int bindPort(Iterator<Integer> iterator) {
        // Recursive: each IOException moves on to the next port. Example: 8953 fails and 8955
        // binds, so the result is 8955. If the iterator runs out, it logs and returns -1.
        int port = -1;
        if (iterator.hasNext()) {
            try {
                port = iterator.next();
                server.startServer(port);
            } catch (IOException e) {
                port = bindPort(iterator);
            }
        } else {
            Logger.warn(TAG, "Server bind failed!!!");
        }
        return port;
    }

    /**
     * 向客户端发布设备列表
     */
    public void sendClientList() {
        Message message = new Message();
        message.setCmd(204);
        message.setContent(toJson(getDeviceNames()));
        broadcast(message);
    }

    /**
     * 发送消息
     */
    private void broadcast(Message message) {
        // SlaveClient.sendMessage drops the message for any client whose connected flag is false.
        for (SlaveClient client : clients) {
            client.sendMessage(message);
        }
    }

    /**
     * 设置状态监听器
     */
    public void setStateListener(MasterStateListener listener) {
        this.mStateListener = listener;
    }

    /**
     * 清理后台任务
     */
    public void destroy() {
        // Stops time sync, the server and the worker, then clears the listener, singleton, seekBar
        // and the started flag, so startTransferServer can run again on a new instance.
        Logger.debug(TAG, "destroy");
        if (timeSync != null) {
            timeSync.stop();
        }
        if (server != null) {
            server.stopServer();
        }
        if (sendWorker != null) {
            sendWorker.stopped = true;
            synchronized (sendWorker.lock) {
                sendWorker.lock.notifyAll();
            }
        }
        mStateListener = null;
        transferStarted = false;
        instance = null;
        seekBar = null;
        if (player != null) {
            player.releaseFocus();
        }
    }

    /**
     * 返回客户端名称列表
     *
     * @return 客户端名称列表
     */
    @Override
    public ArrayList<String> getDeviceNames() {
        // The host's own device name comes first, then each client's name in the order they
        // joined.
        ArrayList<String> strings = new ArrayList<>();
        strings.add(DebugConfig.getDeviceName());
        for (SlaveClient client : clients) {
            strings.add(client.getName());
        }
        return strings;
    }

    /**
     * Receives host events: a client joined, the client list changed after a disconnect, no
     * clients remain, or an APK arrived from a client.
     */
    public static interface MasterStateListener {
        void onClientConnected();

        void onClientListChanged();

        void onNoClientsLeft();

        void onApkDownloaded(String path);
    }


    /*-------------ServerListener-------------*/

    @Override
    public void onClientConnected(TransferListener client) {
        // At most 10 clients are kept. An extra connection gets command 218 and is not tracked. An
        // accepted one is wrapped, added, and the new device list is broadcast with 204.
        if (clients.size() >= 10) {
            Message message = new Message();
            message.setCmd(218);
            client.sendMessage(message);
            Logger.warn(TAG, "mServerListener onClientConnected over limit client =" + client);
        } else {
            SlaveClient musicClient = new SlaveClient(client, MasterController.this);
            clients.add(musicClient);
            sendClientList();
            Logger.debug(TAG, "mServerListener onClientConnected client =" + client);
            if (mStateListener != null) {
                Logger.debug(TAG, "mServerListener onClientConnected mStateListener =" + mStateListener);
                mStateListener.onClientConnected();
            }
        }
    }

    @Override
    public void onClientDisconnected(TransferListener client) {
        // Removes every client whose flag is false, not only the one passed in.
        for (SlaveClient musicClient : clients) {
            if (!musicClient.isConnected()) {
                clients.remove(musicClient);
            }
        }
        sendClientList();
        Logger.warn(TAG, "mServerListener onClientDisconnected client =" + client);
        // Emptiness is checked on the server's own client list. super.setMuted is used because the
        // override ignores requests when clients is empty, which it may be by now.
        if (server.getClients().size() == 0) {
            if (mStateListener != null) {
                mStateListener.onNoClientsLeft();
            }
            if (isPlaying()) {
                super.setMuted(false);
            }
            Logger.debug(TAG, "onReadyToPlay");
        }
        if (mStateListener != null) {
            mStateListener.onClientListChanged();
        }
    }

    /**
     * 服务端关闭回调
     *
     * @param reason 关闭原因
     */
    @Override
    public void onClosed(int reason) {
        // clearLists is inherited from the base controller.
        clearLists();
        Logger.warn(TAG, "mServerListener onClosed reason =" + reason);
    }

    @Override
    public void onFileSent(FileInfo info, SlaveClient client) {
        // Only the file just sent leaves the queue; a newer request queued while it was being sent
        // stays and goes out next.
        pendingFiles.remove(client, info);
        // Reads sendWorker once, so the lock it notifies belongs to the same worker even if
        // startTransferServer replaces the field meanwhile.
        FileSendWorker worker = sendWorker;
        if (worker != null) {
            synchronized (worker.lock) {
                worker.lock.notifyAll();
            }
        }
    }

    @Override
    public void onClientReady(ClientInfo clientInfo) {
        // Each ready client starts a sync sequence 2 s later.
        postDelayed(seekRunnable, 2000L);
        Logger.debug(TAG, "onReadyToPlay");
    }

    @Override
    public void onFileQueued(FileInfo info, SlaveClient client) {
        // Replaces any unsent entry for this client. The notify wakes the worker if it is waiting
        // on an empty queue.
        pendingFiles.put(client, info);
        FileSendWorker worker = sendWorker;
        if (worker != null) {
            synchronized (worker.lock) {
                worker.lock.notifyAll();
            }
        }
    }

    @Override
    public void onApkReceived(String path) {
        if (mStateListener != null) {
            mStateListener.onApkDownloaded(path);
        }
    }

    public void setClientNames(ArrayList<String> names) {
        this.clientNames = names;
    }


    public void playFromProgress(int progress) {
        // Any non-zero seek bar progress plays and syncs directly. Progress 0 reloads the current
        // track through updateMusicInfo.
        if (progress != 0) {
            startPlay();
        } else {
            // progress 0 with no track yet loads the playlist's current one first, because
            // updateMusicInfo ignores null.
            if (currentMusic == null) {
                currentMusic = playlistManager.getCurrent();
            }
            updateMusicInfo(currentMusic);
        }
    }
}
