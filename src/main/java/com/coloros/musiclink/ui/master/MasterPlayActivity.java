/*
 * Runs the host side of a shared playback session: it shows the playlist with play/pause,
 * previous/next and a seek bar, forwards playback actions to a MasterController, and receives
 * client and playback events back through the listener methods. Position reports arrive in
 * onWrite, are throttled to at most one queued handler message, and are drawn by
 * updateProgressTime on the main looper; track completion takes the same handler path into
 * playNext. Each onResume takes the controller's playlist, refreshes the views, then checks the
 * list against the media store on a background thread and removes entries that
 * PlaylistManager.isFileValid rejects or whose ids the store no longer returns. Across a recreate
 * the controller is parked on the application in onSaveInstanceState and picked up again in
 * onCreate, and releaseResources skips the teardown in that case.
 */
package com.coloros.musiclink.ui.master;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore.Audio.Media;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.coloros.musiclink.MusicLinkApplication;
import com.coloros.musiclink.R;
import com.coloros.musiclink.WeakHandler;
import com.coloros.musiclink.mediaplayer.MusicInfo;
import com.coloros.musiclink.ui.BaseActivity;
import com.coui.appcompat.list.COUIListView;
import com.coui.appcompat.panel.b_2;
import com.coui.appcompat.seekbar.COUISeekBar;
import com.coui.appcompat.toolbar.COUIToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.devices.fragment.DeviceListFragment;
import app.hotspot.WifiApManager;
import app.music.MusicQuery;
import app.musicplayer.MasterController;
import app.permission.ActivityCleaner;
import app.permission.ClickUtils;
import app.permission.DebugConfig;
import app.permission.DialogHelper;
import app.permission.DimenUtils;
import app.permission.FontLoader;
import app.permission.Logger;
import app.permission.PressFeedback;
import app.permission.ReceiverUtilsKt;
import app.permission.TaskRunner;
import app.permission.ToastHelper;
import app.player.MusicPlayer;
import app.player.PlaylistManager;
import base.BasePanelFragment;
import app.theme.ThemeColorUtils;
import tips.TipBuilder;

/**
 * Serves as the controller's state listener and the player's playback callback, so controller and
 * player events land in the methods below; clicks on the three control icons arrive through
 * onClick.
 */
