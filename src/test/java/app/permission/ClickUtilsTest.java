/*
 * Checks the quick-click guard on the shared instance. A repeat tap on the same object inside the
 * window counts as quick, and after the main looper clock advances 600 ms it no longer does.
 */
package app.permission;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClickUtilsTest {
    @Test
    public void secondTapInsideWindowIsDropped() {
        Object button = new Object();
        assertFalse(ClickUtils.INSTANCE.isQuickClickDefault(button));
        assertTrue(ClickUtils.INSTANCE.isQuickClickDefault(button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(ClickUtils.INSTANCE.isQuickClickDefault(button));
    }
}
