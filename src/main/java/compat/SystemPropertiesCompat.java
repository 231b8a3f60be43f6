/*
 * Reads system properties as strings, booleans or ints by passing each call to SystemProperties,
 * which returns the given default when the key is unset.
 */
package compat;

import android.os.SystemProperties;

/** System properties on Android 13 and below. */
public final class SystemPropertiesCompat {
    private SystemPropertiesCompat() {
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return SystemProperties.getBoolean(key, def);
    }

    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }
}
