/*
 * Runs the payment paths that do not succeed: a card number the server rejects, the cancel button,
 * back, and a network error once the server is stopped. open() and confirm() hold the shared
 * steps. Each branch asserts the javascript call the form sends back to the module.
 */
package jobs;

import static org.junit.Assert.assertEquals;

import com.cyretra.essenzaapp.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import edu.virginia.membership.R;
import stub.api.ApiServer;
import support.AppRun;
import support.ModuleBridge;
import support.PaymentForm;

@RunWith(RobolectricTestRunner.class)
public class PaymentBranchesTest {
    private ApiServer server;

    /**
     * Stops the server after the test.
     */
    @After
    public void stop() {
        server.stop();
    }

    /**
     * Asks the module bridge for a 25.0 payment and fills the form completely, so each branch
     * starts from a filled form.
     */
    private static void open() throws InterruptedException {
        ModuleBridge.exec("openCommerceTransaction", "[{\"amount\": 25.0}]");
        PaymentForm.fill("4111111111111111", "12", "2035", "123");
    }

    /**
     * Clicks confirm and returns the next module call, which carries the payment outcome.
     */
    private static String confirm() throws InterruptedException {
        PaymentForm.view().findViewById(R.id.confirm_commerce_transaction_button).performClick();
        return PaymentForm.moduleCall();
    }

    @Test
    public void declineCancelBackAndNetworkError() throws Exception {
        server = AppRun.startServer();
        MainActivity activity = AppRun.launch().get();
        AppRun.waitFor(() -> ModuleBridge.menu(activity).findItem(R.id.action_share).isVisible(), 20000);
        ModuleBridge.openModule(activity, "Payments");
        ModuleBridge.exec("onModuleReady", "[false]");

        open();
        // Refilling with a number that differs only in its last digit replaces what open()
        // entered, and the server reports that number as invalid.
        PaymentForm.fill("4111111111111112", "12", "2035", "123");
        assertEquals("javascript:Essenza.onCommerceFailure({\"success\":false,\"message\":\"The card number is invalid.\"});", confirm());

        open();
        PaymentForm.view().findViewById(R.id.cancel_commerce_transaction_button).performClick();
        assertEquals("javascript:Essenza.onCommerceCancel();", PaymentForm.moduleCall());

        open();
        // Back while the form is open counts as a cancel, and the module's title comes back.
        activity.onBackPressed();
        assertEquals("javascript:Essenza.onCommerceCancel();", PaymentForm.moduleCall());
        assertEquals("Payments", activity.getTitle());

        // With the server stopped, confirming gets the general processing error rather than a card
        // message.
        server.stop();
        open();
        assertEquals("javascript:Essenza.onCommerceFailure({\"success\":false,\"message\":\"An error occurred while processing the payment.\"});", confirm());
    }
}
