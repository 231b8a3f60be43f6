/*
 * Entry screen that offers creating or joining a party, with each choice gated by runtime
 * permissions through RuntimePermissionAlert. A click records the needed permission set in the
 * static pendingAction. Once permissions are granted, PermissionGrantCallback reads that value and
 * opens the connection-mode screen, the QR scanner or the slave player. The scanner result is
 * parsed as QRCodeInfo and recorded to statistics, and it may pass through a Wi-Fi join screen
 * before checkStoragePermission opens SlavePlayActivity with the raw QR text. PartyHandler starts
 * the create-button mask animation on resume and stops it one second after pause.
 */
package com.coloros.musiclink.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.coloros.musiclink.R;
import com.coloros.musiclink.WeakHandler;
import com.coloros.musiclink.connection.WifiApConnector;
import com.coloros.musiclink.ui.master.JoinWifiActivity;
import com.coloros.musiclink.ui.master.SelectConnectionModeActivity;
import com.coloros.musiclink.ui.slave.SlavePlayActivity;
import com.coui.appcompat.button.COUIButton;
import com.google.zxing.client.android.CaptureActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import compat.PermissionCompat;
import dialog.BottomWarningDialog;
import effect.ButtonEffect;
import manager.ActivityTracker;
import app.hotspot.QRCodeInfo;
import app.theme.ThemeColorUtils;
import app.permission.ClickUtils;
import app.permission.DebugConfig;
import app.permission.DialogHelper;
import app.permission.Logger;
import app.permission.RuntimePermissionAlert;
import app.permission.StatisticsUtils;
import app.permission.ToastHelper;

