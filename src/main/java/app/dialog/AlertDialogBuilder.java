package app.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import androidx.appcompat.app.AlertDialog;

import com.coloros.musiclink.R;

/**
 * AppCompat's dialog builder for the app's dialog styles. A style that sets couiDialogView
 * (the loading styles) puts that layout into the dialog.
 */
public class AlertDialogBuilder extends AlertDialog.Builder {

    public AlertDialogBuilder(Context context) {
        super(context);
    }

    public AlertDialogBuilder(Context context, int style) {
        super(context, style);
        TypedArray a = getContext().obtainStyledAttributes(new int[] {R.attr.couiDialogView});
        int layout = a.getResourceId(0, 0);
        a.recycle();
        if (layout != 0) {
            setView(LayoutInflater.from(getContext()).inflate(layout, null));
        }
    }

    /** {@code theme} is laid over the context's theme, then {@code style} over both. */
    public AlertDialogBuilder(Context context, int theme, int style) {
        this(new ContextThemeWrapper(context, theme), style);
    }
}
