package app.permission

import android.view.View
import androidx.core.view.ViewCompat
import com.coloros.musiclink.MusicLinkApplication

object WindowPaddingUtils {
    @JvmStatic
    fun shouldAdjustPadding(): Boolean {
        val context = MusicLinkApplication.getContext()
        // Padding is adjusted only after Android 14 (SDK above 34) with a visible navigation bar.
        return !SystemBarUtils.isNavigationBarHidden(context) && OsUtils.isAfterAndroid14()
    }

    @JvmStatic
    fun setPaddingListener(view: View?, updatePadding: UpdatePaddingCallback) {
        // Up to Android 14 no listener is installed.
        if (!OsUtils.isAfterAndroid14()) return
        view?.let { ViewCompat.setOnApplyWindowInsetsListener(it, RootInsetsListener(updatePadding)) }
    }

    @JvmStatic
    fun clearPaddingListener(view: View?) {
        // Null removes any insets listener on the view, not just one set here.
        view?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
    }

    fun interface UpdatePaddingCallback {
        fun onUpdate(padding: Int)
    }
}
