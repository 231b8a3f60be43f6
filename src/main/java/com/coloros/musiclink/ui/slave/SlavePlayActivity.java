/*
 * Drives the listening side of a shared music session. onCreate parses the "qr_code_info" extra
 * into hotspot credentials, starts a Wi-Fi connection with a 20-second timeout, and starts the
 * SlaveController's transfer client once the access point reports enabled. Events from the
 * controller (SlaveListener, PlayerListener, PlaybackCallback) reach the views either as Runnables
 * posted through TaskRunner under TAG or as messages to UiHandler on the main looper. Both routes
 * share player, handler and the three dialogs. releaseResources cancels the tagged tasks and the
 * timeout, then tears down connector, player and receiver; it is reached from the exit dialog,
 * from a failed reconnect and from onDestroy.
 */
package com.coloros.musiclink.ui.slave;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.coloros.musiclink.MusicLinkApplication;
import com.coloros.musiclink.R;
import com.coloros.musiclink.WeakHandler;
import com.coloros.musiclink.connection.WifiApConnector;
import com.coloros.musiclink.mediaplayer.MusicInfo;
import com.coloros.musiclink.ui.BaseActivity;
import com.coui.appcompat.panel.b_2;
import com.coui.appcompat.seekbar.COUISeekBar;
import com.coui.appcompat.toolbar.COUIToolbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.hotspot.ApStateListener;
import app.hotspot.ConnectionRequest;
import app.hotspot.QRCodeInfo;
import app.musicplayer.SlaveController;
import app.player.MusicPlayer;
import app.devices.fragment.DeviceListFragment;
import app.permission.ClickUtils;
import app.permission.DebugConfig;
import app.permission.DialogHelper;
import app.permission.FontLoader;
import app.permission.LoadingDialogUtils;
import app.permission.Logger;
import app.permission.PressFeedback;
import app.permission.ReceiverUtilsKt;
import app.permission.StatisticsUtils;
import app.permission.TaskRunner;
import app.permission.ToastHelper;

import app.theme.ThemeColorUtils;
import app.dialog.AlertDialogBuilder;
import base.BasePanelFragment;

