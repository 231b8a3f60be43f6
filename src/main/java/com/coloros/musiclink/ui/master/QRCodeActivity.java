/*
 * Shows a party invitation QR code holding this device's connection details, then hands off to the
 * master play screen. onCreate picks a path: with no QRCodeInfo stored in MasterController, or
 * after a restore without Wi-Fi and not from the menu, it starts a local-only hotspot and waits
 * for ApStateCallback.onApIpAvailable to fill in IP, SSID and key. Otherwise it reuses the stored
 * info. Both paths render on a single-thread executor through showQrCode, which posts the finished
 * image to the UI thread. mQRCodeShowed, mFromDialog and mIsWifi then decide what onDestroy tears
 * down and where back navigation goes.
 */
package com.coloros.musiclink.ui.master;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.coloros.musiclink.MusicLinkApplication;
import com.coloros.musiclink.R;
import com.coloros.musiclink.ui.BaseActivity;
import com.google.zxing.client.android.QRCodeUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.hotspot.ApEventListener;
import app.hotspot.QRCodeInfo;
import app.hotspot.WifiApManager;
import app.musicplayer.MasterController;
import app.theme.ThemeColorUtils;
import app.permission.DebugConfig;
import app.permission.FontLoader;
import app.permission.Logger;
import app.permission.SharedPrefUtil;
import app.permission.StatisticsUtils;
import app.permission.ToastHelper;

/**
 * Show QR Code
 */
public class QRCodeActivity extends BaseActivity {

    private static final String TAG = "QRCodeActivity";

    private WifiApManager mHotspotManager;
    private MasterController mMasterManager;
    private MusicLinkApplication mApp;
    private QRCodeInfo mQRCodeInfo;
    private ImageView mQRCodeImageView;
    private RelativeLayout mLoadingView;
    /**
     * Single worker thread, so QR renders run one at a time and off the UI thread.
     */
    private ExecutorService mExecutor;
    /**
     * True only in an instance restored from saved state, because onSaveInstanceState always
     * stores true under "qr_state".
     */
    private boolean mQRState;
    /**
     * Read from the "qr_wifi" preference only when stored QR info exists, so it stays false on the
     * hotspot path.
     */
    private boolean mIsWifi;
    private boolean mFromDialog;
    private WifiManager mWifiManager;
    private ApStateCallback mApCallback;
    /**
     * Set on the UI thread once the merged image is displayed. When true, onDestroy keeps the
     * controller and hotspot alive and exitPage opens MasterPlayActivity.
     */
    private boolean mQRCodeShowed = false;
    private MenuItem mMenuItem = null;

    /**
     * Sent back by exitPage on every exit through the back key or the home button.
     */
    private static final int RESULT_CODE_COMPLETE = 101;

    @Override
    public void attachBaseContext(Context newBase) {
        // Swaps the incoming context for the one getDefaultDisplayContext returns, before any
        // resources are loaded through it.
        super.attachBaseContext(getDefaultDisplayContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WifiApManager wifiApManager = WifiApManager.getInstance(this);
        wifiApManager.setActivity(this);

        mApp = (MusicLinkApplication) getApplicationContext();
        mWifiManager = (WifiManager) mContext.getSystemService(mContext.WIFI_SERVICE);
        setContentView(R.layout.activity_qrcode);

        TextView qrcodeTitle = findViewById(R.id.tv_qrcode);
        qrcodeTitle.setTypeface(FontLoader.loadTypeface("/system/fonts/ColorOSUI-Regular.ttf"));

        // Guarded so that a failing extra lookup only logs and leaves mFromDialog false, instead
        // of aborting onCreate.
        try {
            mFromDialog = getIntent().getBooleanExtra("from_dialog", false);
        } catch (Exception ex) {
            Logger.error(TAG, "error, e=" + ex);
        }

        mMasterManager = MasterController.getInstance(this);
        mQRCodeInfo = mMasterManager.getQRCodeInfo();

        mApCallback = new ApStateCallback(this);
        mQRCodeImageView = findViewById(R.id.iv_qrcode);
        mLoadingView = findViewById(R.id.loading_view_qrcode);
        mQRCodeImageView.setVisibility(View.GONE);
        mLoadingView.setVisibility(View.VISIBLE);
        // A new instance always has a null executor here, so each activity gets its own worker.
        if (mExecutor == null) {
            mExecutor = Executors.newSingleThreadExecutor();
        }

        HashMap<String, String> eventParams = new HashMap();

        Logger.debug(TAG, "onCreate mIsFromDialog: " + mFromDialog);
        if (savedInstanceState != null) {
            mQRState = savedInstanceState.getBoolean("qr_state");
        }

        if (mQRCodeInfo == null) {
            startHotspotQrCode(eventParams);
        } else {
            mIsWifi = SharedPrefUtil.getPrefValue("qr_wifi", false);
            Logger.debug(TAG, "onCreate mQrcodeInstanceState: " + mQRState + " isWifi: " + mIsWifi);
            // Example: after a rotation (mQRState true), with qr_wifi false and a normal launch,
            // the hotspot is rebuilt. The same restore launched from the menu dialog takes the
            // else branch and reuses the stored info.
            if (mQRState && !mIsWifi && !mFromDialog) {
                startHotspotQrCode(eventParams);
            } else if (!mExecutor.isShutdown()) {
                // Starts the transfer server off the UI thread, then reads the info back from the
                // controller rather than using mQRCodeInfo, and renders it.
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(TAG, "onCreate run: ");
                        mMasterManager.startTransferServer();
                        QRCodeInfo qrCodeInfo = mMasterManager.getQRCodeInfo();
                        showQrCode(qrCodeInfo);
                    }
                });
            }

