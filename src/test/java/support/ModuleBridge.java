package support;

import android.widget.GridView;

import com.cyretra.essenzaapp.MainActivity;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

import app.fragments.CordovaModuleFragment;
import app.utils.FragmentUtility;
import edu.virginia.membership.R;
import session.ModuleStatus;

/**
 * Plays the JavaScript of the module on screen (Robolectric's web view runs none): hands the
 * "Essenza" plugin an action as Cordova's bridge does.
 */
public final class ModuleBridge {
    private ModuleBridge() {
    }

    /** Waits for the end of start-up (every module runnable, home grid filled); returns the grid. */
    public static GridView readyHome(MainActivity activity) throws InterruptedException {
        GridView grid = activity.findViewById(R.id.home_module_grid);
        AppRun.waitFor(() -> ModuleStatus.areAllModulesRunnable() && grid.getCount() > 0, 30000);
        return grid;
    }

    /** The Cordova web view of the module fragment on screen (a private field there). */
    public static CordovaWebViewImpl webView() throws ReflectiveOperationException {
        Field field = CordovaModuleFragment.class.getDeclaredField("webView");
        field.setAccessible(true);
        return (CordovaWebViewImpl) field.get(FragmentUtility.getModuleFragment());
    }

    /** As the bridge does: PluginManager.exec(service, action, callbackId, JSON array of args). */
    public static void exec(String action, String jsonArgs) throws Exception {
        webView().getPluginManager().exec("Essenza", action, "Essenza" + action, jsonArgs);
        AppRun.settle(100);
    }

    /** Calls the plugin's execute; returns its answer through the callback context, null if refused. */
    public static PluginResult call(String action, String jsonArgs) throws Exception {
        AtomicReference<PluginResult> answer = new AtomicReference<>();
        CallbackContext context = new CallbackContext(action, webView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answer.set(result);
            }
        };
        if (!webView().getPluginManager().getPlugin("Essenza").execute(action, new JSONArray(jsonArgs), context)) {
            return null;
        }
        AppRun.waitFor(() -> answer.get() != null, 10000);
        return answer.get();
    }
}
