package display;

import android.util.DisplayMetrics;

public final class DisplayHelper {
    private DisplayHelper() {
    }

    /** The density the display was made for, before the user changed the display size. */
    public static int getDefaultDensity(int displayId) {
        return DisplayMetrics.DENSITY_DEVICE_STABLE;
    }
}
