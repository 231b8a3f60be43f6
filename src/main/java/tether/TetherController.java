package tether;

import android.content.Context;
import android.net.TetheringManager;

import com.coloros.musiclink.MusicLinkApplication;

import app.permission.Logger;

/**
 * Stops a tethering mode (0: Wi-Fi) through TetheringManager, a system API; where the phone
 * refuses it the failure is only logged.
 */
public class TetherController {
    private static final String TAG = "TetherController";

    public static void stopTethering(int type) {
        try {
            Context context = MusicLinkApplication.getContext();
            TetheringManager manager = context.getSystemService(TetheringManager.class);
            manager.stopTethering(type);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "stopTethering " + type + " refused: " + e);
        }
    }
}
