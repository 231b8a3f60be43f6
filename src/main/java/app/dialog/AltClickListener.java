/*
 * Forwards button clicks to DialogActions.handleAltClick: positive calls onConfirm, negative calls
 * onNeutral.
 */
package app.dialog;

import app.host.DialogHost;

/**
 * 替代点击监听器
 */
public final class AltClickListener implements AlertDialogHelper.ButtonClickListener {

    public AltClickListener(DialogHost host) {
    }

    @Override
    public void onClick(int which) {
        DialogActions.handleAltClick(null, which);
    }
}
