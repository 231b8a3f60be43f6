/*
 * Two static helpers: one reads the night-mode bits of the current configuration, and one allows
 * or blocks the system's forced dark theme on a view and its children.
 */
package app.darkmode;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;

/**
 * 暗黑模式一些工具
 */
public class DarkModeUtils {
    //判断是否处于夜间模式
    public static boolean isNightMode(Context context) {
        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();
        // The mask keeps only the night bits of uiMode, so other UI mode flags cannot affect the
        // comparison.
        int mode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    // 如果view和其子view不希望被系统强制暗黑模式，可以调用下面方法
    public static void setForceDark(View view, boolean darkEnable) {
        // setForceDarkAllowed exists only from Android Q, so on older releases this call does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.setForceDarkAllowed(darkEnable);
        }
    }
}
