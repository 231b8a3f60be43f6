/*
 * Reads and writes single values in one private SharedPreferences file, where the runtime type of
 * the default or the value picks the typed getter or putter; a null key reads back the default and
 * writes nothing.
 */
package app.permission

import android.content.Context
import android.content.SharedPreferences
import com.coloros.musiclink.MusicLinkApplication

object SharedPrefUtil {
    /**
     * Opened on first use, so the application context must be ready before any read or write.
     */
    private val preferences: SharedPreferences by lazy {
        MusicLinkApplication.getContext().getSharedPreferences("local_config", Context.MODE_PRIVATE)
    }

    @JvmStatic
    fun <T> getPrefValue(key: String?, defValue: T): T = when (key) {
        null -> defValue
        else -> when (defValue) {
            is Int -> preferences.getInt(key, defValue) as T
            is String -> preferences.getString(key, defValue) as T
            is Boolean -> preferences.getBoolean(key, defValue) as T
            is Long -> preferences.getLong(key, defValue) as T
            is Float -> preferences.getFloat(key, defValue) as T
            // A null default cannot show the wanted type, so a string is read, giving null when
            // absent.
            null -> preferences.getString(key, null) as T
            else -> defValue
        }
    }

    @JvmStatic
    fun put(key: String?, value: Any?): SharedPrefUtil = apply {
        if (key != null) {
            realSetValue(key, value)
        }
    }

    private fun realSetValue(key: String?, value: Any?) {
        if (key == null) {
            Logger.warn("SharedPrefUtil", "realSetValue key is null or empty!")
            return
        }

        // Stays true only for Int, String, Boolean, Long and Float; any other value, null
        // included, skips apply so nothing is stored.
        var isPut = true
        preferences.edit().also { sp ->
            when (value) {
                is Int -> sp.putInt(key, value)
                is String -> sp.putString(key, value)
                is Boolean -> sp.putBoolean(key, value)
                is Long -> sp.putLong(key, value)
                is Float -> sp.putFloat(key, value)
                else -> isPut = false
            }
        }.takeIf {
            isPut
        }?.apply()
    }
}
