/*
 * Opens the debug view by enabling it and selecting it directly, then clicks each of its buttons
 * and checks the effect. With saved logs on, a logged line shows up after refresh. Sharing sends
 * the log as a content URI whose contents hold that line, and clearing empties the view. Three
 * toggles turn console logging off, web debugging on and hide the control container. Clearing user
 * auth removes the stored SSO entry.
 */
package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItemType;

import java.util.function.IntConsumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.fragments.CordovaModuleFragment;
import app.utils.FragmentUtility;
import app.utils.Logger;
import edu.virginia.membership.R;
import stub.api.ApiServer;
import support.AppRun;
import support.Drawer;

@RunWith(RobolectricTestRunner.class)
public class DebugJobTest {
    @Test
    public void debugShowsSharesAndClearsTheLogAndSwitchesItsFlags() throws Exception {
        ApiServer server = AppRun.startServer();
        try {
            MainActivity activity = AppRun.launch().get();
            assertTrue(Drawer.ready(activity));
            // The flag is set before selecting, so the Debug item can be chosen straight away.
            NavigationItem.setEnableDebugView(true);
            activity.onNavigationItemSelected(NavigationItemType.DEBUG);
            View view = FragmentUtility.getContentFragment().getView();
            TextView log = view.findViewById(R.id.debug_output);
            // Each click looks up the button by id in the content fragment's view, the same view
            // that holds the log.
            IntConsumer click = id -> view.findViewById(id).performClick();

            // Saved logs must be on before logging, so that refresh and share both see the line.
            click.accept(R.id.toggle_save_logs_button);
            assertTrue(Logger.isSaveLogsEnabled());
            Logger.info("DebugJobTest", "a line to share");
            click.accept(R.id.refresh_debug_log_button);
            assertTrue(log.getText().toString().contains("a line to share"));

            click.accept(R.id.share_debug_log_button);
            // The share button starts a chooser; the send intent sits inside its EXTRA_INTENT.
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", file.getScheme()); // a file:// link would throw on leaving the app
            // Reads the shared URI through the activity's content resolver, so the saved log
            // itself must come back with the logged line.
            assertTrue(new String(activity.getContentResolver().openInputStream(file).readAllBytes()).contains("a line to share"));

            click.accept(R.id.clear_debug_log_button);
            assertEquals("", log.getText().toString());

            click.accept(R.id.toggle_console_logs_button);
            // Each toggle is checked after one click, so these expectations rely on console
            // logging starting on, web debugging starting off and the controls starting visible.
            assertFalse(Logger.isConsoleLoggingEnabled());
            click.accept(R.id.toggle_webview_debugging_button);
            assertTrue(CordovaModuleFragment.isWebDebuggingEnabled());
            click.accept(R.id.toggle_controls_button);
            assertEquals(View.GONE, view.findViewById(R.id.debug_controls_container).getVisibility());

            EssenzaApplication app = (EssenzaApplication) activity.getApplication();
            // Stored first so the clear-auth button has an entry to remove.
            app.setUserData("SSO.Access.Info", "token");
            click.accept(R.id.clear_user_auth_button);
            assertNull(app.getUser().getData("SSO.Access.Info"));
        } finally {
            server.stop();
        }
    }
}
