package app.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import com.coloros.musiclink.R;

import java.util.ArrayList;
import java.util.List;

import app.dialog.AlertDialogBuilder;

/**
 * The dialogs the screens share. Each one shown here is kept until it closes, so that
 * {@link #dismissAll(Activity)} can close a screen's dialogs, as on a switch of the device user.
 */
public final class DialogHelper {
    private static final String TAG = "DialogHelper";
    private static final List<Dialog> SHOWN = new ArrayList<>();

    private DialogHelper() {
    }

    private static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static void show(AlertDialog dialog) {
        adjustDialog(dialog);
        dialog.show();
    }

    /** Location is off: offers the system's location settings. */
    public static void showOpenLocationDialog(Activity activity) {
        if (!isAlive(activity)) {
            return;
        }
        show(new AlertDialogBuilder(activity)
                .setTitle(R.string.open_location_title)
                .setMessage(R.string.open_location_message)
                .setPositiveButton(R.string.color_runtime_setting, (dialog, which) -> {
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    } catch (Exception e) {
                        Logger.e(TAG, "showOpenLocationDialog: " + e.getMessage());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create());
    }

    /** Asks to end (host) or leave (guest) the party; {@code onExit} runs on yes. */
    public static void showExitDialog(Activity activity, boolean isMaster, DialogInterface.OnClickListener onExit) {
        if (!isAlive(activity)) {
            return;
        }
        AlertDialog dialog = new AlertDialogBuilder(activity)
                .setTitle(isMaster ? R.string.exit_party_master : R.string.exit_party_slave)
                .setPositiveButton(R.string.exit_party_confirm, onExit)
                .setNegativeButton(R.string.cancel, null)
                .create();
        show(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getColor(R.color.os13_common_red));
    }

    /** A short message over the screen. */
    public static void showMessage(Activity activity, int resId) {
        if (activity != null) {
            ToastHelper.getInstance(activity).showToast(resId);
        }
    }

    /** Tells where a received app package was saved. */
    public static void showApkReceivedDialog(Activity activity, String path) {
        if (!isAlive(activity)) {
            return;
        }
        show(new AlertDialogBuilder(activity)
                .setTitle(R.string.apk_received_title)
                .setMessage(path)
                .setPositiveButton(R.string.ok, null)
                .create());
    }

    /** Closes every dialog shown or adjusted here for {@code activity}. */
    public static void dismissAll(Activity activity) {
        for (Dialog dialog : new ArrayList<>(SHOWN)) {
            if (activityOf(dialog) == activity) {
                dialog.dismiss();
            }
        }
    }

    private static Context activityOf(Dialog dialog) {
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    /**
     * Fits a dialog a screen built itself to the helper's dialogs: centred across the window's
     * width, and closed by {@link #dismissAll(Activity)} until it is dismissed.
     */
    public static void adjustDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }
        if (!SHOWN.contains(dialog)) {
            SHOWN.add(dialog);
            dialog.setOnDismissListener(d -> SHOWN.remove(d));
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
