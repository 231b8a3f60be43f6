package com.color.inner.net.wifi;

import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Stand-in for the phone maker's WifiManager wrapper (com.color.inner.net.wifi), which cannot be
 * had. It calls WifiManager's hidden and system methods directly; where the phone refuses one, the
 * listener hears onFailure and the AP state reads as failed.
 */
public class WifiManagerWrapper {
    private static final String TAG = "WifiManagerWrapper";

    /** Told how a connect or forget request ended. */
    public static class ActionListenerWrapper {
        public void onSuccess() {
        }

        public void onFailure(int reason) {
        }
    }

    private static WifiManager.ActionListener adapt(final ActionListenerWrapper listener) {
        if (listener == null) {
            return null;
        }
        return new WifiManager.ActionListener() {
            @Override
            public void onSuccess() {
                listener.onSuccess();
            }

            @Override
            public void onFailure(int reason) {
                listener.onFailure(reason);
            }
        };
    }

    public static void connect(WifiManager manager, int networkId, ActionListenerWrapper listener) {
        try {
            manager.connect(networkId, adapt(listener));
        } catch (RuntimeException e) {
            Log.w(TAG, "connect refused: " + e);
            if (listener != null) {
                listener.onFailure(WifiManager.ActionListener.FAILURE_INTERNAL_ERROR);
            }
        }
    }

    public static void forget(WifiManager manager, int networkId, ActionListenerWrapper listener) {
        try {
            manager.forget(networkId, adapt(listener));
        } catch (RuntimeException e) {
            Log.w(TAG, "forget refused: " + e);
            if (listener != null) {
                listener.onFailure(WifiManager.ActionListener.FAILURE_INTERNAL_ERROR);
            }
        }
    }

    /** The soft AP's configuration; a refusal is thrown on to the caller. */
    public static Object getWifiApConfiguration(WifiManager manager) {
        return manager.getWifiApConfiguration();
    }

    public static Object getWifiApState(WifiManager manager) {
        try {
            return manager.getWifiApState();
        } catch (RuntimeException e) {
            Log.w(TAG, "getWifiApState refused: " + e);
            return WifiManager.WIFI_AP_STATE_FAILED;
        }
    }
}
