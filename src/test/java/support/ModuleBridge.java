package support;

import android.app.Activity;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;

import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;

import app.fragments.CordovaModuleFragment;
import app.utils.FragmentUtility;
import edu.virginia.membership.R;
import session.ModuleStatus;

/**
 * Drives the running app as a user and a module would: the home grid, the menu, and the
 * JavaScript of the module on screen (Robolectric's web view runs none), handing the "Essenza"
 * plugin an action as Cordova's bridge does.
 */
public final class ModuleBridge {
    private ModuleBridge() {
    }

    /** Waits for the end of start-up (every module runnable, home grid filled); returns the grid. */
    public static GridView readyHome(MainActivity activity) throws InterruptedException {
        GridView grid = activity.findViewById(R.id.home_module_grid);
        // Waits up to 90 s, and the result is not checked, so the grid is returned even if
        // start-up has not finished.
        AppRun.waitFor(() -> ModuleStatus.areAllModulesRunnable() && grid.getCount() > 0, 30000);
        return grid;
    }

    public static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps the home tile of the module with this name and waits for its web view. */
    public static void openModule(Activity activity, String name) throws InterruptedException {
        GridView grid = activity.findViewById(R.id.home_module_grid);
        for (int i = 0; i < grid.getCount(); i++) {
            // Every tile of that name is clicked, not only the first. Every item must be a
            // NavigationItem, or the cast throws.
            if (name.equals(((NavigationItem) grid.getItemAtPosition(i)).getName())) {
                // getChildAt counts from the first visible row, so it matches position i only
                // while the grid is scrolled to the top.
                grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
            }
        }
        AppRun.waitFor(() -> webView() != null, 10000);
    }

    /** The web view of the module (or notification history) on screen, or null. */
    public static SystemWebView webView() {
        // Any other content fragment has no module web view.
        if (!(FragmentUtility.getContentFragment() instanceof CordovaModuleFragment)) {
            return null;
        }
        FrameLayout box = FragmentUtility.getContentFragment().getView().findViewById(R.id.moduleWebViewPlaceholder);
        // An empty placeholder means no web view has been attached yet.
        return box.getChildCount() == 0 ? null : (SystemWebView) box.getChildAt(0);
    }

    /** As the bridge does: PluginManager.exec(service, action, callbackId, JSON array of args). */
    public static void exec(String action, String jsonArgs) throws InterruptedException {
        // The callback id is "Essenza" plus the action. Work the plugin posts runs during the 200
        // ms settle that follows.
        webView().getCordovaWebView().getPluginManager().exec("Essenza", action, "Essenza" + action, jsonArgs);
        AppRun.settle(200);
    }

    /** Calls the plugin's execute; returns its answer through the callback context, null if refused. */
    public static PluginResult call(String action, String jsonArgs) throws Exception {
        AtomicReference<PluginResult> answer = new AtomicReference<>();
        // Overriding sendPluginResult keeps the answer here instead of sending it to JavaScript.
        CallbackContext context = new CallbackContext(action, webView().getCordovaWebView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answer.set(result);
            }
        };
        // In Cordova, execute returns false for an action the plugin does not handle.
        if (!webView().getCordovaWebView().getPluginManager().getPlugin("Essenza").execute(action, new JSONArray(jsonArgs), context)) {
            return null;
        }
        // Waits up to 30 s; on timeout null is returned, the same as a refusal.
        AppRun.waitFor(() -> answer.get() != null, 10000);
        return answer.get();
    }
}
