/*
 * Serves one slave connection on the host. It registers itself as the connection's callback,
 * answers each numbered request from the slave with a reply built from MasterController state, and
 * forwards file, readiness and APK events to its ClientCallback, which the constructor sets to the
 * controller. sendMessage and sendFile drop output while the connected flag is false. Music-file
 * requests are not sent directly. They are queued through onFileQueued, sent later when the
 * controller's worker calls sendFile, and their completion comes back through onFileSent.
 */
package app.musicplayer;

import android.text.TextUtils;

import com.coloros.musiclink.controller.ClientInfo;
import com.coloros.musiclink.mediaplayer.MusicInfo;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;

import app.net.FileInfo;
import app.net.Message;
import app.net.TransferListener;
import app.permission.DebugConfig;
import app.permission.Logger;

public class SlaveClient implements TransferListener.Callback {
    private final String TAG = "MasterMusicClient";
    private TransferListener connection;
    private MasterController controller;
    /**
     * Null until the slave sends command 216. Command 205 reads its transfer version, and command
     * 217 passes it on.
     */
    private ClientInfo clientInfo;
    private ClientCallback listener;
    /**
     * Starts true. onDisconnected clears it and onConnected sets it again. While false, sends are
     * logged and dropped.
     */
    private boolean connected = true;

    public SlaveClient(TransferListener connection, MasterController controller) {
        this.connection = connection;
        this.controller = controller;
        // After this call, the connection delivers messages and state changes to this object.
        connection.setCallback(this);
        setListener(controller);
    }

    /**
     * Command 220 can rename the connection, so this name can change.
     */
    public String getName() {
        return connection.getName();
    }

