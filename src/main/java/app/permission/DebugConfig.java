package app.permission;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.coloros.musiclink.MusicLinkApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Device facts and debug settings. {@link #init()} reads the settings file
 * "musiclink.properties" in external storage; a setting given there wins over what the phone
 * reports (ip, broadcast, device_name, model, channel, debug); camera_image is the picture the
 * scanner's camera sees.
 */
public final class DebugConfig {
    private static final String TAG = "DebugConfig";
    public static final String SETTINGS_FILE = "musiclink.properties";
    /** Folder under the music directory where received tracks are stored. */
    private static final String MUSIC_FOLDER = Environment.DIRECTORY_MUSIC + "/MusicLink";

    private static final Properties settings = new Properties();
    public static boolean enabled = false;

    private DebugConfig() {
    }

    /** Reads the settings file; missing file means no settings. */
    public static synchronized void init() {
        settings.clear();
        File file = new File(Environment.getExternalStorageDirectory(), SETTINGS_FILE);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            } catch (IOException e) {
                Log.w(TAG, "init: " + e);
            }
        }
        enabled = Boolean.parseBoolean(settings.getProperty("debug", "false"));
    }

    /** Forgets the settings read by {@link #init()}. */
    public static synchronized void clear() {
        settings.clear();
        enabled = false;
    }

    private static synchronized String setting(String key) {
        return settings.getProperty(key);
    }

    public static void debugLog(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }

    /** This phone's IPv4 address: the "ip" setting, else what Wi-Fi reports. */
    public static String getIpAddress(boolean wifi) {
        String ip = setting("ip");
        if (!TextUtils.isEmpty(ip)) {
            return ip;
        }
        Context context = MusicLinkApplication.getContext();
        if (context == null) {
            return null;
        }
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int addr = wm == null ? 0 : wm.getConnectionInfo().getIpAddress();
        return addr == 0 ? null : String.format(Locale.ROOT, "%d.%d.%d.%d",
                addr & 0xff, (addr >> 8) & 0xff, (addr >> 16) & 0xff, (addr >> 24) & 0xff);
    }

    /** Address UDP broadcasts go to: the "broadcast" setting, else the hotspot network's. */
    public static String getBroadcastAddress(String fallback) {
        String value = setting("broadcast");
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    /** Output channel mask for the player; 0 leaves the choice to the player. */
    public static int getChannel(Context context) {
        try {
            return Integer.parseInt(setting("channel"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Path of the picture the QR scanner's camera sees: the "camera_image" setting. */
    public static String getCameraImage() {
        return setting("camera_image");
    }

    public static String getModel() {
        String model = setting("model");
        return TextUtils.isEmpty(model) ? Build.MODEL : model;
    }

    public static String getPlatform() {
        return "android";
    }

    public static String getColorOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The phone's user-visible name. */
    public static String getPartyName() {
        String name = setting("device_name");
        Context context = MusicLinkApplication.getContext();
        if (TextUtils.isEmpty(name) && context != null) {
            name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        return TextUtils.isEmpty(name) ? getModel() : name;
    }

    /** The entry this phone has in a party's member list: "name;model". */
    public static String getDeviceName() {
        return getPartyName() + ";" + getModel();
    }

    /** "mm:ss" for a time in milliseconds. */
    public static String formatTime(long ms) {
        long seconds = ms / 1000;
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static boolean isExternalStorageLegacy() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy();
    }

    /** Files are read through MediaStore ids instead of paths when the "media_store" setting is on. */
    public static boolean useMediaStore() {
        return Boolean.parseBoolean(setting("media_store"));
    }

    /** Whether this phone has the "/sdcard" link to its external storage. */
    public static boolean hasSdaDir() {
        return new File("/sdcard").isDirectory();
    }

    private static String storageRoot(boolean hasSdaDir) {
        return hasSdaDir ? "/sdcard" : Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Where a received track named {@code name} is kept on this phone. */
    public static String getMusicPath(String name, boolean legacy) {
        return resolvePath(getTargetPath(name, legacy), false, hasSdaDir());
    }

    /** The path a track is sent under: relative to the receiver's external storage. */
    public static String getTargetPath(String name, boolean legacy) {
        return MUSIC_FOLDER + "/" + name;
    }

    /**
     * Maps a path under any phone's external storage to the form to send ({@code relative}) or
     * to this phone's absolute path.
     */
    public static String resolvePath(String path, boolean relative, boolean hasSdaDir) {
        if (path == null) {
            return null;
        }
        String rel = path;
        for (String root : new String[] {storageRoot(false), "/sdcard", "/storage/emulated/0"}) {
            if (rel.startsWith(root + "/")) {
                rel = rel.substring(root.length() + 1);
                break;
            }
        }
        if (rel.startsWith("/")) {
            return path;
        }
        return relative ? rel : storageRoot(hasSdaDir) + "/" + rel;
    }
}
