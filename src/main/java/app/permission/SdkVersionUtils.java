/*
 * Compares the running SDK level with Build.VERSION_CODES.R for callers.
 */
package app.permission;

import android.os.Build;

public class SdkVersionUtils {

    /**
     * 是否是androidR及以上版本
     */
    public static boolean isAndroid11OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

}
