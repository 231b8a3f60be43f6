/*
 * Configures the inherited ServiceFetcher for IWifiManager with the Wi-Fi system service name.
 */
package wifi2;

import android.content.Context;
import android.net.wifi.IWifiManager;

import service.ServiceFetcher;

public class WifiManagerHolder extends ServiceFetcher<IWifiManager> {

    public WifiManagerHolder() {
        serviceName = Context.WIFI_SERVICE;
    }
}
