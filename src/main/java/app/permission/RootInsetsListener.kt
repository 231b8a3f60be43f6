/*
 * Applies system-bar insets as left, right and bottom padding on a view, keeping its top padding,
 * and hands the bottom inset to a callback instead when the navigation bar is hidden.
 */
package app.permission

import android.content.Context
import android.view.View
import androidx.core.view.WindowInsetsCompat
import com.coloros.musiclink.MusicLinkApplication

/**
 * Inset变化回调
 * @param updatePadding 更新padding回调，导航栏隐藏时传入底部inset，否则传入0
 */
open class RootInsetsListener(private val updatePadding: WindowPaddingUtils.UpdatePaddingCallback) : BaseInsetsListener() {
    companion object;
    override fun onInsetsChanged(v: View, insets: WindowInsetsCompat) {
        val systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val context: Context = MusicLinkApplication.getContext()
        val isNavBarHidden = SystemBarUtils.isNavigationBarHidden(context)
        // A hidden navigation bar gives no bottom padding; a shown one with a 48px inset gives
        // 48px.
        val bottom = if (isNavBarHidden) 0 else systemBarInsets.bottom
        v.setPadding(systemBarInsets.left, v.paddingTop, systemBarInsets.right, bottom)
        Logger.debug("RootViewPersistentInsetsCallback", "onApplyInsets paddingBottom $bottom")
        // The opposite split to the padding above: hidden bar passes the inset, say 48, while a
        // shown bar passes 0.
        updatePadding.onUpdate(if (isNavBarHidden) systemBarInsets.bottom else 0)
        WindowInsetsCompat.CONSUMED
    }
}
