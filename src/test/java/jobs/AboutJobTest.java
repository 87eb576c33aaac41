/*
 * Opens the About dialog from the drawer while the server runs in sandbox mode. The checks require
 * the message to hold the build number, the version name, the euid and "Sandbox Mode", and to end
 * with a line reading "Unknown". Long-pressing the message text turns the Debug drawer item on and
 * a second long press turns it off; Drawer.find gives -1 while the item is absent.
 */
package jobs;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.widget.TextView;

import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import build.BuildInfo;
import session.AppSession;
import stub.api.ApiServer;
import support.AppRun;
import support.Drawer;
import utils.AppInfo;

@RunWith(RobolectricTestRunner.class)
public class AboutJobTest {
    @Test
    public void aboutShowsTheDeviceAndLongPressTogglesDebug() throws Exception {
        ApiServer server = AppRun.startServer();
        // Set before launch, so the About message already carries the sandbox line.
        server.setSandbox(true);
        try {
            MainActivity activity = AppRun.launch().get();
            assertTrue(Drawer.ready(activity));
            Drawer.choose(activity, NavigationItemType.ABOUT);
            AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
            TextView text = about.findViewById(android.R.id.message);
            String message = text.getText().toString();
            // The message is passed to each assertion so a failure prints the full text.
            assertTrue(message, message.contains(Integer.toString(BuildInfo.getInstance().getBuildNumber())));
            assertTrue(message, message.contains(AppInfo.getVersionName(activity)));
            assertTrue(message, message.contains(AppSession.getEuid()));
            assertTrue(message, message.contains("Sandbox Mode"));
            assertTrue(message, message.endsWith("\nUnknown"));

            assertEquals(-1, Drawer.find(activity, NavigationItemType.DEBUG));
            text.performLongClick();
            // The toggle does not take effect at once, so each state is polled for up to 5 s.
            assertTrue(AppRun.waitFor(() -> Drawer.find(activity, NavigationItemType.DEBUG) > 0, 5000));
            text.performLongClick();
            assertTrue(AppRun.waitFor(() -> Drawer.find(activity, NavigationItemType.DEBUG) == -1, 5000));
        } finally {
            // Stopped in finally so the server outlives no failed assertion.
            server.stop();
        }
    }
}
