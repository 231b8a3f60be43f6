/*
 * Looks up a theme attribute color for a context, falling back to 0.
 */
package app.permission

import android.content.Context
import app.theme.ThemeColorUtils

object ResourceUtils {

    @JvmStatic
    fun getThemeAttrColor(context: Context, attr: Int): Int = ThemeColorUtils.getAttrColor(context, attr, 0)

}
