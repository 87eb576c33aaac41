/*
 * Checks the action bar's share item, notification-history item, unread badge and refresh spinner
 * in several states: home, open drawer, a module, the history overlay and back, and a device
 * refresh. The bar() helper turns those four values into one string, so each state needs only one
 * assertion. server and activity are fields because bar() reads the activity and the @After method
 * stops the server that the test started.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.cyretra.essenzaapp.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import edu.virginia.membership.R;
import session.AppSession;
import stub.api.ApiServer;
import support.AppRun;
import support.ModuleBridge;

@RunWith(RobolectricTestRunner.class)
public class NotificationHistoryTest {
    private ApiServer server;
    private MainActivity activity;

    /**
     * Runs after the test whether or not it passed, stopping the server the test started on its
     * first line.
     */
    @After
    public void stop() {
        server.stop();
    }

    /** share, history item, badge text if shown, spinner shown: as the action bar shows them. */
    private String bar() throws InterruptedException {
        // Settles for 200 ms first, so pending UI work has updated the menu before it is read.
        AppRun.settle(200);
        Menu menu = ModuleBridge.menu(activity);
        View history = menu.findItem(R.id.action_notification_history).getActionView();
        // The badge number is read only when its container is shown, and "-" is used otherwise. So
        // "true true 3 false" means both items are visible, the badge shows 3 and there is no
        // spinner.
        boolean badge = history.findViewById(R.id.actionbar_notification_history_badge_container).isShown();
        return menu.findItem(R.id.action_share).isVisible() + " " + menu.findItem(R.id.action_notification_history).isVisible()
                + " " + (badge ? ((TextView) history.findViewById(R.id.actionbar_notification_history_badge)).getText() : "-")
                + " " + history.findViewById(R.id.actionbar_notification_history_loading).isShown();
    }

    @Test
    public void historyItemShowsUnreadCountAndOpensTheModuleAsAnOverlay() throws Exception {
        server = AppRun.startServer();
        ActivityController<MainActivity> controller = AppRun.launch();
        activity = controller.get();
        // Waits up to 20 s for the share item to become visible, the sign that start-up has
        // finished, before the first bar() check.
        assertTrue(AppRun.waitFor(() -> ModuleBridge.menu(activity).findItem(R.id.action_share).isVisible(), 20000));
        assertEquals("true true 3 false", bar());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The false argument opens the drawer without animation. While the drawer is open, both
        // items and the badge are hidden.
        drawer.openDrawer(activity.findViewById(R.id.navigation_drawer_container), false);
        assertEquals("false false - false", bar());
        drawer.closeDrawer(activity.findViewById(R.id.navigation_drawer_container), false);

        ModuleBridge.openModule(activity, "News");
        assertEquals("true true 3 false", bar());
        // Clicking the history action view opens the notifications page over the module: the title
        // changes, the web view points at module 15, and both bar items hide.
        ModuleBridge.menu(activity).findItem(R.id.action_notification_history).getActionView().performClick();
        assertEquals("Notifications", activity.getTitle());
        assertTrue(ModuleBridge.webView().getUrl().endsWith("/modules/15/index.html"));
        assertEquals("false false - false", bar());
        // Back removes the overlay and restores the module's own title.
        activity.onBackPressed();
        assertEquals("News", activity.getTitle());

        // The stand-in holds the device refresh while its lock is held: the spinner shows.
        server.setUnreadCount(AppSession.getEuid(), 0);
        synchronized (server) {
            // pause then resume starts a device refresh. Inside this block the spinner shows and
            // the badge is hidden.
            controller.pause().resume();
            assertEquals("true true - true", bar());
        }
        // After the lock is released, waits up to 5 s for the refresh to end. The spinner then
        // hides, and the badge stays hidden because the count is now 0.
        assertTrue(AppRun.waitFor(() -> !AppSession.isRefreshingDevice(), 5000));
        assertEquals("true true - false", bar());
    }
}
