/*
 * Forwards button clicks to DialogActions.handleSecondaryClick: positive calls onSecondary,
 * negative calls onCancel.
 */
package app.dialog;

import app.host.DialogHost;

public final class SecondaryConfirmListener implements AlertDialogHelper.ButtonClickListener {

    public SecondaryConfirmListener(DialogHost host) {
    }

    @Override
    public void onClick(int which) {
        DialogActions.handleSecondaryClick(null, which);
    }
}
