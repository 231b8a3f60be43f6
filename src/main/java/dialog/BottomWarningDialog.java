/*
 * Builds an alert dialog and, after the parent builder has created it, moves its window to the
 * bottom edge at full screen width and content height.
 */
package dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import app.dialog.AlertDialogBuilder;

/**
 * A warning dialog that sits at the bottom of the screen across its width.
 */
public final class BottomWarningDialog {
    private BottomWarningDialog() {
    }

    public static class Builder extends AlertDialogBuilder {
        public Builder(Context context, int style) {
            super(context, style);
        }

        @Override
        public AlertDialog create() {
            AlertDialog dialog = super.create();
            // The window can be null, and then the dialog is returned with its default placement.
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return dialog;
        }
    }
}
