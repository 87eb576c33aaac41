package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItem;

import org.apache.cordova.engine.SystemWebView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import app.utils.FragmentUtility;
import edu.virginia.membership.R;
import session.AppSession;
import stub.api.ApiServer;
import support.AppRun;

/** The Login module's sign-in page hands over its SSO parameters; its web view then starts the callback URL. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SsoSignInTest {
    private ApiServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void callbackStoresTheSignInAndReturnsHome() throws Exception {
        server = AppRun.startServer();
        MainActivity activity = AppRun.launch().get();
        EssenzaApplication app = (EssenzaApplication) activity.getApplication();
        assertTrue(AppRun.waitFor(() -> app.isReady() && FragmentUtility.isHomeFragment(), 30000));
        SystemWebView view = openLogin(activity, "oauth");
        server.setUnreadCount(AppSession.getEuid(), 7);

        String jwt = Base64.encodeToString("{\"email\":\"ann@example.org\"}".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        shadowOf(view).getWebViewClient().onPageStarted(view,
                "https://club.example/in#id_token=h." + jwt + ".s&access_token=AT&expires_in=3600&token_type=Bearer", null);

        assertTrue(FragmentUtility.isHomeFragment());
        assertEquals("ann@example.org", app.getUser().getData("SSO.Username"));
        assertEquals(AppSession.getEuid(), app.getUser().getData("SSO.Euid"));
        assertEquals("{\"access_token\":\"AT\",\"expires_in\":\"3600\",\"token_type\":\"Bearer\"}",
                app.getUser().getData("SSO.Access.Info"));
        assertTrue(dialogShows("https://club.example/in"));
        assertTrue(AppRun.waitFor(() -> AppSession.getPayload().getDevice().getUnreadNotificationCount() == 7, 10000));
    }

    /** Clicks the Login tile unless a module shows; its sign-in page hands the bridge its SSO parameters. */
    static SystemWebView openLogin(MainActivity activity, String authType) {
        GridView grid = activity.findViewById(R.id.home_module_grid);
        for (int i = 0; grid != null && i < grid.getCount(); i++) {
            if ("Login".equals(((NavigationItem) grid.getItemAtPosition(i)).getName())) {
                grid.performItemClick(null, i, i);
            }
        }
        SystemWebView view = (SystemWebView) ((ViewGroup) activity.findViewById(R.id.moduleWebViewPlaceholder)).getChildAt(0);
        view.getCordovaWebView().getPluginManager().exec("Essenza", "setSsoParams", "1", "[\"https://club.example/in\",\"" + authType + "\"]");
        return view;
    }

    static boolean dialogShows(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (dialog.isShowing() && text != null && message.contentEquals(text.getText())) {
                return true;
            }
        }
        return false;
    }
}
