/*
 * Launches the app against the local ApiServer with module unpacking held back, so module 12 never
 * becomes ready. Once the home grid lists tiles, tapping the second tile must show the
 * still-loading toast and leave the home fragment current. The finally block stops the server and
 * the thread pool.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.GridView;

import com.cyretra.essenzaapp.MainActivity;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.utils.FragmentUtility;
import edu.virginia.membership.R;
import session.ModuleStatus;
import stub.api.ApiServer;
import support.AppRun;

/** Job: a tile whose module is still being unpacked gives the "still loading" toast. */
@RunWith(RobolectricTestRunner.class)
public class StillLoadingModuleTest {
    @Test
    public void moduleStillDownloadingGivesToast() throws Exception {
        // The unpacking of each downloaded module package (an AsyncTask) is held back.
        ExecutorService pool = Executors.newCachedThreadPool();
        // Robolectric's paused AsyncTask shadow hands each task to this executor instead of
        // running it. A task that passes the filter runs on the cached pool; any other task is
        // never started.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            try {
                // this$0 holds the enclosing instance of an inner class. A task class without that
                // field makes getDeclaredField throw, and the IllegalStateException below then
                // fails the test.
                Field outer = task.getClass().getDeclaredField("this$0");
                outer.setAccessible(true);
                // Only tasks owned by the download listener are dropped, so other background work
                // still runs and the grid can fill.
                if (!outer.get(task).getClass().getName().contains("ModuleFileDownloadListener")) {
                    pool.execute(task);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        ApiServer server = AppRun.startServer();
        try {
            MainActivity activity = AppRun.launch().get();
            GridView grid = activity.findViewById(R.id.home_module_grid);
            // Waits up to 60 s, because waitFor triples the 20000 ms given.
            AppRun.waitFor(() -> grid.getCount() > 0, 20000);
            // Checks the precondition: the unpack task never ran, so the module is not ready.
            assertFalse(ModuleStatus.isModuleReady(12));

            grid.performItemClick(grid.getChildAt(1), 1, 1); // Events
            assertEquals(activity.getString(R.string.toast_still_loading_module), ShadowToast.getTextOfLatestToast());
            // The tap must not navigate, so the home fragment stays current.
            assertEquals("Home_Fragment", FragmentUtility.getCurrentFragmentTag());
        } finally {
            server.stop();
            pool.shutdownNow();
        }
    }
}
