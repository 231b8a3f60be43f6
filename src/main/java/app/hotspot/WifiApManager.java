/*
 * Runs a Wi-Fi hotspot either as a soft AP switched through reflection or as a local-only hotspot,
 * and reports failure, the hotspot's IP address and its stop to registered ApEventListener
 * objects. Public requests only post messages to a private HandlerThread, where handleMessageWhat
 * runs each step in order, including blocking waits. A soft AP enable stores the
 * ConnectionRequest, writes its SSID and key into the AP configuration and schedules a state check
 * 10 s later; a check that finds no match enables again, and repeated mismatches end in
 * onApFailed. An ENABLED broadcast with a matching configuration starts an IP poll, and
 * handleTetherStateChanged hands the address to listeners and cancels the pending check. destroy()
 * releases the receiver, the thread and any reservation, and clears the singleton.
 */
package app.hotspot;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.coloros.musiclink.MusicLinkApplication;
import com.coloros.musiclink.WeakHandler;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import exception.WifiConfigException;
import tether.TetherController;
import app.permission.DebugConfig;
import app.permission.Logger;
import app.permission.ReceiverUtilsKt;
import wifi.WifiApControl;

/**
 * Controls the Wi-Fi hotspot (soft AP or local-only hotspot) and notifies
 * registered listeners about its state.
 */
public class WifiApManager {
    /**
     * Set by getInstance and cleared by destroy(), so a later getInstance builds a fresh manager
     * with a new handler thread.
     */
    private static WifiApManager sInstance;
    /**
     * Source alphabet for generateRandomString; each of the ten digits is drawn with equal chance,
     * so their order here does not change results.
     */
    private static final char[] DIGITS = new char[]{
            '1', '2', '3', '4', '5', '6', '7', '8', '9', '0'
    };
    /**
     * Read once at class load; used as the SSID of the default request when none was supplied.
     */
    private static final String DEVICE_PRODUCT = Build.PRODUCT;
    private static final String TAG = "WifiAp";
    /**
     * Message codes handled by handleMessageWhat on the handler thread; setWifiApEnabled and
     * setLocalOnlyHotspot remove pending codes of these kinds before posting, so only the newest
     * request stays queued.
     */
    private static final int MSG_ENABLE_AP = 1;
    private static final int MSG_DISABLE_AP = 2;
    private static final int MSG_WIFI_AP_STATE_CHANGED = 3;
    private static final int MSG_OPEN_OR_CLOSE_LOCAL_HOTSPOT = 4;
    private static final int MSG_CHECK_AP_STATE = 5;

    /**
     * Compared against WifiApControl.getApState() and the broadcast's "wifi_state" extra;
     * FAILED is also the default when that extra is missing.
     */
    private static final int WIFI_AP_STATE_DISABLED = 11;
    private static final int WIFI_AP_STATE_ENABLING = 12;
    private static final int WIFI_AP_STATE_ENABLED = 13;
    private static final int WIFI_AP_STATE_FAILED = 14;
    /**
     * Tethering type passed to TetherController.stopTethering when a running soft AP must go down
     * before a local-only hotspot starts.
     */
    private static final int TETHERING_WIFI = 0;

    /**
     * Upper bound on how long handleLocalHotspotMsg waits for a stopped soft AP to reach DISABLED.
     */
    private static final long TIME_INTERVAL_5000MS = 5000;
    /**
     * Delay between enabling the soft AP and the MSG_CHECK_AP_STATE check that confirms it.
     */
    private static final long TIME_INTERVAL_10000MS = 10000;

    /**
     * The counter is reset when a check finds the requested SSID and key, so the sixth unmatched
     * check reports onApFailed instead of retrying; that check resets it for the next request.
     */
    private static final int CHECK_MAX_TIMES = 5;

    /**
     * Handler on the private "WifiAp" thread; destroy() sets it to null, after which the send
     * helpers, the receiver and the IP poll do nothing.
     */
    private Handler mHandler;

    private Context mContext;

