/*
 * Base activity that other screens extend to get shared window setup: it applies a font, sets the
 * system bar style, and stores the bottom inset reported by WindowPaddingUtils and applies it as
 * bottom padding on the content_in_activity view. getDefaultDisplayContext lets a subclass
 * override a context's density before that context is attached. It takes a system property first
 * and the default density of display 0 second. Subclasses must call initViews after setContentView
 * so that updatePadding has a view to pad. onCreate calls initActionBar and setNavigationBarColor,
 * which subclasses may override.
 */
package com.coloros.musiclink.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.coloros.musiclink.R;
import com.coui.appcompat.toolbar.COUIToolbar;

import display.DisplayHelper;
import app.permission.FontLoader;
import app.permission.Logger;
import app.permission.OsUtils;
import app.permission.SystemBarUtils;
import app.permission.WindowPaddingUtils;

/**
* @name BaseActivity
* @description
* 基类，主要实现UI显示的封装
*/
public class BaseActivity extends AppCompatActivity {
    private static final String DISPLAY_DENSITY_FEATURE = "persist.sys.display.density";
    private static final String TAG = "BaseActivity";
    protected ActionBar mActionBar;
    private View mContent;

    protected Context mContext;
    protected COUIToolbar mToolBar;
    protected View mContentInActivity;
    protected Integer mNavPadding = 0;

    /**
     * Returns -1 when DisplayHelper throws, and callers treat -1 as no value.
     */
    public static int getDefaultDisplayDensity(int displayId) {
        try {
            return DisplayHelper.getDefaultDensity(displayId);
        } catch (Exception ex) {
            Logger.d(TAG, "getDefaultDisplayDensity e: " + ex.getMessage());
            return -1;
        }
    }

    /**
     * Changes the given context's own resources configuration and returns the same instance, and a
     * null context comes back unchanged. Example: a property value of 480 sets densityDpi to 480.
     * A property of -1 with a default density of 420 sets 420. When both are -1 the original
     * density stays, but updateConfiguration still runs.
     */
    public Context getDefaultDisplayContext(Context context) {
        if (context == null) {
            return context;
        }
        Configuration config = context.getResources().getConfiguration();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Logger.d(TAG, "origConfig: " + config.densityDpi
                + ", density: " + metrics.density);

        int value = -1;
        try {
            value = OsUtils.getSystemInt(DISPLAY_DENSITY_FEATURE, -1);
        } catch (Exception ex) {
            Logger.d(TAG, "setDefaultDisplay error,e:" + ex.getMessage());
        }

        if (value != -1) {
            config.densityDpi = value;
        } else {
            // If this lookup also throws, it yields -1 and the context keeps its own density.
            int density = getDefaultDisplayDensity(0);
            if (density != -1) {
                config.densityDpi = density;
            }
        }


        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        DisplayMetrics newMetrics = context.getResources().getDisplayMetrics();
        Logger.d(TAG, "defaultConfig: " + config.densityDpi
                + ", density: " + newMetrics.density);
        return context;
    }

    public void initActionBar() {
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    public void initViews() {
        mContentInActivity = findViewById(com.coloros.musiclink.R.id.content_in_activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        Window window = getWindow();
        FontLoader.apply(window);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        View windowDecor = window.getDecorView();
        // With no decor view, the padding listener, the bar styling, the action bar and the
        // navigation colour setup are all skipped.
        if (windowDecor == null) {
            return;
        }

        mContent = findViewById(android.R.id.content);
        WindowPaddingUtils.setPaddingListener(mContent,
                paddingBottom -> updatePadding(paddingBottom));

        SystemBarUtils.INSTANCE.applySystemBarStyle(this, null);

        initActionBar();

        setNavigationBarColor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WindowPaddingUtils.clearPaddingListener(mContent);
    }

    public void setNavigationBarColor() {
        Logger.d(TAG, "setNavigationBarColor");
    }


    /**
     * Keeps the left, top and right padding and replaces only the bottom. The value is saved in
     * mNavPadding even when the view has not been found yet.
     */
    public void updatePadding(int paddingBottom) {
        mNavPadding = paddingBottom;
        if (mContentInActivity != null) {
            mContentInActivity.setPadding(mContentInActivity.getPaddingLeft(),
                    mContentInActivity.getPaddingTop(),
                    mContentInActivity.getPaddingRight(), paddingBottom);
        }
    }
}
