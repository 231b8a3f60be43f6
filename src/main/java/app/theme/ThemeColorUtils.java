package app.theme;

import android.content.Context;
import android.util.TypedValue;

public final class ThemeColorUtils {
    private ThemeColorUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, 0);
    }

    /** The colour the context's theme gives {@code attr}, or {@code def} when it gives none. */
    public static int getAttrColor(Context context, int attr, int def) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return def;
        }
        if (value.resourceId != 0) {
            return context.getColor(value.resourceId);
        }
        return value.data;
    }
}
