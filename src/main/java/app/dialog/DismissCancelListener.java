/*
 * Cancel listener installed by setupAltButtons; passes the dialog to
 * DialogActions.dispatchDismiss, which takes no action.
 */
package app.dialog;

import android.content.DialogInterface;

import app.host.DialogHost;

/**
 * 取消监听器
 */
public final class DismissCancelListener implements DialogInterface.OnCancelListener {
    public DismissCancelListener(DialogHost host) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        DialogActions.dispatchDismiss(null, dialog);
    }
}
