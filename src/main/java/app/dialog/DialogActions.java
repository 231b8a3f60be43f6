/*
 * Routes dialog events built with AlertDialogHelper through static methods. configureDialog sets
 * text and a button mode, and setupDialogState sets cancelability and installs one of four click
 * listeners and one of two cancel listeners. Each listener calls a handle or dispatch method here,
 * which forwards to a process method that maps DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE
 * onto the one shared static callback. Cancel events reach empty ignore methods.
 */
package app.dialog;

import android.content.DialogInterface;

import app.host.DialogHost;

/**
 * 对话框的事件
 */
public class DialogActions {

    /**
     * 对话框回调接口
     */
    public static DialogCallback callback;

    /**
     * 处理主要点击事件
     */
    public static void handlePrimaryClick(DialogHost host, int which) {
        DialogActions.processPrimaryChoice(host, which);
    }

    /**
     * 取消
     */
    public static void dispatchCancel(DialogHost host, DialogInterface dialog) {
        DialogActions.ignoreCancel(host, dialog);
    }

    /**
     * 处理第二点击事件
     */
    public static void handleSecondaryClick(DialogHost host, int which) {
        DialogActions.processSecondaryChoice(host, which);
    }

    /**
     * 取消
     */
    public static void dispatchDismiss(DialogHost host, DialogInterface dialog) {
        DialogActions.ignoreDismiss(host, dialog);
    }

    /**
     * 处理第三点击事件
     */
    public static void handleTertiaryClick(DialogHost host, int which) {
        DialogActions.processTertiaryChoice(host, which);
    }

    /**
     * 处理替换点击事件
     */
    public static void handleAltClick(DialogHost host, int which) {
        DialogActions.processAltChoice(host, which);
    }

    /**
     * 处理主要选择
     */
    public static void processPrimaryChoice(DialogHost host, int which) {
        // Other button values, such as BUTTON_NEUTRAL, reach default and do nothing.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                DialogActions.callback.onConfirm();
                return;
            case DialogInterface.BUTTON_NEGATIVE:
                DialogActions.callback.onCancel();
            default:
        }
    }

    /**
     * A cancel reported by BackCancelListener ends here without calling the callback.
     */
    public static void ignoreCancel(DialogHost host, DialogInterface dialog) {
    }

    /**
     * 配置对话框
     */
    public static void configureDialog(AlertDialogHelper dialog, String title,
                                       String message, String buttonText,
                                       boolean useAltButtons, boolean nonCancelable) {
        // Mode 2 when alternate buttons are used, otherwise 1 if cancelable and 0 if not.
        if (dialog == null) return;

        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setButtonText(buttonText);

        if (useAltButtons) {
            dialog.setButtonMode(2);
        } else {
            if (!nonCancelable) {
                dialog.setButtonMode(1);
            } else {
                dialog.setButtonMode(0);
            }
        }
    }

    /**
     * 设置对话框按钮
     */
    public static void setupDialogButtons(AlertDialogHelper dialog,
                                          boolean useAltButtons, DialogHost host) {
        // Unlike the public setup entry points, this has no null check, so dialog must be
        // non-null.
        dialog.setCancelListener(new BackCancelListener(host));

        if (useAltButtons) {
            // useAltButtons true pairs resource 9 with ConfirmClickListener, so negative calls
            // onCancel; false pairs 8 with AltClickListener, where negative calls onNeutral.
            dialog.setButtonRes(9);
            dialog.setClickListener(new ConfirmClickListener(host));
        } else {
            dialog.setButtonRes(8);
            dialog.setClickListener(new AltClickListener(host));
        }
    }

    /**
     * 配置对话框状态
     */
    public static void setupDialogState(AlertDialogHelper dialog,
                                        boolean useAltButtons, boolean nonCancelable, DialogHost host) {
        if (dialog == null) return;

        // Cancelability follows useAltButtons alone; nonCancelable only chooses which listener set
        // is installed.
        if (useAltButtons) {
            dialog.setCancelable(false);
        } else {
            dialog.setCancelable(true);
        }

        // Example: nonCancelable true with useAltButtons false sets cancelable true and installs
        // resource 6 with SecondaryAltListener, whose positive calls onSecondary.
        if (nonCancelable) {
            DialogActions.setupAltButtons(dialog, useAltButtons, host);
        } else {
            DialogActions.setupDialogButtons(dialog, useAltButtons, host);
        }
    }

    /**
     * 设置回调接口
     */
    public static void setCallback(DialogCallback callback) {
        // One callback serves every dialog and replaces the previous one; it must be set before
        // any button click, as the process methods call it without a null check.
        DialogActions.callback = callback;
    }

    public static void processAltChoice(DialogHost host, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                DialogActions.callback.onConfirm();
                return;
            case DialogInterface.BUTTON_NEGATIVE:
                DialogActions.callback.onNeutral();
            default:
        }
    }

    public static void ignoreDismiss(DialogHost host, DialogInterface dialog) {
    }

    public static void setupAltButtons(AlertDialogHelper dialog,
                                       boolean useAltButtons, DialogHost host) {
        dialog.setCancelListener(new DismissCancelListener(host));

        if (useAltButtons) {
            // Resources 7 and 6 pair with the secondary listeners, which route positive to
            // onSecondary.
            dialog.setButtonRes(7);
            dialog.setClickListener(new SecondaryConfirmListener(host));
        } else {
            dialog.setButtonRes(6);
            dialog.setClickListener(new SecondaryAltListener(host));
        }
    }

    public static void processSecondaryChoice(DialogHost host, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                DialogActions.callback.onSecondary();
                return;
            case DialogInterface.BUTTON_NEGATIVE:
                DialogActions.callback.onCancel();
            default:
        }
    }

    public static void processTertiaryChoice(DialogHost host, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                DialogActions.callback.onSecondary();
                return;
            case DialogInterface.BUTTON_NEGATIVE:
                DialogActions.callback.onNeutral();
            default:
        }
    }

}
