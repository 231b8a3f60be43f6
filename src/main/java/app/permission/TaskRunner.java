package app.permission;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs tasks on the main thread, each under a tag, so that a screen can drop the tasks it posted.
 */
public final class TaskRunner {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private TaskRunner() {
    }

    public static void post(Runnable task, String tag) {
        MAIN.postAtTime(task, tag, SystemClock.uptimeMillis());
    }

    /** Drops every task posted under {@code tag} that has not run yet. */
    public static void cancel(String tag) {
        MAIN.removeCallbacksAndMessages(tag);
    }
}
