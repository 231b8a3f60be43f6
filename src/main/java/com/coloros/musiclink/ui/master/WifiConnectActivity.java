/*
 * Base activity for joining a Wi-Fi access point. A caller records the target SSID with
 * prepareConnect, which also posts a 20-second timeout message to a main-looper handler. While the
 * activity is resumed, a broadcast receiver tracks Wi-Fi on/off and connection changes and reports
 * them through overridable hook methods. It calls onConnected when the connected SSID, stripped of
 * quotes, equals lastSsid. When the timeout message is handled, connectFailed shows a single
 * failure dialog and, if networkId is set, removes and saves that network configuration on a
 * background runner.
 */
package com.coloros.musiclink.ui.master;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.coloros.musiclink.R;
import com.coloros.musiclink.WeakHandler;
import com.coloros.musiclink.connection.WifiApConnector;
import com.coloros.musiclink.ui.BaseActivity;

import app.permission.Logger;
import app.permission.ReceiverUtilsKt;
import app.permission.SingleThreadRunner;
import app.dialog.AlertDialogBuilder;

import java.lang.ref.WeakReference;

public class WifiConnectActivity extends BaseActivity {

    private static final String TAG = "WifiConnectActivity";

    protected static final int MSG_CONNECT_TIMEOUT = 0;
    /**
     * Delay in milliseconds (20 000) between sendTimeoutMessage and the handling of
     * MSG_CONNECT_TIMEOUT.
     */
    private static final int WAITTING_TIME = 20 * 1000;
    /**
     * -1 means there is no network to clean up; connectFailed schedules RemoveNetworkTask only
     * when this holds another id.
     */
    public int networkId = -1;
    public WifiManager wifiManager;
    public Handler handler;
    /**
     * SSID passed to prepareConnect. It is the fallback title SSID in connectFailed and is
     * compared with the quote-trimmed broadcast SSID to decide whether to call onConnected.
     */
    public String lastSsid;
    public WifiConfiguration wifiConfig;
    /**
     * Non-null only while a failure dialog exists; showFailureDialog builds a new one only when
     * this is null, and both the OK button and the dismiss listener set it back to null.
     */
    public AlertDialog dialog = null;
    /**
     * Guards registration so the receiver is registered and unregistered at most once per
     * resume/pause pair.
     */
    public boolean receiverRegistered;
    /**
     * These handler codes sit beside MSG_CONNECT_TIMEOUT (0) and are kept distinct from it.
     */
    private static final int MSG_FINISH_ON_BACK = -2;
    protected static final int MSG_RETRY = -1;

    /**
     * Called by ConnectHandler for MSG_RETRY; the default answer is true.
     */
    public boolean canRetry() {
        return true;
    }

    public void onConnected() {
    }

    /**
     * Negative-button callback; clearing the field lets the next failure build a fresh dialog.
     */
    private void clearDialog(DialogInterface dialog, int which) {
        this.dialog = null;
    }

    /**
     * Runs on SingleThreadRunner; the weak reference lets the activity be collected while the task
     * waits, in which case run does nothing.
     */
    public static class RemoveNetworkTask implements Runnable {

        public WeakReference<WifiConnectActivity> activityRef;

        public RemoveNetworkTask(WifiConnectActivity activity) {
            activityRef = new WeakReference<WifiConnectActivity>(activity);
        }

        @Override
        public void run() {
            try {
                if (activityRef.get() != null) {
                    // The network is removed first, then saveConfiguration persists the change,
                    // then the connector refreshes its copy of the configs; an exception at any
                    // step is logged and the later steps are skipped.
                    activityRef.get().wifiManager.removeNetwork(activityRef.get().networkId);
                    Logger.debug(TAG, "connectFailed run: removeNetwork" + activityRef.get().networkId);
                    activityRef.get().wifiManager.saveConfiguration();
                    WifiApConnector.Companion.getInstance().updateManagerConfigs();
                }
            } catch (Exception e) {
                Logger.error(TAG, "connectFailed run err:" + e.getMessage());
            }
        }
    }

    /**
     * Connect to wifi failed
     *
     * @param errorState error state
     */

