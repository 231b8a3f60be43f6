/*
 * Application subclass that holds process-wide state: a static context captured in onCreate, the
 * current music controller, an enabled flag that starts true, and a static list of local-only
 * hotspot reservations that every caller shares.
 */
package com.coloros.musiclink;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import app.musicplayer.BaseMusicController;

import java.util.ArrayList;
import java.util.List;

public class MusicLinkApplication extends Application {

    /**
     * Stays null until onCreate runs, so getContext returns null to anything that calls it
     * earlier.
     */
    public static Context context;
    public BaseMusicController controller;
    public boolean enabled = true;
    /**
     * Static and final, so one list object lasts for the whole process; this class only creates it
     * and never adds to or clears it.
     */
    public static final List<WifiManager.LocalOnlyHotspotReservation> hotspotReservations = new ArrayList<>();

    public static Context getContext() {
        return context;
    }

    public BaseMusicController getController() {
        return controller;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setController(BaseMusicController controller) {
        this.controller = controller;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