/**
 * @name MainActivity
 * @description 入口Activity，进行功能选项
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static, so the value persists across activity instances. This class sets it to "location",
     * "camera" or "storage", and it selects the branch taken in PermissionGrantCallback.
     */
    public static String pendingAction;
    public ButtonEffect buttonEffect;
    public PermissionGrantCallback permissionCallback;
    public RuntimePermissionAlert permissionManager;
    public ImageView partyMask;
    public Handler handler;
    /**
     * Raw scanned QR text. It is saved across recreation under qrcode_info and passed to
     * SlavePlayActivity as the qr_code_info extra.
     */
    public String qrContent = null;

    /**
     * Static entry points used by PartyHandler, which receives the activity as an argument of
     * handleMessage.
     */
    public static void triggerStartAnimation(MainActivity activity) {
        activity.startPartyAnimation();
    }

    public static void triggerStopAnimation(MainActivity activity) {
        activity.stopPartyAnimation();
    }

    public static String getPendingAction() {
        return pendingAction;
    }

    /**
     * Android10及以下需要存储权限后才进入从控播放页面
     */
    public final void checkStoragePermission() {
        // When storage permission is missing, the request goes out with pendingAction set to
        // storage, so the grant callback resumes by calling startSlaveActivity. API 30 and above
        // go straight there.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            if (permissionManager.hasStoragePermissions(this)) {
                startSlaveActivity();
            } else {
                pendingAction = "storage";
                permissionManager.requestPermissionsFor(pendingAction);
            }
        } else {
            startSlaveActivity();
        }
    }

    /**
     * 检查应用是否添加到了Doze模式白名单
     *
     * @return true 已添加，false 未添加
     */
    public final boolean isBatteryOptimizationIgnored() {
        final String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A missing PowerManager is reported as not whitelisted.
        if (pm != null) {
            return pm.isIgnoringBatteryOptimizations(packageName);
        } else {
            return false;
        }

    }

    public void startSlaveActivity() {
        Log.d("MainActivity", "onStartSlaveActivity");
        // Without scanned QR text there is nothing to hand to the slave screen, so the call does
        // nothing.
        if (qrContent == null) {
            Log.w("MainActivity", "onStartSlaveActivity mContent is null ");
            return;
        }

        Intent intent = new Intent(this, SlavePlayActivity.class);
        intent.putExtra("qr_code_info", qrContent);
        startActivity(intent);
    }

    public final void startPartyAnimation() {
        // Loads the anim resource on each call, and the linear interpolator gives a constant rate.
        // A null mask skips the start.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.create_party_anim);
        if (animation != null) {
            animation.setInterpolator(new LinearInterpolator());
            if (partyMask != null) {
                partyMask.startAnimation(animation);
            }
        }
    }

    public final void stopPartyAnimation() {
        if (partyMask != null) {
            partyMask.clearAnimation();
        }
    }

    /**
     * One ButtonEffect is created lazily and shared by every button attached here, and onDestroy
     * releases it.
     */
    public final void setupButtonEffect(COUIButton button) {
        if (buttonEffect == null) {
            buttonEffect = new ButtonEffect();
        }

        buttonEffect.attach(button, 0);
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // Applies the density override before the base context is attached, so this activity's
        // resources use it.
        super.attachBaseContext(getDefaultDisplayContext(newBase));
    }

    @Override
    public void initActionBar() {
        super.initActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(null);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.e("MainActivity", "onActivityResult : requestCode = " + requestCode +
                " resultCode = " + resultCode);
        // Request 1 is the QR scanner and request 2 is the Wi-Fi join screen, and both are started
        // in this class. Any non-OK result for request 3 finishes the activity. Request 1002 is
        // forwarded to the permission manager's onBackFromSettings.
        switch (requestCode) {
            case 3:
                if (resultCode != Activity.RESULT_OK) {
                    finish();
                }
                break;
            case 2:
                Log.d("MainActivity", "onActivityResult REQUEST_CODE_JOIN_WIFI_SLAVE ");
                if (resultCode == Activity.RESULT_OK) {
                    checkStoragePermission();
                }
                break;
            case 1:
                QRCodeInfo info = null;
                // Returning here, like the other early returns in this case, skips the
                // super.onActivityResult call at the end.
                if (data == null) {
                    Logger.e("MainActivity", "onActivityResult : data = null,return. ");
                    return;
                }

                try {
                    qrContent = data.getStringExtra("qr_code_info");
                    Logger.e("MainActivity", "onActivityResult mContent " + qrContent);
                    info = new QRCodeInfo();
                    info = info.parse(qrContent);
                } catch (Exception e) {
                    Logger.e("MainActivity", "onActivityResult, mContent exception ");
                }

                //如果解析错误QR code是一个new的对象
                if (info == null) {
                    Logger.e("MainActivity", "onActivityResult, unrecognized qrcode");
                    ToastHelper.getInstance(this).showToast(R.string.unrecgonized_qrcode);
                    return;
                }
                // A QR code needs a non-empty ip and a port other than -1. Otherwise an error
                // toast is shown and nothing else happens.
                if (TextUtils.isEmpty(info.getIp()) || info.getPort() == -1) {
                    Logger.e("MainActivity", "onActivityResult, ip is invalid, return");
                    ToastHelper.getInstance(this).showToast(R.string.error_qrcode);
                    return;
                }
                // 进行数据埋点
                Map<String, String> eventData = new HashMap<>();
                //1.获取token号
                eventData.put("token", info.getToken());
                //2.获取主控的型号
                if (!TextUtils.isEmpty(info.getModel())) {
                    eventData.put("master_model", info.getModel());
                }
                //3.获取从控型号
                if (!TextUtils.isEmpty(DebugConfig.getModel())) {
                    eventData.put("slave_model", DebugConfig.getModel());
                }
                // Records a scan_model event with the token plus whichever of the master and slave
                // models are non-empty.
                StatisticsUtils.recordEventWithParams(this,
                        "scan_model", eventData);
                // Only QR codes with an empty password go through the Wi-Fi lookup below. Others
                // fall through to checkStoragePermission.
                if (TextUtils.isEmpty(info.getPassword())) {
                    //从控才加入需要的wifi
                    WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                    WifiApConnector connector = WifiApConnector.Companion.getInstance();
                    String ssid = info.getSsid();
                    // A saved configuration for the SSID means it was joined before, so no scan or
                    // password step is needed.
                    WifiConfiguration configuration = connector.findConfigBySsid(ssid);
                    if (configuration == null) {
                        Logger.e("MainActivity", "onActivityResult, ssid has not connected before");
                        //1.未连接此wifi，搜索此wifi是否存在
                        List<ScanResult> scanResults = new ArrayList<ScanResult>();
                        // Without both permissions the list stays empty and the SSID is reported
                        // as not found.
                        if (PermissionCompat.checkSelfPermission(this,
                                "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                                && PermissionCompat.checkSelfPermission(this,
                                "android.permission.ACCESS_WIFI_STATE") == PackageManager.PERMISSION_GRANTED) {
                            //获取权限成功，直接获取Scanneliste.
                            scanResults = wifiManager.getScanResults();
                        }

                        ScanResult scanResult = null;
                        // Takes the first scan result whose SSID matches exactly. If none matches,
                        // a network error toast names the SSID.
                        for (ScanResult scan : scanResults) {
                            if (ssid.equals(scan.SSID)) {
                                scanResult = scan;
                                break;
                            }
                        }
                        if (scanResult == null) {
                            ToastHelper.getInstance(this).showToastText(getString(R.string.enter_network_error, ssid));
                            Logger.e("MainActivity", "onActivityResult, can't find the ssid, need scan");
                            return;
                        }
                        //2.如果周围扫描到该ssid，获取其加密方式
                        int type = connector.getSecurityType(scanResult);
                        Logger.e("MainActivity", "onActivityResult, type =" + scanResult.capabilities);
                        // Security type 0 falls through to the storage check without a prompt. Any
                        // other type opens JoinWifiActivity to ask for a password. Its result
                        // comes back as request 2, which then calls checkStoragePermission.
                        if (type != 0) {
                            //2.1.加密的wifi，显示弹框，写入密码
                            Intent intent = new Intent(this, JoinWifiActivity.class);
                            intent.putExtra("ssid", ssid);
                            intent.putExtra("type", type);
                            startActivityForResult(intent, 2);
                            overridePendingTransition(R.anim.oppo_push_up_enter,
                                    R.anim.oppo_zoom_fade_exit);
                            return;
                        }
                    } else {
                        Logger.e("MainActivity", "onActivityResult, ssid has connected before");
                    }
                }
                checkStoragePermission();
                break;
            case 1002:
                if (permissionManager != null) {
                    permissionManager.onBackFromSettings();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Rapid repeat taps are ignored before any permission request is made.
        if (ClickUtils.INSTANCE.isQuickClickDefault(view)) {
            return;
        }
        // Each button only records which permission set it needs and requests it. The follow-up
        // navigation happens in PermissionGrantCallback once the permissions are granted.
        switch (view.getId()) {
            case R.id.create_party:
                pendingAction = "location";
                permissionManager.requestPermissionsFor(pendingAction);
                break;
            case R.id.join_party:
                pendingAction = "camera";
                permissionManager.requestPermissionsFor(pendingAction);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The warning dialog is shown on every creation, including recreation.
        BottomWarningDialog.Builder builder =
                new BottomWarningDialog.Builder(this, R.style.COUIAlertDialog_BottomWarning);
        builder.create().show();
        // Restores the scanned QR text, so a slave start after recreation still has its data.
        if (savedInstanceState != null) {
            qrContent = savedInstanceState.getString("qrcode_info");
        }
        ActivityTracker.getInstance().register(this);
        setContentView(R.layout.activity_main);
        // initViews must follow setContentView so that content_in_activity exists to receive the
        // bottom padding.
        super.initViews();

        COUIButton createPartBtn = findViewById(R.id.create_party);
        createPartBtn.setOnClickListener(this);
        COUIButton joinPartBtn = findViewById(R.id.join_party);
        joinPartBtn.setOnClickListener(this);
        setupButtonEffect(createPartBtn);
        setupButtonEffect(joinPartBtn);

        if (!isBatteryOptimizationIgnored()) {
            Logger.i("MainActivity", "onCreate isIgnoringBatteryOptimizations is false,it will goto doze mode.");
        }

        // The handler runs on the main looper, so the animation calls happen on the UI thread.
        handler = new PartyHandler(this, Looper.getMainLooper());
        partyMask = findViewById(R.id.create_party_mask);

        // The callback reaches the activity only through a weak reference.
        permissionCallback = new PermissionGrantCallback(this);
        permissionManager = new RuntimePermissionAlert(this, permissionCallback);
        boolean hasStoragePermission = permissionManager.hasStoragePermissions(this);
        Logger.d("MainActivity", "onCreate: " + hasStoragePermission);
        // DebugConfig.init runs off the main thread, and only when storage permission is already
        // held at creation.
        if (hasStoragePermission) {
            //异步完成配置项初始化
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    DebugConfig.init();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // Once these are cleared, onRequestPermissionsResult and request 1002 skip the permission
        // manager because of their null checks.
        if (permissionCallback != null) {
            permissionCallback = null;
        }
        if (permissionManager != null) {
            permissionManager = null;
        }
        if (buttonEffect != null) {
            buttonEffect.release();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears any pending start and stop messages, then stops the mask animation one second
        // later. A quick pause and resume therefore cancels the stop.
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(3);
            handler.sendEmptyMessageDelayed(3, 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionManager != null) {
            permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing both message kinds first keeps a pending stop from onPause from cancelling the
        // animation started now.
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(3);
            handler.sendEmptyMessageDelayed(1, 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.d("MainActivity", "onSaveInstanceState");
        // Empty or null QR text is not saved, so onCreate then restores null.
        if (!TextUtils.isEmpty(qrContent)) {
            outState.putString("qrcode_info", qrContent);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setNavigationBarColor() {
        getWindow().setNavigationBarColor(
                ThemeColorUtils.getAttrColor(this, R.attr.couiColorBackground));
    }

    public static class PartyHandler extends WeakHandler<MainActivity> {
        public PartyHandler(MainActivity activity, Looper looper) {
            super(activity, looper);
        }

        @Override
        public void handleMessage(Message msg, MainActivity activity) {
            // Message 1 starts the mask animation and message 3 stops it, and other codes are
            // ignored.
            switch (msg.what) {
                case 1:
                    triggerStartAnimation(activity);
                    break;
                case 3:
                    triggerStopAnimation(activity);
                    break;
                default:
                    break;
            }
        }
    }

    public static class PermissionGrantCallback
            implements RuntimePermissionAlert.PermissionCallback {

        /**
         * Weak reference, so the callback alone does not keep the activity reachable. Once it is
         * cleared, onPermissionGranted returns without acting.
         */
        public WeakReference<MainActivity> activityRef;

        public PermissionGrantCallback(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPermissionGranted() {
            Logger.d("MainActivity", "onCreate, doAfterGranted");
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Camera and location both require the location setting to be on before the scanner or
            // the connection-mode screen opens. Storage goes straight to startSlaveActivity.
            if ("camera".equals(getPendingAction())) {
                if (ensureLocationEnabled(activity)) {
                    return;
                }
                Intent intent = new Intent();
                intent.setClass(activity, CaptureActivity.class);
                // The result comes back to onActivityResult as request 1, carrying the
                // qr_code_info extra.
                activity.startActivityForResult(intent, 1);
                StatisticsUtils.recordEvent(activity, "join_party");
            } else if ("location".equals(getPendingAction())) {
                if (ensureLocationEnabled(activity)) {
                    return;
                }

                Intent intent = new Intent();
                intent.setClass(activity, SelectConnectionModeActivity.class);
                activity.startActivity(intent);
                StatisticsUtils.recordEvent(activity, "create_party");
            } else if ("storage".equals(getPendingAction())) {
                activity.startSlaveActivity();
            }
        }


        /**
         * Returns true after showing the open-location dialog when the secure LOCATION_MODE is
         * off, or is unset and so defaults to off. Callers then stop without navigating.
         */
        public final boolean ensureLocationEnabled(MainActivity activity) {
            boolean locationOff;
            int mode = Settings.Secure.getInt(activity.getContentResolver(),
                    Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF);
            locationOff = (mode == Settings.Secure.LOCATION_MODE_OFF);
            if (locationOff) {
                DialogHelper.showOpenLocationDialog(activity);
                return true;
            }
            return false;
        }

    }
}