            // Only non-dialog launches reset the statistics start time; the source tag tells WLAN
            // reuse apart from the menu.
            if (!mFromDialog) {
                StatisticsUtils.setStartTime(SystemClock.elapsedRealtime());
                eventParams.put("qrcode_source", "wlan");
            } else {
                eventParams.put("qrcode_source", "menu");
            }
        }
        // On the hotspot path the map already holds "hotspot", put there by startHotspotQrCode.
        StatisticsUtils.recordEventWithParams(this, "qrcode", eventParams);

        initToolbar();
    }

    private void startHotspotQrCode(HashMap<String, String> map) {
        createQrCodeFromHotspot();
        StatisticsUtils.setStartTime(SystemClock.elapsedRealtime());
        map.put("qrcode_source", "hotspot");
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, " onDestroy ");
        // isEnabled is false only after onSaveInstanceState ran for a non-Wi-Fi, non-dialog
        // launch. In that case the hotspot and controller are closed and the flag is restored, so
        // the recreated instance, with mQRState true, rebuilds the hotspot itself.
        if (!mApp.isEnabled() && !mIsWifi && !mFromDialog) {
            closeConnection();
            mApp.setEnabled(true);
        }

        // The view is cleared before recycling so it never draws a recycled bitmap. A render that
        // finishes later sees the nulled field and skips display.
        if (mQRCodeImageView != null) {
            Drawable drawable = mQRCodeImageView.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) drawable;
                Bitmap bitmap = bd.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    mQRCodeImageView.setImageBitmap(null);
                    mQRCodeImageView = null;
                    bitmap.recycle();
                }
            }
        }

        // mHotspotManager is assigned only in createQrCodeFromHotspot, so only the hotspot path
        // has a listener to remove.
        if (mHotspotManager != null) {
            mHotspotManager.unregisterApListener(mApCallback);
        }

        //If mQRCodeShowed is true, we will switch to a new activity, so don't destroy useful object.
        // A launch from the party menu ("from_dialog") never tears the running party down.
        if (!mQRCodeShowed && !mFromDialog) {
            if (mMasterManager != null) {
                mMasterManager.destroy();
            }
            if (mHotspotManager != null) {
                mHotspotManager.destroy();
            }
        }
        // Renders already queued still finish; the worker thread then ends.
        mExecutor.shutdown();
        super.onDestroy();
    }

    /**
     * Does nothing for menu launches. Otherwise it turns the local-only hotspot off when
     * isApStarted reports false, then destroys the controller and the hotspot manager.
     */
    private void closeConnection() {
        Logger.debug(TAG, " closeConnection mWifiAp");
        if (!mFromDialog) {
            if (mHotspotManager != null && !mHotspotManager.isApStarted()) {
                mHotspotManager.setLocalOnlyHotspot(false, 0);
            }
            if (mMasterManager != null) {
                mMasterManager.destroy();
            }
            if (mHotspotManager != null) {
                mHotspotManager.unregisterApListener(mApCallback);
                mHotspotManager.destroy();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.debug(TAG, " onSaveInstanceState ");
        // Marks any recreated instance as restored, which steers its onCreate and its hotspot
        // start.
        outState.putBoolean("qr_state", true);
        // Disabling the application flag here is what makes onDestroy run closeConnection for this
        // instance.
        if (!mIsWifi && !mFromDialog) {
            mApp.setEnabled(false);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a partial QRCodeInfo with only the token and transfer version. The address, SSID and
     * key are added in onApIpAvailable once the hotspot reports its IP.
     */
    private void createQrCodeFromHotspot() {
        Logger.debug(TAG, "createQrcodeInfoFromStartAp ");
        mHotspotManager = WifiApManager.getInstance(QRCodeActivity.this);
        mQRCodeInfo = new QRCodeInfo();
        mQRCodeInfo.setToken(mHotspotManager.getRandomSuffix());
        mQRCodeInfo.setTransferVersion(1010);
        mHotspotManager.registerApListener(mApCallback);
        // A recreated instance passes 4000 as the second argument, a fresh one 0.
        if (mQRState) {
            mHotspotManager.setLocalOnlyHotspot(true, 4000);
        } else {
            mHotspotManager.setLocalOnlyHotspot(true, 0);
        }
    }

    /**
     * Holds the activity through a WeakReference, so a listener still registered with the hotspot
     * manager does not keep a finished activity reachable. Every callback returns early once the
     * activity is gone.
     */
    public static class ApStateCallback implements ApEventListener {
        private WeakReference<QRCodeActivity> activityRef;

        public ApStateCallback(QRCodeActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onApStopped() {
        }

        @Override
        public void onApIpAvailable(final String ipAddr) {
            Logger.debug(TAG, "onApEnabled ipAddr: " + ipAddr);
            final QRCodeActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Completes the partial info from createQrCodeFromHotspot with the hotspot's
            // credentials and device details.
            activity.mQRCodeInfo.setIp(ipAddr);
            activity.mQRCodeInfo.setSsid(activity.mHotspotManager.getWifiApInfo().mSsid);
            activity.mQRCodeInfo.setPassword(activity.mHotspotManager.getWifiApInfo().mShareKey);
            activity.mQRCodeInfo.setKeyMgmtType(2);
            activity.mQRCodeInfo.setPlatform(DebugConfig.getPlatform());
            activity.mQRCodeInfo.setModel(DebugConfig.getModel());
            // Stored in the controller before the server starts, because the render below reads
            // the info back from the controller.
            activity.mMasterManager.setQRCodeInfo(activity.mQRCodeInfo);
            activity.mMasterManager.startTransferServer();
            // Once onDestroy has shut the executor down, nothing is queued and no image is
            // rendered.
            if (!activity.mExecutor.isShutdown()) {
                activity.mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (activity != null) {
                            QRCodeInfo qrCodeInfo = activity.mMasterManager.getQRCodeInfo();
                            activity.showQrCode(qrCodeInfo);
                        }
                    }
                });
            }
        }

        @Override
        public void onApFailed() {
            Logger.debug(TAG, "onApEnableFailed: ");
            final QRCodeActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Toast and finish are posted to the UI thread because the callback's calling thread
            // is not known here.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity != null) {
                        ToastHelper.getInstance(activity).showToast(R.string.create_wifi_ap_fail);
                        activity.finish();
                    }
                }
            });
        }
    }

    private void initToolbar() {
        // mToolBar is inherited from BaseActivity. Enabling home-as-up routes the toolbar arrow to
        // onOptionsItemSelected and then to exitPage.
        mToolBar = findViewById(R.id.qrcode_toolbar);
        mToolBar.setTitle(R.string.text_party_invitation);
        setSupportActionBar(mToolBar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Returns null if either bitmap is null or recycled. Otherwise it copies the background into a
     * mutable ARGB_8888 bitmap and draws the front over its full bounds, stretching it. For
     * example, a 400x400 code on a 600x600 background is drawn at 600x600.
     */
    private Bitmap mergeBitmaps(Bitmap backBitmap, Bitmap frontBitmap) {
        if (backBitmap == null || backBitmap.isRecycled()
                || frontBitmap == null || frontBitmap.isRecycled()) {
            Logger.error(TAG, "backBitmap=" + backBitmap + ";frontBitmap=" + frontBitmap);
            return null;
        }

        Bitmap bitmap = backBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        BitmapDrawable drawable = new BitmapDrawable(frontBitmap);
        drawable.setBounds(0, 0, backBitmap.getWidth(), backBitmap.getHeight());
        drawable.draw(canvas);

        // The source background is no longer needed once copied. The caller gets only the new
        // copy.
        if (!backBitmap.isRecycled()) {
            backBitmap.recycle();
        }

        return bitmap;
    }

    /**
     * Runs on the executor thread. Writes the code image into the private file "qr_code" through
     * the stream passed to createQRImage, builds a square image of the qrcode_size dimension, and
     * posts the merged result to the UI thread.
     */
    private void showQrCode(final QRCodeInfo qrCodeInfo) {
        Logger.info(TAG, "showQRCode");
        if (null == qrCodeInfo) {
            Logger.info(TAG, "QRCodeInfo ==null");
            return;
        }

        Bitmap qrCodeBitmap = null;
        Bitmap bgBitmap = null;
        FileOutputStream outputStream = null;

        try {
            outputStream = openFileOutput("qr_code", Context.MODE_PRIVATE);

            int qrSize = mContext.getResources().getDimensionPixelSize(R.dimen.qrcode_size);
            qrCodeBitmap = QRCodeUtil.createQRImage(qrCodeInfo.toUrl(), qrSize, qrSize, outputStream);
            bgBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.qrcode_background);
            final Bitmap combined = mergeBitmaps(bgBitmap, qrCodeBitmap);
            if (combined != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Null checks cover a render that finishes after onDestroy has cleared the
                        // view field.
                        if (mLoadingView != null) {
                            mLoadingView.setVisibility(View.GONE);
                        }
                        if (mQRCodeImageView != null) {
                            mQRCodeShowed = true;
                            mQRCodeImageView.setImageBitmap(combined);
                            mQRCodeImageView.setVisibility(View.VISIBLE);
                        }
                        // The save action is enabled only for non-menu launches, and only once an
                        // image exists.
                        if (mMenuItem != null && !mFromDialog) {
                            mMenuItem.setEnabled(true);
                            mMenuItem.setIcon(R.drawable.color_menu_ic_save_normal);
                        }
                    }
                });
            } else {
                Logger.warn(TAG,"showQRCode, qrCodeBitmap is null");
            }
        } catch (FileNotFoundException e) {
            Logger.warn(TAG,"openFileOutput QRCODE_FILE_NAME not found");
        } catch (Exception ex) {
            Logger.warn(TAG,"createQRImage err");
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Logger.warn(TAG,"outputStream close failed");
                }
            }
            // The code and background bitmaps are recycled on every outcome. Only the merged copy
            // survives, owned by the image view.
            if (qrCodeBitmap != null) {
                qrCodeBitmap.recycle();
            }
            if (bgBitmap != null) {
                bgBitmap.recycle();
            }
        }
    }

    @Override
    public void setNavigationBarColor() {
        getWindow().setNavigationBarColor(ThemeColorUtils.getAttrColor(this, R.attr.couiColorBackgroundWithCard));
    }

    @Override
    public void finish() {
        // The custom transition applies to every close path, including onApFailed and exitPage.
        super.finish();
        overridePendingTransition(R.anim.coui_zoom_fade_enter, R.anim.coui_push_down_exit);
    }

    private void exitPage() {
        // Moves on to MasterPlayActivity only if a code was actually shown and the launch was not
        // from the menu dialog. The flag also keeps onDestroy from destroying the controller and
        // hotspot.
        if (mQRCodeShowed && !mFromDialog) {
            startActivity(new Intent(QRCodeActivity.this, MasterPlayActivity.class));
        }
        setResult(RESULT_CODE_COMPLETE);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so that it exits through exitPage, sharing the result code and
        // hand-off with the toolbar's home button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitPage();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debug(TAG, "onOptionsItemSelected" + item.getItemId());
        switch (item.getItemId()) {
            case android.R.id.home:
                exitPage();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
