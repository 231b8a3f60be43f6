package host;

import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.net.NetworkSpecifier;
import android.net.wifi.WifiNetworkSpecifier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Part of the Wi-Fi radio stand-in ({@link ShadowWifiRadio}): a network request that names a
 * Wi-Fi network through a WifiNetworkSpecifier joins it on the radio, then hears onAvailable, or
 * onUnavailable when the radio cannot join it.
 */
@Implements(ConnectivityManager.class)
public class ShadowWifiRequests extends ShadowConnectivityManager {
    private static final int WIFI_NET_ID = 100;

    @Implementation
    protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
        super.requestNetwork(request, callback);
        NetworkSpecifier specifier = request.getNetworkSpecifier();
        if (!(specifier instanceof WifiNetworkSpecifier)) {
            return;
        }
        WifiNetworkSpecifier wifi = (WifiNetworkSpecifier) specifier;
        String ssid = wifi.ssidPatternMatcher.getPath();
        if (ShadowWifiRadio.join(ssid, ShadowWifiRadio.unquote(wifi.wifiConfiguration.preSharedKey), -1)) {
            callback.onAvailable(ShadowNetwork.newInstance(WIFI_NET_ID));
        } else {
            callback.onUnavailable();
        }
    }
}
