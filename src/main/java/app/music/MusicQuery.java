/*
 * Builds the SQL-style selection string used to filter music rows, combining supported MIME types,
 * fixed size and duration thresholds, and an optional extra clause.
 */
package app.music;

import android.app.Activity;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;

import app.media.MusicMimeTypes;

public class MusicQuery {
    public static final Uri PLAYLIST_URI = Uri.parse("content://com.coloros.musiclink.playlist.provider/playlist");

    public static String buildSelection(Activity context, String category) {
        ArrayList<String> mimeTypes = MusicMimeTypes.getSupportedMimeTypes(context);
        StringBuilder selection = new StringBuilder();
        if (mimeTypes != null && !mimeTypes.isEmpty()) {
            selection.append("mime_type IN (");
            Iterator<String> iterator = mimeTypes.iterator();

            String mimeType;
            while (iterator.hasNext()) {
                mimeType = iterator.next();
                // Each type is quoted and followed by a comma, so two types give "mime_type IN
                // ('a','b'," before the trailing comma is removed.
                selection.append("'").append(mimeType).append("'").append(",");
            }

            // Drop the trailing comma of the list
            int lastComma = selection.lastIndexOf(",");
            if (lastComma != -1) {
                selection.delete(lastComma, selection.length());
            }

            selection.append(") AND ");
        }

        selection.append("is_music").append("=1");
        // A row passes when either threshold is met, not only when both are.
        selection.append(" AND (").append("duration").append(">=").append("60000");
        selection.append(" OR ").append("_size").append(">=").append("102400");
        selection.append(")");
        // The category is appended unchanged as a further clause; null or empty adds nothing.
        if (category != null && !category.isEmpty()) {
            selection.append(" AND ").append(category);
        }

        return selection.toString();
    }
}
