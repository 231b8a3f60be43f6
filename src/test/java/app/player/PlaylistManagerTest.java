/*
 * Tests PlaylistManager's storage through the provider and its track navigation. track writes a
 * real file under Music and builds a MusicInfo with matching id, title, path and size, because the
 * manager checks that each track's file exists. The storage tests read back through a fresh
 * manager, so they see only what commit stored. The navigation test deletes files to show that
 * next and previous wrap around and skip missing tracks.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.coloros.musiclink.mediaplayer.MusicInfo;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static MusicInfo track(int id, String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Music/" + name);
        file.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(file)) {
            w.write("track " + name);
        }
        MusicInfo info = new MusicInfo();
        info.setMediaId(id);
        info.setTitle(name);
        info.setPath(file.getPath());
        info.setSize(file.length());
        return info;
    }

    private static List<String> paths(List<MusicInfo> list) {
        return list.stream().map(MusicInfo::getPath).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void playlistIsStoredByTheProvider() throws Exception {
        MusicInfo a = track(1, "a.wav");
        MusicInfo b = track(2, "b.wav");
        PlaylistManager manager = new PlaylistManager(context);
        assertTrue(manager.add(a));
        assertTrue(manager.add(b));
        // Changes are stored only on commit; the new manager on the next line reads what the
        // provider holds.
        assertTrue(manager.commit());

        List<MusicInfo> loaded = new PlaylistManager(context).copyPlaylist();
        assertEquals(List.of(a.getPath(), b.getPath()), paths(loaded));
        // Media id and size come back as well as path and order.
        assertEquals(2, loaded.get(1).getMediaId());
        assertEquals(b.getSize(), loaded.get(1).getSize());

        assertTrue(manager.remove(a));
        assertTrue(manager.commit());
        assertEquals(List.of(b.getPath()), paths(new PlaylistManager(context).copyPlaylist()));
    }

    @Test
    public void loadDropsTracksWhoseFileIsGone() throws Exception {
        MusicInfo a = track(1, "a.wav");
        MusicInfo b = track(2, "b.wav");
        PlaylistManager manager = new PlaylistManager(context);
        manager.add(a);
        manager.add(b);
        manager.commit();
        // Leaves a stored row whose file no longer exists.
        new File(a.getPath()).delete();

        PlaylistManager reloaded = new PlaylistManager(context);
        assertEquals(List.of(b.getPath()), paths(reloaded.copyPlaylist()));
        // The row's delete was queued while loading.
        assertTrue(reloaded.commit());
    }

    @Test
    public void nextAndPreviousWrapAndSkipMissingFiles() throws Exception {
        MusicInfo a = track(1, "a.wav");
        MusicInfo b = track(2, "b.wav");
        MusicInfo c = track(3, "c.wav");
        PlaylistManager manager = new PlaylistManager(context);
        manager.add(a);
        manager.add(b);
        manager.add(c);
        // b's file is removed without any commit, so the manager must check files when it
        // navigates.
        new File(b.getPath()).delete();

        // assertSame shows that navigation returns the added instances themselves. The current
        // track is the first one added.
        assertSame(a, manager.getCurrent());
        // From a, next skips the missing b and lands on c; from c it wraps to a.
        assertSame(c, manager.getNext());
        assertSame(a, manager.getNext());
        // Previous wraps from a to c, then skips b back to a.
        assertSame(c, manager.getPrevious());
        assertSame(a, manager.getPrevious());

        new File(a.getPath()).delete();
        new File(c.getPath()).delete();
        // With no file left, getNext gives null instead of a track.
        assertNull(manager.getNext());
        // On a daemon thread, so a search that never ends fails here instead of hanging the run.
        FutureTask<MusicInfo> previous = new FutureTask<>(manager::getPrevious);
        Thread thread = new Thread(previous);
        thread.setDaemon(true);
        thread.start();
        // getPrevious must also give null, and within 5 s.
        assertNull(previous.get(5, TimeUnit.SECONDS));
    }
}
