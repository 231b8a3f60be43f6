/*
 * Sends analytics events through StatisticsAgent and reports the whole seconds elapsed since a
 * stored start time.
 */
package app.permission;

import android.content.Context;
import android.os.SystemClock;

import analytics.StatisticsAgent;

import java.util.Map;

public class StatisticsUtils {
    public static long startTime;

    public static void setStartTime(long startTime) {
        StatisticsUtils.startTime = startTime;
    }

    /**
     * startTime must come from SystemClock.elapsedRealtime; the gap in milliseconds is truncated,
     * so 2500 ms gives "2".
     */
    public static String getElapsedSeconds() {
        return String.valueOf((SystemClock.elapsedRealtime() - startTime) / 1000L);
    }

    public static void recordEvent(Context context, String eventId) {
        recordEventWithParams(context, eventId, null);
    }

    public static void recordEventWithParams(Context context, String eventId, Map map) {
        Logger.debug("StatisticsUtils", "onCommon, eventID =" + eventId);
        StatisticsAgent.onCommon(context, "YOUR_APP_ID", eventId, map, false);
    }
}
