/*
 * Adjusts how the status and navigation bars look for activities and dialogs.
 * makeNavigationBarTransparent lets content draw behind a clear navigation bar, but only on
 * Android 12 and later and only when the navigation bar setting reads as hidden.
 * applySystemBarStyle styles the dialog's window when a dialog is given and the activity's window
 * otherwise. It then picks light or dark bar icons from night mode and a resource flag, which
 * needs a non-null activity.
 */
package app.permission

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import app.darkmode.DarkModeUtils
import com.coloros.musiclink.R

object SystemBarUtils {

    @JvmStatic
    fun makeNavigationBarTransparent(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        if (!isNavigationBarHidden(activity)) return

        activity.window.setDecorFitsSystemWindows(false)
        activity.window.isNavigationBarContrastEnforced = false
        // Color 0 is fully transparent, and with contrast enforcement off the system adds no scrim
        // behind the bar.
        activity.window.navigationBarColor = 0
    }

    /**
     * True when the "hide_navigationbar_enable" setting is 2 or 3.
     */
    @JvmStatic
    fun isNavigationBarHidden(context: Context): Boolean {
        val mode = Settings.Secure.getInt(context.contentResolver, "hide_navigationbar_enable", 0)
        return mode == 2 || mode == 3
    }

    fun Activity?.applySystemBarStyle(dialog: Dialog?) {
        val window = (if (dialog == null) this?.window else dialog.window) ?: return
        val decorView = window.decorView
        // Overwrites all earlier visibility flags so content is laid out behind the status bar.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        window.statusBarColor = 0
        // The navigation bar color is resolved through the window's own context.
        window.navigationBarColor = window.context.resources.getColor(R.color.color_navigation_bar_color)

        var systemUiVisibility = decorView.systemUiVisibility
        val romVersionCode = RomVersionUtil.getRomVersionCode()
        this?.let {
            val isStatusTextWhite = it.resources.getBoolean(R.bool.is_status_white)
            // Bar flags are applied only for ROM version codes of at least 6 or exactly 0. The
            // activity receiver must be non-null even when a dialog window is being styled.
            if (romVersionCode >= 6 || romVersionCode == 0) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                // Night mode clears both light-bar flags so the icons turn light. Otherwise the
                // status bar gets dark icons unless is_status_white is set, in which case only
                // LAYOUT_STABLE is added.
                decorView.systemUiVisibility = if (DarkModeUtils.isNightMode(it)) {
                    systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv() and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                } else {
                    if (!isStatusTextWhite) systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    else systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }
            }
        }
    }
}
