/*
 * Exercises MarkSongsActivity, the screen for marking songs to add to or remove from the playlist,
 * against a fake media store filled with six generated WAV files. setUp reads those files into
 * songs in display-name order. open builds the screen in add or remove mode and waits until rows
 * are laid out; gesture and touch then drive the list with real motion events on a row's check
 * box. Results are read back from the playlist table through playlistPaths and polled with await
 * until they match, rather than assumed done when the screen finishes. Two more tests cover
 * select-all toggling and re-binding the bottom bar while it hides.
 */
package com.coloros.musiclink.ui.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.coloros.musiclink.R;
import com.coloros.musiclink.mediaplayer.MusicInfo;
import com.coloros.musiclink.ui.NavigationController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.MediaStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import app.music.MusicQuery;
import app.player.MusicPlayerTest;
import app.player.PlaylistManager;

/**
 * A fixed screen size keeps the row layout, and so the touch coordinates, the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MarkSongsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The six library entries in file-name order, rebuilt by setUp for each test; index 0 is the a
     * file and index 5 the f file.
     */
    private final List<MusicInfo> songs = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Registers the fake media store under the media authority, so MediaStore URIs resolve to
        // it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Drops the playlist singleton left by an earlier test, so getInstance builds a new one
        // for this test.
        PlaylistManager.instance = null;
        for (String name : new String[]{"a", "b", "c", "d", "e", "f"}) {
            MusicPlayerTest.writeWav(new File(Environment.getExternalStorageDirectory(), "Music/" + name + ".wav"), 52_000);
        }
        // Sorting by _display_name fixes the order of songs, which the tests rely on when they
        // pick songs by index.
        try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, "_display_name")) {
            while (c.moveToNext()) {
                MusicInfo info = new MusicInfo();
                info.setMediaId(c.getInt(c.getColumnIndex("_id")));
                info.setTitle(c.getString(c.getColumnIndex("_display_name")));
                info.setPath(c.getString(c.getColumnIndex("_data")));
                info.setSize(c.getLong(c.getColumnIndex("_size")));
                songs.add(info);
            }
        }
    }

    /**
     * Polls done for up to 10 s. Each pass fails with "timed out" once the deadline has passed,
     * sleeps 10 ms so other threads can progress, then runs the main looper's pending tasks.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private MarkSongsActivity open(boolean remove) throws InterruptedException {
        Intent intent = new Intent(context, MarkSongsActivity.class).putExtra("is_remove", remove);
        MarkSongsActivity activity = Robolectric.buildActivity(MarkSongsActivity.class, intent).setup().get();
        // The gestures need laid-out child views, not just data, so this waits for adapter rows
        // and list children alike.
        await(() -> activity.adapter.getCount() > 0 && activity.listView.getChildCount() > 0);
        return activity;
    }

    private List<String> playlistPaths() {
        List<String> paths = new ArrayList<>();
        // Rows come back sorted by path, so any list compared with this one must be in path order
        // too.
        try (Cursor c = context.getContentResolver().query(MusicQuery.PLAYLIST_URI, null, null, null, "path")) {
            while (c.moveToNext()) {
                paths.add(c.getString(c.getColumnIndex("path")));
            }
        }
        return paths;
    }

    private static androidx.appcompat.widget.Toolbar toolbar(MarkSongsActivity activity) {
        return activity.findViewById(R.id.add_song_toolbar);
    }

    private static String pathAt(MarkSongsActivity activity, int position) {
        Cursor c = (Cursor) activity.adapter.getItem(position);
        // The phone's table names the file _data, the playlist's names it path.
        int column = c.getColumnIndex(MediaStore.Audio.Media.DATA);
        // getColumnIndex gives -1 when the column is absent, which selects the path column
        // instead.
        return c.getString(column >= 0 ? column : c.getColumnIndex("path"));
    }

    private static void touch(ListView list, int action, int x, int row) {
        // Children are indexed from the first visible row, so row must be on screen or getChildAt
        // returns null and the next line throws.
        View child = list.getChildAt(row - list.getFirstVisiblePosition());
        long now = SystemClock.uptimeMillis();
        // The event lands at x and at the row's vertical centre, with no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, child.getTop() + child.getHeight() / 2f, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        // A tap's click comes after the list's pressed-state time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** A gesture that starts on a row's check box and moves through the given rows. */
    private static void gesture(ListView list, int... rows) {
        // x is the check box's centre in list coordinates and stays the same for every event of
        // the gesture. DOWN lands on the first row, there is one MOVE per later row, and UP lands
        // on the last row, so a single row gives DOWN and UP on the same row, which is a tap.
        View row = list.getChildAt(rows[0] - list.getFirstVisiblePosition());
        View box = row.findViewById(R.id.oppo_listview_scrollchoice_checkbox);
        int x = row.getLeft() + box.getLeft() + box.getWidth() / 2;
        touch(list, MotionEvent.ACTION_DOWN, x, rows[0]);
        for (int i = 1; i < rows.length; i++) {
            touch(list, MotionEvent.ACTION_MOVE, x, rows[i]);
        }
        touch(list, MotionEvent.ACTION_UP, x, rows[rows.length - 1]);
    }

    @Test
    public void addModeAddsTappedAndDraggedSongsNotYetInThePlaylist() throws Exception {
        // With the first song already committed, add mode must list only the other five.
        PlaylistManager.getInstance(context).add(songs.get(0));
        PlaylistManager.getInstance(context).commit();
        MarkSongsActivity activity = open(false);
        ListView list = activity.listView;
        assertEquals(5, activity.adapter.getCount());
        // The final playlist is expected to keep the song that was already in it.
        List<String> expected = new ArrayList<>(List.of(songs.get(0).getPath()));
        for (int i = 0; i < 5; i++) {
            assertFalse(songs.get(0).getPath().equals(pathAt(activity, i)));
        }
        View action = activity.findViewById(R.id.btn_add_remove);
        // With nothing selected, the add button must start disabled.
        assertFalse(action.isEnabled());

        gesture(list, 0);                  // a tap
        gesture(list, 1, 3);               // a drag from an unchecked row that skips row 2 checks 1 to 3
        gesture(list, 3, 4);               // a new drag from a checked row unchecks 3 and 4
        // Rows 0, 1 and 2 stay checked: row 0 from the tap, and rows 1 and 2 from the first drag,
        // whose row 3 the second drag cleared.
        assertEquals(3, activity.adapter.getSelectedCount());
        assertEquals("3 selected", toolbar(activity).getTitle().toString());
        for (int i = 0; i < 3; i++) {
            expected.add(pathAt(activity, i));
        }

        assertTrue(action.isEnabled());
        action.performClick();
        assertTrue(activity.isFinishing());
        // Sorted because playlistPaths returns rows in path order, while the adapter's order is
        // not assumed.
        expected.sort(null);
        await(() -> playlistPaths().equals(expected));
    }

    @Test
    public void removeModeRemovesTheSelectedPlaylistSong() throws Exception {
        for (int i = 0; i < 3; i++) {
            PlaylistManager.getInstance(context).add(songs.get(i));
        }
        PlaylistManager.getInstance(context).commit();
        MarkSongsActivity activity = open(true);
        // Remove mode lists only the three playlist songs; the add/remove button is hidden and the
        // bottom navigation bar is shown in its place.
        assertEquals(3, activity.adapter.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_add_remove).getVisibility());
        View bar = activity.findViewById(R.id.navigation_view);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Read before the tap, so the expected list can leave this path out.
        String removed = pathAt(activity, 1);
        gesture(activity.listView, 1);
        assertTrue(((com.coui.appcompat.bottomnavigation.COUINavigationView) bar).getMenu()
                .performIdentifierAction(R.id.navigation_delete, 0));
        assertTrue(activity.isFinishing());
        List<String> expected = new ArrayList<>();
        // Built in songs order, which is file-name order; all files sit in Music/, so that is also
        // the path order playlistPaths returns.
        for (int i = 0; i < 3; i++) {
            if (!songs.get(i).getPath().equals(removed)) {
                expected.add(songs.get(i).getPath());
            }
        }
        await(() -> playlistPaths().equals(expected));
    }

    @Test
    public void bottomBarBoundAgainWhileHidingStaysShown() throws Exception {
        MarkSongsActivity activity = open(false);
        ShadowChoreographer.setPaused(true);   // animations advance with the clock only
        // A second controller bound to the same activity's navigation view, driven by hand below.
        NavigationController controller = new NavigationController(activity.getLifecycle(), R.id.navigation_view);
        controller.bindActivity(activity, null);
        // Binding starts showing the bar. Detaching after 400 ms starts hiding it, and binding
        // again 100 ms into the hide must win, so the bar is still visible 500 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        controller.detachFromActivity(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        controller.bindActivity(activity, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigation_view).getVisibility());
    }

    @Test
    public void selectAllThenAgainLeavesNoneSelectedAndTheActionDisabled() throws Exception {
        MarkSongsActivity activity = open(false);
        View action = activity.findViewById(R.id.btn_add_remove);
        // The playlist is empty, so all six songs are listed and the first click selects them all.
        shadowOf(activity).clickMenuItem(R.id.select_all);
        assertEquals(6, activity.adapter.getSelectedCount());
        assertTrue(action.isEnabled());
        assertEquals(context.getString(R.string.deselect_all),
                toolbar(activity).getMenu().findItem(R.id.select_all).getTitle().toString());

        // The same menu item toggles: the second click clears the selection, disables the action
        // and restores the select_songs title.
        shadowOf(activity).clickMenuItem(R.id.select_all);
        assertEquals(0, activity.adapter.getSelectedCount());
        assertFalse(action.isEnabled());
        assertEquals(context.getString(R.string.select_songs), toolbar(activity).getTitle().toString());
    }
}
