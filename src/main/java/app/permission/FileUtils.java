package app.permission;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** Files that received tracks are written to, and the MediaStore entries tracks are read from. */
public final class FileUtils {
    private FileUtils() {
    }

    /** Creates the file and its missing parent folders; an existing file is kept. */
    public static void createNewFile(String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        if (!file.isFile() && !file.createNewFile()) {
            throw new IOException("cannot create " + path);
        }
    }

    /** A stream that overwrites the file, or null when it cannot be opened. */
    public static FileOutputStream openOutputStream(String path) {
        try {
            return new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            Logger.warn("FileUtils", "openOutputStream: " + e);
            return null;
        }
    }

    /** The content uri of the audio track with this MediaStore id. */
    public static Uri getMediaUri(int mediaId) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaId);
    }
}
