/*
 * Returns a new, empty WifiNetworkSpecifier.Builder for callers to configure and build.
 */
package app.hotspot;

import android.net.wifi.WifiNetworkSpecifier;

public final class WifiSpecifierHelper {
    public static WifiNetworkSpecifier.Builder newSpecifierBuilder() {
        return new WifiNetworkSpecifier.Builder();
    }
}
