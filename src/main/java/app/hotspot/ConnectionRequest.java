package app.hotspot;

/**
 * The network a phone opens or joins: SSID, key (empty for an open network) and security type
 * (-1 when unknown, so the slave reads it from the scan results).
 */
public class ConnectionRequest {
    public String mSsid;
    public String mShareKey;
    public int mSecurityType;

    public ConnectionRequest(String ssid, String key, int securityType) {
        mSsid = ssid;
        mShareKey = key;
        mSecurityType = securityType;
    }
}
