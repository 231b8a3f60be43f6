/*
 * Checks that the selection built by MusicQuery, run against a media store provider, returns the
 * long file in the music folder. It also checks that the selection leaves out the short
 * notification sound.
 */
package app.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

import host.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.player.MusicPlayerTest;

@RunWith(RobolectricTestRunner.class)
public class MusicQueryTest {
    @Test
    public void selectionKeepsLongMusicAndDropsShortNonMusic() throws Exception {
        // Registers the provider under the media authority so queries to MediaStore URIs reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File song = new File(Environment.getExternalStorageDirectory(), "Music/song.wav");
        File ding = new File(Environment.getExternalStorageDirectory(), "Notifications/ding.wav");
        // 56000 frames at two bytes each give 112000 bytes. The 7 s puts the rate at 8000 frames a
        // second, so the ding's 4000 frames last 0.5 s.
        MusicPlayerTest.writeWav(song, 56_000); // 7 s, 112 000 bytes
        MusicPlayerTest.writeWav(ding, 4_000);
        Activity activity = Robolectric.buildActivity(Activity.class).get();

        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, MusicQuery.buildSelection(activity, null), null, null)) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals(song.getPath(), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
            // Durations come back in milliseconds, so 7 s reads as 7000.
            assertEquals(7000, cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
        }
    }
}
