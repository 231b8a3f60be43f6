/*
 * Passes window insets to the subclass hook only when they differ from the last insets seen, and
 * always returns the insets unchanged to the caller.
 */
package app.permission

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

abstract class BaseInsetsListener : OnApplyWindowInsetsListener {
    private var lastInsets: WindowInsetsCompat? = null
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        if (lastInsets != insets) {
            lastInsets = insets
            onInsetsChanged(v, insets)
        }
        return insets
    }

    abstract fun onInsetsChanged(v: View, insets: WindowInsetsCompat)

}
