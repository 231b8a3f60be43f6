package com.coloros.musiclink;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import app.musicplayer.BaseMusicController;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds process-wide state; context is static, so anything reading it from other components
 * depends on this class being the application.
 */
public class MusicLinkApplication extends Application {

    public static Context context;
    public BaseMusicController callback;
    public boolean enabled = true;
    public static final List<WifiManager.LocalOnlyHotspotReservation> hotspotReservations = new ArrayList<>();

    public static Context getContext() {
        return context;
    }

    public BaseMusicController getCallback() {
        return callback;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setCallback(BaseMusicController callback) {
        this.callback = callback;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext() returns null until this runs.
        context = getApplicationContext();
    }
}
