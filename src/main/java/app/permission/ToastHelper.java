/*
 * Shows toasts through one process-wide instance that holds the application context and the last
 * toast it made, cancelling that toast before showing a new one so texts never stack.
 */
package app.permission;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new text replaces the one still showing.
 */
public final class ToastHelper {
    /**
     * Created lazily, under the class lock, by getInstance.
     */
    private static ToastHelper instance;
    private final Context context;
    private Toast toast;

    private ToastHelper(Context context) {
        // Only the application context is kept, so the long-lived singleton holds on to no
        // activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized ToastHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ToastHelper(context);
        }
        return instance;
    }

    public void showToast(int resId) {
        showToastText(context.getString(resId));
    }

    public void showToastText(String text) {
        cancel();
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void cancel() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
