/*
 * Copies the API data and puts a module 107 of system type HomePage, with its own index page, at
 * the front of the payload's module list, then serves that copy. A first launch is torn down and a
 * second one made, and module 107's fragment must then be current in place of home. Selecting
 * module 101 sets the title to News, and Refresh returns to module 107 with the title Home.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItemType;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.utils.FragmentUtility;
import session.AppSession;
import stub.api.ApiServer;
import support.AppRun;
import support.Drawer;

/** Job: a partner's HomePage module stands in for home, also when a refresh goes home. */
@RunWith(RobolectricTestRunner.class)
public class HomePageModuleTest {
    @Test
    public void refreshFromAModuleEndsOnTheHomePageModule() throws Exception {
        Path data = AppRun.copyData();
        Path payload = data.resolve("payload.json");
        // String replace puts the new module first in the "modules" array; it needs that exact
        // text in the payload, and it grants Unknown so the default user may open it.
        Files.writeString(payload, Files.readString(payload).replace("\"modules\": [", "\"modules\": [{\"id\": 107,"
                + " \"moduleId\": 17, \"name\": \"Start\", \"systemType\": \"HomePage\", \"packageName\": \"start.zip\","
                + " \"version\": 1, \"manifest\": {\"main\": \"index.html\"}, \"roles\": {\"grant\": [\"Unknown\"]}},"));
        // The page file goes under modules/17, matching moduleId 17 rather than the id 107.
        Files.createDirectories(data.resolve("modules/17"));
        Files.writeString(data.resolve("modules/17/index.html"), "<p>Start</p>");
        ApiServer server = AppRun.startServer(data);
        try {
            ActivityController<MainActivity> first = AppRun.launch();
            assertTrue(Drawer.ready(first.get()));
            first.pause().stop().destroy(); // left; opened again while the app is still in memory
            MainActivity activity = AppRun.launch().get();
            assertTrue(Drawer.ready(activity));
            // Module 107's fragment is current instead of Home_Fragment.
            assertEquals("Module_Fragment107", FragmentUtility.getCurrentFragmentTag());

            activity.onModuleSelected(AppSession.getPayload().getPartnerClient().getPartnerClientModuleById(101)); // as the drawer does
            assertEquals("News", activity.getTitle());
            // Refresh must land on module 107 again, not on the plain home screen.
            Drawer.choose(activity, NavigationItemType.REFRESH);
            assertEquals("Module_Fragment107", FragmentUtility.getCurrentFragmentTag());
            assertEquals("Home", activity.getTitle());
        } finally {
            server.stop();
        }
    }
}
