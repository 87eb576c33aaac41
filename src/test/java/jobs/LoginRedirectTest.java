/*
 * Checks that a module the user may only view sends them through login. Member Directory (103)
 * grants Member and can be viewed by Unknown. A Guest without Unknown who navigates to 103 stays
 * on News (101). From home, an Unknown user opening 103 gets the Login module and a "Login
 * Required" dialog. Leaving login without Member ends on home, while adding Member through the
 * bridge and then leaving opens 103.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.utils.FragmentUtility;
import stub.api.ApiServer;
import support.AppRun;
import support.ModuleBridge;

/** Job: a module the user may only view opens the login module, and opens once login grants it. */
@RunWith(RobolectricTestRunner.class)
public class LoginRedirectTest {
    @Test
    public void viewOnlyModuleRedirectsThroughLogin() throws Exception {
        ApiServer server = AppRun.startServer();
        try {
            MainActivity activity = AppRun.launch().get();
            GridView grid = ModuleBridge.readyHome(activity);
            EssenzaApplication app = (EssenzaApplication) activity.getApplication();
            // A user who may neither use nor view Member Directory stays where they are.
            ModuleBridge.openModule(activity, "News");
            // The first list adds roles and the second removes them, so the user is Guest without
            // Unknown and may neither use nor view 103.
            app.updateUserRoles(List.of("Guest"), List.of("Unknown"), true, null);
            ModuleBridge.exec("navigateToModuleById", "[103]");
            assertEquals("Module_Fragment101", FragmentUtility.getCurrentFragmentTag());
            // The roles are swapped back before leaving so the rest runs as an Unknown-only user.
            app.updateUserRoles(List.of("Unknown"), List.of("Guest"), true, null);
            ModuleBridge.exec("exitModule", "[null, null, false]");

            grid.performItemClick(grid.getChildAt(2), 2, 2); // Member Directory: grant Member, view Unknown
            assertEquals("Login", activity.getTitle());
            assertEquals("Login Required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

            ModuleBridge.exec("exitModule", "[null, null, false]"); // still not a Member
            assertEquals("Home_Fragment", FragmentUtility.getCurrentFragmentTag());

            grid.performItemClick(grid.getChildAt(2), 2, 2);
            // Grants Member from inside the login module, as a login page would.
            ModuleBridge.exec("addUserRole", "[\"Member\"]");
            // The role change does not happen at once, so it is awaited for up to 5 s before login
            // is left.
            assertTrue(AppRun.waitFor(() -> app.getUser().getRoleList().contains("Member"), 5000));
            ModuleBridge.exec("exitModule", "[null, null, false]");
            assertEquals("Member Directory", activity.getTitle());
            assertEquals("Module_Fragment103", FragmentUtility.getCurrentFragmentTag());
        } finally {
            server.stop();
        }
    }
}
