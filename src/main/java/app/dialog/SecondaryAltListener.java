/*
 * Forwards button clicks to DialogActions.handleTertiaryClick: positive calls onSecondary,
 * negative calls onNeutral.
 */
package app.dialog;

import app.host.DialogHost;

public final class SecondaryAltListener implements AlertDialogHelper.ButtonClickListener {
    public SecondaryAltListener(DialogHost host) {
    }

    @Override
    public void onClick(int which) {
        DialogActions.handleTertiaryClick(null, which);
    }
}
