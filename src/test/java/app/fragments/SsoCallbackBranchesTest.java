package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.MainActivity;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.cordova.engine.SystemWebView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import app.utils.FragmentUtility;
import session.AppSession;
import stub.api.ApiServer;
import support.AppRun;

/** Which callback URLs the module's web view client takes, by auth type and the partner's SSO settings. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SsoCallbackBranchesTest {
    private static final String CALLBACK_URL = "https://club.example/in";
    private ApiServer server;
    private Path data;
    private MainActivity activity;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void authTypeSettingsAndErrors() throws Exception {
        data = AppRun.copyData();
        settings("\"SSO.OAuth.With.OpenId\": \"false\", \"SSO.OAuth.key.name\": \"email\"");
        server = AppRun.startServer(data);
        activity = AppRun.launch().get();
        EssenzaApplication app = (EssenzaApplication) activity.getApplication();
        assertTrue(AppRun.waitFor(() -> app.isReady() && FragmentUtility.isHomeFragment(), 30000));

        // saml reads cognito:username; OpenId off: the token is access_token, an id_token is no callback
        String jwt = "h." + Base64.encodeToString("{\"cognito:username\":\"bob\",\"email\":\"b@x.org\"}".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP) + ".s";
        SystemWebView view = SsoSignInTest.openLogin(activity, "saml");
        shadowOf(view).getWebViewClient().onPageStarted(view, CALLBACK_URL + "#id_token=" + jwt, null);
        assertTrue(FragmentUtility.isModuleFragment());
        settings("");
        shadowOf(view).getWebViewClient().onPageStarted(view, CALLBACK_URL + "#access_token=" + jwt, null);
        assertTrue(FragmentUtility.isHomeFragment());
        assertEquals("bob", app.getUser().getData("SSO.Username"));
        assertEquals("{\"access_token\":\"" + jwt + "\"}", app.getUser().getData("SSO.Access.Info"));

        // the exit's refresh brings settings with OpenId unset (on) and no key name: oauth takes no callback
        assertTrue(AppRun.waitFor(() -> AppSession.getPayload().getPartnerClient().getSettingValue("SSO.OAuth.key.name") == null, 10000));
        view = SsoSignInTest.openLogin(activity, "oauth");
        shadowOf(view).getWebViewClient().onPageStarted(view, CALLBACK_URL + "#id_token=" + jwt, null);
        assertTrue(FragmentUtility.isModuleFragment());

        view = SsoSignInTest.openLogin(activity, "saml");
        shadowOf(view).getWebViewClient().onPageStarted(view, CALLBACK_URL + "?error=access_denied&error_description=Denied", null);
        assertTrue(FragmentUtility.isHomeFragment());
        assertTrue(SsoSignInTest.dialogShows("Denied"));
        assertEquals("bob", app.getUser().getData("SSO.Username"));
    }

    private void settings(String json) throws Exception {
        Path payload = data.resolve("payload.json");
        Files.writeString(payload, Files.readString(payload).replaceFirst("\"settings\": \\{[^}]*}", "\"settings\": {" + json + "}"));
    }
}
