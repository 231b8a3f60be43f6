/*
 * Joins this device as a Wi-Fi client to the network described by a ConnectionRequest, and reports
 * the outcome to ApStateListeners. connectToWifiAp filters out targets that are already joined or
 * were requested in the last 10 s, then posts work to a private HandlerThread. There
 * innerConnectToWifiAp stops local tethering, turns Wi-Fi on, joins by saved id or by a built
 * config, and schedules a check 10 s later that retries up to four times. Network state broadcasts
 * are forwarded to the same thread, which fires onApEnabled with the DHCP server address or
 * onApDisabled. Fields such as apClientConnected, wifiApInfo and networkId are plain vars written
 * both by callers and by the handler thread; destroy posts a teardown that quits that thread and
 * forgets matching saved networks.
 */
package com.coloros.musiclink.connection

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.TetheringManager
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.text.format.Formatter
import androidx.core.content.ContextCompat
import app.hotspot.ApStateListener
import app.hotspot.ConnectionRequest
import app.hotspot.WifiSpecifierHelper
import app.permission.KtThreadUtils
import app.permission.Logger
import app.permission.OsUtils
import app.permission.registerReceiverCompat
import com.coloros.musiclink.MusicLinkApplication
import com.coloros.musiclink.WeakHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tether.TetherController
import wifi.WifiApControl
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The private constructor means the only instance comes from getInstance, built on the application
 * context.
 */
class WifiApConnector private constructor(private val context: Context) {

    companion object {
        private const val TAG = "WifiApConnector"
        /**
         * Message codes handled by handleMessage on the handler thread; any other code is ignored.
         */
        private const val MSG_NETWORK_STATE_CHANGE = 1
        private const val MSG_CONNECT_TO_AP = 2
        private const val MSG_CHECK_CONNECT_AP = 3
        private const val MSG_DESTROY = 4

        /**
         * Time in milliseconds between a connect attempt and the check of its result.
         */
        private const val CHECK_CONNECT_DELAY = 10000L

        /**
         * Security codes shared by getSecurityType and createWifiConfig; createWifiConfig has no
         * branch for SECURITY_EAP or an unknown code, so such a config carries only its SSID.
         */
        private const val SECURITY_NONE = 0
        private const val SECURITY_WEP = 1
        private const val SECURITY_PSK = 2
        private const val SECURITY_EAP = 3

        /**
         * Means "no network id"; it matches the id of an unsaved WifiConfiguration and is what
         * connect reports when it gets no config.
         */
        const val NET_WORK_ID_NOT_EXIST = -1

        /**
         * Created on first access under a lock, from the application context.
         */
        private val connector by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            WifiApConnector(MusicLinkApplication.getContext())
        }

