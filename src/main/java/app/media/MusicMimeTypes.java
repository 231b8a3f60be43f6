/*
 * Lists the audio MIME types the player accepts and hands each caller its own copy.
 */
package app.media;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;

/** The audio formats the player's decoder plays. */
public final class MusicMimeTypes {
    private static final String[] SUPPORTED = {
            "audio/mpeg", "audio/mp4", "audio/aac", "audio/flac", "audio/ogg", "audio/x-wav", "audio/wav"
    };

    private MusicMimeTypes() {
    }

    public static ArrayList<String> getSupportedMimeTypes(Activity context) {
        // Each call builds a new list, so a caller may add or remove types without changing
        // SUPPORTED.
        return new ArrayList<>(Arrays.asList(SUPPORTED));
    }
}
