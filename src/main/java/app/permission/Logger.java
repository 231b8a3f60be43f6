/*
 * Wraps android.util.Log in static calls. The methods from verbose to error run String.format only
 * when arguments are given. The short-named methods and log, trace and exception pass text through
 * unchanged.
 */
package app.permission;

import android.util.Log;

/** The app's one logger: every call ends in android.util.Log. Messages with arguments are formatted. */
public final class Logger {
    private static final String TAG = "MusicLink";

    private Logger() {
    }

    private static String format(String msg, Object... args) {
        // With no args, msg is logged as is, so stray percent signs matter only when arguments are
        // passed.
        return args == null || args.length == 0 ? msg : String.format(msg, args);
    }

    public static boolean isDebug() {
        // Log.isLoggable defaults to INFO, so this stays false unless the MusicLink tag's level is
        // lowered to DEBUG on the device.
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static boolean isLoggable(String tag) {
        return Log.isLoggable(tag, Log.DEBUG);
    }

    public static boolean isEnabled(String tag) {
        // Gives the same answer as isLoggable.
        return isLoggable(tag);
    }

    public static void verbose(String tag, String msg, Object... args) {
        Log.v(tag, format(msg, args));
    }

    public static void debug(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    public static void info(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public static void warn(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    public static void error(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    public static void trace(String msg) {
        // Always uses the shared MusicLink tag, not a caller's.
        Log.v(TAG, msg);
    }

    public static void log(String tag, String msg) {
        // Logs at info level.
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable e) {
        Log.d(tag, msg, e);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void exception(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
