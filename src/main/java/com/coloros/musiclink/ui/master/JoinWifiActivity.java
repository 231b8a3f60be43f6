/*
 * Collects a Wi-Fi password for the SSID and security type passed in the launching intent, asks
 * WifiApConnector to join that network, and on onConnected returns the typed text to the caller as
 * the "password" extra with RESULT_OK. The finish menu item stays disabled until the field holds
 * at least eight characters. Pressing finish disables every input, shows the connecting tip and
 * starts the attempt; connectFailed re-enables the inputs and shows the failure tip. The
 * inputEnabled flag, read by onKeyDown, swallows back and menu during an attempt, and the cursor
 * position survives recreation through the "focus_psoition" bundle key.
 */
package com.coloros.musiclink.ui.master;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.coloros.musiclink.R;
import com.coloros.musiclink.connection.WifiApConnector;

import app.permission.Logger;
import app.permission.ToastHelper;

public class JoinWifiActivity extends WifiConnectActivity implements View.OnClickListener, TextWatcher {
    public CheckBox showPasswordBox;
    public EditText passwordInput;
    public TextView tipsText;
    /**
     * Security type read from the "type" extra (default 0) and handed to createWifiConfig together
     * with the SSID and password.
     */
    public int connectType;
    public MenuItem cancelMenuItem;
    public MenuItem finishMenuItem;
    /**
     * False while a connection attempt is running, so onKeyDown consumes back and menu until
     * connectFailed sets it true again.
     */
    public boolean inputEnabled = true;
    /**
     * Stores the network id reported by the WifiApConnector callback started from the finish menu
     * item, so that connectFailed removes the network that failed.
     */
    private void setNewNetworkId(int netId) {
        networkId = netId;
    }

