package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import app.permission.DebugConfig;

/**
 * Stand-in for the phone's Wi-Fi radio (a device Robolectric does not have), on top of
 * Robolectric's WifiManager shadow. A local-only hotspot starts with a generated SSID and
 * passphrase, as a phone's does, and fails while one is already up (the radio is busy). Joining
 * a network that the scan list holds (saved network id here, a WifiNetworkSpecifier request in
 * {@link ShadowWifiRequests}) sets the connection info and DHCP info and sends the
 * NETWORK_STATE_CHANGED broadcast. Saved networks are the radio's too, so every WifiManager of
 * the phone sees the same ones. The addresses come from musiclink.properties: "ip" (this
 * phone's) and "server" (the DHCP server, i.e. the network's host). There is no tethered soft AP.
 * One radio per phone: the state lives as long as the application under test.
 */
@Implements(WifiManager.class)
public class ShadowWifiRadio extends ShadowWifiManager {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static Application phone;
    private static List<ScanResult> scanResults;
    private static WifiInfo connection;
    private static DhcpInfo dhcp;
    private static boolean hotspotUp;
    private static TreeMap<Integer, WifiConfiguration> saved;

    @RealObject
    private WifiManager realManager;

    /** Starts the state afresh when a new application (a new phone) uses the radio. */
    private static synchronized void radio() {
        Application app = RuntimeEnvironment.getApplication();
        if (phone != app) {
            phone = app;
            scanResults = new ArrayList<>();
            connection = null;
            dhcp = null;
            hotspotUp = false;
            saved = new TreeMap<>();
        }
    }

    @Override
    public void setScanResults(List<ScanResult> results) {
        synchronized (ShadowWifiRadio.class) {
            radio();
            scanResults = new ArrayList<>(results);
        }
    }

    @Implementation
    protected List<ScanResult> getScanResults() {
        synchronized (ShadowWifiRadio.class) {
            radio();
            return new ArrayList<>(scanResults);
        }
    }

    @Implementation
    protected WifiInfo getConnectionInfo() {
        synchronized (ShadowWifiRadio.class) {
            radio();
            if (connection != null) {
                return connection;
            }
        }
        return super.getConnectionInfo();
    }

    @Implementation
    protected DhcpInfo getDhcpInfo() {
        synchronized (ShadowWifiRadio.class) {
            radio();
            if (dhcp != null) {
                return dhcp;
            }
        }
        return super.getDhcpInfo();
    }

