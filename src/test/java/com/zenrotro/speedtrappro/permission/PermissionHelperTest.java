/*
 * Tests PermissionHelper in two settings under Robolectric. From an activity that hosts it, the
 * helper asks for missing permissions at runtime, showing a rationale dialog first when one is
 * due. From a plain application context, it instead posts a notification carrying the given text.
 * Each test checks the refused case first, then grants the permission on the shadow application
 * and checks that the same call now returns true. The map handed to the helper pairs each
 * permission name with the string resource shown to the user.
 */
package com.zenrotro.speedtrappro.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.zenrotro.speedtrappro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Map;

/** Permissions: asked of the user from an activity, reported by a notification elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    /**
     * Gives the helper a real activity to work from, and hands it out through the HelperHost
     * method as the same instance the tests reach through the field.
     */
    public static class HostActivity extends Activity implements HelperHost {
        /**
         * The helper is built with the activity itself as the activity is constructed, before
         * setup() runs it through its lifecycle.
         */
        final PermissionHelper helper = new PermissionHelper(this);

        @Override
        public PermissionHelper getPermissionManager() {
            return helper;
        }
    }

    /**
     * One array serves as the expected request contents and as the argument for granting the
     * permission.
     */
    private static final String[] FINE = {Manifest.permission.ACCESS_FINE_LOCATION};

    @Test
    public void anActivityIsAskedForWhatIsMissing() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        Map<String, Integer> permissions = Collections.singletonMap(FINE[0], R.string.tap_here);
        // With no rationale due, false comes back and a request goes straight out, carrying
        // request code 3 unchanged.
        assertFalse(activity.helper.checkOrRequestPermissions(permissions, 3));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertArrayEquals(FINE, request.requestedPermissions);

        // Once granted on the application, the same call returns true.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        assertTrue(activity.helper.checkOrRequestPermissions(permissions, 3));
    }

    @Test
    public void aDueRationaleComesBeforeTheRequest() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Marking a rationale as due makes the helper show a dialog before it asks.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(FINE[0], true);
        assertFalse(activity.helper.checkOrRequestPermissions(Collections.singletonMap(FINE[0], R.string.tap_here), 4));
        // The dialog is shown through the main looper, so pending tasks run first; the null check
        // then proves no request was sent before the user answered.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog's message is the string resource paired with the permission in the map.
        assertEquals(activity.getString(R.string.tap_here), shadowOf(dialog).getMessage().toString());
        // Only the positive button leads on to the real request, which still carries code 4.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aServiceGetsANotificationWithTheText() {
        Application app = RuntimeEnvironment.getApplication();
        // The static check takes a context and no activity, so it cannot ask; it returns false and
        // posts a notification instead.
        assertFalse(PermissionHelper.checkPermissions(app, FINE, R.string.tap_here));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification's content text is the resource text passed to the check.
        assertEquals(app.getString(R.string.tap_here),
                shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString());

        shadowOf(app).grantPermissions(FINE);
        assertTrue(PermissionHelper.checkPermissions(app, FINE, R.string.tap_here));
    }
}
