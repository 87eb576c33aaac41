package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cyretra.essenzaapp.MainActivity;

import edu.virginia.membership.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import session.AppSession;
import session.ModuleStatus;
import stub.api.ApiServer;
import support.AppRun;

/** The start with the API stand-in stopped: the payload error dialog; Retry loads once it is up. */
@RunWith(RobolectricTestRunner.class)
public class PayloadErrorDialogTest {
    private ApiServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void payloadErrorDialogOffersRetryAndExit() throws Exception {
        MainActivity activity = AppRun.launch().get();
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.error_dialog_message), shadowOf(dialog).getMessage().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        server = AppRun.startServer();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRun.waitFor(() -> AppSession.isPayloadReady() && ModuleStatus.areAllModulesRunnable(), 30000));
        assertTrue(!dialog.isShowing() && !activity.isFinishing());
    }
}
