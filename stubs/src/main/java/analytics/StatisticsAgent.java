// Stand-in for the analytics SDK (analytics.StatisticsAgent): no service is reached; each event is
// written to the log.
package analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class StatisticsAgent {
    private StatisticsAgent() {
    }

    public static void onCommon(Context context, String appId, String eventId, Map map, boolean flush) {
        Log.i("StatisticsAgent", appId + " " + eventId + " " + (map == null ? "{}" : map));
    }
}
