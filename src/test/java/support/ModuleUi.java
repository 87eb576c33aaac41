package support;

import android.app.Activity;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;

import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;

import org.apache.cordova.engine.SystemWebView;

import app.fragments.CordovaModuleFragment;
import app.utils.FragmentUtility;
import edu.virginia.membership.R;

/** Drives the running app as a user and a module would: the home grid, the menu, the plugin. */
public final class ModuleUi {
    private ModuleUi() {
    }

    public static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps the home tile of the module with this name and waits for its web view. */
    public static void openModule(Activity activity, String name) throws InterruptedException {
        GridView grid = activity.findViewById(R.id.home_module_grid);
        for (int i = 0; i < grid.getCount(); i++) {
            if (name.equals(((NavigationItem) grid.getItemAtPosition(i)).getName())) {
                grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
            }
        }
        AppRun.waitFor(() -> webView() != null, 10000);
    }

    /** The web view of the module (or notification history) on screen, or null. */
    public static SystemWebView webView() {
        if (!(FragmentUtility.getContentFragment() instanceof CordovaModuleFragment)) {
            return null;
        }
        FrameLayout box = FragmentUtility.getContentFragment().getView().findViewById(R.id.moduleWebViewPlaceholder);
        return box.getChildCount() == 0 ? null : (SystemWebView) box.getChildAt(0);
    }

    /** Calls the Essenza plugin from the module on screen as Cordova's bridge does. */
    public static void exec(String action, String jsonArgs) throws InterruptedException {
        webView().getCordovaWebView().getPluginManager().exec("Essenza", action, "Essenza1", jsonArgs);
        AppRun.settle(200);
    }
}
