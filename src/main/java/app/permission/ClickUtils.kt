/*
 * Debounces clicks by storing, for each component hash code, the elapsed-realtime time of its last
 * click in a shared map. isQuickClick reads and then overwrites that time, and it calls
 * checkAndCleanList only for keys that have no recorded time yet.
 */
package app.permission

import android.annotation.TargetApi
import android.os.Build
import android.os.SystemClock

object ClickUtils {
    /**
     * Key used when the component is null, so every null component shares one timestamp.
     */
    private const val NULL_KEY_HASH = 3392903
    private var lastClickTimes: MutableMap<Int, Long>? = mutableMapOf()
    private var expiredKeys = mutableListOf<Int>()

    @TargetApi(Build.VERSION_CODES.O)
    fun checkAndCleanList(currentTime: Long, interval: Long) {
        lastClickTimes?.let {
            if (it.isEmpty()) return
            Logger.debug("ClickUtils", "checkAndCleanList ${it.size}")
            // Pruning is skipped below ten entries. Keys are collected in expiredKeys first so the
            // map is not modified while it is being iterated.
            if (it.size < 10) return
            it.forEach { entry ->
                if (currentTime - entry.value >= interval) {
                    expiredKeys.add(entry.key)
                }
            }
            expiredKeys.forEach { key ->
                it.remove(key)
            }
            expiredKeys.clear()
        }
    }

    fun isQuickClick(component: Any?, interval: Long): Boolean {
        val key = component?.hashCode() ?: NULL_KEY_HASH
        val currentTime = SystemClock.elapsedRealtime()
        val lastClickTime = lastClickTimes?.get(key)
        var isQuickClick = false
        if (lastClickTime == null) {
            checkAndCleanList(currentTime, interval)
        } else if (currentTime - lastClickTime <= interval) {
            isQuickClick = true
            Logger.e("ClickUtils", "isQuickClick you click [$component] too fast, try again later")
        }
        // The time is recorded even for a quick click. With interval 500, clicks at 1000, 1400 and
        // 1800 leave only the first one allowed, because each gap of 400 is measured from the
        // click just before it.
        lastClickTimes?.set(key, currentTime)
        return isQuickClick
    }

    fun isQuickClickDefault(component: Any?): Boolean {
        return isQuickClick(component, 500L)
    }
}
