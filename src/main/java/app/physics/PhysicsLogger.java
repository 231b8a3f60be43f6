package app.physics;

import android.util.Log;

/**
 * The flags are plain static fields. logPhysics and logDebug never check them, so callers have to.
 */
public class PhysicsLogger {
    public static boolean traceEnabled;

    public static boolean loggingEnabled;

    /**
     * @return whether tracing is enabled
     */
    public static boolean isTraceEnabled() {
        return traceEnabled;
    }

    /**
     * @return whether logging is enabled
     */
    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * Logs a message under the physics tag.
     *
     * @param msg message
     */
    public static void logPhysics(String msg) {
        // The tag is always "PhysicsWorld".
        logDebug("PhysicsWorld", msg);
    }

    /**
     * Debug logging.
     *
     * @param tag tag
     * @param msg message
     */
    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

}
