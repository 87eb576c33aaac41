/*
 * Signs in by changing roles and refreshing, which makes Logout appear in the drawer, all while
 * the server runs in sandbox mode. Logout returns to home and locks the drawer until the reset
 * finishes, after which the server holds only Unknown for the device and Logout is gone. Sandbox
 * Logout then leaves sandbox mode, and its own item disappears.
 */
package jobs;

import static org.junit.Assert.*;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItemType;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.utils.FragmentUtility;
import session.AppSession;
import stub.api.ApiServer;
import support.AppRun;
import support.Drawer;

@RunWith(RobolectricTestRunner.class)
public class LogoutJobTest {
    @Test
    public void logoutResetsTheSignedInUserAndSandboxLogoutLeavesTheSandbox() throws Exception {
        ApiServer server = AppRun.startServer();
        server.setSandbox(true);
        try {
            MainActivity activity = AppRun.launch().get();
            assertTrue(Drawer.ready(activity));
            // The default user gets no Logout item before signing in.
            assertEquals(-1, Drawer.find(activity, NavigationItemType.LOGOUT));

            // Signed in as a login module does it: new roles, then a refresh.
            EssenzaApplication app = (EssenzaApplication) activity.getApplication();
            // Adds Member and removes Unknown; the wait below expects exactly [Member].
            app.updateUserRoles(List.of("Member"), List.of("Unknown"), false, null);
            assertTrue(AppRun.waitFor(() -> app.getUser().getRoleList().equals(List.of("Member")), 5000));
            Drawer.choose(activity, NavigationItemType.REFRESH);
            // The Logout item appears only after the refresh rebuilds the drawer.
            assertTrue(AppRun.waitFor(() -> Drawer.find(activity, NavigationItemType.LOGOUT) > 0, 10000));

            Drawer.choose(activity, NavigationItemType.LOGOUT);
            assertTrue(FragmentUtility.isHomeFragment());
            // Right after Logout the drawer is locked; it is then polled for up to 10 s until it
            // unlocks.
            assertFalse(Drawer.isUnlocked(activity));
            assertTrue(AppRun.waitFor(() -> Drawer.isUnlocked(activity), 10000));
            // Checked only after unlock, by which point the server must hold Unknown alone for
            // this euid.
            assertEquals(List.of("Unknown"), server.getDeviceRoles(AppSession.getEuid()));
            assertTrue(AppRun.waitFor(() -> Drawer.find(activity, NavigationItemType.LOGOUT) == -1, 5000));

            assertTrue(AppSession.isSandbox());
            Drawer.choose(activity, NavigationItemType.SANDBOX_LOGOUT);
            // Both conditions are polled together, so leaving the sandbox must also end with the
            // drawer unlocked.
            assertTrue(AppRun.waitFor(() -> !AppSession.isSandbox() && Drawer.isUnlocked(activity), 10000));
            assertTrue(AppRun.waitFor(() -> Drawer.find(activity, NavigationItemType.SANDBOX_LOGOUT) == -1, 5000));
        } finally {
            server.stop();
        }
    }
}