public class SlavePlayActivity extends BaseActivity implements View.OnClickListener,
        SlaveController.SlaveListener {
    /**
     * Also serves as the TaskRunner tag for every post here, so TaskRunner.cancel(TAG) in
     * releaseResources drops them all; confirmExit appends "onBack" to it for its quick-click key.
     */
    private final String TAG = "SlavePlayActivity";

    private static final int MSG_UPDATE_MUSIC_INFO = 1;

    private static final int MSG_UPDATE_PROGRESS = 2;

    private static final int MSG_START_TRANSFER_CLIENT = 3;

    private static final int MSG_CONNECT_TIMEOUT = 4;

    private static final int MSG_AUDIO_FOCUS_CHANGE = 5;

    private static final int MSG_DISMISS_RECEIVE_DIALOG = 6;

    /**
     * Twenty seconds, in milliseconds. A scheduled timeout is removed when the access point
     * reports enabled or when resources are released; otherwise UiHandler reports reason "0" and
     * finishes.
     */
    private static final int CONNECTING_TIMEOUT = 20000;

    /**
     * Dismisses every dialog of this activity through DialogHelper when the device user moves to
     * the background or foreground. It is registered once in onCreate and unregistered in
     * releaseResources, guarded by receiverRegistered.
     */
    private final BroadcastReceiver userSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug(TAG, "onReceive, action =" + action);
            // hostActivity is assigned in onCreate before the receiver is registered, so the null
            // check only matters if a broadcast arrives outside that window.
            if (("android.intent.action.USER_BACKGROUND".equals(action)
                    || "android.intent.action.USER_FOREGROUND".equals(action))
                    && hostActivity != null) {
                DialogHelper.dismissAll(hostActivity);
            }
        }
    };

    private SlaveController player;

    /**
     * Null when the launching intent lacks the extra; QRCodeInfo.parse then decides whether the
     * screen can continue.
     */
    private String qrCodeInfo = null;

    /**
     * Captured at focus loss as "was playing then" and read at focus gain to decide whether to
     * restart playback.
     */
    private boolean resumeOnFocus = false;

    /**
     * Null after a failed parse, in which case onCreate finishes before player, connector or
     * toolbar are set up.
     */
    private QRCodeInfo connectParams;

    private WifiApConnector connector;

    private Handler handler;

    private SlavePlaybackListener playbackListener;

    private TextView trackNameView;

    private TextView artistAlbumView;

    private ImageView playButton;

    private TextView playTimeView;

    private TextView totalTimeView;

    private COUISeekBar seekBar;

    private AlertDialog receiveTrackDialog;

    /**
     * Built once by showReconnectDialog and reused on later reconnect attempts; dismissing it
     * keeps the instance.
     */
    private AlertDialog reconnectDialog;

    /**
     * Unlike the other dialogs, this one is set to null once dismissed, so later dismiss calls do
     * nothing.
     */
    private AlertDialog connectingDialog;

    /**
     * Text of the toast shown on reconnect failure. It starts as a generic network error and
     * onClientsUpdated replaces it with a message naming the host.
     */
    private String networkErrorTip;

    /**
     * Keeps registerUserSwitchReceiver and releaseResources from registering or unregistering the
     * receiver twice.
     */
    private boolean receiverRegistered;

    private LinearLayout controlLayout;

    private ImageView bgImage;

    private ViewGroup emptyView;

    private Activity hostActivity;

    /**
     * Only one device sheet is kept; showDeviceListSheet dismisses the previous one before showing
     * another.
     */
    private b_2 deviceListSheet = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(getDefaultDisplayContext(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Nulling the saved fragment state before super.onCreate means the fragment manager
        // restores no fragments from an earlier instance of this screen.
        if (savedInstanceState != null) {
            savedInstanceState.putParcelable("android:support:fragments", null);
        }
        super.onCreate(savedInstanceState);
        this.hostActivity = this;
        setContentView(R.layout.activity_play_slave);
        Intent intent = getIntent();
        if (intent != null) {
            this.qrCodeInfo = intent.getStringExtra("qr_code_info");
        }
        initViews();
        // Created on the main looper so handleMessage touches views on the UI thread. It must
        // exist before the timeout is scheduled and before any player callback can send a message.
        handler = new UiHandler(this, Looper.getMainLooper());
        registerUserSwitchReceiver();
        connectParams = new QRCodeInfo();
        // parse returns the parsed result or null; the first instance only serves to call it.
        connectParams = connectParams.parse(qrCodeInfo);
        if (connectParams != null) {
            // Listeners and callbacks are all attached to the player before connectToWifiAp is
            // called further down.
            player = new SlaveController(this, connectParams);
            player.setListener(this);
            connectingDialog = LoadingDialogUtils.createLoadingDialog(this,
                    MusicLinkApplication.getContext().getString(R.string.wifi_connecting));
            playbackListener = new SlavePlaybackListener(this);
            player.setPlayerListener(playbackListener);
            setupPlayerCallbacks();
            connector = WifiApConnector.Companion.getInstance();
            registerConnectionListener();
            // Give up if the hotspot connection is not established in time
            handler.removeMessages(MSG_CONNECT_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECTING_TIMEOUT);
            connector.connectToWifiAp(new ConnectionRequest(connectParams.getSsid(),
                    connectParams.getPassword(), connectParams.getKeyMgmtType()));
            setupToolbar();
            // Fallback tip, used until onClientsUpdated learns the host name.
            networkErrorTip = getString(R.string.tips_network_error_reconnect);
        }else {
            // Without connection parameters only the views, handler and receiver exist; the
            // methods that use player or connector check them for null.
            finish();
        }

    }

    @Override public void initViews() {
        super.initViews();
        trackNameView = findViewById(R.id.slave_track_name);
        artistAlbumView = findViewById(R.id.slave_track_artist_album);
        // Only the artist-album line gets this system font file; the track title keeps its layout
        // style.
        artistAlbumView.setTypeface(FontLoader.loadTypeface("/system/fonts/ColorOSUI-Regular.ttf"));
        playTimeView = findViewById(R.id.play_time);
        // Both time labels start at a zero duration until the first music info arrives.
        playTimeView.setText(DebugConfig.formatTime(0L));
        totalTimeView = findViewById(R.id.all_time);
        totalTimeView.setText(DebugConfig.formatTime(0L));
        playButton = findViewById(R.id.icon_play);
        playButton.setOnClickListener(this);
        // The feedback listener returns false, so the click still reaches onClick and
        // togglePlayPause.
        attachTouchFeedback(playButton);
        seekBar = findViewById(R.id.seek_bar);
        // Progress is kept in thousandths of the track duration; updateProgress maps milliseconds
        // onto 0..1000.
        seekBar.setMax(1000);
        // The slave cannot seek; swallow all touches on the seek bar
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                return true;
            }
        });
        controlLayout = findViewById(R.id.slave_music_control);
        bgImage = findViewById(R.id.iv_slave_bg);
        emptyView = findViewById(R.id.play_list_empty);
    }

    /**
     * Presses the feedback effect on ACTION_DOWN and releases it on ACTION_UP or ACTION_CANCEL.
     * Returning false lets the view handle the event as usual, so clicks still fire.
     */
    private void attachTouchFeedback(View view) {
        PressFeedback feedback = new PressFeedback(view, 0);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        feedback.setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        feedback.setPressed(false);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Play-state changes are posted through TaskRunner under TAG, so releaseResources can cancel
     * pending ones. The icon and description match startPlayer and pausePlayer: while playing the
     * button shows ic_play_bg and reads "pause".
     */
    private void setupPlayerCallbacks() {
        player.setPlayerCallback(new SlaveController.PlayerListener() {
            @Override
            public void onPlayingChanged(boolean playing) {
                TaskRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        if (playButton != null) {
                            setPlayState(playing);
                            if (playing) {
                                playButton.setImageResource(R.drawable.ic_play_bg);
                                playButton.setContentDescription(MusicLinkApplication.getContext()
                                        .getResources().getString(R.string.pause));
                            } else {
                                playButton.setImageResource(R.drawable.ic_pause_bg);
                                playButton.setContentDescription(MusicLinkApplication.getContext()
                                        .getResources().getString(R.string.play));
                            }
                        }
                    }
                }, TAG);
            }

            @Override
            public void onPlayerStateSynced() {
                // Once the player state has been synced, the "receiving track" dialog has no
                // further use.
                dismissReceiveDialog();
            }
        });
    }

    /**
     * Holds the activity only through a WeakReference, so a player that outlives the screen does
     * not keep it in memory. Each callback returns early once the activity is gone, and it only
     * sends messages to the handler.
     */
    private static class SlavePlaybackListener implements MusicPlayer.PlaybackCallback {

        private WeakReference<SlavePlayActivity> activityRef;

        public SlavePlaybackListener(SlavePlayActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override public void onStart(MusicPlayer.AudioInfo audioInfo) {
            SlavePlayActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.handler != null) {
                activity.handler.sendEmptyMessage(MSG_UPDATE_MUSIC_INFO);
                // Playback starting also closes the receive-track dialog.
                activity.handler.sendEmptyMessage(MSG_DISMISS_RECEIVE_DIALOG);
            }
        }

        @Override public void onWrite(MusicPlayer.AudioInfo audioInfo, long timeInUs) {
            SlavePlayActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Only one progress message is pending at a time, and onMusicInfoUpdated clears it on
            // a track change. The position is converted from microseconds to milliseconds and
            // delivered 500 ms later. For example, 12,345,678 µs becomes 12,345 ms, so the label
            // updates about twice a second and lags by up to half a second.
            if (activity.handler != null && !activity.handler.hasMessages(MSG_UPDATE_PROGRESS)) {
                Message msg = activity.handler.obtainMessage(MSG_UPDATE_PROGRESS, timeInUs / 1000);
                activity.handler.sendMessageDelayed(msg, 500);
            }
        }

        @Override public void onPause(MusicPlayer.AudioInfo audioInfo) {
            SlavePlayActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.handler != null) {
                activity.handler.sendEmptyMessage(MSG_DISMISS_RECEIVE_DIALOG);
            }
        }

        @Override public void onComplete(MusicPlayer.AudioInfo audioInfo) {
            SlavePlayActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (activity.handler != null && audioInfo != null) {
                Message msg = activity.handler
                        .obtainMessage(MSG_UPDATE_PROGRESS, audioInfo.getDuration());
                activity.handler.sendMessageDelayed(msg, 500);
                activity.handler.sendEmptyMessage(MSG_DISMISS_RECEIVE_DIALOG);
            }
        }

        @Override public void onAudioFocusChange(int focusChange) {
            Logger.info("SlavePlayMusicListener", "onAudioFocusChange focusChange =" + focusChange);
            SlavePlayActivity activity = activityRef.get();
            if (activity != null && activity.handler != null) {
                Message msg = Message.obtain();
                msg.what = MSG_AUDIO_FOCUS_CHANGE;
                msg.arg1 = focusChange;
                // Any queued focus change is dropped, so only the newest one is handled.
                activity.handler.removeMessages(MSG_AUDIO_FOCUS_CHANGE);
                activity.handler.sendMessage(msg);
            }
        }
    }

    /**
     * Dispatches the MSG_* codes on the main looper; each case receives the activity instance.
     */
    private static class UiHandler extends WeakHandler<SlavePlayActivity> {
        public UiHandler(SlavePlayActivity activity, Looper looper) {
            super(activity, looper);
        }

        @Override public void handleMessage(Message msg, SlavePlayActivity activity) {
            Logger.debug("UIHandler", "handleMessage: " + msg.what);
            Object obj = msg.obj;
            switch (msg.what) {
                case MSG_UPDATE_MUSIC_INFO:
                    // onMusicInfoUpdated sends a Boolean. onStart sends no object, which counts as
                    // true and asks for a full refresh, including duration, time and bar reset.
                    boolean updateAll = !(obj instanceof Boolean) || (Boolean) obj;
                    activity.updateMusicInfoDisplay(updateAll);
                    break;
                case MSG_UPDATE_PROGRESS:
                    // A progress message that arrives after playback paused is ignored, so the bar
                    // does not jump after a pause.
                    if (activity.isPlayerPlaying()) {
                        if (obj instanceof Long) {
                            activity.updateProgress((Long) obj);
                        }
                    }
                    break;
                case MSG_START_TRANSFER_CLIENT:
                    if (activity.player != null) {
                        activity.player.startTransferClient();
                    }
                    break;
                case MSG_CONNECT_TIMEOUT:
                    // Reason "0" marks a connection timeout; onReconnectFailed uses "1" and
                    // onOverLimit uses "2".
                    activity.reportConnectFail("0");
                    activity.dismissConnectingDialog();
                    activity.dismissReceiveDialog();
                    ToastHelper.getInstance(activity).showToast(R.string.wlan_connect_fail);
                    // Finishing leads to onDestroy, which releases the connector and player.
                    activity.finish();
                    break;
                case MSG_AUDIO_FOCUS_CHANGE:
                    activity.handleAudioFocusChange(msg.arg1);
                    break;
                case MSG_DISMISS_RECEIVE_DIALOG:
                    activity.dismissReceiveDialog();
                    break;
                default:
                    break;
            }

        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_actionbar_slave_more, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // releaseResources may already have run from confirmExit or onReconnectFailed; here it
        // runs again during destruction.
        releaseResources();
        dismissAllDialogs();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.device_list) {
            if (player != null) {
                // The sheet lists the device names the player currently holds.
                showDeviceListSheet(DeviceListFragment.newInstance(player.getDeviceNames()));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key means the screen closes only through the exit dialog in
        // confirmExit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shared by the back key and the toolbar navigation button. ClickUtils drops rapid repeated
     * calls keyed by TAG plus "onBack". The dialog's confirm action releases resources and
     * finishes.
     */
    public void confirmExit() {
        String methodTag = TAG + "onBack";
        if (ClickUtils.INSTANCE.isQuickClickDefault(methodTag)) {
            return;
        }
        DialogHelper.showExitDialog(this, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                releaseResources();
                finish();
            }
        });
    }

    public void releaseResources() {
        // Drops every task posted under TAG, so queued UI updates do not run after teardown, and
        // the connection timeout, so it reports no failure after the user left.
        TaskRunner.cancel(TAG);
        handler.removeMessages(MSG_CONNECT_TIMEOUT);
        // Each teardown step checks its own object, so this also works after onCreate finished
        // early with no connector or player.
        if (connector != null) {
            connector.destroy();
        }
        if (player != null) {
            // Listeners are cleared before destroy, so no further player events reach this
            // activity or its handler.
            player.setPlayerListener(null);
            player.setPlayerCallback(null);
            player.destroy();
        }
        if (receiverRegistered) {
            unregisterReceiver(userSwitchReceiver);
            receiverRegistered = false;
        }
        // Only toasts from ToastHelper are cancelled; onReconnectFailed shows its own toast
        // outside it for that reason.
        ToastHelper.getInstance(mContext).cancel();
        // DebugConfig.clear runs on AsyncTask's background executor instead of the calling thread.
        AsyncTask.execute(new Runnable() {
            @Override public void run() {
                DebugConfig.clear();
            }
        });
    }

    @Override
    public void onApkReceived(String appName) {
        // Shown directly, without TaskRunner or the handler.
        DialogHelper.showApkReceivedDialog(this, appName);
    }

    /**
     * When the client list changes, the toolbar title and the reconnect-failure tip both take the
     * host name, which is the first device name with its last ";" suffix removed.
     */
    @Override
    public void onClientsUpdated() {
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                String hostName = getHostNameFromPlaylist();
                if (hostName != null) {
                    mToolBar.setTitle(getString(R.string.text_somebodys_party, hostName));
                    if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault())
                            == View.LAYOUT_DIRECTION_RTL) {
                        // Wrap in right-to-left embedding marks
                        networkErrorTip =
                                "\u202B" + getString(R.string.tips_someone_s_party_end, hostName)
                                        + "\u202C";
                    } else {
                        networkErrorTip =
                                getString(R.string.tips_someone_s_party_end, hostName);
                    }
                }
            }
        }, TAG);
    }

    /**
     * Returns the first device name, cut at its last ";" when that separator is not at the start.
     * For example, "Living Room;42" gives "Living Room", ";42" stays ";42" and a name with no ";"
     * is returned whole. Returns null with no player or an empty list.
     */
    private String getHostNameFromPlaylist() {
        if (player != null) {
            ArrayList<String> list = player.getDeviceNames();
            if (list != null && list.size() > 0) {
                String name = list.get(0);
                int index = name.lastIndexOf(";");
                if (index > 0 && index + 1 <= name.length()) {
                    name = name.substring(0, index);
                }
                return name;
            }
        }
        return null;
    }


    @Override
    public void onSendingMusic() {
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                showReceiveTrackDialog();
                showSlaveControls();
            }
        }, TAG);
    }

    @Override
    public void onSyncComplete() {
        // Dialogs are dismissed at once on the calling thread; only revealing the controls is
        // posted.
        Logger.info(TAG, "onReadyToPlay");
        dismissAllDialogs();
        TaskRunner.post(new Runnable() {
            @Override public void run() {
                showSlaveControls();
            }
        }, TAG);
    }

    /**
     * Reveals the playback controls and hides the empty view, but only when a current track
     * exists. It never hides anything; onReset handles the reverse.
     */
    private void showSlaveControls() {
        if (player == null) {
            return;
        }
        MusicInfo info = player.getCurrentMusic();
        Logger.debug(TAG, "setSlaveControlState: " + info);
        if (info != null) {
            controlLayout.setVisibility(View.VISIBLE);
            bgImage.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            trackNameView.setVisibility(View.VISIBLE);
            artistAlbumView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setNavigationBarColor() {
        getWindow().setNavigationBarColor(ThemeColorUtils.getAttrColor(this, R.attr.couiColorBackground));
    }

    /**
     * Reports reason "2" and shows a toast, but leaves the screen open.
     */
    @Override public void onOverLimit() {
        reportConnectFail("2");
        dismissAllDialogs();
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.getInstance(mContext).showToast(R.string.connect_device_limit);
            }
        }, TAG);
    }

    @Override
    public void onReconnecting(int remaining) {
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                showReconnectDialog();
            }
        }, TAG);
    }

    /**
     * Reports reason "1" with elapsed seconds, releases everything and finishes after telling the
     * user.
     */
    @Override
    public void onReconnectFailed() {
        reportConnectFail("1");
        dismissAllDialogs();
        releaseResources();
        // The message is shown after that release, on the application context and outside
        // ToastHelper, whose toast onDestroy cancels again: it outlives the screen.
        Toast.makeText(getApplicationContext(), networkErrorTip, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onConnected() {
        // Connecting and reconnecting have both ended, so both of their dialogs close.
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                dismissConnectingDialog();
                dismissReconnectDialog();
            }
        }, TAG);
    }

    @Override public void onMusicInfoUpdated(boolean updateAll) {
        if (handler != null) {
            // A pending progress message carries a position from the previous track, so it is
            // dropped before the display is refreshed.
            handler.removeMessages(MSG_UPDATE_PROGRESS);
            Message msg = Message.obtain();
            msg.what = MSG_UPDATE_MUSIC_INFO;
            msg.obj = updateAll;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onReset() {
        // Hides the controls and shows the empty view when the player no longer holds a current
        // track.
        if (player == null) {
            return;
        }
        MusicInfo info = player.getCurrentMusic();
        Logger.debug(TAG, "setSlaveControlState: " + info);
        if (info == null) {
            TaskRunner.post(new Runnable() {
                @Override
                public void run() {
                    controlLayout.setVisibility(View.GONE);
                    bgImage.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    trackNameView.setVisibility(View.GONE);
                    artistAlbumView.setVisibility(View.GONE);
                }
            }, TAG);
        }
    }

    @Override public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.icon_play) {
            togglePlayPause();
        }
    }

    /**
     * Runs only after connection parameters were parsed. The navigation arrow goes through
     * confirmExit just like the back key.
     */
    private void setupToolbar() {
        mToolBar = findViewById(R.id.play_slave_toolbar);
        mToolBar.setTitle(R.string.app_name);
        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                confirmExit();
            }
        });
    }

    private void setPlayState(boolean isPlaying) {
        Logger.debug(TAG, "setPlayState =" + isPlaying);
        if (isPlaying) {
            playTimeView.setTextColor(getColor(R.color.os13_common_red));
        } else {
            playTimeView.setTextColor(getColor(R.color.C31));
        }
    }

    /**
     * Maps a millisecond position onto the 0..1000 bar. With a duration of 200,000 ms, a position
     * of 50,000 gives 1000 * 50,000 / 200,000 = 250. Any position at or past the duration copies
     * the total label and sets 1000. A zero duration therefore takes that branch for any
     * non-negative position, before the division.
     */
    private void updateProgress(long currentMs) {
        if (player == null) {
            return;
        }
        MusicInfo info = player.getCurrentMusic();
        if (info != null) {
            long total = info.getDuration();
            if (currentMs >= total) {
                playTimeView.setText(totalTimeView.getText());
                seekBar.setProgress(1000);
                return;
            }
            playTimeView.setText(DebugConfig.formatTime(currentMs));
            int value = (int) ((1000L * currentMs) / total);
            seekBar.setProgress(value);
        }
    }

    /**
     * Builds the reconnect dialog on first use. Its cancel button dismisses every dialog, pauses,
     * clears and destroys the player, and finishes. Later calls only re-show the same instance.
     */
    private void showReconnectDialog() {
        if (reconnectDialog == null) {
            reconnectDialog =
                    new AlertDialogBuilder(mContext, R.style.COUIAlertDialog_Rotating_Cancelable)
                            .setCancelable(false).setTitle(R.string.tips_on_reconnecting)
                            .setPositiveButton(getString(android.R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dismissAllDialogs();
                                            if (player != null) {
                                                player.pause();
                                                player.clearLists();
                                                player.destroy();
                                            }
                                            finish();
                                        }
                                    }).show();
        }
        DialogHelper.adjustDialog(reconnectDialog);
        if (!reconnectDialog.isShowing()) {
            reconnectDialog.show();
        }
        // An AlertDialog's buttons exist only after it is shown, so the red color is applied after
        // show.
        TextView positive = reconnectDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (positive != null) {
            positive.setTextColor(getColor(R.color.os13_common_red));
        }
    }

    /**
     * Same lazy build-and-reuse pattern as showReconnectDialog, with an identical cancel action
     * that stops the player and leaves the screen.
     */
    private void showReceiveTrackDialog() {
        if (receiveTrackDialog == null) {
            receiveTrackDialog =
                    new AlertDialogBuilder(mContext, R.style.COUIAlertDialog_Rotating_Cancelable)
                            .setCancelable(false).setTitle(R.string.receive_track_tips)
                            .setPositiveButton(getString(android.R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dismissAllDialogs();
                                            if (player != null) {
                                                player.pause();
                                                player.clearLists();
                                                player.destroy();
                                            }
                                            finish();
                                        }
                                    }).show();
        }
        DialogHelper.adjustDialog(receiveTrackDialog);
        if (!receiveTrackDialog.isShowing()) {
            receiveTrackDialog.show();
        }
    }

    private void dismissReceiveDialog() {
        if (receiveTrackDialog != null) {
            receiveTrackDialog.dismiss();
        }
    }

    /**
     * Each dismiss checks its own dialog, so this can be called at any stage, even before some
     * dialogs exist.
     */
    private void dismissAllDialogs() {
        dismissReconnectDialog();
        dismissConnectingDialog();
        dismissReceiveDialog();
    }

    private void dismissReconnectDialog() {
        if (reconnectDialog != null) {
            reconnectDialog.dismiss();
        }
    }

    private void dismissConnectingDialog() {
        if (connectingDialog != null) {
            connectingDialog.dismiss();
            connectingDialog = null;
        }
    }

    /**
     * Records a "connect_fail" statistics event with the reason code and, when parameters were
     * parsed, their token. Only reason "1" (reconnect failure) adds the elapsed seconds.
     */
    private void reportConnectFail(String reason) {
        HashMap<String, String> params = new HashMap<>();
        if (connectParams != null) {
            params.put("token", connectParams.getToken());
        }
        params.put("reason", reason);
        if ("1".equals(reason)) {
            params.put("duration", StatisticsUtils.getElapsedSeconds());
        }
        StatisticsUtils.recordEventWithParams(mContext, "connect_fail", params);
    }

    /**
     * Replaces any open device sheet with a new one holding the given fragment.
     */
    private void showDeviceListSheet(BasePanelFragment item) {
        if (deviceListSheet != null) {
            deviceListSheet.dismiss();
        }
        deviceListSheet = new b_2();
        deviceListSheet.r(true);
        deviceListSheet.s(item);
        deviceListSheet.show(getSupportFragmentManager(), "salve bottom sheet");
    }

    /**
     * At any focus loss, resumeOnFocus records whether playback was running and pauses it if so.
     * At AUDIOFOCUS_GAIN, playback restarts only if it is stopped and resumeOnFocus is set. For
     * example: playing, then LOSS_TRANSIENT pauses and stores true; GAIN then restarts. If the
     * user had paused before the loss, false is stored and GAIN leaves it paused. Any other focus
     * code changes nothing.
     */
    private void handleAudioFocusChange(int focusChange) {
        Logger.info(TAG, "audioFocusChange focusChange =" + focusChange);
        boolean shouldResume = false;
        boolean isLoss = focusChange == AudioManager.AUDIOFOCUS_LOSS;
        boolean isLossTransient = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
        boolean isLossTransientCanDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
        boolean isGain = focusChange == AudioManager.AUDIOFOCUS_GAIN;
        boolean focusLost = isLossTransientCanDuck || isLossTransient || isLoss;
        if (isGain && !isPlayerPlaying() && this.resumeOnFocus) {
            shouldResume = true;
        }
        if (focusLost) {
            // Remember whether playback should resume once focus is regained
            this.resumeOnFocus = isPlayerPlaying();
            if (this.resumeOnFocus) {
                pausePlayer();
            }
        }else if (shouldResume){
            startPlayer();
        }
    }

    /**
     * Besides pausing, this mutes the player; startPlayer unmutes it. The button is updated here
     * directly, not only through onPlayingChanged.
     */
    private void pausePlayer() {
        if (player == null) {
            return;
        }
        Logger.debug(TAG, "pausePlayer()");
        if (playButton != null) {
            playButton.setImageResource(R.drawable.ic_pause_bg);
            playButton.setContentDescription(MusicLinkApplication.getContext().getResources()
                    .getString(R.string.play));
        }
        setPlayState(false);
        player.pause();
        player.setMuted(true);
    }

    private void togglePlayPause() {
        if (isPlayerPlaying()) {
            Logger.debug(TAG, "playOrPause() = pause");
            pausePlayer();
        } else {
            Logger.debug(TAG, "playOrPause() = play");
            startPlayer();
        }
    }

    private void startPlayer() {
        // Nothing starts until the controller reports it can play, for example before any track
        // has arrived.
        if (player == null || !player.canPlay()) {
            return;
        }
        if (playButton != null) {
            playButton.setImageResource(R.drawable.ic_play_bg);
            playButton.setContentDescription(MusicLinkApplication.getContext().getResources()
                    .getString(R.string.pause));
        }
        setPlayState(true);
        player.setMuted(false);
        player.startPlay();
    }

    private boolean isPlayerPlaying() {
        return player != null && player.isPlaying();
    }

    private void registerConnectionListener() {
        // Reaching the access point cancels the timeout and starts the transfer client through the
        // handler on the main thread. Nothing happens when the access point is disabled.
        connector.addListener(new ApStateListener() {
            @Override
            public void onApEnabled(String ssid) {
                if (handler != null) {
                    handler.removeMessages(MSG_CONNECT_TIMEOUT);
                    handler.sendEmptyMessage(MSG_START_TRANSFER_CLIENT);
                }
            }

            @Override public void onApDisabled() {

            }
        });
    }

    /**
     * Registers userSwitchReceiver once for the user background and foreground broadcasts and sets
     * the guard that releaseResources checks.
     */
    private void registerUserSwitchReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.USER_BACKGROUND");
            filter.addAction("android.intent.action.USER_FOREGROUND");
            ReceiverUtilsKt.registerReceiverCompat(mContext, userSwitchReceiver, filter, true);
            receiverRegistered = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On each resume, the local device name is sent to the host when it is non-empty and a
        // player exists.
        String deviceName = DebugConfig.getDeviceName();
        if (player != null && !TextUtils.isEmpty(deviceName)) {
            player.sendDeviceName(deviceName);
        }
    }

    /**
     * Shows the current track's title and its artist and album joined by "-". When updateAll is
     * false, only the text changes; when true, the duration label is set and the time and bar are
     * reset to zero.
     */
    private void updateMusicInfoDisplay(boolean updateAll) {
        if (player == null) {
            return;
        }
        MusicInfo info = player.getCurrentMusic();
        Logger.debug(TAG, "updateMusicInfoDisplay currentInfo =" + info);
        if (info != null) {
            showSlaveControls();
            trackNameView.setText(info.getTitle());
            String artistAlbum = info.getArtist() + "-" + info.getAlbum();
            artistAlbumView.setText(artistAlbum);
            if (updateAll) {
                totalTimeView.setText(DebugConfig.formatTime(info.getDuration()));
                playTimeView.setText(DebugConfig.formatTime(0L));
                seekBar.setProgress(0);
            }
        }
    }

}