    /**
     * Soft AP request whose SSID and key are written into the AP configuration and compared
     * against it later. It may be null until enableWifiAp substitutes a default, and
     * LocalHotspotCallback.onStarted replaces it with the started hotspot's SSID and key.
     */
    private ConnectionRequest mWifiApInfo;
    /**
     * Copy-on-write, so the handler thread can iterate the listeners while other threads register
     * or unregister them.
     */
    private CopyOnWriteArrayList<ApEventListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Weak, so the manager does not keep an Activity alive; it is read only when an IP address
     * arrives.
     */
    private WeakReference<Activity> mActivityRef;
    /**
     * Guards registerReceiver and destroy so the receiver is registered and unregistered at most
     * once each.
     */
    private boolean mRegistered;
    /**
     * Counts consecutive unmatched state checks; compared against CHECK_MAX_TIMES.
     */
    private int mCheckWifiApStateTimes;
    private String mWifiApIpAddress;
    /**
     * Four random digits chosen once per instance and returned by getRandomSuffix.
     */
    private String mRandomSuffix;
    /**
     * Set true in the constructor and not reassigned, so setLocalOnlyHotspot posts its message
     * whenever the handler exists.
     */
    private boolean mIsAndroidO;
    /**
     * Current local-only hotspot reservation; closed and cleared before a new request, on a close
     * request and in destroy().
     */
    private WifiManager.LocalOnlyHotspotReservation mReservation;

    private WifiManager mWifiManager;

    /**
     * True once a started hotspot is confirmed (a matching soft AP configuration or a local-only
     * onStarted), or when enableWifiAp finds an AP already running; a later DISABLED broadcast
     * with this set reports onApStopped and clears it.
     */
    private boolean mApHasStarted;

    /**
     * Polls every 100 ms on the handler thread until the address is non-empty, then reports it
     * once; handleWifiApStateChanged cancels it when the AP turns off.
     */
    private Runnable mPollIpRunnable = new Runnable() {
        @Override
        public void run() {
            String ipAddress = DebugConfig.getIpAddress(true);
            if (!TextUtils.isEmpty(ipAddress)) {
                handleTetherStateChanged(ipAddress);
            } else {
                // mHandler is read once into a local, so a destroy() that clears the field between
                // the null check and the repost cannot cause a null dereference.
                Handler h = mHandler;
                if (h != null) {
                    h.postDelayed(mPollIpRunnable, 100);
                }
            }
        }
    };

    private WifiApManager(Context context) {
        // Only the application context is kept, so the singleton holds no Activity.
        mContext = context.getApplicationContext();
        mWifiManager = (WifiManager) mContext.getSystemService(
                Context.WIFI_SERVICE);
        // Every message, the IP poll and the local-only hotspot callbacks run on this one thread,
        // so their steps never overlap.
        HandlerThread handlerThread = new HandlerThread("WifiAp");
        handlerThread.start();
        mHandler = new WifiApHandler(this, handlerThread.getLooper());
        mIsAndroidO = true;
        mRandomSuffix = generateRandomString(4);
    }