    public void connectFailed(int errorState, String ssid) {
        Logger.debug(TAG, "connectFailed " + errorState);
        // The timeout message carries no SSID when prepareConnect got an empty one, so lastSsid is
        // used instead.
        ssid = ssid != null ? ssid : lastSsid;
        showFailureDialog(ssid, errorState);
        //Make sure that wifi config will remove when failure.
        if (networkId != -1 && wifiManager != null) {
            SingleThreadRunner.INSTANCE.execute(new RemoveNetworkTask(WifiConnectActivity.this));
        }
    }

    /**
     * @param errorState error for state
     */
    public final void showFailureDialog(String ssid, int errorState) {
        // With no SSID there is nothing to name in the message, so no dialog is shown.
        if (ssid == null || ssid.equals("")) {
            Logger.debug(TAG, "dialogOfFailingConnection mSsid is NULL");
            return;
        }
        // One specific network name, bare or wrapped in the quotes WifiInfo adds, is exempt from
        // the failure dialog.
        if (ssid.equals("Singtel WIFI") || ssid.equals("\"Singtel WIFI\"")) {
            Logger.debug(TAG, "It's Singtel WIFI, don't need error notification!");
            return;
        }
        int resourceId;
        // Only error state 0, which ConnectHandler passes on timeout, maps to a text. For example,
        // connectFailed(0, "Home") gives connect_timeout formatted with "Home", while any other
        // state leaves the title empty.
        resourceId = 0 == errorState ? R.string.connect_timeout : 0;
        String message = "";

        if (resourceId > 0) {
            message = getString(resourceId, ssid);
        }
        // If a dialog is already on screen, this failure adds no second one.
        if (dialog == null) {
            //need dismiss white dialog first.
            if (dialog != null) {
                dialog.hide();
            }
            dialog = new AlertDialogBuilder(WifiConnectActivity.this).setTitle(message)
                    .setNegativeButton(R.string.button_ok, (dialog, which) -> clearDialog(dialog, which)).create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    WifiConnectActivity.this.dialog = null;
                }
            });

            // Touch-outside cancel and the cancel message are off, so the dialog closes only
            // through the OK button or the back key handled below.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelMessage(null);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        arg0.dismiss();
                        return true;
                    }
                    return false;
                }
            });
            // A finishing activity gets no dialog shown.
            if (!isFinishing()) {
                dialog.show();
            }
            // getButton can return null when the dialog was not shown, hence the check.
            TextView negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negativeButton != null) {
                negativeButton.setTextColor(getColor(R.color.os13_common_red));
            }
        }
    }

    /**
     * Static entry used for MSG_FINISH_ON_BACK; going through onBackPressed means any override of
     * it applies.
     */
    public static void finishOnBack(WifiConnectActivity activity) {
        activity.backPress();
    }

    public final void backPress() {
        onBackPressed();
    }

    public void onWifiEnabledChanged(final boolean enabled) {
    }

    public void onConnectedToAp(String ssid, String ipAddress) {
    }

    /**
     * Called from onResume.
     */
    public void ensureReceiverRegistered() {
        if (!receiverRegistered) {
            registerWifiReceiver();
            receiverRegistered = true;
        }
    }

    /**
     * Called from onPause; the flag keeps unregisterReceiver, which throws for a receiver that is
     * not registered, from running twice.
     */
    public void unregisterWifiReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(wifiReceiver);
            Logger.info(TAG, "unregisterWifiStatusReceiver ");
            receiverRegistered = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Main looper, so the timeout and the failure dialog run on the UI thread.
        handler = new ConnectHandler(WifiConnectActivity.this, Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        // Drops the pending timeout and any other messages, so connectFailed cannot run after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Broadcasts are only received between onResume and onPause, so onResume reports the
        // current state itself.
        unregisterWifiReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the Wi-Fi state directly, because changes made while the activity was paused
        // produced no callback.
        if (wifiManager.isWifiEnabled()) {
            onWifiEnabledChanged(true);
        } else {
            onWifiEnabledChanged(false);
        }

        ensureReceiverRegistered();
        // Refreshes the connector's network configs on every resume.
        WifiApConnector.Companion.getInstance().updateManagerConfigs();
    }

    /**
     * Start of a connect: remembers the SSID that onConnected waits for and arms the timeout.
     */
    public void prepareConnect(String ssid) {
        lastSsid = ssid;
        sendTimeoutMessage(ssid);
    }

    /**
     * Send connecting timeout message
     */
    public void sendTimeoutMessage(String ssid) {
        // The handler is null before onCreate, so a call made earlier posts nothing.
        if (handler != null) {
            Message message = handler.obtainMessage(MSG_CONNECT_TIMEOUT);
            // A null or empty SSID leaves obj null, and connectFailed then falls back to lastSsid.
            if (!TextUtils.isEmpty(ssid)) {
                message.obj = ssid;
            }
            handler.sendMessageDelayed(message, WAITTING_TIME);
        }
    }

    private void registerWifiReceiver() {
        IntentFilter prefilter = new IntentFilter();
        prefilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        prefilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        ReceiverUtilsKt.registerReceiverCompat(
                mContext,
                wifiReceiver,
                prefilter,
                true
        );
        Logger.info(TAG, "registerReceiver() ");
    }

    public final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug(TAG, "onReceive action =" + action);
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // WIFI_STATE_UNKNOWN is the default when the extra is missing.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                switch (wifiState) {
                    // Only the fully enabled state counts; enabling, disabling, disabled and
                    // unknown all report false.
                    case WifiManager.WIFI_STATE_ENABLED:
                        onWifiEnabledChanged(true);
                        break;
                    default:
                        onWifiEnabledChanged(false);
                        break;
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                final boolean connected = info.isConnected();
                info.getState();
                WifiInfo wifiInfo;
                // On Android P and later, the live connection info from WifiManager is read
                // instead of the broadcast extra.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    wifiInfo = wifiManager.getConnectionInfo();
                } else {
                    wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                }
                String ssid = "";
                // ssid stays empty when there is no WifiInfo or it has no SSID.
                if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                    ssid = wifiInfo.getSSID();
                }
                if (connected) {
                    Logger.debug(TAG, "onReceive localConnectedToWifiAp new =" + ssid + " , old =" +
                            lastSsid);
                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                    if (dhcpInfo != null) {
                        //get server address
                        String serverIpAdress = Formatter.formatIpAddress(dhcpInfo.serverAddress);
                        onConnectedToAp(ssid, serverIpAdress);
                        // WifiInfo reports SSIDs in double quotes, so "\"Home\"" trims to Home and
                        // matches a lastSsid of Home; a null lastSsid never matches.
                        if (trimQuotes(ssid).equals(lastSsid)) {
                            onConnected();
                        }
                    } else {
                        Logger.warn(TAG, "onReceive dhcpInfo is null");
                    }
                } else {
                    Logger.warn(TAG, "onReceive localConnectedToWifiAp false");
                    // Nulls tell the hook that no access point is connected.
                    onConnectedToAp(null, null);
                }
            }
        }
    };

    /**
     * Dispatches on the main looper: MSG_CONNECT_TIMEOUT goes to connectFailed with state 0,
     * MSG_RETRY to canRetry and MSG_FINISH_ON_BACK to the back-press path; other codes are
     * ignored.
     */
    public static class ConnectHandler extends WeakHandler<WifiConnectActivity> {

        public ConnectHandler(WifiConnectActivity activity, Looper mainLooper) {
            super(activity, mainLooper);
        }

        @Override
        public void handleMessage(Message msg, WifiConnectActivity activity) {
            final Object obj = msg.obj;
            // Only a String payload is used; anything else yields null, which makes connectFailed
            // use lastSsid.
            String ssid = (obj != null && obj instanceof String) ? (String) obj : null;
            switch (msg.what) {
                case MSG_CONNECT_TIMEOUT:
                    activity.connectFailed(0, ssid);
                    break;
                case MSG_RETRY:
                    activity.canRetry();
                    break;
                case MSG_FINISH_ON_BACK:
                    finishOnBack(activity);
                    break;
            }
        }
    }

    /**
     * Strips one pair of surrounding double quotes: "\"Cafe\"" gives Cafe. A lone quote is
     * returned unchanged because of the length check, and null or empty input gives "".
     */
    public String trimQuotes(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return "";
        }
        int length = ssid.length();
        if (length > 1 && ssid.charAt(0) == '\"' && ssid.charAt(length - 1) == '\"') {
            ssid = ssid.substring(1, length - 1);
        }
        return ssid;
    }
}
