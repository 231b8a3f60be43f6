package app.text;

import android.content.res.Configuration;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Keeps text from growing past a level of the user's font size setting.
 */
public final class TextSizeUtils {
    /** Largest font scale allowed at levels 1 to 5. */
    private static final float[] MAX_SCALES = {1.0f, 1.15f, 1.3f, 1.5f, 2.0f};

    private TextSizeUtils() {
    }

    /**
     * The view's text size, which includes the user's font scale, is brought down to the scale
     * that {@code level} allows (1 to 5; levels outside are taken as the nearest).
     */
    public static void adaptFontSize(TextView view, int level) {
        Configuration config = view.getResources().getConfiguration();
        float maxScale = MAX_SCALES[Math.max(1, Math.min(level, MAX_SCALES.length)) - 1];
        if (config.fontScale > maxScale) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() / config.fontScale * maxScale);
        }
    }
}
