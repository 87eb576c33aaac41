/*
 * Checks when the walkthrough dialog shows. On first launch it appears once its pages arrive, with
 * two pages in the pager, and the first web view loads a tutorial page. A page fragment whose view
 * is detached and attached again loads into the new view too. After dismissal, another
 * WalkthroughEvent does not show it again, while choosing Help from the drawer does.
 */
package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.greenrobot.event.EventBus;
import edu.virginia.membership.R;
import stub.api.ApiServer;
import support.AppRun;
import support.Drawer;
import walkthrough.WalkthroughEvent;

@RunWith(RobolectricTestRunner.class)
public class HelpJobTest {
    /**
     * Returns the dialog only while the fragment exists, has a dialog and that dialog is showing;
     * otherwise null, so callers can poll for it or check that it is gone.
     */
    private static Dialog walkthrough(MainActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Walkthrough_Fragment");
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing() ? fragment.getDialog() : null;
    }

    @Test
    public void theWalkthroughShowsOnceWhenThePagesArriveAndOnHelp() throws Exception {
        ApiServer server = AppRun.startServer();
        try {
            MainActivity activity = AppRun.launch().get();
            assertTrue(AppRun.waitFor(() -> walkthrough(activity) != null, 20000));
            ViewPager pager = walkthrough(activity).findViewById(R.id.walkthrough_pager);
            assertEquals(2, pager.getAdapter().getCount());
            WebView page = walkthrough(activity).findViewById(R.id.walkthrough_item_webview);
            // Only the end of the URL is checked, so the server's host and port don't matter.
            assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/tutorial//1.html"));
            // A page whose view is made anew, its fragment kept, loads in the new view too.
            Fragment item = activity.getSupportFragmentManager().findFragmentByTag("Walkthrough_Fragment").getChildFragmentManager().getFragments().get(0);
            // commitNow applies the detach at once, destroying the page's view while the fragment
            // instance is kept; the attach below builds a new view.
            item.getParentFragmentManager().beginTransaction().detach(item).commitNow();
            item.getParentFragmentManager().beginTransaction().attach(item).commitNow();
            // The web view is looked up in the new view, so the load must have happened again.
            assertNotNull(shadowOf((WebView) item.getView().findViewById(R.id.walkthrough_item_webview)).getLastLoadedUrl());
            // Back dismisses the dialog before the event is posted.
            walkthrough(activity).onBackPressed();

            // Pages arriving again do not show it a second time; Help does.
            assertTrue(Drawer.ready(activity));
            EventBus.getDefault().post(new WalkthroughEvent());
            // Gives the event 200 ms to act before checking that no dialog appeared.
            AppRun.settle(200);
            assertNull(walkthrough(activity));
            Drawer.choose(activity, NavigationItemType.HELP);
            // Help must show the dialog within 2 s.
            assertTrue(AppRun.waitFor(() -> walkthrough(activity) != null, 2000));
        } finally {
            server.stop();
        }
    }
}
