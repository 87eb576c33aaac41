/*
 * Finds and drives side-drawer entries by their NavigationItemType rather than by fixed position.
 * find scans the drawer list's adapter, and choose clicks the position that find returns. ready
 * polls the main looper until start-up has listed a refresh entry and unlocked the drawer.
 */
package support;

import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItemType;

import edu.virginia.membership.R;

/** The side drawer as a user meets it. */
public final class Drawer {
    /** The list position of the item of this type, or -1. */
    public static int find(MainActivity activity, NavigationItemType type) {
        ListView list = activity.findViewById(R.id.navigation_drawer);
        // While the list has no adapter the loop ends at once, so find gives -1 before start-up
        // fills the drawer.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof NavigationItem && ((NavigationItem) item).getItemType() == type) {
                return i;
            }
        }
        return -1;
    }

    public static void choose(MainActivity activity, NavigationItemType type) {
        ListView list = activity.findViewById(R.id.navigation_drawer);
        list.performItemClick(null, find(activity, type), 0);
    }

    public static boolean isUnlocked(MainActivity activity) {
        DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
        return layout.getDrawerLockMode(activity.findViewById(R.id.navigation_drawer_container)) == DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    /** Start-up done: items listed, navigation on. */
    public static boolean ready(MainActivity activity) throws InterruptedException {
        // REFRESH must sit at position 1 or later, so at least one entry precedes it. The wait
        // lasts up to 90 s, since waitFor triples 30000 ms.
        return AppRun.waitFor(() -> find(activity, NavigationItemType.REFRESH) > 0 && isUnlocked(activity), 30000);
    }
}
