/*
 * Runs a first launch with no stored answers. The push-notification prompt comes first, and
 * allowing it stores the allow preference. The location prompt comes second, and allowing it
 * requests fine-location permission. A denial leaves no location request and asks nothing more. A
 * later grant, passed with the same request code, starts the location request. Pausing and
 * resuming then shows no new dialog and requests notification permission from the stored answer.
 */
package jobs;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;

import com.cyretra.essenzaapp.MainActivity;
import com.google.android.gms.location.LocationServices;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import app.utils.PreferenceStore;
import edu.virginia.membership.R;
import stub.api.ApiServer;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class FirstRunPromptsTest {
    /**
     * Used for string lookups, preference keys and the permission grant.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @After
    public void tearDown() {
        // Stops the server after the test, whether it passed or not.
        server.stop();
    }

    @Test
    public void promptsAskOnceAndAGrantedLocationPermissionStartsGeofencing() throws Exception {
        server = AppRun.startServer();
        ActivityController<MainActivity> controller = AppRun.launch();
        MainActivity activity = controller.get();
        // Waits up to 20 s for the first prompt to appear.
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        allow(R.string.pushNotifications_prompt_title);
        assertTrue(PreferenceStore.getBoolean(app.getString(R.string.pref_allowPushNotifications), false));
        allow(R.string.sendLocationToApi_prompt_title);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The location prompt's allow leads to a request whose first permission is fine location.
        assertEquals(ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        // Denied: nothing starts and nothing is asked again.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_DENIED});
        // One second lets any work the result started run before the check that nothing began.
        AppRun.settle(1000);
        assertNull(LocationServices.getLocationRequest());
        // The same request object is still the latest, so the denial made no second request.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        // Granted in the shadow application first so the permission state matches the GRANTED
        // result passed next.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_GRANTED});
        assertTrue(AppRun.waitFor(() -> LocationServices.getLocationRequest() != null, 15000));

        // Later the stored answers are applied without asking again.
        controller.pause().resume();
        AppRun.settle(500);
        // Counts AlertDialog instances among all shown dialogs; two means only the two first-run
        // prompts were ever shown.
        assertEquals(2, ShadowAlertDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());
        // The resume asked the system for notification permission, so the latest request is no
        // longer the location one.
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * Checks the latest dialog's title, clicks its positive button and idles the main looper, so
     * the work the click posted runs before the next dialog is read.
     */
    private void allow(int title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
