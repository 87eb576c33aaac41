/*
 * Checks the first start against the test API server. It checks that every module package is
 * unpacked into app storage, that there is one home tile per visible module, the hero cross-fade,
 * and the drawer header and items. It also checks that "new" badges clear once a module is
 * visited, and that a tile shows its spinner when its files are gone. Native graphics mode means
 * decoded bitmaps hold real pixels for sameAs. tiles() reads the visible names from the grid,
 * data() reads the server's source files, and assertSameImage compares decoded bitmaps.
 */
package jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.utils.ColorUtils;

import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;

import edu.virginia.membership.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import session.ModuleStatus;
import stub.api.ApiServer;
import support.AppRun;

/** The start: payload, downloads into the app's storage, the home grid, the hero and the drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartJobTest {
    private ApiServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startDownloadsModulesAndAssetsAndShowsHomeAndDrawer() throws Exception {
        server = AppRun.startServer();
        MainActivity activity = AppRun.launch().get();
        // Waits up to 30 s until every module is runnable and five tile names are visible.
        assertTrue(AppRun.waitFor(() -> ModuleStatus.areAllModulesRunnable() && tiles(activity).size() == 5, 30000));

        // Every module package is unpacked (hidden ones too).
        File files = activity.getFilesDir();
        // Covers ids 11 through 16, six packages, although only five tiles are shown.
        for (int id = 11; id <= 16; id++) {
            assertArrayEquals(data("modules/" + id + "/index.html"), Files.readAllBytes(new File(files, "modules/" + id + "/index.html").toPath()));
        }

        // One tile per module the Unknown user may see (Notifications is hidden), names readable.
        assertEquals(List.of("News", "Events", "Member Directory", "Login", "Payments"), tiles(activity));
        GridView grid = activity.findViewById(R.id.home_module_grid);
        TextView name = grid.getChildAt(0).findViewById(R.id.home_module_grid_item_name);
        // The tile's name uses the default tile foreground color.
        assertEquals(ColorUtils.getDefaultTileForeground(), name.getCurrentTextColor());

        // The hero cross-fades to the downloaded asset.
        Drawable hero = ((ImageView) activity.findViewById(R.id.home_hero_image)).getDrawable();
        // Layer 1 of the TransitionDrawable is the image the hero fades to.
        assertSameImage("assets/hero.png", ((TransitionDrawable) hero).getDrawable(1));

        // The drawer: header image from the asset, Home, the modules, Refresh, Settings, Help, About.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        AppRun.settle(100);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        assertSameImage("assets/drawer_header.png", ((ImageView) list.findViewById(R.id.drawer_header_image)).getDrawable());
        List<String> items = new ArrayList<>();
        for (int i = 1; i < list.getCount(); i++) { // 0 is the header; dividers have no name
            String item = ((NavigationItem) list.getItemAtPosition(i)).getName();
            // Dividers return a null name and are skipped.
            if (item != null) {
                items.add(item);
            }
        }
        assertEquals(List.of("Home", "News", "Events", "Member Directory", "Login", "Payments", "Refresh", "Settings", "Help", "About"), items);

        // "New" badges until visited: open News from the drawer, then Home.
        assertEquals(View.VISIBLE, badge(grid, 0));
        // Position 2 is News, and a null view is allowed for performItemClick.
        list.performItemClick(null, 2, 0);
        assertTrue(AppRun.waitFor(() -> "News".contentEquals(activity.getTitle()), 10000));
        drawer.openDrawer(GravityCompat.START, false);
        // Position 1 is Home.
        list.performItemClick(null, 1, 0);
        assertTrue(AppRun.waitFor(() -> tiles(activity).size() == 5, 10000));
        // Read again because returning home builds a new grid view.
        GridView home = activity.findViewById(R.id.home_module_grid);
        assertEquals(View.GONE, badge(home, 0));
        // Visiting News cleared its badge only, so tile 1 still shows one.
        assertEquals(View.VISIBLE, badge(home, 1));

        // A module whose files are not in place (as while its package downloads) shows the spinner.
        new File(files, "modules/16/index.html").delete();
        new File(files, "modules/16").delete();
        ((BaseAdapter) home.getAdapter()).notifyDataSetChanged();
        AppRun.settle(100);
        // The fifth tile shows its loading spinner and its name is hidden, so tiles() no longer
        // lists Payments.
        assertEquals(View.VISIBLE, home.getChildAt(4).findViewById(R.id.home_module_grid_item_loading).getVisibility());
        assertEquals(List.of("News", "Events", "Member Directory", "Login"), tiles(activity));
    }

    private static List<String> tiles(MainActivity activity) {
        List<String> names = new ArrayList<>();
        GridView grid = activity.findViewById(R.id.home_module_grid);
        // A missing or hidden grid gives an empty list, so waitFor keeps polling until home is
        // shown.
        for (int i = 0; grid != null && grid.isShown() && i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(R.id.home_module_grid_item_name);
            // A hidden name belongs to a tile that is still loading, and it is not counted.
            if (name.isShown()) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    private static int badge(GridView grid, int position) {
        return grid.getChildAt(position).findViewById(R.id.home_module_grid_item_new_badge).getVisibility();
    }

    private static byte[] data(String path) throws Exception {
        // A path relative to the working directory: the data the server serves by default.
        return Files.readAllBytes(new File("stubs/api/data", path).toPath());
    }

    private static void assertSameImage(String asset, Drawable shown) throws Exception {
        byte[] png = data(asset);
        // Bitmap.sameAs needs the same size, config and pixels. The asset path is the failure
        // message.
        assertTrue(asset, ((BitmapDrawable) shown).getBitmap().sameAs(BitmapFactory.decodeByteArray(png, 0, png.length)));
    }
}
