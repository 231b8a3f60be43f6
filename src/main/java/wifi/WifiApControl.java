package wifi;

import android.net.wifi.WifiManager;

import com.color.inner.net.wifi.WifiManagerWrapper;

import java.util.function.Consumer;

public class WifiApControl {
    /**
     * Passes a null listener unless both callbacks are given. The int goes to the wrapper
     * unchanged.
     */
    public static void connectNetwork(WifiManager manager,int i,Runnable onSuccess, Consumer<Integer> onFailure) {
        WifiManagerWrapper.connect(manager,i,(onSuccess == null || onFailure == null) ? null :new WifiManagerWrapper.ActionListenerWrapper() {
        });
    }

    public static void forgetNetwork(WifiManager manager,int i, Runnable onSuccess, Consumer<Integer> onFailure) {
        WifiManagerWrapper.forget(manager,i,(onSuccess == null || onFailure == null) ? null :new WifiManagerWrapper.ActionListenerWrapper() {
        });
    }

    /**
     * Return types are Object, so callers must cast to whatever the wrapper actually returns.
     */
    public static Object getApConfiguration(WifiManager manager) {
        return WifiManagerWrapper.getWifiApConfiguration(manager);
    }

    public static Object getApState(WifiManager manager) {
        return WifiManagerWrapper.getWifiApState(manager);
    }

}