public class MasterPlayActivity extends BaseActivity implements View.OnClickListener,
        MasterController.MasterStateListener, MusicPlayer.PlaybackCallback {

    public final String TAG = "MasterPlayActivity";
    public COUIListView listView;
    public RelativeLayout emptyView;
    public TextView playTimeView;
    public TextView allTimeView;
    public ImageView playIcon, prevIcon, nextIcon;
    public COUISeekBar seekBar;
    /**
     * Set by seek bar callback c and cleared by callback a; while it is true, onWrite queues no
     * progress messages and callback b skips onSeekProgress. Volatile, so a value written here is
     * seen at once by whichever thread calls onWrite.
     */
    public volatile boolean isSeeking;
    /**
     * The list the adapter, the add-tip listener and the background check all read through
     * getMusicList; null or empty makes refreshUi show the empty view and disable the controls.
     */
    public ArrayList<MusicInfo> musicList;
    public PlaylistAdapter adapter;
    /**
     * Message codes for PlayHandler: code 1 carries a Long position for updateProgressTime, code 2
     * carries a Boolean passed to playNext as isLoadPre.
     */
    private static final int MSG_UPDATE_PROGRESS = 1;
    private static final int MSG_CHECK_PLAY_STATE = 2;
    /**
     * Built in onCreate on the main looper only after initViews has already wired the seek bar
     * listener, which is why several callers check it for null.
     */
    public Handler handler;
    public Activity activeActivity;
    public boolean receiverRegistered;

    /**
     * Row text colours read in setupListView: the current track uses playingColor on both lines,
     * other rows use normalColor for the title and secondaryColor for artist and album.
     */
    public int playingColor, normalColor, secondaryColor;
    public MasterController mPlayer;
    /**
     * Read from the saved state's "recreate" key in onCreate; true means the controller is taken
     * from the application instead of from MasterController.getInstance.
     */
    public boolean mIsReCreate = false;
    public LinearLayout mControlLayout;
    public boolean mIsSaveInstance = false;
    public MusicLinkApplication app;

    public boolean mIsNeedResumePlay = false;

    public View mAddView;
    public View.OnLayoutChangeListener mLayoutChange;
    /**
     * Becomes true once refreshUi has shown a non-empty list or the add-music tip has been shown;
     * after that the add view's layout listener never shows the tip again for this instance.
     */
    public boolean mIsLoadList = false;
    /**
     * At most one sheet is kept; showBottomSheet dismisses the previous one, and
     * dismissBottomSheet nulls the field so a repeated release does nothing here.
     */
    public b_2 mSheetDialog = null;

    @Override
    public void attachBaseContext(Context newBase) {
        // The context returned by getDefaultDisplayContext becomes the activity's base context, so
        // later resource and string lookups resolve through it.
        Context defaultContext = getDefaultDisplayContext(newBase);
        super.attachBaseContext(defaultContext);
    }

    /**
     * Hands the chosen track to the controller and zeroes the elapsed label and bar before
     * refreshUi, since refreshUi drops any queued progress message and nothing else would reset
     * them. Null info or a missing controller does nothing.
     */
    public final void playMusic(MusicInfo info) {
        if (info != null && mPlayer != null) {
            mPlayer.updateMusicInfo(info);
            playTimeView.setText(DebugConfig.formatTime(0));
            seekBar.setProgress(0);
            refreshUi();
        }
    }

    /**
     * Index of the controller's current track in musicList, found by equals, or -1 when the list
     * or controller is null or the track is absent; -1 matches no row, so no row is highlighted
     * and any click counts as a different track.
     */
    public final int findCurrentIndex() {
        int index = -1;
        if (musicList != null && mPlayer != null) {
            index = musicList.indexOf(mPlayer.getCurrentMusic());
        }
        return index;
    }

    public final void setupListView() {
        adapter = new PlaylistAdapter();
        listView.setAdapter(adapter);
        // Clicking a row other than the current one starts that track; clicking the current row
        // toggles play and pause. The icon is updated afterwards in both cases.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (findCurrentIndex() != position) {
                    playMusic(adapter.getItem(position));
                } else {
                    togglePlayPause();
                }
                updatePlayButton();
            }
        });
        // Returning true consumes the long press, so the item click listener does not fire for the
        // same gesture.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                openPlaylistManager();
                return true;
            }
        });
        playingColor = FontLoader.getColor(this, R.color.os13_common_red);
        normalColor = this.getResources().getColor(R.color.coui_color_primary_neutral);
        secondaryColor = this.getResources().getColor(R.color.coui_color_secondary_neutral);
    }

    /**
     * Turns the bar's 0–1000 value into a time in the duration's units: with duration 240000 and
     * progress 250, seekTime is 240000 * 250 / 1000 = 60000, which is shown and passed to
     * setPlayPosition multiplied by 1000. The product is taken in long before dividing, so it
     * neither overflows int nor loses more than one unit. Only calls with fromUser true seek.
     */
    public final void onSeekProgress(COUISeekBar musicSeekBar, boolean fromUser) {
        if (mPlayer == null) {
            return;
        }
        MusicInfo currentMusic = mPlayer.getCurrentMusic();
        if (currentMusic != null && fromUser) {
            long duration = currentMusic.getDuration();
            long seekTime = ((duration * musicSeekBar.getProgress()) / 1000);
            mPlayer.setPlayPosition(seekTime * 1000, 500);
            playTimeView.setText(DebugConfig.formatTime(seekTime));
        }
    }

    /**
     * Drives the press feedback from raw touches; returning false leaves the event to the view, so
     * its click listener still fires. ACTION_CANCEL also releases, so a touch that slides away
     * does not leave the view drawn as pressed.
     */
    public final void attachPressEffect(View view) {
        PressFeedback feedback = new PressFeedback(view, 0);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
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

    @Override
    public void initViews() {
        super.initViews();
        listView = findViewById(R.id.play_list_view);
        emptyView = findViewById(R.id.play_list_empty);
        playTimeView = findViewById(R.id.play_time);
        playTimeView.setText(DebugConfig.formatTime(0));
        allTimeView = findViewById(R.id.all_time);
        allTimeView.setText(DebugConfig.formatTime(0));
        playIcon = findViewById(R.id.icon_play);
        playIcon.setOnClickListener(this);
        attachPressEffect(playIcon);
        prevIcon = findViewById(R.id.icon_prev);
        prevIcon.setVisibility(View.VISIBLE);
        prevIcon.setOnClickListener(this);
        attachPressEffect(prevIcon);
        nextIcon = findViewById(R.id.icon_next);
        nextIcon.setVisibility(View.VISIBLE);
        nextIcon.setOnClickListener(this);
        attachPressEffect(nextIcon);
        seekBar = findViewById(R.id.seek_bar);
        // The bar runs 0 to 1000, so its progress is a per-mille share of the duration in
        // onSeekProgress, togglePlayPause and updateProgressTime.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new COUISeekBar.i_2() {
            @Override
            public void a(COUISeekBar seekBar) {
                isSeeking = false;
                onSeekProgress(seekBar, true);
                if (handler != null) {
                    handler.removeMessages(MSG_UPDATE_PROGRESS);
                }
            }

            @Override
            public void b(COUISeekBar seekBar, int progress, boolean fromUser) {
                if (!isSeeking) {
                    onSeekProgress(seekBar, false);
                }
            }

            @Override
            public void c(COUISeekBar seekBar) {
                isSeeking = true;
            }
        });

        mControlLayout = findViewById(R.id.music_control);
        // Consumes touches that reach the control bar itself so they are not passed on to views
        // behind it.
        mControlLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        setupListView();
        setupToolbar();
    }

    public final void setupToolbar() {
        // Installs the toolbar as the action bar; its navigation button, like the back key, goes
        // through confirmExit rather than finishing directly.
        setSupportActionBar(mToolBar = (COUIToolbar) findViewById(R.id.play_master_toolbar));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });
        // Posted to the toolbar's queue, so updateDeviceMenu runs on the UI thread after this
        // initialisation has returned.
        mToolBar.post(new Runnable() {
            @Override
            public void run() {
                updateDeviceMenu();
            }
        });
    }

    /**
     * Chooses the second argument for the device_list item: -1 with exactly one device name or
     * when every device name is already a client name, 0 otherwise. Example: devices [A, B] with
     * clients [A] gives 0; after onOptionsItemSelected copies the device names into the client
     * names, the same devices give -1. Does nothing while the controller is null.
     */
    public final void updateDeviceMenu() {
        if (mPlayer != null) {
            if (mPlayer.getDeviceNames().size() == 1) {
                mToolBar.s(R.id.device_list, -1);
            } else {
                if (mPlayer.getClientNames().size() == 0) {
                    mToolBar.s(R.id.device_list, 0);
                } else {
                    // Stays true only when every entry of getDeviceNames() is found in
                    // getClientNames().
                    boolean clientEmpty = true;
                    for (int i = 0; i < mPlayer.getDeviceNames().size(); i++) {
                        if (!mPlayer.getClientNames().contains(mPlayer.getDeviceNames().get(i))) {
                            clientEmpty = false;
                            break;
                        }
                    }
                    if (clientEmpty) {
                        mToolBar.s(R.id.device_list, -1);
                    } else {
                        mToolBar.s(R.id.device_list, 0);
                    }
                }
            }
        }
    }

    @Override
    public void onClientConnected() {
        mToolBar.post(new Runnable() {
            @Override
            public void run() {
                updateDeviceMenu();
            }
        });
    }

    @Override
    public void onClientListChanged() {
        mToolBar.post(new Runnable() {
            @Override
            public void run() {
                updateDeviceMenu();
            }
        });
    }

    @Override
    public void onNoClientsLeft() {
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                ToastHelper.getInstance(mContext).showToast(R.string.socket_disconnected);
            }
        }, TAG);
    }

    @Override
    public void onApkDownloaded(String path) {
        if (mPlayer != null) {
            mPlayer.destroy();
        }
        DialogHelper.showApkReceivedDialog(this, path);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon_play:
                togglePlayPause();
                updatePlayButton();
                break;
            case R.id.icon_next:
                playNext(false);
                updatePlayButton();
                break;
            case R.id.icon_prev:
                playPrevious();
                updatePlayButton();
                break;
            default:
                break;
        }
    }

    public final void registerUserReceiver() {
        // Registers only once. The flag is what releaseResources checks before unregistering.
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_BACKGROUND);
            filter.addAction(Intent.ACTION_USER_FOREGROUND);
            ReceiverUtilsKt.registerReceiverCompat(mContext, playerReceiver, filter, true);
            receiverRegistered = true;
        }
    }

    /**
     * On a user switch to background or foreground, dismisses every dialog of activeActivity;
     * other actions are only logged.
     */
    public final BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug(TAG, "onReceive, action =" + action);
            if (Intent.ACTION_USER_BACKGROUND.equals(action)
                    || Intent.ACTION_USER_FOREGROUND.equals(action)) {
                if (activeActivity != null) {
                    DialogHelper.dismissAll(activeActivity);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When the "recreate" flag is set, the saved fragment state under the support library's
        // key is cleared before super.onCreate reads it, so fragments of the old instance are not
        // restored.
        if (savedInstanceState != null) {
            mIsReCreate = savedInstanceState.getBoolean("recreate", false);
            if (mIsReCreate) {
                savedInstanceState.putParcelable("android:support:fragments", null);
            }
        }
        super.onCreate(savedInstanceState);
        activeActivity = this;
        app = (MusicLinkApplication) getApplicationContext();
        setContentView(R.layout.activity_play_master);
        initViews();
        // Built on the main looper, so messages sent from player callbacks run their UI work on
        // the UI thread.
        handler = new PlayHandler(this, getMainLooper());
        registerUserReceiver();
        Logger.debug(TAG, "onCreate, mIsReCreate =" + mIsReCreate);
        // First launch takes the controller singleton, registers this activity for state, seek bar
        // and playback callbacks, and starts the transfer server. A recreate reuses the controller
        // parked on the application, resets its playback state if it was playing, and shows the
        // exit_party message.
        if (!mIsReCreate) {
            mPlayer = MasterController.getInstance(this);
            mPlayer.setStateListener(this);
            mPlayer.setSeekBar(seekBar);
            mPlayer.setPlayerListener(this);
            mPlayer.startTransferServer();
        } else {
            // May be null here; the methods below check mPlayer before using it.
            mPlayer = (MasterController) app.getController();
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.resetPlaybackState();
                refreshUi();
            }
            DialogHelper.showMessage(activeActivity, R.string.exit_party_toast);
        }
    }

    /**
     * Syncs the controls with musicList. A null or empty list shows the empty view, hides and
     * disables the controls, zeroes the bar and calls reloadAndResume; a non-empty list shows and
     * enables them and sets mIsLoadList. Both paths redraw times and rows and drop any queued
     * progress message, so the next onWrite schedules a fresh one.
     */
    public final void refreshUi() {
        if (mPlayer == null) {
            return;
        }
        if (musicList == null || musicList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            mControlLayout.setVisibility(View.INVISIBLE);
            setTimeTextColor(false);
            playIcon.setEnabled(false);
            playIcon.setImageResource(R.drawable.ic_pause_bg);
            prevIcon.setEnabled(false);
            nextIcon.setEnabled(false);
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            mPlayer.reloadAndResume();
        } else {
            mIsLoadList = true;
            emptyView.setVisibility(View.INVISIBLE);
            mControlLayout.setVisibility(View.VISIBLE);
            playIcon.setEnabled(true);
            prevIcon.setEnabled(true);
            nextIcon.setEnabled(true);
            seekBar.setEnabled(true);
        }
        updateTimeViews();
        adapter.notifyDataSetChanged();
        handler.removeMessages(MSG_UPDATE_PROGRESS);
    }

    /**
     * Colours only the elapsed-time label: os13_common_red while playing, C31 otherwise.
     */
    public final void setTimeTextColor(boolean isPlaying) {
        if (isPlaying) {
            playTimeView.setTextColor(getColor(R.color.os13_common_red));
        } else {
            playTimeView.setTextColor(getColor(R.color.C31));
        }
    }

    /**
     * Shows the current track's duration as total time. If the playlist manager flags the current
     * track as removed, elapsed time and bar are zeroed once and the flag is cleared, so the next
     * call leaves them alone. With no current track both labels and the bar go to zero.
     */
    public final void updateTimeViews() {
        if (mPlayer == null) {
            return;
        }
        MusicInfo info = mPlayer.getCurrentMusic();
        if (info != null) {
            PlaylistManager manager = PlaylistManager.getInstance(MasterPlayActivity.this);
            if (manager.isCurrentRemoved()) {
                playTimeView.setText(DebugConfig.formatTime(0));
                seekBar.setProgress(0);
                manager.setCurrentRemoved(false);
            }
            allTimeView.setText(DebugConfig.formatTime(info.getDuration()));
        } else {
            playTimeView.setText(DebugConfig.formatTime(0));
            allTimeView.setText(DebugConfig.formatTime(0));
            seekBar.setProgress(0);
        }
    }

    /**
     * Swaps icon and accessibility text by isPlaying: playing shows ic_play_bg with the "pause"
     * label and applies the playing time colour; stopped shows ic_pause_bg with the "play" label
     * and leaves the colour to the caller.
     */
    public final void updatePlayButton() {
        if (isPlaying()) {
            if (playIcon != null) {
                playIcon.setImageResource(R.drawable.ic_play_bg);
                playIcon.setContentDescription(app.getResources().getString(R.string.pause));
                setTimeTextColor(true);
            }
        } else {
            if (playIcon != null) {
                playIcon.setContentDescription(app.getResources().getString(R.string.play));
                playIcon.setImageResource(R.drawable.ic_pause_bg);
            }
        }
    }

    /**
     * False when there is no controller, so callers use it as a null guard before calling
     * mPlayer.pause().
     */
    public final boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    /**
     * With isLoadPre true, loadPreviousMusicInfo is called before playNext; that is the path
     * loadMusicList takes when the playing track has gone. Elapsed time and bar are reset before
     * refreshUi.
     */
    public final void playNext(boolean isLoadPre) {
        Logger.debug(TAG, "playNext " + isLoadPre);
        if (mPlayer != null) {
            if (isLoadPre) {
                mPlayer.loadPreviousMusicInfo();
            }
            mPlayer.playNext();
            playTimeView.setText(DebugConfig.formatTime(0));
            seekBar.setProgress(0);
            refreshUi();
        }
    }

    /**
     * Unlike playNext, the reset and refresh run even with no controller; refreshUi then returns
     * at once.
     */
    public final void playPrevious() {
        if (mPlayer != null) {
            mPlayer.playPrevious();
        }
        playTimeView.setText(DebugConfig.formatTime(0));
        seekBar.setProgress(0);
        refreshUi();
    }

    /**
     * Pauses when playing; otherwise hands the bar's 0–1000 progress to playFromProgress. The
     * pause branch relies on isPlaying for the null check, the play branch checks mPlayer itself.
     */
    public final void togglePlayPause() {
        if (isPlaying()) {
            mPlayer.pause();
            setTimeTextColor(false);
            Logger.debug(TAG, "playOrPause() = pause");
        } else {
            if (mPlayer != null) {
                mPlayer.playFromProgress(seekBar.getProgress());
                setTimeTextColor(true);
            }
            Logger.debug(TAG, "playOrPause() = play");
        }
        refreshUi();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_actionbar_more, menu);

        MenuItem add = menu.findItem(R.id.add);
        add.setActionView(R.layout.layout_add_music);
        mAddView = add.getActionView();
        mAddView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MasterPlayActivity.this,
                        MarkSongsActivity.class);
                intent.putExtra("is_remove", false);
                MasterPlayActivity.this.startActivity(intent);
                MasterPlayActivity.this.overridePendingTransition(R.anim.oppo_push_up_enter,
                        R.anim.oppo_zoom_fade_exit);
            }
        });
        // Created once per instance. The first time the add view is laid out while the list is
        // null or empty, it shows the add-music tip below it, 10 dp down, and sets mIsLoadList so
        // the tip never shows again.
        if (mLayoutChange == null) {
            mLayoutChange = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (!mIsLoadList && getAddView() != null && (getMusicList() == null
                            || getMusicList().isEmpty())) {
                        mIsLoadList = true;
                        TipBuilder tipBuilder = new TipBuilder(MasterPlayActivity.this);
                        tipBuilder.setDismissOnTouchOutside(true);
                        tipBuilder.setContent(
                                MasterPlayActivity.this.getResources().getString(R.string.tips_click_to_add_musick));
                        tipBuilder.show(getAddView(), TipBuilder.BELOW, true,
                                0, DimenUtils.dpToPx(MusicLinkApplication.getContext(), 10));
                    }
                }
            };
            mAddView.addOnLayoutChangeListener(mLayoutChange);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private View getAddView() {
        return mAddView;
    }

    @Override
    public void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    public final void releaseResources() {
        // Cancelling TaskRunner work under TAG comes first, dropping runnables posted by
        // onNoClientsLeft, onAudioFocusChange and loadMusicList before the views they touch are
        // torn down.
        ActivityCleaner.clean(this);
        TaskRunner.cancel(TAG);
        // A recreate (instance state saved and not finishing) keeps the party: the controller is
        // parked on the application for the new instance, and the hotspot stays up.
        boolean recreating = mIsSaveInstance && !isFinishing();
        if (mPlayer != null && !recreating) {
            // Each listener set in onCreate is set back to null before the controller is
            // destroyed.
            mPlayer.releasePlayer();
            mPlayer.setStateListener(null);
            mPlayer.setSeekBar(null);
            mPlayer.setPlayerListener(null);
            mPlayer.destroy();
        }
        if (receiverRegistered) {
            unregisterReceiver(playerReceiver);
            receiverRegistered = false;
        }
        // The callback is cleared only when no instance state was saved. Otherwise the recreated
        // activity would find null in app.getController().
        if (!mIsSaveInstance) {
            app.setController(null);
        }
        if (mAddView != null && mLayoutChange != null) {
            mAddView.removeOnLayoutChangeListener(mLayoutChange);
        }
        dismissBottomSheet();
        WifiApManager wifiApManager = WifiApManager.getInstance(this);
        if (wifiApManager != null && !recreating) {
            wifiApManager.destroy();
        }
        Logger.debug(TAG, "onDestroy");
    }

    /**
     * Marks the next onCreate as a recreate and parks the controller on the application. The new
     * instance takes it back through app.getController() instead of building a new one.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("recreate", true);
        // While this is true, releaseResources leaves the parked controller on the application.
        // onResume sets it back to false.
        mIsSaveInstance = true;
        app.setController(mPlayer);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opening the device list copies the device names into the client names, which makes
        // updateDeviceMenu's all-found check true, and applies -1 directly. The QR entry opens
        // QRCodeActivity with from_dialog true and then continues into default, which only breaks.
        switch (item.getItemId()) {
            case R.id.play_list_manager:
                openPlaylistManager();
                break;
            case R.id.device_list:
                if (mPlayer != null) {
                    showBottomSheet(DeviceListFragment.newInstance(mPlayer.getDeviceNames()));
                    mPlayer.setClientNames(mPlayer.getDeviceNames());
                    mToolBar.s(R.id.device_list, -1);
                }
                break;
            case R.id.part_qr:
                Intent i = new Intent(MasterPlayActivity.this, QRCodeActivity.class);
                i.putExtra("from_dialog", true);
                MasterPlayActivity.this.startActivity(i);
                MasterPlayActivity.this.overridePendingTransition(R.anim.oppo_push_up_enter,
                        R.anim.oppo_zoom_fade_exit);
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With a null or empty list only a toast is shown; otherwise MarkSongsActivity opens with
     * is_remove true.
     */
    public final void openPlaylistManager() {
        if (musicList == null || musicList.isEmpty()) {
            ToastHelper.getInstance(this).showToast(R.string.playlist_empty);
            return;
        }
        Intent i = new Intent(this, MarkSongsActivity.class);
        i.putExtra("is_remove", true);
        this.startActivity(i);
        this.overridePendingTransition(R.anim.oppo_push_up_enter, R.anim.oppo_zoom_fade_exit);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsSaveInstance = false;
        WifiApManager wifiApManager = WifiApManager.getInstance(this);
        wifiApManager.setActivity(this);

        String partyName = DebugConfig.getPartyName();
        String title;
        if (TextUtils.isEmpty(partyName)) {
            title = getString(R.string.app_name);
        } else {
            title = getString(R.string.text_somebodys_party, partyName);
        }
        if (mPlayer != null) {
            if (!title.equals(mToolBar.getTitle())) {
                mToolBar.setTitle(title);
                mPlayer.sendClientList();
            }
            // Takes the controller's playlist, redraws, starts the background media-store check,
            // which posts its own refresh, and scrolls to the current track; setSelection gets -1
            // when nothing is current.
            musicList = mPlayer.getPlaylist();
            refreshUi();
            loadMusicList();
            listView.setSelection(findCurrentIndex());
        }
    }

    /**
     * No UI change at playback start; position updates come through onWrite.
     */
    @Override
    public void onStart(MusicPlayer.AudioInfo audioInfo) {

    }

    @Override
    public void onPause(MusicPlayer.AudioInfo audioInfo) {
        if (handler != null) {
            handler.removeMessages(MSG_UPDATE_PROGRESS);
        }
    }

    @Override
    public void onWrite(MusicPlayer.AudioInfo audioInfo, long position) {
        if (!isSeeking && handler != null) {
            if (!handler.hasMessages(MSG_UPDATE_PROGRESS)) {
                Message message = handler.obtainMessage(MSG_UPDATE_PROGRESS,
                        Long.valueOf(position / 1000));
                handler.sendMessageDelayed(message, 500);
            }
        }
    }

    @Override
    public void onComplete(MusicPlayer.AudioInfo audioInfo) {
        if (handler != null) {
            Message message = handler.obtainMessage(MSG_CHECK_PLAY_STATE, false);
            handler.sendMessage(message);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                confirmExit();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public void confirmExit() {
        // The exit dialog is shown only when isQuickClickDefault returns false for the key TAG +
        // "onBack".
        if (!ClickUtils.INSTANCE.isQuickClickDefault(TAG + "onBack")) {
            // The exit dialog releases first and then finishes. releaseResources runs again from
            // onDestroy, where receiverRegistered and mSheetDialog being reset keep those steps
            // from repeating.
            DialogHelper.showExitDialog(MasterPlayActivity.this, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    releaseFromMenu();
                    finish();
                }
            });
        }
    }

    private void releaseFromMenu() {
        releaseResources();
    }

    /**
     * Static, so it holds no implicit reference to the activity; the activity arrives as a
     * parameter from WeakHandler. A message whose obj has the wrong type is ignored.
     */
    public static class PlayHandler extends WeakHandler<MasterPlayActivity> {
        public PlayHandler(MasterPlayActivity activity, Looper looper) {
            super(activity, looper);
        }

        @Override
        public void handleMessage(Message msg, MasterPlayActivity activity) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    if (msg.obj instanceof Long) {
                        activity.updateProgressTime(((Long) msg.obj).longValue());
                    }
                    break;
                case MSG_CHECK_PLAY_STATE:
                    if (msg.obj instanceof Boolean) {
                        activity.playNext(((Boolean) msg.obj).booleanValue());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Position and duration share units here. When position reaches the duration, the elapsed
     * label copies the total label and the bar goes to 1000; otherwise progress = 1000 * position
     * / time, so 60000 of 240000 gives 250. A zero duration always takes the first branch for
     * non-negative positions, so the division never sees zero.
     */
    public final void updateProgressTime(long position) {
        if (mPlayer == null) {
            return;
        }
        MusicInfo info = mPlayer.getCurrentMusic();

        if (info != null) {
            long time = info.getDuration();
            if (position >= time) {
                playTimeView.setText(allTimeView.getText());
                seekBar.setProgress(1000);
            } else {
                int progress = (int) (1000 * position / time);
                playTimeView.setText(DebugConfig.formatTime(position));
                seekBar.setProgress(progress);
            }
        }
    }

    @Override
    public void setNavigationBarColor() {
        getWindow().setNavigationBarColor(
                ThemeColorUtils.getAttrColor(this, R.attr.couiColorBackground));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger.info(TAG, "onAudioFocusChange focusChange =" + focusChange);
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                | focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                | focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            mIsNeedResumePlay = isPlaying();
            if (mIsNeedResumePlay) {
                mPlayer.pause();
                setTimeTextColor(false);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (!isPlaying() && mIsNeedResumePlay) {
                mPlayer.playFromProgress(seekBar.getProgress());
                setTimeTextColor(true);
            }
        }
        // The UI refresh is posted under TAG, so releaseResources can cancel it, whatever thread
        // delivered the focus change.
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                refreshUi();
                updatePlayButton();
            }
        }, TAG);
    }

    /**
     * Runs on AsyncTask's pool. A null or empty list only asks the controller to reloadAndResume.
     * Otherwise entries that isFileValid rejects go straight to removeInfos and the rest are keyed
     * by media id for the media-store check.
     */
    public final void loadMusicList() {
        if (mPlayer == null) {
            return;
        }
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ArrayList<MusicInfo> musicInfos = getMusicList();
                if (musicInfos == null || musicInfos.isEmpty()) {
                    mPlayer.reloadAndResume();
                } else {
                    List<MusicInfo> removeInfos = new ArrayList<>();
                    Map<Integer, MusicInfo> ids = new HashMap<>();
                    for (MusicInfo musicInfo : musicInfos) {
                        if (!PlaylistManager.isFileValid(musicInfo)) {
                            removeInfos.add(musicInfo);
                        } else {
                            ids.put(musicInfo.getMediaId(), musicInfo);
                        }
                    }
                    if (!ids.isEmpty()) {
                        // Look the ids up in the media store in pages; ids still left afterwards no longer exist
                        Cursor cursor = null;
                        Set<Integer> set = ids.keySet();
                        Object[] objects = set.toArray();
                        // Ids are queried in pages of up to 10000, count being the ceiling of size
                        // / page: 25000 ids give count 3 with offsets 10000, 10000 and 5000, index
                        // moving through the id array and i counting the ids still unqueried.
                        int i = set.size();
                        int page = 10000;
                        int count = i / page;
                        if ((i % page) != 0) {
                            count = count + 1;
                        }
                        int index = 0;
                        for (int j = 0; j < count; j++) {
                            int offset;
                            if (i > page) {
                                offset = page;
                            } else {
                                offset = i;
                            }
                            StringBuilder sb = new StringBuilder();
                            // offset is at least 1 on every page, so there is always a trailing
                            // comma to delete before the closing parenthesis.
                            sb.append(Media._ID + " IN (");

                            for (int k = 0; k < offset; k++) {
                                sb.append(objects[index + k]).append(",");
                            }
                            int lastComma = sb.lastIndexOf(",");
                            if (lastComma != -1) {
                                sb.delete(lastComma, sb.length());
                            }
                            sb.append(") ");
                            Logger.debug(TAG, "checkAndUpdatePlaylist query:" + sb.toString());
                            try {
                                // Each id the media store returns is taken out of ids. A page
                                // whose query throws is only logged, so its ids stay in the map
                                // and their tracks are then removed as missing.
                                cursor = getContentResolver().query(
                                        Media.EXTERNAL_CONTENT_URI,
                                        new String[]{Media._ID},
                                        MusicQuery.buildSelection(MasterPlayActivity.this, sb.toString()),
                                        null,
                                        null
                                );
                                if (cursor != null && cursor.getCount() > 0) {
                                    while (cursor.moveToNext()) {
                                        int idIndex = cursor.getColumnIndex(Media._ID);
                                        if (idIndex >= 0) {
                                            int id = cursor.getInt(idIndex);
                                            ids.remove(Integer.valueOf(id));
                                        }
                                    }
                                }
                            } catch (Exception exception) {
                                Logger.debug(TAG, "checkAndUpdatePlaylist cursor err:" + exception);
                            } finally {
                                // Closed after each page in finally; an exception from close is
                                // ignored.
                                if (cursor != null) {
                                    try {
                                        cursor.close();
                                    } catch (Exception exception) {
                                    }
                                }
                            }
                            index += offset;
                            i -= offset;
                        }
                        if (!ids.isEmpty()) {
                            for (MusicInfo info : ids.values()) {
                                removeInfos.add(info);
                            }
                        }
                    }
                    // Removals go through the playlist manager and are committed once after all of
                    // them.
                    if (!removeInfos.isEmpty()) {
                        PlaylistManager manager = PlaylistManager.getInstance(MasterPlayActivity.this);
                        for (MusicInfo info : removeInfos) {
                            manager.remove(info);
                        }
                        manager.commit();
                    }
                    // When the playing track is no longer in the list or its file is now invalid:
                    // while playing, PlayHandler runs playNext(true); while stopped, it draws
                    // position 0 and the controller runs restoreMusicInfo(true).
                    MusicInfo info = mPlayer.getPlayingMusicInfo();
                    if (info != null && (musicInfos.indexOf(info) < 0 || !PlaylistManager.isFileValid(info))) {
                        if (mPlayer.isPlaying()) {
                            if (handler != null) {
                                Message message = handler.obtainMessage(MSG_CHECK_PLAY_STATE, true);
                                handler.sendMessage(message);
                            }
                        } else {
                            if (handler != null) {
                                Message message = handler.obtainMessage(MSG_UPDATE_PROGRESS, 0L);
                                handler.sendMessage(message);
                            }
                            mPlayer.restoreMusicInfo(true);
                        }
                    }
                }
                // Playlist and views are touched only from this posted runnable, not from the
                // AsyncTask thread. The TAG lets releaseResources drop it if the activity goes
                // first.
                TaskRunner.post(new Runnable() {
                    @Override
                    public void run() {
                        setMusicList(mPlayer.getPlaylist());
                        refreshUi();
                    }
                }, MasterPlayActivity.this.TAG);
            }
        });
    }

    /**
     * Raw-typed access to musicList shared by the adapter, the layout listener and the background
     * check; it returns the same object, not a copy.
     */
    private ArrayList getMusicList() {
        return musicList;
    }

    /**
     * An existing sheet is dismissed before a new one is built around fragment and shown under the
     * tag "master bottom sheet".
     */
    public final void showBottomSheet(BasePanelFragment fragment) {
        if (mSheetDialog != null) {
            mSheetDialog.dismiss();
        }
        mSheetDialog = new b_2();
        mSheetDialog.r(true);
        mSheetDialog.s(fragment);
        if (mSheetDialog.getDialog() != null) {
            mSheetDialog.getDialog().setCancelMessage(null);
        }
        mSheetDialog.show(getSupportFragmentManager(), "master bottom sheet");
    }

    /**
     * Nulls the field after dismissing, so a repeated call does nothing.
     */
    public final void dismissBottomSheet() {
        if (mSheetDialog != null) {
            mSheetDialog.dismiss();
            mSheetDialog = null;
        }
    }

    /**
     * Reads musicList on every call, so replacing the list through setMusicList needs only the
     * notifyDataSetChanged that refreshUi makes.
     */
    public class PlaylistAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            ArrayList list = getMusicList();
            return list == null ? 0 : list.size();
        }

        /**
         * Returns null for a null list or any position outside 0..size-1, including the -1 from
         * findCurrentIndex.
         */
        @Override
        public MusicInfo getItem(int position) {
            ArrayList item = getMusicList();
            return (item == null || position < 0 || position >= item.size()) ? null : (MusicInfo) item.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the item click listener works from position, not from this
            // id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TrackViewHolder holder;
            MusicInfo info = getItem(position);
            if (convertView == null) {
                convertView = View.inflate(
                        MasterPlayActivity.this, R.layout.track_list_item, null);
                holder = new TrackViewHolder();
                holder.titleView = convertView.findViewById(
                        R.id.tv_track_name);
                holder.titleView.setTypeface(FontLoader.loadTypeface("/system/fonts/ColorOSUI-Regular.ttf"));
                holder.artistAlbumView = convertView.findViewById(
                        R.id.tv_track_artist_album);
                holder.artistAlbumView.setTypeface(FontLoader.loadTypeface("/system/fonts/ColorOSUI-Regular.ttf"));
                holder.newMarkView = convertView.findViewById(
                        R.id.play_mark_new);
                holder.tagCache = new HashMap();
                convertView.setTag(holder);
            } else {
                holder = (TrackViewHolder) convertView.getTag();
            }

            if (holder != null && info != null) {
                holder.titleView.setText(info.getTitle());
                String extra = info.getArtist() + "-" + info.getAlbum();
                holder.artistAlbumView.setText(extra);
                if (position == findCurrentIndex()) {
                    holder.titleView.setTextColor(playingColor);
                    holder.artistAlbumView.setTextColor(playingColor);
                    if (isPlaying()) {
                        holder.newMarkView.setVisibility(View.VISIBLE);
                    } else {
                        holder.newMarkView.setVisibility(View.GONE);
                    }
                } else {
                    holder.titleView.setTextColor(normalColor);
                    holder.artistAlbumView.setTextColor(secondaryColor);
                    holder.newMarkView.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
    }

    /**
     * Called only from the runnable posted by loadMusicList, which then calls refreshUi.
     */
    private void setMusicList(ArrayList list) {
        musicList = list;
    }

    /**
     * Holds a row's views so getView can skip findViewById when a row is recycled.
     */
    public static class TrackViewHolder {
        public TextView titleView;
        public TextView artistAlbumView;
        public ImageView newMarkView;
        public Map<Integer, Object> tagCache;
    }
}
