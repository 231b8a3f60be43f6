/*
 * Cancel listener installed by setupDialogButtons; passes the dialog to
 * DialogActions.dispatchCancel, which does nothing with it.
 */
package app.dialog;

import android.content.DialogInterface;

import app.host.DialogHost;

/**
 * 取消监听器
 */
public final class BackCancelListener implements DialogInterface.OnCancelListener {
    public BackCancelListener(DialogHost host) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        DialogActions.dispatchCancel(null, dialog);
    }
}
