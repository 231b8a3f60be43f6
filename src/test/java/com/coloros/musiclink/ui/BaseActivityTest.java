/*
 * Checks where BaseActivity puts the bottom system-bar inset. While the navigation bar shows, the
 * android content frame takes it as bottom padding. Once the secure setting
 * "hide_navigationbar_enable" is 2, the frame's padding returns to 0, and the inset goes to the
 * view with id content_in_activity and to mNavPadding.
 */
package com.coloros.musiclink.ui;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.coloros.musiclink.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /**
     * Insets with only a bottom system-bar value, so only bottom padding can change.
     */
    private static WindowInsetsCompat bottomInset(int bottom) {
        return new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 0, 0, bottom)).build();
    }

    @Test
    public void navigationBarInsetReachesContentPadding() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        FrameLayout inner = new FrameLayout(activity);
        // This id marks the view that takes the padding once the bar is hidden.
        inner.setId(R.id.content_in_activity);
        activity.setContentView(inner);
        // initViews runs after setContentView, once the inner view is in the hierarchy.
        activity.initViews();
        View content = activity.findViewById(android.R.id.content);

        // Navigation bar shown: the window's content keeps clear of it.
        ViewCompat.dispatchApplyWindowInsets(content, bottomInset(48));
        assertEquals(48, content.getPaddingBottom());
        assertEquals(0, inner.getPaddingBottom());

        // Navigation bar hidden: the inset goes to BaseActivity's content view.
        Settings.Secure.putInt(activity.getContentResolver(), "hide_navigationbar_enable", 2);
        // A fresh dispatch to the same frame recomputes the padding, so the frame's 48 drops to 0.
        ViewCompat.dispatchApplyWindowInsets(content, bottomInset(60));
        assertEquals(0, content.getPaddingBottom());
        assertEquals(60, inner.getPaddingBottom());
        // The field holds the same 60 px given to the inner view.
        assertEquals(60, (int) activity.mNavPadding);
    }
}