        fun getInstance(): WifiApConnector = connector
    }

    /**
     * Receives the network id connect used: before Android 13 the existing or newly added id, from
     * Android 13 the config's own id.
     */
    interface ConnectCallback {
        fun onResult(netId: Int)
    }

    private val wifiManager: WifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * True once the device is joined to the target; set by checkAlreadyConnected or
     * handleNetworkStateChange, cleared by a DISCONNECTED broadcast or innerDestroy.
     */
    private var apClientConnected = false
    private var receiverRegistered = false
    private var handler: Handler? = null
    private val connectorListeners = CopyOnWriteArrayList<ApStateListener>()
    /**
     * Checks made since the last attempt started or the connection was seen; checkConnectToWifiAp
     * stops retrying once it passes 4.
     */
    private var checkConnectTimes = 0
    private var lastConnectToApTime: Long = 0
    /**
     * wifiApInfo is the current target used by checks and broadcasts; lastWifiApInfo and
     * lastConnectToApTime record the last request that actually started an attempt, for
     * needReconnect.
     */
    private var wifiApInfo: ConnectionRequest? = null
    private var lastWifiApInfo: ConnectionRequest? = null
    /**
     * Cache of saved networks that updateManagerConfigs refreshes by clearing and refilling;
     * copy-on-write, so a loop over it is unaffected by a concurrent refresh.
     */
    private val managerConfigs = CopyOnWriteArrayList<WifiConfiguration>()
    /**
     * Saved id of the target, stored when checkAlreadyConnected finds it joined;
     * innerConnectToWifiAp reuses it for targets without a share key.
     */
    private var networkId = NET_WORK_ID_NOT_EXIST
    /**
     * Callback of the outstanding Android 13+ network request, kept so that it can be released
     * later.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    private var intentFilter: IntentFilter? = null

    /**
     * Forwards network state broadcasts to the handler thread, with the intent as the message
     * object, creating the handler if needed.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Logger.debug(TAG, "mReceiver onReceive action = $action")

            val handler = getHandler()
            if (null == handler) {
                Logger.warn(TAG, "mReceiver onReceive handler is null!!!")
                return
            }

            if (WifiManager.NETWORK_STATE_CHANGED_ACTION == action) {
                handler.sendMessage(handler.obtainMessage(MSG_NETWORK_STATE_CHANGE, intent))
            }
        }
    }

    /**
     * Starts the handler thread and fills the config cache as soon as the singleton is built.
     */
    init {
        getHandler()
        updateManagerConfigs()
    }

    /**
     * Refreshes the cache, then returns the first saved config whose SSID equals the name wrapped
     * in double quotes; e.g. MyAp matches a saved "\"MyAp\"". Returns null when nothing matches,
     * or when the cache is empty because location permission is missing.
     */
    fun findConfigBySsid(ssid: String): WifiConfiguration? {
        Logger.debug(TAG, "isExist $ssid")
        updateManagerConfigs()
        val saveApList = managerConfigs
        Logger.debug(TAG, "isExist totalSize=${saveApList.size}")
        var config: WifiConfiguration? = null
        for (configNet in saveApList) {
            if (configNet.SSID == "\"$ssid\"") {
                config = configNet
                break
            }
        }
        if (config == null) {
            Logger.debug(TAG, "isExist is null")
        }
        return config
    }

    fun isWifiApEnabled(): Boolean {
        if (wifiManager == null) {
            return false
        }

        var enabled = false
        try {
            // Any exception from getApState or from the cast to Int leaves the result false; an
            // enabling AP counts, so tethering is stopped even while it is still starting.
            val state = WifiApControl.getApState(wifiManager) as Int
            enabled = state == WifiManager.WIFI_AP_STATE_ENABLING || state == WifiManager.WIFI_AP_STATE_ENABLED
        } catch (e: Exception) {
            Logger.error(TAG, "isWifiApEnabled getWifiApState :${e.message}")
        }
        Logger.info(TAG, "isWifiApEnabled $enabled")
        return enabled
    }

    fun isWifiEnabled(): Boolean {
        if (wifiManager == null) {
            return false
        }
        // Enabling counts as enabled, so innerConnectToWifiAp does not call setWifiEnabled again
        // while Wi-Fi is turning on.
        val state = wifiManager.wifiState
        val enabled = state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_ENABLED

        Logger.info(TAG, "isWifiEnabled $enabled")
        return enabled

    }

    /**
     * Decides whether a request starts a new attempt. A null target gives false and a first
     * request gives true. A true result also comes when the previous SSID or share key does not
     * contain the new one. An unchanged target gives true only 10 s or more after the last
     * attempt; e.g. a repeat 4 s later returns false and one 12 s later true.
     */
    fun needReconnect(destApInfo: ConnectionRequest?): Boolean {
        val result =
                when {
                    destApInfo == null -> false
                    lastWifiApInfo == null -> true
                    !lastWifiApInfo!!.mSsid.contains(destApInfo.mSsid)
                            || !lastWifiApInfo!!.mShareKey.contains(destApInfo.mShareKey) -> true
                    !(System.currentTimeMillis() - lastConnectToApTime < 10000) -> true
                    else -> false
                }
        if (!result) {
            Logger.debug(TAG, "needReconnect result =false")
        }
        Logger.info(TAG, "needReconnect result =$result," +
                "wifiApInfo =$destApInfo,mLastWifiApInfo =$lastWifiApInfo," +
                "mLastConnectToApTime =$lastConnectToApTime")
        return result
    }

    /**
     * Duplicates are kept, so a listener added twice is notified twice; innerDestroy empties the
     * list.
     */
    fun addListener(listener: ApStateListener){
        connectorListeners.add(listener)
    }

    /**
     * Called both from innerConnectToWifiAp and from checkAlreadyConnected, so the flag keeps the
     * receiver from being registered twice.
     */
    fun registerReceiver(){
        // Registers once; innerDestroy clears the flag so a later connect can register again.
        if (!receiverRegistered) {
            intentFilter = IntentFilter().apply {
                addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            }
            context.registerReceiverCompat(receiver, intentFilter!!, false)
            receiverRegistered = true
            Logger.info(TAG, "registerReceiver() ")
        }
    }

    /**
     * Uses the field directly, so it does nothing when no handler exists and never starts a
     * thread.
     */
    fun removeMessages(msg: Int) {
        handler?.removeMessages(msg)
    }

    /**
     * Both senders go through getHandler, so sending after innerDestroy starts a new handler
     * thread.
     */
    fun sendMessageNow(msg: Int) {
        getHandler()?.sendEmptyMessage(msg)
    }

    fun sendMessageDelayed(msg: Int, delay: Long) {
        getHandler()?.sendEmptyMessageDelayed(msg, delay)
    }

    /**
     * Passing true asks WifiManager to try connecting now and disable the other saved networks;
     * errors are only logged.
     */
    fun enableNetwork(netId: Int) {
        Logger.debug(TAG, "setEnableNetwork  $netId")
        wifiManager?.run {
            try {
                enableNetwork(netId, true)
            } catch (e: Exception) {
                Logger.error(TAG, "setEnableNetwork err:${e.message}")
            }
        }
    }

    /**
     * Without fine location permission the cached list is returned untouched. Otherwise the saved
     * networks are read on the IO dispatcher through KtThreadUtils.tryCatch. Either way the
     * returned object is the shared cache itself, not a copy.
     */
    fun updateManagerConfigs(): CopyOnWriteArrayList<WifiConfiguration> {
        Logger.debug(TAG, "updateManagerConfigs")
        try {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Logger.warn(TAG, "updateManagerConfigs  is no permission")
                return managerConfigs
            }
            KtThreadUtils.tryCatch(block = {
                withContext(Dispatchers.IO) {
                    val configsList = wifiManager.configuredNetworks
                    // The old content is cleared only after configuredNetworks has returned, so a
                    // failing read leaves the previous cache in place.
                    managerConfigs.clear()
                    managerConfigs.addAll(configsList)
                }
            })
        } catch (e: java.lang.Exception) {
            Logger.warn(TAG, "updateManagerConfigs err:${e.message}")
        }
        return managerConfigs
    }

    /**
     * When already marked connected, a null target counts as joined, and otherwise the stored
     * target's SSID must contain the new one. When not marked, it inspects the live Wi-Fi
     * connection. If that SSID contains the target SSID, it then does what a successful attempt
     * would: adopts the target, notifies listeners, stores the network id, cancels the pending
     * check and registers the receiver.
     */
    fun checkAlreadyConnected(destApInfo: ConnectionRequest?): Boolean {
        var alreadyConnected = if (apClientConnected) {
            destApInfo == null || (wifiApInfo != null && wifiApInfo!!.mSsid.contains(destApInfo.mSsid))
        } else {
            if (destApInfo == null) {
                false
            } else {
                val wifiInfo = wifiManager.connectionInfo
                val networkInfo = connectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI);
                if (wifiInfo == null || networkInfo == null || !networkInfo.isConnected) {
                    false
                } else {
                    // The connection SSID is normally quoted, so a substring test is used; e.g.
                    // "\"MyAp\"" contains MyAp.
                    val connected = if (wifiInfo.ssid.contains(destApInfo.mSsid)) {
                        // A null share key is stored as an empty string, so innerConnectToWifiAp
                        // later treats it as keyless.
                        if (TextUtils.isEmpty(destApInfo.mShareKey)) {
                            destApInfo.mShareKey = ""
                        }
                        wifiApInfo = destApInfo
                        val dhcpInfo = wifiManager.dhcpInfo
                        if (dhcpInfo != null) {
                            for (listener in connectorListeners) {
                                listener.onApEnabled(formatIp(dhcpInfo.serverAddress))
                            }
                        }
                        networkId = wifiInfo.networkId
                        apClientConnected = true
                        removeMessages(MSG_CHECK_CONNECT_AP)
                        registerReceiver()
                        true
                    } else {
                        false
                    }
                    Logger.info(TAG, "checkAlreadyConnectedToWifiAp " +
                            "wifiInfo =$wifiInfo," +
                            "networkInfo =$networkInfo,wifiApInfo =$destApInfo,mNetWorkId =$networkId")
                    connected
                }
            }
        }
        Logger.info(TAG, "checkAlreadyConnectedToWifiAp already =$alreadyConnected," +
                "wifiApInfo =$destApInfo,mWifiApInfo =$wifiApInfo")
        return alreadyConnected
    }

    /**
     * Retry loop: each check that finds no connection calls innerConnectToWifiAp, which schedules
     * the next check 10 s later. The counter is reset when a new attempt starts and when
     * handleNetworkStateChange sees the connection, so with an attempt at 0 s the checks at 10, 20,
     * 30 and 40 s retry and the one at 50 s (count 5) reports onApDisabled and stops.
     */
    fun checkConnectToWifiAp() {
        // The counter is incremented inside the log string, so the increment happens on every
        // call.
        Logger.info(TAG, "checkConnectToWifiAp() mCheckConnectToWifiApTimes =${++checkConnectTimes}")
        if (checkConnectTimes > 4) {
            for (listener in connectorListeners) {
                listener?.onApDisabled()
            }
            Logger.info(TAG, "checkConnectToWifiAp, mCheckConnectToWifiApTimes > 4 return ")
            return
        }
        val networkInfo = connectivityManager.getNetworkInfo(
            ConnectivityManager.TYPE_WIFI)
        val wifiInfo = wifiManager.connectionInfo
        Logger.info(TAG, "checkConnectToWifiAp() " +
                "wifiInfo =$wifiInfo,networkInfo =$networkInfo")

        // Joined only when the Wi-Fi network is up, the SSID contains the target SSID and the
        // supplicant finished association; with no target this is false and another attempt
        // starts.
        val connectedToWifiAp = networkInfo != null
                && networkInfo.isConnected
                && wifiInfo != null
                && wifiApInfo != null
                && wifiInfo.ssid.contains(wifiApInfo!!.mSsid)
                && wifiInfo.supplicantState == SupplicantState.COMPLETED
        if (!connectedToWifiAp) {
            innerConnectToWifiAp()
        }
    }

    /**
     * connect to wifi
     */
    fun connect(config: WifiConfiguration?, listener: ConnectCallback? = null) {
        if (config == null) {
            Logger.warn(TAG, "connect, config is null, return")
            listener?.onResult(NET_WORK_ID_NOT_EXIST)
            return
        }
        Logger.debug(TAG, "connect start ${config.SSID} net =${config.networkId}")
        // The join and the cache refresh run on the IO dispatcher. From Android 13 a
        // specifier-based network request is used; earlier versions add and enable the config
        // through WifiManager.
        KtThreadUtils.tryCatch(block = {
            withContext(Dispatchers.IO) {
                if (OsUtils.isAndroid13OrLater()) {
                    connectWithSpecifier(config, listener)
                } else {
                    addAndEnableNetwork(config, listener)
                }
                updateManagerConfigs()
            }
        })
    }

    /**
     * A request is made only for configs without a network id. The request drops the INTERNET
     * capability, so a hotspot with no internet still satisfies it. The callback only refreshes
     * the config cache and logs. A new request releases the previous one; innerDestroy releases
     * the last.
     */
    private fun connectWithSpecifier(config: WifiConfiguration, listener: ConnectCallback?) {
        var netId = config.networkId
        if (netId == NET_WORK_ID_NOT_EXIST) {
            val specifierBuilder = WifiSpecifierHelper.newSpecifierBuilder()
                .setSsid(config.SSID)
                // An open network has no passphrase, and the builder refuses a null one.
                .apply { if (!TextUtils.isEmpty(config.preSharedKey)) setWpa2Passphrase(config.preSharedKey) }
                .build()
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .setNetworkSpecifier(specifierBuilder)
                .build()
            networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
            connectivityManager.requestNetwork(request,
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        super.onAvailable(network)
                        updateManagerConfigs()
                        Logger.debug(TAG, "connect, onAvailable")
                    }

                    override fun onLost(network: Network) {
                        super.onLost(network)
                        Logger.debug(TAG, "connect, onLost")
                    }

                    override fun onUnavailable() {
                        super.onUnavailable()
                        Logger.debug(TAG, "connect, onUnavailable")
                    }
                }.also { networkCallback = it }
            )
        }
        // netId is never reassigned, so a network requested just above reports
        // NET_WORK_ID_NOT_EXIST to the listener.
        listener?.onResult(netId)
    }

    fun connectToWifiAp(destApInfo: ConnectionRequest) {
        // Both checks run first; checkAlreadyConnected may itself adopt the target and notify
        // listeners when the device is already joined.
        if (!checkAlreadyConnected(destApInfo) && needReconnect(destApInfo)) {
            wifiApInfo = destApInfo
            checkConnectTimes = 0
            removeMessages(MSG_CONNECT_TO_AP)
            removeMessages(MSG_CHECK_CONNECT_AP)
            // A queued destroy is dropped as well, so a pending destroyDelayed cannot tear down
            // the attempt being started.
            removeMessages(MSG_DESTROY)
            sendMessageNow(MSG_CONNECT_TO_AP)
            // Recorded after posting, so needReconnect ignores the same request for the next 10 s.
            lastWifiApInfo = wifiApInfo
            lastConnectToApTime = System.currentTimeMillis()
            Logger.info(TAG, "connectToWifiAP apInfo =$destApInfo")
        } else {
            Logger.info(TAG, "connectToWifiAP already connected or don't need reconnect, return")
        }
    }

    /**
     * An unsaved config is added first. If addNetwork fails it returns -1, and that -1 goes on to
     * enableNetwork and the listener.
     */
    private fun addAndEnableNetwork(config: WifiConfiguration, listener: ConnectCallback?) {
        val id = if (config.networkId == NET_WORK_ID_NOT_EXIST)
            wifiManager.addNetwork(config)
        else config.networkId
        enableNetwork(id)
        Logger.debug(TAG, "connect end")
        listener?.onResult(id)
    }

    /**
     * A saved config for the SSID is returned as it is, with password and type ignored. Otherwise
     * a new config is built whose bit sets are cleared first, so only the chosen type's flags are
     * set. WEP and PSK configs are marked hidden.
     */
    fun createWifiConfig(ssid: String, password: String, type: Int): WifiConfiguration? {
        Logger.info(TAG, "createWifiConfig, name = $ssid , t=$type")
        var config = findConfigBySsid(ssid)
        if (config != null) {
            Logger.debug(TAG, "createWifiConfig, return the exist config")
        } else {
            config = WifiConfiguration().apply {
                allowedAuthAlgorithms.clear()
                allowedGroupCiphers.clear()
                allowedKeyManagement.clear()
                allowedPairwiseCiphers.clear()
                allowedProtocols.clear()
                SSID = ssid.quote()
                when (type) {
                    SECURITY_WEP -> {
                        hiddenSSID = true
                        wepKeys[0] = password.quote()
                        allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                        allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
                        allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                        wepTxKeyIndex = 0
                    }

                    SECURITY_PSK -> {
                        preSharedKey = password.quote()
                        hiddenSSID = true
                        allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                        allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
                        allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                        allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
                        allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
                        allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
                        status = WifiConfiguration.Status.ENABLED
                    }

                    SECURITY_NONE -> allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                }
            }
        }
        return config
    }

    /**
     * A security type of -1 means unknown; the type is then taken from the first scan result whose
     * SSID equals the target exactly. With no such result, or a denied scan list, null is returned
     * and connect reports NET_WORK_ID_NOT_EXIST.
     */
    fun createConfigFor(destApInfo: ConnectionRequest?): WifiConfiguration? {
        if (destApInfo == null) {
            return null
        }
        var config: WifiConfiguration? = null
        if (destApInfo.mSecurityType != -1) {
            config = createWifiConfig(destApInfo.mSsid, destApInfo.mShareKey, destApInfo.mSecurityType)
        } else {
            // Starting from an empty list keeps firstOrNull working when scanResults throws
            // SecurityException.
            var results: List<ScanResult?> = ArrayList<ScanResult>()
            try {
                results = wifiManager.scanResults
            } catch (e: SecurityException) {
                Logger.error(TAG, "getScanResults $e")
            }
            val scanResult: ScanResult? = results.firstOrNull { result -> destApInfo.mSsid == result?.SSID }
            if (scanResult != null) {
                config = createWifiConfig(destApInfo.mSsid, destApInfo.mShareKey, getSecurityType(scanResult))
            } else {
                Logger.info(TAG, "createWifiInfo, have not scan the wifi")
            }
        }
        return config
    }

    /**
     * Teardown is posted, so it runs on the handler thread after the messages already due.
     */
    fun destroy() {
        destroyDelayed(0)
        Logger.info(TAG, "destroy() ")
    }

    fun destroyDelayed(delay: Long) {
        // Any earlier pending destroy is replaced, so only the latest delay takes effect.
        removeMessages(MSG_DESTROY)
        sendMessageDelayed(MSG_DESTROY, delay)
        Logger.info(TAG, "destroy() delay =$delay")
    }

    /**
     * Lazily starts a HandlerThread; after innerDestroy clears the handler, the next call creates
     * a new one.
     */
    private fun getHandler(): Handler? {
        if (null == this.handler) {
            Logger.debug(TAG, "getHandler is null ,new handler")
            val handlerThread = HandlerThread(TAG)
            handlerThread.start()
            this.handler = WifiApHandler(this, handlerThread.looper)
        }
        return this.handler
    }

    /**
     * Tests the capabilities string in the order WEP, PSK, EAP; e.g. "[WPA2-PSK-CCMP][ESS]" gives
     * SECURITY_PSK, and a string with none of the three gives SECURITY_NONE.
     */
    fun getSecurityType(result: ScanResult): Int {
        val capabilities = result.capabilities
        return if (capabilities.contains("WEP")) {
            SECURITY_WEP
        } else if (capabilities.contains("PSK")) {
            SECURITY_PSK
        } else if (capabilities.contains("EAP")) {
            SECURITY_EAP
        } else {
            SECURITY_NONE
        }
    }

    /**
     * Before Android 13 the SSID and keys are given to WifiManager in double quotes. From Android
     * 13 they go to the specifier builder as plain text, so they are left unchanged.
     */
    private fun String.quote(): String {
        if (!OsUtils.isAndroid13OrLater()) {
            return "\"$this\""
        }
        return this
    }

    /**
     * Runs on the single handler thread, so attempts, checks, broadcasts and teardown are handled
     * one at a time in queue order.
     */
    private fun handleMessage(msg: Message) {
        Logger.debug(TAG, "handleMessage ${msg.what}")
        when (msg.what) {
            MSG_NETWORK_STATE_CHANGE -> handleNetworkStateChange(msg.obj as Intent)
            MSG_CONNECT_TO_AP -> innerConnectToWifiAp()
            MSG_CHECK_CONNECT_AP -> checkConnectToWifiAp()
            MSG_DESTROY -> innerDestroy()
            else -> {}
        }
    }

    /**
     * Turns a state broadcast into listener events. A change to connected on an SSID containing
     * the target SSID fires onApEnabled, resets the counter and stops the retry loop. A
     * DISCONNECTED state while marked connected fires onApDisabled. Any other state changes
     * nothing.
     */
    private fun handleNetworkStateChange(intent: Intent) {
        Logger.info(TAG, "handleNetWorkStateChange() ")
        val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
        val connected = networkInfo?.isConnected ?: false
        val networkState = networkInfo?.state
        // From Android P the connection info is read from WifiManager instead of the broadcast
        // extra.
        val wifiInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            wifiManager.connectionInfo
        } else {
            intent.getParcelableExtra<WifiInfo>(WifiManager.EXTRA_WIFI_INFO)
        }
        val ssid =
                if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.ssid)) wifiInfo.ssid
                else ""
        // The !apClientConnected guard means repeated connected broadcasts notify listeners only
        // once.
        if (!apClientConnected && connected && wifiApInfo != null
                && ssid.contains(wifiApInfo!!.mSsid)) {
            val ipaddr = formatIp(wifiManager.dhcpInfo.serverAddress)
            Logger.info(TAG, "handleNetWorkStateChange onClientConnectedWifiAp"
                    + " ,networkState = $networkState, ipaddr =$ipaddr")
            connectorListeners.forEach{
                it.onApEnabled(ipaddr)
            }
            apClientConnected = true
            checkConnectTimes = 0
            removeMessages(MSG_CHECK_CONNECT_AP)
        } else if (apClientConnected && networkState == NetworkInfo.State.DISCONNECTED) {
            Logger.info(TAG, "handleNetWorkStateChange ,networkState = $networkState")
            apClientConnected = false
            for (l in connectorListeners)
                l?.onApDisabled()
        }
    }

    /**
     * One join attempt on the handler thread. The receiver is registered first so the connected
     * broadcast is caught. Local Wi-Fi tethering is stopped and Wi-Fi is switched on before
     * joining.
     */
    private fun innerConnectToWifiAp() {
        Logger.info(TAG, "innerConnectToWifiAp() begin")
        registerReceiver()
        var hasTryConnectNetId = false
        try {
            if (isWifiApEnabled()) {
                TetherController.stopTethering(TetheringManager.TETHERING_WIFI)
            }
        } catch (e: Exception) {
            Logger.debug(TAG, "innerConnectToWifiAp isWifiApEnabled e: ${e.message}")
        }
        if (!isWifiEnabled()) {
            wifiManager.setWifiEnabled(true)
        }
        // For a keyless target with a stored saved id, the saved network is rejoined directly; if
        // that is not the case or the call throws, a config is built and handed to connect.
        if (TextUtils.isEmpty(wifiApInfo?.mShareKey) && networkId > 0) {
            try {
                val callback = WifiConnectCallback()
                WifiApControl.connectNetwork(wifiManager, networkId, { callback.onSuccess() }, { callback.onFailure(it) })
                hasTryConnectNetId = true
            } catch (e: Exception) {
                Logger.debug(TAG, "innerConnectToWifiAp connect " +
                        "mWifiApInfo= $wifiApInfo;mNetWorkId= $networkId;e: ${e.message};")
            }
        }
        if (!hasTryConnectNetId) {
            connect(createConfigFor(wifiApInfo))
        }
        // Always replaces any pending check with one 10 s out; this keeps the retry loop in
        // checkConnectToWifiAp running.
        removeMessages(MSG_CHECK_CONNECT_AP)
        sendMessageDelayed(MSG_CHECK_CONNECT_AP, CHECK_CONNECT_DELAY)
        Logger.info(TAG, "innerConnectToWifiAp() end")
    }

    /**
     * Runs on the handler thread and ends it. Listeners are dropped, so callers must add them
     * again. The handler is cleared so the next send starts a fresh thread. The last network request
     * is released, and every saved network whose SSID contains the target SSID is forgotten;
     * wifiApInfo itself is kept.
     */
    @SuppressLint("MissingPermission")
    private fun innerDestroy() {
        networkId = NET_WORK_ID_NOT_EXIST
        if (receiverRegistered) {
            context.unregisterReceiver(receiver)
            receiverRegistered = false
            Logger.info(TAG, "unregisterReceiver() ")
        }
        apClientConnected = false
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        networkCallback = null
        connectorListeners.clear()
        // quitSafely lets this message finish, since innerDestroy runs on this same looper; queued
        // messages are removed first so none runs afterwards.
        handler?.run {
            removeCallbacksAndMessages(null)
            looper.quitSafely()
            handler = null
        }
        try {
            val configuredNetworks = wifiManager.configuredNetworks
            val destApInfo = wifiApInfo
            if (null != destApInfo && null != configuredNetworks && configuredNetworks.isNotEmpty()) {
                for (configuredNetwork in configuredNetworks) {
                    val ssid = configuredNetwork.SSID
                    // Matching is by substring, so a target Ap also forgets a saved "\"MyAp2\"".
                    if (ssid.contains(destApInfo.mSsid)) {
                        val netWorkId = configuredNetwork.networkId
                        WifiApControl.forgetNetwork(wifiManager, netWorkId, null, null)
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            Logger.debug(TAG, "innerDestroy e: ${e.message}")
        }
        Logger.info(TAG, "innerDestroy() ")
    }

    /**
     * Forwards each message to the connector's handleMessage, only when both the message and the
     * reference supplied by WeakHandler are non-null.
     */
    class WifiApHandler(connector: WifiApConnector, looper: Looper): WeakHandler<WifiApConnector>(connector, looper) {
        override fun handleMessage(msg: Message?, ref: WifiApConnector?) {
            if (msg != null && ref != null) {
                ref.handleMessage(msg)
            }
        }
    }

    /**
     * Only logs the outcome of WifiApControl.connectNetwork; connector state changes come through
     * the broadcast path.
     */
    private class WifiConnectCallback {
        fun onFailure(code: Int) {
            Logger.debug(TAG, "WifiApControl.connectNetwork onFailure $code")
        }

        fun onSuccess() {
            Logger.debug(TAG, "WifiApControl.connectNetwork onSuccess")
        }
    }

    /**
     * Formatter.formatIpAddress reads the int low byte first, as DhcpInfo stores addresses; e.g.
     * 0x0101A8C0 becomes 192.168.1.1.
     */
    fun formatIp(ipAddress: Int): String{
        return Formatter.formatIpAddress(ipAddress)
    }
}
