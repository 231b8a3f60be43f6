/*
 * Lets the user pick a Wi-Fi network from a scan list, connect to it, and then hand the chosen
 * SSID and password to MasterController inside a QRCodeInfo when Next is pressed. On each resume,
 * canRetry checks the location permission and the location switch, polling through the inherited
 * handler every 50 ms until the permission is granted. Once both checks pass, a scan-results
 * receiver is registered until onPause. Scan results are read on SingleThreadRunner by
 * LoadWiFiListRunnable and posted back through TaskRunner to onScanResultsLoaded. The shared
 * fields lastSsid, password and scanState link item clicks, connection callbacks, the refresh
 * spinner and the Next button.
 */
package com.coloros.musiclink.ui.master;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.coloros.musiclink.R;
import com.coloros.musiclink.connection.WifiApConnector;
import com.coui.appcompat.button.COUIButton;
import com.coui.appcompat.cardlist.COUICardListSelectedItemLayout;
import com.coui.appcompat.grid.COUIPercentWidthListView;
import com.coui.appcompat.toolbar.COUIToolbar;

import app.devices.adapter.WifiListAdapter;
import effect.ButtonEffect;
import kotlin.Unit;
import compat.PermissionCompat;
import app.hotspot.QRCodeInfo;
import app.hotspot.WifiApManager;
import manager.ActivityTracker;
import app.musicplayer.MasterController;
import app.theme.ThemeColorUtils;
import app.permission.ActivityCleaner;
import app.permission.ClickUtils;
import app.permission.DebugConfig;
import app.permission.FontLoader;
import app.permission.Logger;
import app.permission.PasswordInputDialog;
import app.permission.SharedPrefUtil;
import app.permission.ReceiverUtilsKt;
import app.permission.RuntimePermissionAlert;
import app.permission.SingleThreadRunner;
import app.permission.SystemBarUtils;
import app.permission.TaskRunner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SelectConnectionModeActivity extends WifiConnectActivity implements WifiListAdapter.OnItemClickListener {
    /**
     * The inherited handler's codes: MSG_RETRY runs canRetry, the location check, and
     * MSG_CONNECT_TIMEOUT is the connect timeout. WIFI_SCAN_RETRY_DELAY is in milliseconds.
     */
    private static final String TAG = "SelectConnectionModeActivity";
    private static final int WIFI_SCAN_RETRY_DELAY = 50;
    /**
     * Refresh-spinner states: IDLE before any refresh and after resetScanView, SCANING set by
     * startRefresh, and HALF_DONE once either the one-second delay or a batch of scan results has
     * arrived.
     */
    private static final int WIFI_SCAN_STATE_HALF_DONE = 0;
    private static final int WIFI_SCAN_STATE_IDLE = -1;
    private static final int WIFI_SCAN_STATE_SCANING = 1;
    public LinearLayout locationClosedLayout;
    public ConstraintLayout allWifiLayout;
    public View refreshLoadingView;
    public ButtonEffect loadingButtonHelper;
    public COUIPercentWidthListView wifiListView;
    public WifiListAdapter wifiAdapter;
    public COUIButton nextButton;
    public boolean receiverRegistered;
    public COUICardListSelectedItemLayout selectedWifiLayout;
    public RuntimePermissionAlert permissionHelper;
    public PermissionGrantedCallback permissionCallback;
    public TextView selectedSsidText;
    public TextView selectedStatusText;
    public TextView refreshAllWifiText;
    public TextView connectWifiText;
    public LinearLayout wifiEmptyLayout;
    public ScrollView contentScrollView;
    /**
     * Cleared on every item click, filled by the password dialog or by request code 1 in
     * onActivityResult, and copied into QRCodeInfo when Next is pressed.
     */
    public String password = "";
    public final ContentObserver gpsObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Logger.debug(TAG, "mGpsMonitor ContentObserver onChange " + selfChange);
            // With no Handler passed to the observer, onChange does not arrive on the main thread,
            // so the work goes through handler. Removing the pending message first merges a burst
            // of location changes into one message, sent 50 ms after the last change.
            handler.removeMessages(MSG_RETRY);
            handler.sendEmptyMessageDelayed(MSG_RETRY, WIFI_SCAN_RETRY_DELAY);
        }
    };
    public int scanState = WIFI_SCAN_STATE_IDLE;
    /**
     * Registered only between a passing canRetry and onPause. Each scan-results broadcast goes
     * through onWifiEnabledChanged, which either shows the empty view or reloads the list.
     */
    public final BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored, so only scan-results broadcasts trigger a reload.
            if (!WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                return;
            }
            if (wifiManager != null) {
                onWifiEnabledChanged(wifiManager.isWifiEnabled());
            }
        }
    };

    /**
     * If LOCATION_MODE is unset, the default LOCATION_MODE_OFF is returned, so the location counts
     * as off.
     */
    public final boolean isLocationOff() {
        return Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) == Settings.Secure.LOCATION_MODE_OFF;
    }

    /**
     * Has three outcomes. Without fine location it only reschedules MSG_RETRY and returns false;
     * it never asks for the permission itself. With the location switch off, it swaps the content
     * and Next button for the location-closed layout. Otherwise it shows the list layout and
     * registers the receiver. The return value is ignored by onResume.
     */
    @Override
    public boolean canRetry() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.debug(TAG, "checkPermission no Location permission");
            handler.removeMessages(MSG_RETRY);
            handler.sendEmptyMessageDelayed(MSG_RETRY, WIFI_SCAN_RETRY_DELAY);
            return false;
        }
        if (isLocationOff()) {
            Logger.debug(TAG, "Location Switch off");
            if (contentScrollView != null) {
                contentScrollView.setVisibility(View.GONE);
            }
            if (nextButton != null) {
                nextButton.setVisibility(View.GONE);
            }
            if (locationClosedLayout != null) {
                locationClosedLayout.setVisibility(View.VISIBLE);
            }
            return false;
        }
        showWifiListLayout();
        // canRetry runs on every onResume, and the receiver is dropped on every
        // onPause. The receiverRegistered flag keeps the two calls paired.
        registerScanReceiver();
        return true;
    }

    /**
     * Clears the adapter filter so every network shows again, reloads the list off the main
     * thread, then hides the selected-network card and disables Next until another connection
     * succeeds.
     */
    @Override
    public void connectFailed(int code, String message) {
        super.connectFailed(code, message);
        wifiAdapter.setFilter(null);
        if (wifiManager != null) {
            SingleThreadRunner.INSTANCE.execute(new LoadWiFiListRunnable(this));
        }
        hideSelectedWifi();
        setNextButtonEnabled(false);
    }

    /**
     * The reload ends in onScanResultsLoaded, which marks the adapter's selected SSID as connected
     * in the card. Next is enabled here directly.
     */
    @Override
    public void onConnected() {
        // A successful connection cancels the pending MSG_CONNECT_TIMEOUT message, as onItemClick
        // does when a new network is picked.
        handler.removeMessages(MSG_CONNECT_TIMEOUT);
        wifiAdapter.setFilter(null);
        if (wifiManager != null) {
            SingleThreadRunner.INSTANCE.execute(new LoadWiFiListRunnable(this));
        }
        setNextButtonEnabled(true);
    }

    /**
     * The SSID passes through trimQuotes before it is stored, so a quoted value such as "\"Home\""
     * is kept as Home and matched against the adapter. Next is enabled only when both the stored
     * SSID and state are non-empty.
     */
    @Override
    public void onConnectedToAp(String ssidWithQuotes, String state) {
        String ssid = trimQuotes(ssidWithQuotes);
        lastSsid = ssid;
        if (wifiAdapter != null) {
            wifiAdapter.setSelectedSsid(ssid);
        }
        setNextButtonEnabled(!TextUtils.isEmpty(lastSsid) && !TextUtils.isEmpty(state));
    }

    /**
     * Called from the scan receiver with the current Wi-Fi state. When Wi-Fi is off, the list is
     * replaced by the empty view; when it is on, the list is reloaded.
     */
    @Override
    public void onWifiEnabledChanged(boolean enabled) {
        if (!enabled) {
            showWifiEmptyView();
        } else {
            showWifiList();
        }
    }

    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(getDefaultDisplayContext(context));
    }

    /**
     * False whenever permissionHelper is null, that is before onCreate builds it or after
     * onDestroy clears it. Otherwise it is whatever requestPermissionsFor reports for "storage".
     */
    public final boolean isStorageGranted() {
        return permissionHelper != null && permissionHelper.requestPermissionsFor("storage");
    }

    /**
     * Completes the two-step refresh handshake: the spinner goes, the refresh text returns, and
     * the state drops back to IDLE.
     */
    public final void resetScanView() {
        if (refreshLoadingView != null) {
            refreshLoadingView.setVisibility(View.GONE);
        }
        if (refreshAllWifiText != null) {
            refreshAllWifiText.setVisibility(View.VISIBLE);
        }
        scanState = WIFI_SCAN_STATE_IDLE;
    }

    /**
     * connectWifiText is used without a null check, so this must only run after initViews has
     * assigned it.
     */
    public final void showWifiEmptyView() {
        if (allWifiLayout != null) {
            allWifiLayout.setVisibility(View.GONE);
        }
        if (wifiEmptyLayout != null) {
            wifiEmptyLayout.setVisibility(View.VISIBLE);
        }
        hideSelectedWifi();
        setNextButtonEnabled(false);
        connectWifiText.setVisibility(View.GONE);
    }

    public final void hideSelectedWifi() {
        if (selectedWifiLayout != null) {
            selectedWifiLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Both this navigation listener and the android.R.id.home case in onOptionsItemSelected finish
     * the activity.
     */
    public final void initToolbar() {
        COUIToolbar toolbar = findViewById(R.id.select_connection_toolbar);
        toolbar.setTitle(R.string.create_party);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Must run after initViews, because refreshLoadingView is looked up inside allWifiLayout,
     * which initViews assigns.
     */
    public final void initWidgets() {
        FontLoader.apply(this, (TextView) findViewById(R.id.tv_no_net_connection), R.dimen.TD09, 3);
        TextView openWifiLink = findViewById(R.id.tv_set_wifi);
        openWifiLink.setOnClickListener(view -> openWifiSettings(view));

        selectedWifiLayout = findViewById(R.id.ic_selected_wifi);
        selectedSsidText = selectedWifiLayout.findViewById(R.id.ssid);
        selectedStatusText = selectedWifiLayout.findViewById(R.id.status);

        refreshAllWifiText = findViewById(R.id.tv_refresh_all_wifi);
        refreshAllWifiText.setOnClickListener(view -> onRefreshClick(view));

        locationClosedLayout = findViewById(R.id.ic_layout_location_closed);
        contentScrollView = findViewById(R.id.select_connection_content);
        TextView openLocationLink = locationClosedLayout.findViewById(R.id.tv_set_location);
        openLocationLink.setOnClickListener(view -> openLocationSettings(view));

        refreshLoadingView = allWifiLayout.findViewById(R.id.refresh_loading_view);
    }

    /**
     * The adapter is built with wifiManager as it stands after super.initViews. initWidgets runs
     * last because it depends on allWifiLayout from this method.
     */
    @Override
    public void initViews() {
        super.initViews();
        wifiListView = findViewById(R.id.list_view_wifi);
        allWifiLayout = findViewById(R.id.layout_all_wifi);
        connectWifiText = findViewById(R.id.tv_connect_wifi);
        wifiEmptyLayout = findViewById(R.id.wifi_empty);
        wifiAdapter = new WifiListAdapter(mContext, wifiManager, this);
        wifiListView.setAdapter(wifiAdapter);

        nextButton = findViewById(R.id.btn_next_operation);
        (loadingButtonHelper = new ButtonEffect()).attach(nextButton, 0);
        CharSequence nextText = nextButton.getText();
        nextButton.setText(nextText);

        // Collects lastSsid, the current password, the IP, a token from WifiApManager's random
        // suffix, the platform and the model into a QRCodeInfo and stores it in the
        // MasterController singleton. The qr_wifi flag is written only when isStorageGranted
        // returns true.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QRCodeInfo qrCodeInfo = new QRCodeInfo();
                qrCodeInfo.setSsid(lastSsid);
                qrCodeInfo.setPassword(password);
                qrCodeInfo.setIp(DebugConfig.getIpAddress(true));
                qrCodeInfo.setTransferVersion(1010);
                WifiApManager wifiApManager = WifiApManager.getInstance(mContext);
                qrCodeInfo.setToken(wifiApManager.getRandomSuffix());
                qrCodeInfo.setPlatform(DebugConfig.getPlatform());
                qrCodeInfo.setModel(DebugConfig.getModel());
                MasterController controller =
                        MasterController.getInstance(mContext);
                controller.setQRCodeInfo(qrCodeInfo);

                if (isStorageGranted()) {
                    SharedPrefUtil.put("qr_wifi", Boolean.TRUE);
                }
            }
        });

        initWidgets();
    }

    /**
     * If no activity handles the settings intent, or starting it throws any other exception, the
     * error is only logged and the screen stays as it is.
     */
    private void openWifiSettings(View view) {
        try {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            mContext.startActivity(intent);
        } catch (Exception e) {
            Logger.debug(TAG, "start system set wifi e: " + e.getMessage());
        }
    }

    /**
     * Quick repeat clicks under this key are dropped. Every accepted click cancels the pending
     * timeout, clears the password and disconnects the current network before the scan result is
     * even checked. A non-null result then takes one of three paths: a saved config is reused,
     * security type 0 gets a fresh config with an empty password, and anything else opens the
     * password dialog.
     */
    @Override
    public void onItemClick(int position, int resId) {
        Logger.debug(TAG, "onItemClick  " + position + " id = " + resId);
        if (wifiAdapter == null ||
                ClickUtils.INSTANCE.isQuickClickDefault("SelectConnectionModeActivityonItemClick")) {
            return;
        }
        handler.removeMessages(MSG_CONNECT_TIMEOUT);
        setPassword("");
        wifiManager.disconnect();
        ScanResult scanResult = wifiAdapter.getItem(position);
        if (scanResult == null) {
            return;
        }
        lastSsid = scanResult.SSID;
        WifiApConnector helper =
                WifiApConnector.Companion.getInstance();
        int type = helper.getSecurityType(scanResult);
        WifiConfiguration config = helper.findConfigBySsid(lastSsid);
        if (config != null) {
            prepareConnect(scanResult.SSID);
            // The network id handed back for a saved config goes into the inherited networkId.
            helper.connect(config, netId -> setSavedNetworkId(netId));
            connectToSsid(scanResult.SSID);
            return;
        }
        // Unlike the saved-config and password paths, this one skips prepareConnect and passes no
        // network-id callback.
        if (type == 0) {
            helper.connect(helper.createWifiConfig(scanResult.SSID, "", type), null);
            connectToSsid(scanResult.SSID);
            return;
        }

        // Each edit writes the text into password through setPassword, and confirming calls
        // connectWithPassword, which reads that field.
        PasswordInputDialog passwordDialog = new PasswordInputDialog();
        View dialogView = passwordDialog.showDialog(this,
                R.layout.dialog_bottom_sheet_edittext_with_discription, () -> {
                    return connectWithPassword(scanResult, type, helper);
                });
        passwordDialog.setToolbarName(this, dialogView, scanResult.SSID);
        // Returning null satisfies the callback's Unit return type when it is called from Java.
        passwordDialog.setupInput(dialogView, "", true, inputText -> {
            setPassword(inputText);
            return null;
        });
    }

    private void openLocationSettings(View view) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            mContext.startActivity(intent);
        } catch (Exception e) {
            Logger.debug(TAG, "start system set location e: " + e.getMessage());
        }
    }

    /**
     * Request 1 copies the "password" extra, which may be null; connectWithPassword's
     * TextUtils.isEmpty check accepts that. Request 100 is the QRCodeActivity launch from
     * PermissionGrantedCallback, and result code 101 closes this screen too. super runs for every
     * code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (data != null) {
                    password = data.getStringExtra("password");
                }
                break;
            case 100:
                if (resultCode == 101) {
                    finish();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * initViews runs before initToolbar, and the permission helper is built last, so
     * isStorageGranted stays false until onCreate completes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.getInstance().register(this);
        setContentView(R.layout.connection_mode);
        initViews();
        initToolbar();
        permissionCallback =
                new PermissionGrantedCallback(this);
        permissionHelper = new RuntimePermissionAlert(this, permissionCallback);
    }

    /**
     * TaskRunner.cancel uses TAG, the same tag LoadWiFiListRunnable posts its results under.
     * Nulling the permission fields makes isStorageGranted return false from here on.
     */
    @Override
    public void onDestroy() {
        ActivityCleaner.clean(this);
        TaskRunner.cancel(TAG);
        if (permissionCallback != null) {
            permissionCallback = null;
        }
        if (permissionHelper != null) {
            permissionHelper = null;
        }
        if (loadingButtonHelper != null) {
            loadingButtonHelper.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        finish();
        return true;
    }

    /**
     * Pairs with the registration in canRetry. receiverRegistered makes repeated pauses harmless.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterScanReceiver();
    }

    /**
     * The result is forwarded to the helper only while it exists, that is between onCreate and
     * onDestroy.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * If the permission is still missing, canRetry keeps polling through MSG_RETRY. The location
     * observer added in onStart catches later switch changes.
     */
    @Override
    public void onResume() {
        super.onResume();
        canRetry();
    }

    /**
     * The observer lives only between onStart and onStop, so location changes made while the
     * activity is stopped are picked up by canRetry on resume instead.
     */
    @Override
    public void onStart() {
        super.onStart();
        getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.LOCATION_MODE), false, gpsObserver);
    }

    @Override
    public void onStop() {
        getContentResolver().unregisterContentObserver(gpsObserver);
        super.onStop();
    }

    private void setPassword(String password) {
        this.password = password;
    }

    /**
     * For example, if results arrive after 300 ms, onScanResultsLoaded moves SCANING to HALF_DONE,
     * and the runnable at 1000 ms then resets the view. If results arrive after 1500 ms, the
     * runnable sets HALF_DONE first and the results reset it.
     */
    public final void startRefresh() {
        scanState = WIFI_SCAN_STATE_SCANING;
        if (refreshAllWifiText != null) {
            refreshAllWifiText.setVisibility(View.INVISIBLE);
        }
        if (refreshLoadingView != null) {
            refreshLoadingView.setVisibility(View.VISIBLE);
        }
        // The loading view is hidden once both this delay and the scan results have arrived
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delay and the scan results race to this check, and whichever lands second
                // hides the loading view. The first one only moves the state to
                // WIFI_SCAN_STATE_HALF_DONE.
                if (scanState == WIFI_SCAN_STATE_HALF_DONE) {
                    resetScanView();
                } else {
                    scanState = WIFI_SCAN_STATE_HALF_DONE;
                }
            }
        }, 1000L);
    }

    /**
     * The spinner starts before the reload so the handshake sees SCANING. The reload either posts
     * the cached results or starts a new scan.
     */
    private void onRefreshClick(View view) {
        startRefresh();
        showWifiList();
    }

    public final void registerScanReceiver() {
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter scanFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            ReceiverUtilsKt.registerReceiverCompat(mContext, wifiScanReceiver, scanFilter, true);
        }
    }

    public final void setNextButtonEnabled(boolean enabled) {
        if (nextButton != null) {
            nextButton.setEnabled(enabled);
        }
    }

    @Override
    public void setNavigationBarColor() {
        int color = ThemeColorUtils.getAttrColor(this, R.attr.couiColorBackgroundWithCard);
        getWindow().setNavigationBarColor(color);
        SystemBarUtils.makeNavigationBarTransparent(this);
    }

    /**
     * Every call queues another LoadWiFiListRunnable on the single-thread runner, including each
     * call from the scan receiver.
     */
    public final void showWifiList() {
        if (allWifiLayout != null) {
            allWifiLayout.setVisibility(View.VISIBLE);
        }
        connectWifiText.setVisibility(View.VISIBLE);
        if (wifiEmptyLayout != null) {
            wifiEmptyLayout.setVisibility(View.GONE);
        }
        if (wifiManager != null) {
            SingleThreadRunner.INSTANCE.execute(new LoadWiFiListRunnable(this));
        }
    }

    /**
     * nextButton is only made visible inside the contentScrollView null check, so it stays hidden
     * if the scroll view was never found.
     */
    public final void showWifiListLayout() {
        if (contentScrollView != null) {
            contentScrollView.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
        if (locationClosedLayout != null) {
            locationClosedLayout.setVisibility(View.GONE);
        }
    }

    public final void showSelectedWifi() {
        if (selectedWifiLayout != null) {
            selectedWifiLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The adapter's select must find the SSID; otherwise nothing changes. On a match, the list is
     * filtered down to that network, the card shows the connecting status, and Next stays disabled
     * until a callback or a later scan marks the network connected.
     */
    public final void connectToSsid(String ssid) {
        if (TextUtils.isEmpty(ssid) || wifiAdapter == null || selectedWifiLayout == null) {
            return;
        }
        ScanResult selectedResult = wifiAdapter.select(ssid);
        if (selectedResult == null) {
            return;
        }
        lastSsid = selectedResult.SSID;
        wifiAdapter.setFilter(lastSsid);
        selectedSsidText.setText(lastSsid);
        selectedStatusText.setText(R.string.wifi_connecting);
        selectedStatusText.setVisibility(View.VISIBLE);
        setNextButtonEnabled(false);
        showSelectedWifi();
    }

    public final void unregisterScanReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(wifiScanReceiver);
        }
    }

    /**
     * Runs through TaskRunner.post. The card shows connected and Next is enabled only when the
     * adapter's selected SSID is still present in the new results; otherwise the card is hidden.
     */
    public final void onScanResultsLoaded(List<ScanResult> results) {
        // Same two-step handshake as the delayed runnable in startRefresh. If results arrive while
        // idle, the state is left at WIFI_SCAN_STATE_HALF_DONE, and the next startRefresh sets
        // WIFI_SCAN_STATE_SCANING again before its timer starts.
        if (scanState == WIFI_SCAN_STATE_HALF_DONE) {
            resetScanView();
        } else {
            scanState = WIFI_SCAN_STATE_HALF_DONE;
        }
        ScanResult selectedResult = null;
        if (wifiAdapter != null) {
            wifiAdapter.updateResults(results);
            selectedResult = wifiAdapter.select(wifiAdapter.getSelectedSsid());
        }
        if (selectedResult != null) {
            if (selectedWifiLayout != null) {
                selectedSsidText.setText(selectedResult.SSID);
                selectedStatusText.setText(R.string.wifi_connected);
                setNextButtonEnabled(true);
                showSelectedWifi();
            }
        } else {
            hideSelectedWifi();
        }
    }

    /**
     * The callback passed to PasswordInputDialog expects a Unit, so null is returned in every
     * case.
     */
    private Unit connectWithPassword(ScanResult scanResult, int type,
            WifiApConnector helper) {
        // An empty or null password does nothing, so the dialog can be confirmed without starting
        // a connection. The created config is kept in wifiConfig.
        if (!TextUtils.isEmpty(password)) {
            prepareConnect(scanResult.SSID);
            helper.connect(wifiConfig = helper.createWifiConfig(scanResult.SSID, password, type),
                    netId -> setNewNetworkId(netId));
            connectToSsid(scanResult.SSID);
        }
        return null;
    }

    /**
     * Stores the id of a reused saved config; setNewNetworkId writes the same inherited field for
     * a newly created config.
     */
    private void setSavedNetworkId(int networkId) {
        this.networkId = networkId;
    }

    private void setNewNetworkId(int networkId) {
        this.networkId = networkId;
    }

    /**
     * Holds the activity weakly so the permission helper does not keep it alive. After the
     * activity is gone, a grant does nothing. Request code 100 matches the case in
     * onActivityResult.
     */
    public static class PermissionGrantedCallback implements RuntimePermissionAlert.PermissionCallback {
        public WeakReference<SelectConnectionModeActivity> activityRef;

        public PermissionGrantedCallback(SelectConnectionModeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPermissionGranted() {
            Logger.debug(TAG, "doAfterGranted");
            SelectConnectionModeActivity activity = activityRef.get();
            if (activity != null) {
                Intent intent = new Intent();
                intent.setClass(activity, QRCodeActivity.class);
                activity.startActivityForResult(intent, 100);
                activity.overridePendingTransition(R.anim.oppo_push_up_enter, R.anim.oppo_zoom_fade_exit);
            }
        }
    }

    /**
     * Runs on SingleThreadRunner and holds the activity weakly, so a queued load after destruction
     * only logs and returns.
     */
    public static class LoadWiFiListRunnable implements Runnable {
        public WeakReference<SelectConnectionModeActivity> activityRef;

        public LoadWiFiListRunnable(SelectConnectionModeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            Logger.debug(TAG, "LoadWiFiListRunnable run");
            SelectConnectionModeActivity activity = null;
            try {
                activity = activityRef.get();
                if (activity == null) {
                    Logger.debug(TAG, "LoadWiFiListRunnable run activity is invalid");
                    return;
                }
                List<ScanResult> scanResults = new ArrayList<>();
                // Without both fine location and Wi-Fi state permissions, the list stays empty and
                // the code below falls through to startScan.
                if (PermissionCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        PermissionCompat.checkSelfPermission(activity,
                                Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                    scanResults = activity.wifiManager.getScanResults();
                }
                // When no results are cached, a scan is started. Its broadcast then reaches
                // wifiScanReceiver, which calls showWifiList and queues another load of this
                // runnable.
                if (scanResults == null || scanResults.isEmpty()) {
                    Logger.debug(TAG, "LoadWiFiListRunnable, scanResults is null, start scan");
                    activity.wifiManager.startScan();
                } else {
                    List<ScanResult> results = scanResults;
                    // The weak reference is read again when the posted task runs, because the
                    // activity may have been destroyed while the task waited.
                    TaskRunner.post(new Runnable() {
                        @Override
                        public void run() {
                            if (activityRef.get() != null) {
                                Logger.debug(TAG, "LoadWiFiListRunnable getScanResults !=null");
                                activityRef.get().onScanResultsLoaded(results);
                            }
                        }
                    }, TAG);
                }
            } catch (Exception e) {
                Logger.error(TAG, "LoadWiFiListRunnable run err:" + e.getMessage());
                if (activity != null) {
                    try {
                        WifiManager wifiManager = activity.wifiManager;
                        if (wifiManager != null) {
                            wifiManager.startScan();
                        }
                    } catch (Exception scanError) {
                        Logger.error(TAG, "LoadWiFiListRunnable startScan err:" + e.getMessage());
                    }
                }
            }
        }
    }
}
