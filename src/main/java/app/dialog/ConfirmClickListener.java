/*
 * Forwards button clicks to DialogActions.handlePrimaryClick: positive calls onConfirm, negative
 * calls onCancel on the shared callback.
 */
package app.dialog;

import app.host.DialogHost;

/**
 * 确认点击监听器
 */
public final class ConfirmClickListener implements AlertDialogHelper.ButtonClickListener {

    public ConfirmClickListener(DialogHost host) {
    }

    @Override
    public void onClick(int which) {
        DialogActions.handlePrimaryClick(null, which);
    }
}
