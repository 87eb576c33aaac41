/*
 * Serves a copy of the data, launches the app, and then edits the copy: it raises the version of
 * the news package and of asset 1, rewrites module 11's page and replaces the hero image. Choosing
 * Refresh in the drawer must go home, clear the share text kept for module 101, and download the
 * module and asset that changed.
 */
package jobs;

import static org.junit.Assert.*;

import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItemType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.fragments.WebViewCache;
import app.utils.FragmentUtility;
import data.ModulePaths;
import session.AppState;
import stub.api.ApiServer;
import support.AppRun;
import support.Drawer;

@RunWith(RobolectricTestRunner.class)
public class RefreshJobTest {
    @Test
    public void refreshReloadsThePayloadGoesHomeAndFetchesWhatChanged() throws Exception {
        // The stand-in serves a copy of its data, changed before the refresh.
        Path data = AppRun.copyData();
        ApiServer server = AppRun.startServer(data);
        try {
            MainActivity activity = AppRun.launch().get();
            assertTrue(Drawer.ready(activity));
            File hero = new File(activity.getFilesDir(), "images/hero.png");
            // The share text is set before the refresh, so the test can see whether the refresh
            // clears it.
            WebViewCache.setShareText(101, "left by a module");

            Path payload = data.resolve("payload.json");
            // The replacements match exact text, including the newline and indentation. If
            // payload.json is laid out differently, nothing changes and the wait below times out.
            Files.writeString(payload, Files.readString(payload).replace("news.zip\",\n        \"version\": 1", "news.zip\",\n        \"version\": 2")
                    .replace("{\"id\": 1, \"version\": 1", "{\"id\": 1, \"version\": 2"));
            Files.writeString(data.resolve("modules/11/index.html"), "<p>News 2</p>");
            // Three bytes, so hero.length() == 3 shows the new asset was downloaded.
            Files.write(data.resolve("assets/hero.png"), new byte[] {1, 2, 3});

            Drawer.choose(activity, NavigationItemType.REFRESH);
            assertTrue(FragmentUtility.isHomeFragment());
            assertNull(WebViewCache.getShareText(101));
            // Waits up to 10 s for both module 11 at version 2 and the new hero file.
            assertTrue(AppRun.waitFor(() -> AppState.getModuleVersion(11) == 2 && hero.length() == 3, 10000));
            assertEquals("<p>News 2</p>", Files.readString(new File(ModulePaths.getModuleFolder(11), "index.html").toPath()));
        } finally {
            server.stop();
        }
    }
}
