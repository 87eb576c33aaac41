/*
 * Starts the ApiServer and the app, waits until every module is runnable and the home grid is
 * filled, then taps the first tile. It then sends openSupport to the "Essenza" plugin as the
 * JavaScript bridge would. The latest alert dialog must be a showing SupportDialog whose message
 * ends with the session's device id.
 */
package jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import session.AppSession;
import stub.api.ApiServer;
import support.AppRun;
import support.ModuleBridge;
import support.SupportDialog;

/** Job: a module's openSupport shows the support dialog. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    @Test
    public void openSupportShowsTheSupportDialog() throws Exception {
        ApiServer server = AppRun.startServer();
        try {
            GridView grid = ModuleBridge.readyHome(AppRun.launch().get());
            grid.performItemClick(grid.getChildAt(0), 0, 0);
            ModuleBridge.exec("openSupport", "[]");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog instanceof SupportDialog && dialog.isShowing());
            assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Device ID: " + AppSession.getEuid()));
        } finally {
            server.stop();
        }
    }
}