    @Implementation
    protected int getWifiApState() {
        return WifiManager.WIFI_AP_STATE_DISABLED;
    }

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
        boolean busy;
        synchronized (ShadowWifiRadio.class) {
            radio();
            busy = hotspotUp;
            hotspotUp = true;
        }
        if (busy) {
            target.post(() -> callback.onFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE));
            return;
        }
        SoftApConfiguration config = new SoftApConfiguration.Builder()
                .setSsid("AndroidShare_" + random("0123456789", 4))
                .setPassphrase(random("abcdefghijkmnpqrstuvwxyz23456789", 12), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                .build();
        WifiManager.LocalOnlyHotspotReservation reservation = realManager.new LocalOnlyHotspotReservation(config);
        target.post(() -> callback.onStarted(reservation));
    }

    private static String random(String alphabet, int length) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) {
            out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return out.toString();
    }

    /** Called when a reservation is closed. */
    @Implementation
    protected void stopLocalOnlyHotspot() {
        synchronized (ShadowWifiRadio.class) {
            hotspotUp = false;
        }
    }

    /** The phone's own mapping of a scan's signal strength to bars (Robolectric's ignores it). */
    @Implementation
    protected static int calculateSignalLevel(int rssi, int numLevels) {
        return reflector(Levels.class).calculateSignalLevel(rssi, numLevels);
    }

    @ForType(WifiManager.class)
    interface Levels {
        @Static
        @Direct
        int calculateSignalLevel(int rssi, int numLevels);
    }

    @Implementation
    protected int addNetwork(WifiConfiguration config) {
        synchronized (ShadowWifiRadio.class) {
            radio();
            WifiConfiguration copy = new WifiConfiguration(config);
            copy.networkId = saved.isEmpty() ? 0 : saved.lastKey() + 1;
            saved.put(copy.networkId, copy);
            return copy.networkId;
        }
    }

    @Implementation
    protected boolean removeNetwork(int networkId) {
        synchronized (ShadowWifiRadio.class) {
            radio();
            return saved.remove(networkId) != null;
        }
    }

    @Implementation
    protected List<WifiConfiguration> getConfiguredNetworks() {
        synchronized (ShadowWifiRadio.class) {
            radio();
            return new ArrayList<>(saved.values());
        }
    }

    @Implementation
    protected void connect(int networkId, WifiManager.ActionListener listener) {
        WifiConfiguration config;
        synchronized (ShadowWifiRadio.class) {
            radio();
            config = saved.get(networkId);
        }
        boolean joined = config != null && join(unquote(config.SSID),
                unquote(config.preSharedKey != null ? config.preSharedKey : config.wepKeys[0]), networkId);
        if (listener != null) {
            if (joined) {
                listener.onSuccess();
            } else {
                listener.onFailure(WifiManager.ActionListener.FAILURE_INVALID_ARGS);
            }
        }
    }

    @Implementation
    protected void forget(int networkId, WifiManager.ActionListener listener) {
        boolean removed = removeNetwork(networkId);
        if (listener != null) {
            if (removed) {
                listener.onSuccess();
            } else {
                listener.onFailure(WifiManager.ActionListener.FAILURE_INVALID_ARGS);
            }
        }
    }

    static String unquote(String s) {
        return s != null && s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    /**
     * Joins the network named {@code ssid} if the scan list holds it and the key fits its
     * security (a key for a secured network, none for an open one).
     */
    static boolean join(String ssid, String key, int networkId) {
        ScanResult found = null;
        WifiInfo previous;
        synchronized (ShadowWifiRadio.class) {
            radio();
            for (ScanResult result : scanResults) {
                if (result.SSID.equals(ssid)) {
                    found = result;
                }
            }
            previous = connection;
        }
        if (found == null || found.capabilities.matches(".*(WEP|PSK|EAP|SAE).*") == TextUtils.isEmpty(key)) {
            return false;
        }
        if (previous != null) {
            announce(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        }
        Properties settings = settings();
        WifiInfo info = new WifiInfo();
        info.setSSID(WifiSsid.fromUtf8Text(ssid));
        info.setBSSID(found.BSSID);
        info.setNetworkId(networkId);
        info.setRssi(found.level);
        info.setFrequency(found.frequency);
        info.setSupplicantState(SupplicantState.COMPLETED);
        DhcpInfo lease = new DhcpInfo();
        try {
            String own = settings.getProperty("ip");
            if (own != null) {
                info.setInetAddress(InetAddress.getByName(own));
                lease.ipAddress = address(own);
            }
            lease.serverAddress = address(settings.getProperty("server"));
            lease.gateway = lease.serverAddress;
        } catch (IOException e) {
            throw new IllegalArgumentException("bad address in " + DebugConfig.SETTINGS_FILE, e);
        }
        synchronized (ShadowWifiRadio.class) {
            connection = info;
            dhcp = lease;
        }
        announce(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        return true;
    }

    /** Tells connectivity and the NETWORK_STATE_CHANGED receivers of the new state. */
    private static void announce(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        ShadowConnectivityManager connectivity = Shadow.extract(phone.getSystemService(ConnectivityManager.class));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        phone.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    /** An IPv4 address as DhcpInfo holds it (first byte lowest); 0 when not set. */
    private static int address(String text) throws IOException {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        byte[] b = InetAddress.getByName(text).getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    private static Properties settings() {
        Properties settings = new Properties();
        File file = new File(Environment.getExternalStorageDirectory(), DebugConfig.SETTINGS_FILE);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return settings;
    }
}
