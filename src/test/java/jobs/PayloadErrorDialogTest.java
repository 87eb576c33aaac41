/*
 * Starts the app with no API server running, so the start-up load fails and an error dialog with
 * Exit and Retry buttons appears. It then serves a copied data folder with module 16's package
 * moved aside: Retry loads the payload, but that module's download fails and a new dialog appears.
 * After the package is moved back, a second Retry lets every module become runnable and closes the
 * dialog without finishing the activity.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.cyretra.essenzaapp.MainActivity;

import edu.virginia.membership.R;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import session.AppSession;
import session.ModuleStatus;
import stub.api.ApiServer;
import support.AppRun;

/** The start with the API stand-in stopped, then a module package missing: the error dialog; Retry loads what failed once it is there. */
@RunWith(RobolectricTestRunner.class)
public class PayloadErrorDialogTest {
    private ApiServer server;

    /**
     * Null-checked because server is assigned only partway through the test; if the test fails
     * before that, there is no server to stop.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void payloadErrorDialogOffersRetryAndExit() throws Exception {
        MainActivity activity = AppRun.launch().get();
        // No server is started before launch, so the dialog waited for here can only come from the
        // failed start.
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.error_dialog_message), shadowOf(dialog).getMessage().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Up, but one module's package is missing: its download fails and the dialog is back.
        Path data = AppRun.copyData();
        Path pay = data.resolve("modules/16");
        // Files.move returns the new path, so kept holds the moved package folder that is moved
        // back later.
        Path kept = Files.move(pay, data.resolve("16"));
        server = AppRun.startServer(data);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Compares by identity: a different dialog instance marks the second failure, while the
        // old instance would still match the first.
        assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 20000));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // isPayloadReady being true shows the payload itself loaded this time, and only the module
        // download failed.
        assertTrue(AppSession.isPayloadReady() && again.isShowing());

        // Retry fetches it once it is there.
        Files.move(kept, pay);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 30 s for every module to become runnable after the package is back in place.
        assertTrue(AppRun.waitFor(ModuleStatus::areAllModulesRunnable, 30000));
        assertTrue(!again.isShowing() && !activity.isFinishing());
    }
}
