package app.permission

import android.os.Build
import com.oplus.wrapper.os.SystemProperties
import compat.SystemPropertiesCompat

object OsUtils {
    /**
     * 判断安卓版本是否大于等于13
     */
    @JvmStatic
    fun isAndroid13OrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    /**
     * 判断安卓版本是否大于14
     */
    @JvmStatic
    fun isAfterAndroid14(): Boolean = Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE

    /**
     * 获取系统属性字符串
     * @param key Key of the property being retrieved.
     * @param def Default value to return if the property does not exist.
     * @return The value of the property, or default if no value has been set or reading failed.
     */
    @JvmStatic
    fun getSystemString(key: String, def: String): String {
        // 高于Android 13时使用oplus wrapper，否则使用兼容实现
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            // Any read failure is logged and turned into def, so callers never see an exception
            // from here.
            return runCatching { SystemProperties.get(key, def) }
                .onFailure { Logger.error("OSUtils", "run block error.") }
                .getOrDefault(def)
        }

        // Covers SDK 33 and below. For example, SDK 33 reads through SystemPropertiesCompat and
        // SDK 34 through the wrapper.
        return runCatching { SystemPropertiesCompat.get(key, def) }
            .onFailure { Logger.error("OSUtils", "run block error.") }
            .getOrDefault(def)
    }

    /**
     * 获取系统属性布尔值
     * @param key Key of the property being retrieved.
     * @param def Default value to return if the property does not exist.
     * @return The value of the property, or default if no value has been set or reading failed.
     */
    @JvmStatic
    fun getSystemBoolean(key: String, def: Boolean): Boolean {
        // Same SDK split as getSystemString; failures on either path fall back to def.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            return runCatching { SystemProperties.getBoolean(key, def) }
                .onFailure { Logger.error("OSUtils", "run block error.") }
                .getOrDefault(def)
        }

        return runCatching { SystemPropertiesCompat.getBoolean(key, def) }
            .onFailure { Logger.error("OSUtils", "run block error.") }
            .getOrDefault(def)
    }

    /**
     * 获取系统属性整型值
     * @param key Key of the property being retrieved.
     * @param def Default value to return if the property does not exist.
     * @return The value of the property, or default if no value has been set or reading failed.
     */
    @JvmStatic
    fun getSystemInt(key: String, def: Int): Int {
        // Same SDK split and fallback to def as the other getters.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            return runCatching { SystemProperties.getInt(key, def) }
                .onFailure { Logger.error("OSUtils", "run block error.") }
                .getOrDefault(def)
        }

        return runCatching { SystemPropertiesCompat.getInt(key, def) }
            .onFailure { Logger.error("OSUtils", "run block error.") }
            .getOrDefault(def)
    }
}
