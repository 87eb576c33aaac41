/*
 * Drives one run in which a module opened from the home grid calls native actions through
 * ModuleBridge, and checks what each action does. The checked effects are the loading spinner, the
 * action bar title, a share chooser, user fields on the application object, roles sent to the test
 * API server, an unknown action, going back from an overlay, and exiting to home. The steps must
 * run in this order because later steps depend on the module fragment that the first tile click
 * opens. The server is stopped in finally, so a failed assertion does not leave it running.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.data.models.core.User;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.utils.FragmentUtility;
import edu.virginia.membership.R;
import session.AppSession;
import stub.api.ApiServer;
import support.AppRun;
import support.ModuleBridge;

/** Job: the module bridge hands each call to the activity or the application and answers. */
@RunWith(RobolectricTestRunner.class)
public class ModuleBridgeTest {
    @Test
    public void moduleCallsReachTheAppAndAreAnswered() throws Exception {
        ApiServer server = AppRun.startServer();
        try {
            MainActivity activity = AppRun.launch().get();
            GridView grid = ModuleBridge.readyHome(activity);
            // Clicking tile 0 opens the first module, and its fragment must exist before the
            // spinner view can be looked up on the next line.
            grid.performItemClick(grid.getChildAt(0), 0, 0);
            View spinner = FragmentUtility.getModuleFragment().getView().findViewById(R.id.module_loading);

            // onModuleReady hides the spinner that opening the module showed, so the VISIBLE check
            // below proves that setModuleLoading alone turned it back on.
            ModuleBridge.exec("onModuleReady", "[false]");
            ModuleBridge.exec("setModuleLoading", "[true]");
            assertEquals(View.VISIBLE, spinner.getVisibility());
            ModuleBridge.exec("setActionBarTitle", "[\"Today\"]");
            assertEquals("Today", activity.getTitle());
            // The second share argument is null. The started activity is a chooser, so the text
            // has to be read from the Intent wrapped in its EXTRA_INTENT.
            ModuleBridge.exec("shareContent", "[\"Look\", null]");
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals("Look", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

            ModuleBridge.exec("setUserId", "[\"u7\"]");
            ModuleBridge.exec("setUserName", "[\"Ann\"]");
            ModuleBridge.exec("setUserData", "[\"team\", \"blue\"]");
            // The three setters wrote to the application's User object, so one joined string
            // checks id, name and the "team" data entry together.
            User user = ((EssenzaApplication) activity.getApplication()).getUser();
            assertEquals("u7 Ann blue", user.getId() + " " + user.getName() + " " + user.getData("team"));
            // call, unlike exec, returns the PluginResult, so the status can be compared with OK.
            // Afterwards the server lists only [Member] among this device's roles.
            PluginResult answer = ModuleBridge.call("updateUserRoles", "[[\"Member\"], [\"Unknown\"]]");
            assertEquals(PluginResult.Status.OK.ordinal(), answer.getStatus());
            assertEquals("[Member]", server.getDeviceRoles(AppSession.getEuid()).toString());
            // An action name the bridge does not handle gives null from call rather than a result.
            assertNull(ModuleBridge.call("noSuchAction", "[]"));

            // Opening notification history puts its fragment above Module_Fragment101, which the
            // navigateBack call below must bring back.
            shadowOf(activity).clickMenuItem(R.id.action_notification_history); // a module overlay
            assertEquals("Notification_History_Fragment", FragmentUtility.getCurrentFragmentTag());
            ModuleBridge.exec("navigateBack", "[]");
            assertEquals("Module_Fragment101", FragmentUtility.getCurrentFragmentTag());

            // exitModule takes a title, a message and a flag. It returns to Home_Fragment, and the
            // alert it leaves shows the second argument as its message.
            ModuleBridge.exec("exitModule", "[\"Done\", \"See you\", false]");
            assertEquals("Home_Fragment", FragmentUtility.getCurrentFragmentTag());
            assertEquals("See you", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        } finally {
            server.stop();
        }
    }
}
