/*
 * Lists activities as weak references in one synchronized singleton, so registering an activity
 * never keeps it from being collected.
 */
package manager;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the screens that registered, without keeping them alive.
 */
public final class ActivityTracker {
    private static final ActivityTracker INSTANCE = new ActivityTracker();
    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void register(Activity activity) {
        // Drops references whose activity was collected and any earlier entry for this same
        // activity, so each live activity is listed once and the newest registration sits at the
        // end.
        activities.removeIf(ref -> ref.get() == null || ref.get() == activity);
        activities.add(new WeakReference<>(activity));
    }
}
