/*
 * Answers MediaStore audio queries from an SQLite table that is refilled from the emulated storage
 * before each query.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for the phone's media provider (MediaStore's audio table, authority "media"), which
 * Robolectric lacks. Each query scans the emulated external storage's Music folder (is_music=1)
 * and its Ringtones, Notifications and Alarms folders (is_music=0) for audio files into an
 * in-memory SQLite table, keeping a file's _id while it stays, and answers
 * MediaStore.Audio.Media.EXTERNAL_CONTENT_URI (and .../id) with the caller's projection,
 * selection and order. Register it with {@code Robolectric.setupContentProvider(MediaStoreProvider.class, "media")}.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[][] FOLDERS = {
            {Environment.DIRECTORY_MUSIC, "1"}, {Environment.DIRECTORY_RINGTONES, "0"},
            {Environment.DIRECTORY_NOTIFICATIONS, "0"}, {Environment.DIRECTORY_ALARMS, "0"}};

    static {
        MATCHER.addURI("media", "external/audio/media", 1);
        MATCHER.addURI("media", "external/audio/media/#", 2);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, title TEXT,"
                + " album TEXT, artist TEXT, _data TEXT UNIQUE, duration INTEGER, _size INTEGER,"
                + " mime_type TEXT, is_music INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            return null;
        }
        scan();
        if (match == 2) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            args = DatabaseUtils.appendSelectionArgs(args, new String[]{String.valueOf(ContentUris.parseId(uri))});
        }
        return db.query("audio", projection, selection, args, null, null, order);
    }

    private void scan() {
        Set<String> seen = new HashSet<>();
        for (String[] folder : FOLDERS) {
            scan(new File(Environment.getExternalStorageDirectory(), folder[0]), Integer.parseInt(folder[1]), seen);
        }
        try (Cursor c = db.query("audio", new String[]{"_data"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                if (!seen.contains(c.getString(0))) {
                    db.delete("audio", "_data=?", new String[]{c.getString(0)});
                }
            }
        }
    }

    private void scan(File dir, int isMusic, Set<String> seen) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file, isMusic, seen);
                continue;
            }
            String name = file.getName();
            String mime = URLConnection.guessContentTypeFromName(name);
            if (mime == null || !mime.startsWith("audio/")) {
                continue;
            }
            String path = file.getAbsolutePath();
            seen.add(path);
            ContentValues values = new ContentValues();
            values.put("_display_name", name);
            values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
            values.put("album", dir.getName());
            // Artist is always MediaStore.UNKNOWN_STRING and album is the folder name, whereas the
            // platform's media provider reads both from the file's tags.
            values.put("artist", MediaStore.UNKNOWN_STRING);
            values.put("_data", path);
            values.put("duration", durationMs(file));
            values.put("_size", file.length());
            values.put("mime_type", mime);
            values.put("is_music", isMusic);
            if (db.update("audio", values, "_data=?", new String[]{path}) == 0) {
                db.insert("audio", null, values);
            }
        }
    }

    /** The length the JDK reads from the file's header (WAV, AIFF, AU); 0 for other formats. */
    private static long durationMs(File file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            return format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            // The file is always opened read-only, whatever mode is asked for, unlike the platform
            // provider.
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every Uri, where the platform provider reports a MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insert, delete and update change nothing here, unlike the platform provider, which
        // writes the change and returns a Uri or a row count.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
