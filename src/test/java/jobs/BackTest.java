/*
 * Walks one activity through every step of the back order in turn. It builds a module history News
 * (101), then 102, then the module with alias "pay", which the later checks show is 106. Back with
 * the drawer open only closes the drawer, back with a payment open only cancels it, and Settings
 * opened from the drawer is closed with the toolbar arrow. Four more presses step back through the
 * module history to home and then finish. Last, it starts loading the home and drawer lists,
 * destroys the activity before the results arrive, and checks that both adapters left the event
 * bus.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.views.NavigationDrawerFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.utils.FragmentUtility;
import de.greenrobot.event.EventBus;
import edu.virginia.membership.R;
import stub.api.ApiServer;
import support.AppRun;
import support.ModuleBridge;

/** Job: Back closes the drawer, cancels a payment, closes an overlay, walks module history, goes home, finishes. */
@RunWith(RobolectricTestRunner.class)
public class BackTest {
    @Test
    public void backFollowsTheDocumentedOrder() throws Exception {
        // Stopped in finally, whatever the assertions do.
        ApiServer server = AppRun.startServer();
        try {
            ActivityController<MainActivity> controller = AppRun.launch();
            MainActivity activity = controller.get();
            GridView grid = ModuleBridge.readyHome(activity);
            grid.performItemClick(grid.getChildAt(0), 0, 0); // News 101
            // Two bridge navigations push 102 and then the module with alias "pay" onto the module
            // history.
            ModuleBridge.exec("navigateToModuleById", "[102]");
            ModuleBridge.exec("navigateToModuleByAlias", "[\"pay\"]");

            DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
            // false opens the drawer without animation, so it is open at once; the close that back
            // triggers is animated.
            drawerLayout.openDrawer(GravityCompat.START, false);
            activity.onBackPressed();
            // 40 frames of 20 ms give 800 ms of main-looper time, and computeScroll moves the
            // drawer's scroller on each frame.
            for (int frame = 0; frame < 40; frame++) { // the closing slide
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                drawerLayout.computeScroll();
            }
            assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));
            // Back closed only the drawer; the module stays current.
            assertEquals("Module_Fragment106", FragmentUtility.getCurrentFragmentTag());

            // Opens a payment with amount 5; the next back must close it and leave the module in
            // place.
            ModuleBridge.exec("openCommerceTransaction", "[{\"amount\": 5}]");
            activity.onBackPressed(); // cancels the payment
            assertEquals("Module_Fragment106", FragmentUtility.getCurrentFragmentTag());

            ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
            // Row 9 is picked by position, so this relies on the drawer's item order.
            drawer.performItemClick(drawer.getChildAt(9), 9, 9); // Settings, an overlay
            assertEquals("Settings_Fragment", FragmentUtility.getCurrentFragmentTag());
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            // Every ImageButton in the toolbar is clicked; the navigation arrow closes Settings,
            // so the next presses start from module 106.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    toolbar.getChildAt(i).performClick(); // the back arrow
                }
            }

            String titles = "";
            // Four presses build "Events,News,Home,Home finishing": 106 back to Events, then to
            // News, then home, then back at home finishes the activity.
            for (int i = 0; i < 4; i++) {
                activity.onBackPressed();
                titles += activity.getTitle() + (activity.isFinishing() ? " finishing" : ",");
            }
            assertEquals("Events,News,Home,Home finishing", titles);

            // Gone while home and the drawer still build their lists: nothing crashes, and the
            // lists leave the event bus with their screens.
            ListAdapter home = ((GridView) activity.findViewById(R.id.home_module_grid)).getAdapter();
            // Both adapters are captured before teardown so their event-bus registration can be
            // checked after destroy.
            ListAdapter list = ((HeaderViewListAdapter) drawer.getAdapter()).getWrappedAdapter();
            // Both loads build their lists and then post the results to the main looper.
            FragmentUtility.getHomeFragment().loadModules();
            ((NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer)).loadNavigationItems();
            Thread.sleep(500); // built; the results wait on the main looper
            // Destroyed while the results are still queued, so they reach screens that are already
            // gone.
            controller.pause().stop().destroy();
            // Lets the queued results run before the registrations are checked.
            AppRun.settle(500);
            assertFalse(EventBus.getDefault().isRegistered(home));
            assertFalse(EventBus.getDefault().isRegistered(list));
        } finally {
            server.stop();
        }
    }
}
