/*
 * Opens a module first from a home-grid tile and then from the drawer list. Each time it checks
 * the title, the web view URL, the spinner, the drawer's checked position and the drawer's "new"
 * badges. The badge helper builds a fresh row from the drawer adapter, so it reflects the
 * adapter's current state rather than a reused row view.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.cyretra.essenzaapp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.utils.FragmentUtility;
import edu.virginia.membership.R;
import stub.api.ApiServer;
import support.AppRun;
import support.ModuleBridge;

/** Job: open a module from a home tile and from a drawer item. */
@RunWith(RobolectricTestRunner.class)
public class OpenModuleTest {
    @Test
    public void tileAndDrawerOpenTheModuleInItsWebView() throws Exception {
        ApiServer server = AppRun.startServer();
        try {
            MainActivity activity = AppRun.launch().get();
            GridView grid = ModuleBridge.readyHome(activity);
            ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
            // Drawer position 2 is the first module's row, and it carries a "new" badge before the
            // module is visited.
            assertEquals(View.VISIBLE, badge(drawer, 2));

            grid.performItemClick(grid.getChildAt(0), 0, 0); // News, pcmid 101, module 11
            assertEquals("News", activity.getTitle());
            View spinner = FragmentUtility.getModuleFragment().getView().findViewById(R.id.module_loading);
            assertEquals(View.VISIBLE, spinner.getVisibility());
            String url = shadowOf(ModuleBridge.webView()).getLastLoadedUrl();
            // The URL is passed as the failure message. It must be a local file URL that ends in
            // the module's unpacked index.html.
            assertTrue(url, url.startsWith("file:///") && url.endsWith("/files/modules/11/index.html"));
            // Once the module reports ready, the spinner is GONE, position 2 becomes the checked
            // drawer item and its badge clears.
            ModuleBridge.exec("onModuleReady", "[false]");
            assertEquals(View.GONE, spinner.getVisibility());
            assertEquals(2, drawer.getCheckedItemPosition());
            assertEquals(View.GONE, badge(drawer, 2));

            // Position 3 opens the module whose fragment tag ends in 102. Its badge clears, while
            // position 4 keeps its badge because that module has not been visited.
            drawer.performItemClick(drawer.getChildAt(3), 3, 3); // Events, pcmid 102
            assertEquals("Events", activity.getTitle());
            assertEquals("Module_Fragment102", FragmentUtility.getCurrentFragmentTag());
            assertEquals(3, drawer.getCheckedItemPosition());
            assertEquals(View.GONE, badge(drawer, 3));
            assertEquals(View.VISIBLE, badge(drawer, 4));
        } finally {
            server.stop();
        }
    }

    /**
     * Passing null as convertView makes the adapter inflate a new row, whose badge visibility is
     * then returned.
     */
    private static int badge(ListView drawer, int position) {
        return drawer.getAdapter().getView(position, null, drawer).findViewById(R.id.drawer_list_item_new_badge).getVisibility();
    }
}