    /**
     * Get the {@link WifiApManager} singleton instance
     */
    public static WifiApManager getInstance(Context context) {
        // Double-checked creation; the Context argument matters only on the call that creates the
        // instance.
        if (sInstance == null) {
            synchronized (WifiApManager.class) {
                if (sInstance == null) {
                    sInstance = new WifiApManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * Static variant usable without an instance: true only for ENABLED, not ENABLING, and any
     * exception while reading the state yields false.
     */
    public static boolean isApEnabledState(WifiManager wifiManager) {
        boolean result = false;
        if (wifiManager != null) {
            try {
                result = (int) WifiApControl.getApState(wifiManager)
                        == WIFI_AP_STATE_ENABLED;
            } catch (Exception e) {
                Logger.debug(TAG, "isWifiApEnabled e: " + e.getMessage());
            }

        }
        return result;
    }

    /**
     * Whether WifiAP is enabled or being enabled.
     *
     * @return {@code true} if WifiAP is enabled
     */
    private boolean isWifiApEnabled() {
        if (mWifiManager == null) {
            return false;
        }
        // Unlike isApEnabledState, exceptions from reading the state propagate here, so each
        // caller wraps this call in a try block.
        int wifiApState = (int) WifiApControl.getApState(mWifiManager);
        boolean result = wifiApState == WIFI_AP_STATE_ENABLED
                || wifiApState == WIFI_AP_STATE_ENABLING;
        Logger.info(TAG, "isWifiApEnabled, result = " + result
                + ", wifiApState = " + wifiApState);
        return result;
    }

    private boolean isWifiEnabled() {
        if (mWifiManager == null) {
            return false;
        }
        boolean result;
        int wifiState = mWifiManager.getWifiState();
        // ENABLING counts too, so station Wi-Fi that is still starting is also switched off by
        // enableWifiAp.
        result = wifiState == WifiManager.WIFI_STATE_ENABLED
                || wifiState == WifiManager.WIFI_STATE_ENABLING;
        Logger.info(TAG, "isWifiEnabled, result = " + result);
        return result;
    }

    /**
     * Set WifiApEnabled
     *
     * @param wifiManager WifiManager
     * @param config      wifi config
     * @param enabled     true is enable , false is disable
     * @return true is success , false is failure
     */
    private static boolean setWifiApEnabledReflect(
            WifiManager wifiManager, WifiConfiguration config, boolean enabled) {
        boolean result = false;
        try {
            // getDeclaredMethod looks only at methods declared by WifiManager itself; a method
            // that cannot be found, denied access or an exception thrown inside the call all end
            // as false.
            Method method = WifiManager.class.getDeclaredMethod(
                    "setWifiApEnabled", WifiConfiguration.class,
                    boolean.class);
            result = (boolean) method.invoke(wifiManager, config, enabled);
        } catch (NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e) {
            Logger.error(TAG, "setWifiApEnable, Exception =" + e.getMessage());
        }
        return result;
    }

    /**
     * Register a listener for hotspot events
     *
     * @param l listener {@link ApEventListener}
     */
    public void registerApListener(ApEventListener l) {
        // A listener already present is not added again, so it is never notified twice for one
        // event.
        if (!mListeners.contains(l)) {
            mListeners.add(l);
            Logger.debug(TAG, "registerApListener ");
        }
    }

    private void registerReceiver() {
        if (!mRegistered) {
            // Registered from enableWifiAp before the AP is switched on, so the broadcasts caused
            // by enabling reach the handler.
            IntentFilter filter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
            ReceiverUtilsKt.registerReceiverCompat(mContext, mReceiver, filter, true);
            mRegistered = true;
            Logger.info(TAG, "registerReceiver()");
        }
    }

    /**
     * Remove info
     *
     * @param what msg info
     */
    private void removeMessage(int what) {
        if (mHandler != null) {
            mHandler.removeMessages(what);
        }
    }

    /**
     * Sends a message immediately
     *
     * @param what Value of msg
     */
    private void sendMessageNow(int what) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(what);
        }
    }

    /**
     * Sends a message
     *
     * @param what        Value of message
     * @param delayMillis when to deliver the msg (uptimeMillis) relative to now
     */
    private void sendMessageDelayed(int what, long delayMillis) {
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(what, delayMillis);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void setLocalOnlyHotspot(boolean enable, long delayMillis) {
        // Clears queued soft AP enable, disable and check messages as well as older local-hotspot
        // requests, so a pending soft AP retry cannot run after this request.
        if (mIsAndroidO) {
            removeMessage(MSG_ENABLE_AP);
            removeMessage(MSG_DISABLE_AP);
            removeMessage(MSG_CHECK_AP_STATE);
            removeMessage(MSG_OPEN_OR_CLOSE_LOCAL_HOTSPOT);
            if (mHandler != null) {
                android.os.Message msg = mHandler.obtainMessage(MSG_OPEN_OR_CLOSE_LOCAL_HOTSPOT);
                Bundle bundle = new Bundle();
                // delayMillis does not delay the message; handleLocalHotspotMsg reads it and waits
                // that long before starting the hotspot, unless it first had to stop a soft AP.
                bundle.putLong("delay_time", delayMillis);
                bundle.putBoolean("open_or_close", enable);
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        }
        Logger.info(TAG, "setLocalOnlyHotspot, enable = " + enable + ",mIsAndroidO =" + mIsAndroidO);
    }

    /**
     * Enable or disable the wifiap
     *
     * @return true is success ,  false is failed
     */
    private boolean setSoftApEnabled(boolean enable) {
        Logger.debug(TAG, "setSoftApEnable enable =" + enable);
        WifiConfiguration wifiConfig = null;
        if (enable) {
            try {
                // Starts from the current AP configuration and replaces its security bit sets with
                // open authentication and WPA-PSK key management, plus the requested SSID and key;
                // mWifiApInfo must be set, which enableWifiAp ensures.
                wifiConfig = (WifiConfiguration) WifiApControl.getApConfiguration(mWifiManager);
                clearSecurityConfig(wifiConfig);
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfig.SSID = mWifiApInfo.mSsid;
                wifiConfig.preSharedKey = mWifiApInfo.mShareKey;
            } catch (WifiConfigException e) {
                Logger.debug(TAG, "setSoftApEnable e: " + e.getMessage());
                // A configuration that cannot be read ends the enable with false before the
                // reflective call.
                return false;
            }
        }
        // When disabling, the configuration passed stays null.
        return setWifiApEnabledReflect(mWifiManager, wifiConfig, enable);
    }

    public void setActivity(Activity activity) {
        // Replaces any earlier Activity; only the newest one gets the UI change when an address
        // arrives.
        mActivityRef = new WeakReference<>(activity);
    }

    /**
     * open or close ap
     *
     * @param enabled is enable or close
     */
    public void setWifiApEnabled(boolean enabled, ConnectionRequest connectionRequest) {
        int what = enabled ? MSG_ENABLE_AP : MSG_DISABLE_AP;
        // Stored before the message is queued, so enableWifiAp and the later checks use this
        // request; null leads to the default request.
        mWifiApInfo = connectionRequest;
        // Drops queued enable, disable and check messages, so repeated calls leave only the newest
        // one pending and the check cycle restarts from that enable.
        removeMessage(MSG_ENABLE_AP);
        removeMessage(MSG_DISABLE_AP);
        removeMessage(MSG_CHECK_AP_STATE);
        sendMessageNow(what);
        Logger.info(TAG, "setWifiApEnabled, enable = " + enabled + ", info = " + connectionRequest);
    }

    public void unregisterApListener(ApEventListener l) {
        Logger.debug(TAG, "unregisterApListener");
        mListeners.remove(l);
    }

    /**
     * check is hotspot opened , if not opened ,then open it again;
     * after too many attempts the listeners are told it failed
     */
    private void checkWifiApEnableState() {
        // Timing example: an enable at 0 s queues a check at 10 s; each unmatched check
        // re-enables, which queues the next check 10 s later, so the failure is reported about 60
        // s after the first enable.
        mCheckWifiApStateTimes++;
        Logger.info(TAG, "checkWifiApEnableState() mCheckWifiApStateTimes =" + mCheckWifiApStateTimes);
        if (mCheckWifiApStateTimes > CHECK_MAX_TIMES) {
            mCheckWifiApStateTimes = 0;
            for (ApEventListener l : mListeners) {
                if (l != null) {
                    l.onApFailed();
                }
            }
            return;
        }
        boolean tryTimesMax = true;
        try {
            if (isWifiApEnabled()) {
                WifiConfiguration config = (WifiConfiguration) WifiApControl.getApConfiguration(mWifiManager);
                if (config != null) {
                    Logger.info(TAG, "checkWifiApEnableState() SSID ="
                            + config.SSID
                            + ",mWifiApInfo =" + mWifiApInfo);
                    // Substring matches, so a stored SSID or key that wraps the requested text
                    // still counts; a match ends the cycle with no new enable and no further
                    // check.
                    if (config.SSID.contains(mWifiApInfo.mSsid)
                            && config.preSharedKey
                            .contains(mWifiApInfo.mShareKey)) {
                        mCheckWifiApStateTimes = 0;
                        tryTimesMax = false;
                    }
                }
            }
            // Reached when the AP is off, its configuration is null, or the SSID or key differ;
            // re-enabling through the message queue also schedules the next check.
            if (tryTimesMax) {
                setWifiApEnabled(true, mWifiApInfo);
            }
        } catch (Exception e) {
            Logger.debug(TAG, "checkWifiApEnableState e: " + e.getMessage());
            // An unreadable or incomplete configuration counts as unmatched: enable again, which
            // schedules the next check.
            setWifiApEnabled(true, mWifiApInfo);
        }
    }

    private void clearSecurityConfig(WifiConfiguration wifiConfiguration) {
        // Empties all five security bit sets so only the bits setSoftApEnabled sets afterwards
        // remain in the configuration.
        wifiConfiguration.allowedAuthAlgorithms.clear();
        wifiConfiguration.allowedGroupCiphers.clear();
        wifiConfiguration.allowedKeyManagement.clear();
        wifiConfiguration.allowedPairwiseCiphers.clear();
        wifiConfiguration.allowedProtocols.clear();
    }

    public void destroy() {
        Logger.info(TAG, "innerDestroy()");
        // Unregisters only if registerReceiver ran, since unregistering a receiver that was never
        // registered throws.
        if (mRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mRegistered = false;
            Logger.info(TAG, "unregisterReceiver()");
        }
        if (mHandler != null) {
            // Pending messages and the IP poll are removed before the looper quits; clearing
            // mHandler turns later sends and broadcasts into no-ops.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quitSafely();
            mHandler = null;
        }
        try {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(
                    Context.WIFI_SERVICE);
            if (!WifiApManager.isApEnabledState(wifiManager)) {
                setLocalOnlyHotspot(false, 0L);
            }
            // Calls cancelLocalOnlyHotspotRequest through reflection; reflection failures are only
            // printed.
            Method method = wifiManager.getClass().getMethod("cancelLocalOnlyHotspotRequest");
            method.setAccessible(true);
            method.invoke(wifiManager);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Closing the reservation releases the local-only hotspot; with listeners cleared and
        // mHandler null, later requests on this manager are dropped.
        if (mReservation != null) {
            mReservation.close();
            mReservation = null;
        }
        mListeners.clear();
        sInstance = null;
    }

    private boolean disableWifiAp() {
        // A null configuration is passed; handleMessageWhat ignores the returned result.
        boolean result = setSoftApEnabled(false);
        Logger.debug(TAG, "disableWifiAp, result = " + result);
        return result;
    }

    private boolean enableWifiAp() {
        Logger.info(TAG, "enableWifiAp, mWifiApInfo = " + mWifiApInfo);
        // Receiver first, so broadcasts caused by the steps below reach handleWifiApStateChanged.
        registerReceiver();
        boolean enabled = false;
        try {
            enabled = isWifiApEnabled();
            // An AP that is already on is switched off with mApHasStarted set, so its DISABLED
            // broadcast reports onApStopped and clears the flag; the next ENABLED broadcast then
            // checks the new configuration.
            if (enabled) {
                mApHasStarted = true;
                setSoftApEnabled(false);
            }
        } catch (Exception e) {
            Logger.debug(TAG, "enableWifiAp isWifiApEnabled e: " + e.getMessage());
        }
        boolean wiFiEnabled = isWifiEnabled();
        // Station Wi-Fi is switched off before the soft AP is enabled.
        if (wiFiEnabled) {
            mWifiManager.setWifiEnabled(false);
        }
        if (mWifiApInfo == null) {
            // Same default as getWifiApInfo's fallback, but stored here, so the later checks
            // compare against it.
            mWifiApInfo = new ConnectionRequest(DEVICE_PRODUCT, "12345678", 1);
        }
        boolean result = setSoftApEnabled(true);
        // Queued whatever the result, so a failed enable is retried by checkWifiApEnableState.
        sendMessageDelayed(MSG_CHECK_AP_STATE, TIME_INTERVAL_10000MS);
        return result;
    }

    private String generateRandomString(int randomNum) {
        // Seeded with the current time in milliseconds; randomNum 4 yields four characters drawn
        // from DIGITS, such as "3907".
        Random random = new Random(System.currentTimeMillis());
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < randomNum; i++) {
            builder.append(DIGITS[random.nextInt(DIGITS.length)]);
        }
        return builder.toString();
    }

    public String getRandomSuffix() {
        return mRandomSuffix;
    }

    /**
     * Get hotspot info
     *
     * @return WifiApInfo
     */
    public ConnectionRequest getWifiApInfo() {
        ConnectionRequest info;
        if (mWifiApInfo != null) {
            // A new object is built on each call, so callers cannot change the stored request
            // through it; with no request yet, the default is built but not stored.
            info = new ConnectionRequest(
                    mWifiApInfo.mSsid,
                    mWifiApInfo.mShareKey,
                    mWifiApInfo.mSecurityType);
        } else {
            info = new ConnectionRequest(
                    DEVICE_PRODUCT,
                    "12345678",
                    1);
        }
        Logger.info(TAG, "getWifiApInfo() info =" + info);
        return info;
    }

    /**
     * ap state change
     *
     * @param ipAddress
     */
    private void handleTetherStateChanged(String ipAddress) {
        mWifiApIpAddress = ipAddress;
        // The Activity is used only for setIgnoreHotspotAnimation; a cleared weak reference passes
        // null, which that method ignores.
        if (mActivityRef != null) {
            Activity activity = mActivityRef.get();
            setIgnoreHotspotAnimation(activity);
        } else {
            Logger.warn(TAG, "handleApEnabled mActivity == null, is ok?");
        }
        Logger.info(TAG, "handleTetherStateChanged onApEnabled "
                + " wifiApIpAddress=" + mWifiApIpAddress);
        // Runs on the handler thread, reached both from the IP poll and from
        // LocalHotspotCallback.onStarted.
        for (ApEventListener l : mListeners) {
            l.onApIpAvailable(mWifiApIpAddress);
        }
        // An address means the hotspot is up, so the pending state check is cancelled and the
        // retry cycle stops.
        removeMessage(MSG_CHECK_AP_STATE);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void handleLocalHotspotMsg(Bundle bundle) {
        // Keys match those written by setLocalOnlyHotspot; an absent delay reads as 0, meaning no
        // extra wait.
        boolean enable = bundle.getBoolean("open_or_close", false);
        long delayTime = bundle.getLong("delay_time");
        if (enable) {
            // Only one reservation is held; the old one is closed before a new hotspot is
            // requested.
            if (mReservation != null) {
                mReservation.close();
                mReservation = null;
            }
            try {
                boolean stop = false;
                if (isWifiApEnabled()) {
                    // Stop the running soft AP and wait up to 5 s for it to turn off
                    TetherController.stopTethering(TETHERING_WIFI);
                    long startStopTime = SystemClock.elapsedRealtime();
                    long endStopTime = startStopTime;
                    // The wait blocks the handler thread, so every other queued message waits too;
                    // interruptions are swallowed and the loop continues.
                    while ((int) WifiApControl.getApState(mWifiManager)
                            != WIFI_AP_STATE_DISABLED
                            && (endStopTime - startStopTime) < TIME_INTERVAL_5000MS) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ignored) {
                        }
                        endStopTime = SystemClock.elapsedRealtime();
                    }
                    Logger.debug(TAG, " handleLocalHotspotMsg stopTethering end ");
                    stop = true;
                }
                // Extra wait only when no soft AP was stopped. Example: delayTime 250 sleeps 100
                // ms three times, since 100 and 200 ms elapsed are below 250, so the wait is about
                // 300 ms, rounded up to the 100 ms step.
                if (!stop && delayTime != 0) {
                    Logger.debug(TAG, " handleLocalHotspotMsg delayMillis ");
                    long startStopTime = SystemClock.elapsedRealtime();
                    long endStopTime = startStopTime;
                    while ((endStopTime - startStopTime) < delayTime) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException ignored) {
                        }
                        endStopTime = SystemClock.elapsedRealtime();
                    }
                }
            } catch (Exception e) {
                Logger.debug(TAG, "handleLocalHotspotMsg e: " + e.getMessage());
            }
            try {
                // Created once and reused until a close request sets it to null; it holds the
                // manager only weakly.
                if (mHotspotCallback == null) {
                    mHotspotCallback = new LocalHotspotCallback(WifiApManager.this);
                }
                // Passing mHandler makes the callbacks run on the handler thread, in order with
                // the other messages.
                mWifiManager.startLocalOnlyHotspot(mHotspotCallback, mHandler);
            } catch (SecurityException | IllegalStateException e) {
                Logger.debug(TAG, "startLocalOnlyHotspot e =" + e);
                for (ApEventListener l : mListeners) {
                    if (l != null) {
                        l.onApFailed();
                    }
                }
            }
        } else {
            // Closing releases this manager's reservation; no listener is notified here.
            if (mReservation != null) {
                mReservation.close();
                mReservation = null;
            }
            mHotspotCallback = null;
        }
    }

    private void handleMessageWhat(android.os.Message msg) {
        // Codes other than the five constants are ignored.
        switch (msg.what) {
            case MSG_ENABLE_AP:
                enableWifiAp();
                break;
            case MSG_DISABLE_AP:
                disableWifiAp();
                break;
            case MSG_WIFI_AP_STATE_CHANGED:
                handleWifiApStateChanged((Intent) msg.obj);
                break;
            case MSG_OPEN_OR_CLOSE_LOCAL_HOTSPOT:
                handleLocalHotspotMsg(msg.getData());
                break;
            case MSG_CHECK_AP_STATE:
                checkWifiApEnableState();
                break;
        }
    }

    private void handleWifiApStateChanged(Intent intent) {
        // An absent extra reads as FAILED, which matches neither branch, as do ENABLING and FAILED
        // broadcasts.
        int wifiApState = intent.getIntExtra("wifi_state", WIFI_AP_STATE_FAILED);
        Logger.info(TAG, "handleWifiApStateChanged wifiApState =" + wifiApState
                + ",mApHasStarted =" + mApHasStarted);
        if (wifiApState == WIFI_AP_STATE_ENABLED) {
            // Only the first matching ENABLED broadcast starts the IP poll; later ones while
            // mApHasStarted is set are ignored, so polls are not duplicated.
            if (!mApHasStarted) {
                try {
                    WifiConfiguration config = (WifiConfiguration) WifiApControl.getApConfiguration(mWifiManager);
                    // Only an AP whose SSID and key contain the requested ones counts as this
                    // manager's hotspot; any exception here skips the poll.
                    if (config != null && (config.SSID.contains(mWifiApInfo.mSsid))
                            && (config.preSharedKey.contains(mWifiApInfo.mShareKey))) {
                        mApHasStarted = true;
                        if (mHandler != null) {
                            mHandler.post(mPollIpRunnable);
                        }
                    }
                } catch (Exception e) {
                    Logger.debug(TAG, "handleWifiApStateChanged e: " + e.getMessage());
                }
            }
        } else if (wifiApState == WIFI_AP_STATE_DISABLED) {
            // Only a hotspot this manager confirmed or found running is reported; the poll is
            // cancelled so no address arrives after the stop.
            if (mApHasStarted) {
                mApHasStarted = false;
                if (mHandler != null) {
                    mHandler.removeCallbacks(mPollIpRunnable);
                }
                for (ApEventListener l : mListeners) {
                    l.onApStopped();
                }
            }
        }
    }

    private void setIgnoreHotspotAnimation(final Activity activity) {
        // A null Activity or Window skips both the UI change and the broadcast.
        if (activity == null) {
            return;
        }
        final Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        final View decorView = window.getDecorView();
        // Views must be changed on the UI thread, while this method is called on the handler
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int oriSystemUiVisibility = decorView.getSystemUiVisibility();
                // Bit 0x80 is cleared and then set, so it ends set whatever its earlier value was.
                decorView.setSystemUiVisibility(oriSystemUiVisibility
                        & (~0x80));
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | 0x80);
                Intent ignoreAnimationActionIntent = new Intent(
                        "coloros.intent.action.IGNORE_HOTSPOT_ANIMATION");
                // Only receivers holding the named permission get this broadcast.
                activity.sendBroadcast(ignoreAnimationActionIntent,
                        "oppo.permission.OPPO_COMPONENT_SAFE");
            }
        });
    }

    public boolean isApStarted() {
        // Written on the handler thread; true from a confirmed start until a DISABLED broadcast
        // clears it.
        return mApHasStarted;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // After destroy() the handler is null and broadcasts are dropped; otherwise the intent
            // becomes the message object, so state changes are handled in order with other
            // messages.
            Handler handler = mHandler;
            if (handler == null) {
                return;
            }
            if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                android.os.Message msg = handler.obtainMessage(MSG_WIFI_AP_STATE_CHANGED, intent);
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Static nested class, so it holds no implicit reference to the manager; WeakHandler supplies
     * the owner to handleMessage, which forwards every message to handleMessageWhat.
     */
    private static class WifiApHandler extends WeakHandler<WifiApManager> {

        public WifiApHandler(WifiApManager owner, Looper looper) {
            super(owner, looper);
        }

        @Override
        public void handleMessage(android.os.Message msg, WifiApManager owner) {
            owner.handleMessageWhat(msg);
        }
    }

    /**
     * Created lazily by handleLocalHotspotMsg and reused; cleared on a close request.
     */
    private LocalHotspotCallback mHotspotCallback;

    /**
     * Holds the manager through a weak reference so a pending platform callback does not keep it
     * alive; each callback returns early once it is collected.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private static class LocalHotspotCallback extends WifiManager.LocalOnlyHotspotCallback {

        private WeakReference<WifiApManager> mWifiApManagerRef;

        public LocalHotspotCallback(WifiApManager wifiApManager) {
            mWifiApManagerRef = new WeakReference<>(wifiApManager);
        }

        @Override
        public void onFailed(int reason) {
            super.onFailed(reason);
            Logger.debug(TAG, "startLocalOnlyHotspot onFailed reason =" + reason);
            // The reason is only logged; every listener gets onApFailed.
            WifiApManager wifiApManager = mWifiApManagerRef.get();
            if (wifiApManager == null) {
                return;
            }
            for (ApEventListener l : wifiApManager.mListeners) {
                l.onApFailed();
            }
        }

        @Override
        public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
            super.onStarted(reservation);
            Logger.debug(TAG, "startLocalOnlyHotspot onStarted");
            WifiApManager wifiApManager = mWifiApManagerRef.get();
            if (wifiApManager == null) {
                return;
            }
            // Stored so a later close or destroy() can release it; the started hotspot's SSID and
            // key replace the request, with the same type value as the default request.
            wifiApManager.mReservation = reservation;
            wifiApManager.mWifiApIpAddress = DebugConfig.getIpAddress(true);
            try {
                WifiConfiguration config = wifiApManager.mReservation.getWifiConfiguration();
                if (config != null) {
                    wifiApManager.mWifiApInfo = new ConnectionRequest(config.SSID,
                            config.preSharedKey, 1);
                }
                // Set before notifying, so isApStarted is already true when listeners receive the
                // address; the reservation is then also added to an application-wide collection.
                wifiApManager.mApHasStarted = true;
                wifiApManager.handleTetherStateChanged(wifiApManager.mWifiApIpAddress);
                MusicLinkApplication.hotspotReservations.add(reservation);
            } catch (Exception e) {
                // A failure here skips the remaining steps of the block, including the
                // application-wide record; mReservation stays set.
                Logger.error(TAG, "startLocalOnlyHotspot onStarted:" + e.getMessage());
            }
        }

        @Override
        public void onStopped() {
            super.onStopped();
            Logger.debug(TAG, "startLocalOnlyHotspot onStopped");
            WifiApManager wifiApManager =
                    mWifiApManagerRef.get();
            if (wifiApManager == null) {
                return;
            }
            // Every listener is told the local-only hotspot stopped.
            for (ApEventListener l : wifiApManager.mListeners) {
                l.onApStopped();
            }
        }
    }
}
