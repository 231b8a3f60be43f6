/*
 * Checks how RuntimePermissionAlert settles a permission group on a fresh BaseActivity, counting
 * each run of its grant callback in the granted field. A group that is already granted runs the
 * callback at once and makes no system request. Two denials in a row show a guide dialog, and its
 * positive button opens the app's permission settings. After that, onBackFromSettings runs the
 * callback only once the group is really granted. Denials of one group do not carry over to
 * another group.
 */
package app.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.coloros.musiclink.ui.BaseActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class RuntimePermissionAlertTest {
    private BaseActivity activity;
    private RuntimePermissionAlert alert;
    /**
     * Counts how often the alert reported its group granted. It starts at 0 in every test because
     * JUnit makes a new instance for each test method.
     */
    private int granted;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The lambda is the alert's only way to report success, so every assertion on granted
        // counts calls of it.
        alert = new RuntimePermissionAlert(activity, () -> granted++);
    }

    @Test
    public void grantedGroupRunsCallbackOnceWithoutAsking() {
        // Granting on the application shadow makes permission checks pass before the alert is
        // asked.
        shadowOf(activity.getApplication()).grantPermissions(RuntimePermissionAlert.locationPermissions);

        assertTrue(alert.requestPermissionsFor("location"));

        assertEquals(1, granted);
        // A null last request shows that the alert never called the system permission request for
        // a group that was already granted.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void secondDenialGuidesToSettingsAndGrantThereRunsCallback() {
        String[] camera = RuntimePermissionAlert.cameraPermissions;
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        for (String permission : camera) {
            // Sets the rationale flag that the platform reports after a denial that may still be
            // asked again, for each camera permission.
            pm.setShouldShowRequestPermissionRationale(permission, true);
        }
        // Holds one result per camera permission, in the same order as cameraPermissions.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED};

        assertFalse(alert.requestPermissionsFor("camera"));
        assertArrayEquals(camera, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Robolectric only records the request, so the test hands the denial to the alert itself,
        // under the alert's own request code.
        alert.onRequestPermissionsResult(RuntimePermissionAlert.PERMISSIONS_REQUEST, camera, denied);
        assertNull("one denial shows no guide", ShadowDialog.getLatestDialog());

        alert.requestPermissionsFor("camera");
        alert.onRequestPermissionsResult(RuntimePermissionAlert.PERMISSIONS_REQUEST, camera, denied);
        AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());

        guide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog button's click listener runs through a message on the main looper, so it must
        // be drained before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.intent.action.MANAGE_APP_PERMISSIONS", settings.intent.getAction());
        assertEquals(1002, settings.requestCode);
        // Opening settings is not a grant; the callback waits for the return from settings.
        assertEquals(0, granted);

        // Back from settings with the group still denied: nothing runs.
        alert.onBackFromSettings();
        // Returning while the group is still denied leaves the count at 0.
        assertEquals(0, granted);
        shadowOf(activity.getApplication()).grantPermissions(camera);
        alert.onBackFromSettings();
        assertEquals(1, granted);
    }

    @Test
    public void locationGrantedInSettingsAfterTwoDenialsLetsTheStorageGroupBeAsked() {
        String[] location = RuntimePermissionAlert.locationPermissions;
        for (String permission : location) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        // One result for each of the two location permissions.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Two request-and-deny rounds are what bring up the guide dialog, as in the camera test.
        for (int i = 0; i < 2; i++) {
            alert.requestPermissionsFor("location");
            alert.onRequestPermissionsResult(RuntimePermissionAlert.PERMISSIONS_REQUEST, location, denied);
        }
        Dialog guide = ShadowDialog.getLatestDialog();
        guide.dismiss();
        shadowOf(activity.getApplication()).grantPermissions(location);
        alert.onBackFromSettings();
        assertEquals(1, granted);

        // Storage gets a normal system request for READ_MEDIA_AUDIO alone, with no guide, even
        // though location was denied twice before.
        assertFalse(alert.requestPermissionsFor("storage"));
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertSame("no guide dialog", guide, ShadowDialog.getLatestDialog());
    }
}
