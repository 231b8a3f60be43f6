/*
 * Converts dp to pixels, rounded: 2 dp at density 2.75 gives 6.
 */
package app.permission;

import android.content.Context;

public final class DimenUtils {
    private DimenUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
