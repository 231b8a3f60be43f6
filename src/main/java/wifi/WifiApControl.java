package wifi;

import android.net.wifi.WifiManager;

import com.color.inner.net.wifi.WifiManagerWrapper;

import exception.WifiConfigException;

import java.util.function.Consumer;

public class WifiApControl {
    /**
     * Passes a null listener unless both callbacks are given. The int goes to the wrapper
     * unchanged.
     */
    public static void connectNetwork(WifiManager manager,int networkId,Runnable onSuccess, Consumer<Integer> onFailure) {
        WifiManagerWrapper.connect(manager,networkId,listener(onSuccess, onFailure));
    }

    public static void forgetNetwork(WifiManager manager,int networkId, Runnable onSuccess, Consumer<Integer> onFailure) {
        WifiManagerWrapper.forget(manager,networkId,listener(onSuccess, onFailure));
    }

    /** Hands the wrapper's results on to the given callbacks; none when either is missing. */
    private static WifiManagerWrapper.ActionListenerWrapper listener(Runnable onSuccess, Consumer<Integer> onFailure) {
        return (onSuccess == null || onFailure == null) ? null : new WifiManagerWrapper.ActionListenerWrapper() {
            @Override
            public void onSuccess() {
                onSuccess.run();
            }

            @Override
            public void onFailure(int reason) {
                onFailure.accept(reason);
            }
        };
    }

    /**
     * Return types are Object, so callers must cast to whatever the wrapper actually returns.
     * A phone that refuses the configuration gives WifiConfigException.
     */
    public static Object getApConfiguration(WifiManager manager) {
        try {
            return WifiManagerWrapper.getWifiApConfiguration(manager);
        } catch (RuntimeException e) {
            throw new WifiConfigException(e);
        }
    }

    public static Object getApState(WifiManager manager) {
        return WifiManagerWrapper.getWifiApState(manager);
    }

}