    private void handleSlaveMessage(Message message) {
        Logger.debug(TAG, "handleSlaveMessage message =" + message);
        if (controller == null) {
            return;
        }
        switch (message.getCmd()) {
            // Replies 215 with the playlist's current track, serialized by the controller.
            case 214:
                Logger.info(TAG, "handleSlaveMessage SLAVE_REQUEST_SYNC_CURRENT_MUSIC_INFO");
                Message musicMessage = new Message();
                musicMessage.setCmd(215);
                musicMessage.setContent(controller.toJson(controller.getCurrentMusic()));
                sendMessage(musicMessage);
                break;
            case 210:
                Logger.info(TAG, "handleSlaveMessage SLAVE_REQUEST_SYNC_PLAYER_STATE");
                Message stateMessage = new Message();
                stateMessage.setCmd(211);
                // The content is the text "true" or "false".
                stateMessage.setContent(String.valueOf(controller.isPlaying()));
                sendMessage(stateMessage);
                break;
            case 212:
                Logger.info(TAG, "handleSlaveMessage SLAVE_REQUEST_SYNC_PLAYER_POSITION");
                Message positionMessage = new Message();
                positionMessage.setCmd(213);
                // Reply format is "startTime&startPosition&latency", with start 500 ms
                // ahead. Example: getPosition() 12,000,000 gives startPosition 12,500,000.
                long startTime = System.currentTimeMillis() + 500L;
                long startPosition = controller.getPosition() + 500000L;
                StringBuilder builder = new StringBuilder();
                builder.append(startTime).append("&").append(startPosition).append("&").append(controller.getLatency());
                positionMessage.setContent(builder.toString());
                sendMessage(positionMessage);
                if (DebugConfig.enabled) {
                    DebugConfig.debugLog("master response sync position positionMsg =" + positionMessage);
                    // Debug only: after 500 ms it logs how far the real value drifted from the
                    // predicted startPosition.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            long realPosition = controller.getPosition();
                            DebugConfig.debugLog("master response sync position real position =" + realPosition + ",offset =" + (realPosition - startPosition));
                        }
                    };
                    controller.postDelayed(runnable, 500L);
                }
                break;
            // A null or empty playlist still gets a 202 reply, just without content.
            case 201:
                Logger.info(TAG, "handleSlaveMessage SLAVE_REQUEST_SYNC_PLAYLIST");
                Message playlistMessage = new Message();
                playlistMessage.setCmd(202);
                ArrayList<MusicInfo> musicList = controller.getPlaylist();
                if (musicList != null && !musicList.isEmpty()) {
                    playlistMessage.setContent(controller.toJson(musicList));
                }
                sendMessage(playlistMessage);
                break;
            case 203:
                Logger.info(TAG, "handleSlaveMessage SLAVE_REQUEST_SYNC_CLIENT");
                Message clientMessage = new Message();
                // Same content as the controller's sendClientList, but sent only to this slave.
                clientMessage.setCmd(204);
                ArrayList<String> strings = controller.getDeviceNames();
                clientMessage.setContent(controller.toJson(strings));
                sendMessage(clientMessage);
                break;
            case 205:
                MusicInfo current = controller.getCurrentMusic();
                Logger.debug(TAG, "handleSlaveMessage SLAVE_REQUEST_SYNC_MUSIC_FILE music =" + current);
                if (current != null) {
                    FileInfo fileInfo = new FileInfo();
                    String path = current.getPath();
                    File file = new File(path);
                    fileInfo.setFile(file);
                    fileInfo.setMediaId(current.getMediaId());
                    // A missing "legacy" extra counts as "1". Any value other than "0" means
                    // legacy storage, which selects the target path.
                    String legacy = (String) (message.getExtras().get("legacy"));
                    if (legacy == null) {
                        legacy = "1";
                    }
                    boolean isExternalStorageLegacy = !"0".equals(legacy);
                    Logger.debug(TAG, " isExternalStorageLegacy " + isExternalStorageLegacy);
                    String targetPath = DebugConfig.getTargetPath(file.getName(), isExternalStorageLegacy);
                    // Only clients reporting a transfer version below 1010 get the extra
                    // resolvePath step. If 216 never arrived, clientInfo is null and the step is
                    // skipped.
                    if (clientInfo != null && clientInfo.getTransferVersion() < 1010) {
                        targetPath = DebugConfig.resolvePath(targetPath, true, isExternalStorageLegacy);
                    }
                    fileInfo.setTargetPath(targetPath);
                    // The file is queued, not sent. The controller's worker later calls sendFile.
                    if (listener != null) {
                        listener.onFileQueued(fileInfo, this);
                    } else {
                        Logger.debug(TAG, "handleSlaveMessage SLAVE_REQUEST_SYNC_MUSIC_FILE listener is null");
                    }
                }
                break;
            case 216:
                Logger.info(TAG, "handleSlaveMessage SLAVE_SEND_CLIENT_INFO");
                String content = message.getContent();
                try {
                    if (!TextUtils.isEmpty(content)) {
                        // A parse failure is logged and keeps any clientInfo from an earlier 216.
                        clientInfo = controller.gson.fromJson(content, new TypeToken<ClientInfo>() {
                        }.getType());
                    }
                } catch (Exception e) {
                    Logger.debug(TAG, "handleSlaveMessage SLAVE_SEND_CLIENT_INFO error =" + e);
                }
                break;
            case 217:
                Logger.info(TAG, "handleSlaveMessage SLAVE_READY_TO_PLAY");
                if (listener != null) {
                    // The controller responds by scheduling a position sync 2 s later.
                    listener.onClientReady(clientInfo);
                }
                break;
            case 220:
                String name = message.getContent();
                Logger.info(TAG, "handleSlaveMessage SLAVE_REQUEST_SYNC_UPDATE_NAME,name =" + name);
                // An empty name is ignored. A valid rename is broadcast to every client.
                if (!TextUtils.isEmpty(name) && connection != null) {
                    connection.setName(name);
                    controller.sendClientList();
                }
                break;
            default:
                break;
        }
    }

    public interface ClientCallback {
        void onFileSent(FileInfo info, SlaveClient client);

        void onClientReady(ClientInfo clientInfo);

        void onFileQueued(FileInfo info, SlaveClient client);

        void onApkReceived(String path);
    }

    /**
     * The controller uses this to prune disconnected clients in onClientDisconnected.
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * 发送文件
     */
    public void sendFile(FileInfo info) {
        if (connected) {
            connection.sendFile(info);
            Logger.debug(TAG, "sendFile info =" + info + ",client =" + connection.getName());
        } else {
            Logger.warn(TAG, "sendFile but not connected!! info =" + info + ",client =" + connection.getName());
        }
    }

    @Override
    public void onConnected() {
        connected = true;
        Logger.info(TAG, "onConnected ");
    }

    @Override
    public void onDisconnected(int disconnectionCause) {
        // Only the flag changes here. The controller removes this client when its own disconnect
        // callback runs.
        connected = false;
        Logger.info(TAG, "onDisconnected ");
    }

    @Override
    public void onFileReceived(FileInfo info) {
        Logger.debug(TAG, "onReceive FileInfo =" + info);
        if (info != null) {
            String path = info.getTargetPath();
            // Only target paths ending in ".apk" are forwarded. Other received files are only
            // logged.
            if (!TextUtils.isEmpty(path) && path.endsWith(".apk")) {
                Logger.debug(TAG, "onReceive apk file");
                if (listener != null) {
                    listener.onApkReceived(path);
                }
            }
        }
    }


    @Override
    public void onMessageSent(Message message) {
    }

    /**
     * 文件发送结束回调
     */
    @Override
    public void onFileSent(FileInfo info) {
        if (listener != null) {
            // The controller removes this file's queue entry and wakes its worker.
            listener.onFileSent(info, this);
        }
    }

    /**
     * 发送消息
     */
    public void sendMessage(Message message) {
        if (connected) {
            // broadcast passes one Message object to every client, so each call overwrites the
            // send time just before its own send.
            message.setSendTime(System.currentTimeMillis());
            connection.sendMessage(message);
            Logger.debug(TAG, "Master sendMessage message =" + message);
        } else {
            Logger.warn(TAG, "Master sendMessage but not connected!!! message =" + message);
        }
    }

    public void setListener(ClientCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onMessage(Message message) {
        handleSlaveMessage(message);
    }
}
