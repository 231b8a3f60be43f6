/*
 * Runs MasterPlayActivity, the host's party screen, end to end over loopback. setUp writes debug
 * settings that name the host, fills a fake media store with two WAV files, commits both to the
 * playlist, gives MasterController a QR code with a token, and hooks every audio track write. One
 * test plays and skips tracks, connects a guest MasterChannel to the controller's port and reads
 * the member sheet's texts. The other recreates the screen and checks that the same party and
 * server survive. tearDown undoes the shared singletons and the static listener so the tests stay
 * independent.
 */
package com.coloros.musiclink.ui.master;

import static com.coloros.musiclink.ui.master.QRCodeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.coloros.musiclink.R;
import com.coloros.musiclink.mediaplayer.MusicInfo;
import com.coui.appcompat.toolbar.COUIToolbar;

import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import app.hotspot.QRCodeInfo;
import app.hotspot.WifiApManager;
import app.musicplayer.MasterController;
import app.net.MasterChannel;
import app.permission.DebugConfig;
import app.player.MusicPlayerTest;
import app.player.PlaylistManager;
import host.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class MasterPlayActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Atomic because waitFor reads it on the test thread while the listener adds to it from
     * whichever thread writes audio.
     */
    private final AtomicInteger played = new AtomicInteger();
    private final ShadowAudioTrack.OnAudioDataWrittenListener track =
            (audioTrack, data, format) -> {
                played.addAndGet(data.length);
                // The sleep is data.length / 2 samples at 8,000 per second: a 16,000-byte write
                // holds 8,000 samples and blocks for 1,000 ms.
                try {
                    // Plays in real time (8 kHz mono 16-bit), as a phone's track does, so the
                    // 7 s song is still playing when the screen is checked.
                    Thread.sleep(data.length / 2 * 1000L / 8000);
                } catch (InterruptedException ignored) {
                }
            };
    private final List<String> paths = new ArrayList<>();
    /**
     * Connected only in the first test; tearDown closes it when set.
     */
    private MasterChannel guest;

    @Before
    public void setUp() throws Exception {
        try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), DebugConfig.SETTINGS_FILE))) {
            // device_name and model form the "Host (PhoneA)" row that the member sheet is expected
            // to show.
            w.write("ip=127.0.0.1\ndevice_name=Host\nmodel=PhoneA\n");
        }
        DebugConfig.init();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        for (String name : new String[] {"one.wav", "two.wav"}) {
            MusicPlayerTest.writeWav(new File(Environment.getExternalStorageDirectory(), "Music/" + name), 56_000);
        }
        // The playlist as the song picker leaves it: two tracks of the media library.
        PlaylistManager.instance = null;
        PlaylistManager playlist = PlaylistManager.getInstance(app);
        // Sorted by path, so paths.get(0) is one.wav and paths.get(1) is two.wav, the order in
        // which play and next are checked.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
                MediaStore.Audio.Media.DATA)) {
            while (c.moveToNext()) {
                MusicInfo info = new MusicInfo();
                info.setMediaId(c.getInt(c.getColumnIndex(MediaStore.Audio.Media._ID)));
                info.setTitle(c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                info.setPath(c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)));
                info.setSize(c.getLong(c.getColumnIndex(MediaStore.Audio.Media.SIZE)));
                info.setDuration(c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                playlist.add(info);
                paths.add(info.getPath());
            }
        }
        playlist.commit();
        QRCodeInfo code = new QRCodeInfo();
        // The guest below connects with this same token.
        code.setToken("party-token");
        code.setIp("127.0.0.1");
        MasterController.getInstance(app).setQRCodeInfo(code);
        // The listener list is static, so tearDown has to remove it, or later tests would keep
        // counting into this test's counter.
        ShadowAudioTrack.addAudioDataListener(track);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(track);
        if (guest != null) {
            guest.close();
        }
        // Tears down the controller and hotspot manager this test used, then clears the playlist
        // singleton and the debug settings for the next test.
        MasterController.getInstance(app).destroy();
        WifiApManager.getInstance(app).destroy();
        PlaylistManager.instance = null;
        DebugConfig.clear();
    }

    /**
     * Walks the view tree depth-first and adds the text of every TextView, in child order; other
     * leaf views add nothing.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void playNextAndAGuestJoiningShowsInTheMemberSheet() throws Exception {
        MasterPlayActivity activity = Robolectric.buildActivity(MasterPlayActivity.class).setup().get();
        // Waits until both playlist rows have loaded.
        waitFor(() -> activity.listView.getCount() == 2);

        activity.findViewById(R.id.icon_play).performClick();
        assertEquals(paths.get(0), activity.mPlayer.getPlayingMusicInfo().getPath());
        // Once playing, the play icon's content description switches to the pause text.
        assertEquals(app.getString(R.string.pause), activity.playIcon.getContentDescription());
        activity.findViewById(R.id.icon_next).performClick();
        assertEquals(paths.get(1), activity.mPlayer.getPlayingMusicInfo().getPath());
        // Confirms audio is flowing: at least one buffer has reached an AudioTrack.
        waitFor(() -> played.get() > 0);

        // A guest phone joins over loopback: the members item gets its badge.
        MenuItem members = ((COUIToolbar) activity.findViewById(R.id.play_master_toolbar)).getMenu().findItem(R.id.device_list);
        // Before any guest joins, the members icon is a plain drawable; the badge turns it into a
        // LayerDrawable.
        assertFalse(members.getIcon() instanceof LayerDrawable);
        guest = new MasterChannel("Ann;Pixel", "party-token");
        // Connects over loopback to the port published in the controller's QR code info.
        guest.connect("127.0.0.1", activity.mPlayer.getQRCodeInfo().getPort());
        waitFor(() -> members.getIcon() instanceof LayerDrawable);

        // The member sheet lists host and guest, and opening it clears the badge.
        shadowOf(activity).clickMenuItem(R.id.device_list);
        List<String> texts = new ArrayList<>();
        // The sheet opens asynchronously, so each poll gathers the texts afresh, once its dialog
        // exists, until the guest row appears.
        waitFor(() -> {
            texts.clear();
            if (activity.mSheetDialog.getDialog() != null) {
                collectTexts(activity.mSheetDialog.getDialog().getWindow().getDecorView(), texts);
            }
            return texts.contains("Ann (Pixel)");
        });
        // texts.toString is the failure message, so a failed check shows what the sheet listed.
        assertTrue(texts.toString(), texts.contains("Host (PhoneA)"));
        assertFalse(members.getIcon() instanceof LayerDrawable);

        // The last guest leaves: the host is told.
        guest.close();
        // After the guest closes its channel, the latest toast must become the socket_disconnected
        // text.
        waitFor(() -> app.getString(R.string.socket_disconnected).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void recreatingTheScreenKeepsTheParty() throws Exception {
        ActivityController<MasterPlayActivity> screen = Robolectric.buildActivity(MasterPlayActivity.class).setup();
        MasterController party = screen.get().mPlayer;
        int port = party.getQRCodeInfo().getPort();

        screen.recreate();
        // The recreated screen must take the same controller, which is still the shared instance.
        assertSame(party, screen.get().mPlayer);
        assertSame(party, MasterController.getInstance(app));
        // Throws if nothing accepts on the port, so a completed connect shows the party's server
        // still listens after recreation.
        new Socket("127.0.0.1", port).close();
    }
}