    @Override
    public void onConnected() {
        Logger.e("JoinWifiActivity", "connectSuccess");
        // The attempt succeeded, so the pending inherited timeout message is removed before the
        // activity closes.
        handler.removeMessages(MSG_CONNECT_TIMEOUT);
        // The field is disabled during the attempt, so this is the same text that was used to
        // build wifiConfig.
        String newPassword = passwordInput.getText().toString();
        Intent intent = new Intent();
        intent.putExtra("password", newPassword);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void connectFailed(int errorCode, String errorMsg) {
        super.connectFailed(errorCode, errorMsg);
        // Unlocks the field, checkbox and both menu items so the user can correct the password and
        // retry; tip state 2 shows the failure text.
        setInputsEnabled(true);
        setTipState(2);
    }

    public final void setFinishEnabled(boolean enabled) {
        // The XOR is false when the item already has the requested state, so the icon is reloaded
        // only on a real change. A null item means the options menu has not been created yet, and
        // the call is dropped.
        if (finishMenuItem == null || (finishMenuItem.isEnabled() ^ enabled) == false) {
            return;
        }
        int iconId = enabled ? R.drawable.color_menu_ic_save_normal : R.drawable.color_menu_ic_save_normal_gray;
        finishMenuItem.setEnabled(enabled);
        finishMenuItem.setIcon(getDrawable(iconId));
    }

    public final int getCursorPosition() {
        // Returns -1 when the view is missing, and setCursorPosition ignores negative positions.
        return passwordInput != null ? passwordInput.getSelectionEnd() : -1;
    }

    public final void initToolbar() {
        mToolBar = findViewById(R.id.join_wifi_toolbar);
        mToolBar.setTitle(com.coloros.musiclink.R.string.enter_password);
        setSupportActionBar(mToolBar);
        try {
            // A failure here is ignored so the rest of the toolbar and intent setup still runs.
            mToolBar.setIsTitleCenterStyle(true);
        } catch (Exception e) {
        }
        Intent intent = getIntent();
        lastSsid = intent.getStringExtra("ssid");
        connectType = intent.getIntExtra("type", 0);
        // Must come after mToolBar and lastSsid are set, because setTipState does nothing without
        // a toolbar and the tip text embeds the SSID.
        setTipState(0);
    }

    public final void initViews(Bundle savedState) {
        showPasswordBox = findViewById(com.coloros.musiclink.R.id.show_password);
        tipsText = findViewById(R.id.tv_join_tips);
        showPasswordBox.setOnClickListener(this);
        passwordInput = findViewById(R.id.password);
        passwordInput.addTextChangedListener(this);
        // show the keyboard and restore the cursor once the view is laid out
        passwordInput.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager)JoinWifiActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(getPasswordInput(JoinWifiActivity.this), 0);
                // Applies the masking that matches the checkbox, which may have been restored as
                // checked.
                applyPasswordTransform(JoinWifiActivity.this);
                if (savedState != null) {
                    // -1 marks "no saved position"; it is passed through and ignored by
                    // setCursorPosition.
                    int savedSelectionEnd = savedState.getInt("focus_psoition", -1);
                    applyCursorPosition(JoinWifiActivity.this, savedSelectionEnd);
                }
            }
        }, 100);
    }

    public final void setCancelEnabled(boolean enabled) {
        if (cancelMenuItem == null || (cancelMenuItem.isEnabled() ^ enabled) == false) {
            return;
        }
        int iconId = enabled ? R.drawable.color_menu_ic_cancel_normal : R.drawable.menu_ic_cancel_gray_svg;
        cancelMenuItem.setEnabled(enabled);
        cancelMenuItem.setIcon(getDrawable(iconId));
    }

    public final void setCursorPosition(int position) {
        if (passwordInput != null && position >= 0) {
            passwordInput.setSelection(position);
            // Also enables finish when the restored text is already long enough, for example a
            // 10-character password after recreation.
            if (passwordInput.length() >= 8) {
                setFinishEnabled(true);
            }
        }
    }

    public final void setInputsEnabled(boolean enabled) {
        // The flag is set first so onKeyDown sees the new state as soon as the menu items and
        // views change.
        inputEnabled = enabled;
        setCancelEnabled(enabled);
        setFinishEnabled(enabled);
        if (passwordInput != null) {
            passwordInput.setEnabled(enabled);
        }
        if (showPasswordBox != null) {
            showPasswordBox.setEnabled(enabled);
        }
    }

    public final void setTipState(int state) {
        // Does nothing before initToolbar has set mToolBar. State 0 prompts, 1 shows connecting, 2
        // shows failure, and any other value leaves the text unchanged.
        if (mToolBar != null) {
            switch (state) {
                case 0:
                    tipsText.setText(getString(com.coloros.musiclink.R.string.enter_password_tip, lastSsid));
                    return;
                case 1:
                    tipsText.setText(getString(R.string.enter_password_tip_connecting, lastSsid));
                    return;
                case 2:
                    tipsText.setText(getString(R.string.enter_password_tip_failed, lastSsid));
                    return;
                default:
                    return;
            }
        }
    }

    public final void togglePasswordVisibility() {
        if (showPasswordBox != null && passwordInput != null) {
            // Checked shows the password as plain single-line text; unchecked masks it.
            if (showPasswordBox.isChecked()) {
                passwordInput.setTransformationMethod(SingleLineTransformationMethod.getInstance());
            } else {
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (passwordInput != null) {
            // Eight characters is the threshold: 7 keeps finish disabled and 8 enables it. Calls
            // made before the menu exists are dropped by setFinishEnabled.
            if (passwordInput.length() >= 8) {
                setFinishEnabled(true);
            } else {
                setFinishEnabled(false);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied on every close path, including cancel and a successful connection.
        overridePendingTransition(R.anim.coui_zoom_fade_enter, R.anim.coui_push_down_exit);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == com.coloros.musiclink.R.id.show_password) {
            // keep the cursor where it was across the transformation change
            int formerSelection = getCursorPosition();
            togglePasswordVisibility();
            setCursorPosition(formerSelection);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.coloros.musiclink.R.layout.activity_join_wifi);
        initViews(savedInstanceState);
        // Wi-Fi is switched on before the toolbar is set up. onOptionsItemSelected checks the
        // state again before connecting.
        if(wifiManager.isWifiEnabled() == false){
            wifiManager.setWifiEnabled(true);
        }
        initToolbar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_qrcode, menu);
        cancelMenuItem = menu.findItem(R.id.menu_cancel);
        finishMenuItem = menu.findItem(R.id.menu_finish);
        // Finish starts disabled regardless of text typed before the menu existed. It is enabled
        // only by a later text change or a cursor restore.
        setFinishEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and menu are consumed only while inputs are disabled; all other keys always pass
        // through.
        if ((keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU) || inputEnabled) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_cancel:
                finish();
                break;
            case R.id.menu_finish:
                // With Wi-Fi off, only a toast is shown and the inputs stay enabled.
                if (wifiManager.isWifiEnabled()) {
                    setInputsEnabled(false);
                    setTipState(1);
                    // Clears any timeout left from an earlier attempt before prepareConnect starts
                    // a new one.
                    handler.removeMessages(MSG_CONNECT_TIMEOUT);
                    super.prepareConnect(lastSsid);
                    String pwd = passwordInput.getText().toString();
                    WifiApConnector connector = WifiApConnector.Companion.getInstance();
                    wifiConfig = connector.createWifiConfig(lastSsid,pwd, connectType);
                    // The callback stores the id of the network just added, so connectFailed
                    // removes that network.
                    connector.connect(wifiConfig, netId -> setNewNetworkId(netId));
                } else {
                    ToastHelper.getInstance(mContext).showToast(R.string.wifi_closed);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key spelling must match the one read in initViews, or the cursor is not restored.
        outState.putInt("focus_psoition", getCursorPosition());
        super.onSaveInstanceState(outState);
    }

    /**
     * These static helpers let the delayed runnable in initViews reach the activity's members.
     */
    public static EditText getPasswordInput(JoinWifiActivity activity) {
        return activity.passwordInput;
    }

    public static void applyCursorPosition(JoinWifiActivity activity, int position) {
        activity.setCursorPosition(position);
    }

    public static void applyPasswordTransform(JoinWifiActivity activity) {
        activity.togglePasswordVisibility();
    }
}
