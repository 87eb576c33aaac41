/*
 * Takes a module payment through the form and checks the success path. It opens Payments, requests
 * a transaction with an amount and a description, checks the form's title, locked drawer, amount
 * label, card icon and button text, then fills and confirms the form. While the server's lock is
 * held, the reply cannot arrive, so the test checks the form while the payment is pending. After
 * the lock is released, the module receives onCommerceSuccess, and the server's record holds the
 * amount, the last four digits and the description.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.cyretra.essenzaapp.MainActivity;
import com.joanzapata.android.iconify.Iconify;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.utils.FragmentUtility;
import edu.virginia.membership.R;
import stub.api.ApiServer;
import support.AppRun;
import support.ModuleBridge;
import support.PaymentForm;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private ApiServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aModuleTakesAPaymentThroughTheForm() throws Exception {
        server = AppRun.startServer();
        MainActivity activity = AppRun.launch().get();
        AppRun.waitFor(() -> ModuleBridge.menu(activity).findItem(R.id.action_share).isVisible(), 20000);
        ModuleBridge.openModule(activity, "Payments");
        ModuleBridge.exec("onModuleReady", "[false]");
        ModuleBridge.exec("openCommerceTransaction", "[{\"amount\": 25.0, \"description\": \"Annual dues\"}]");

        assertEquals("Make a payment", activity.getTitle());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(activity.findViewById(R.id.navigation_drawer_container)));
        // The 25.0 amount from the request is shown formatted as "$25.00".
        assertEquals("$25.00", PaymentForm.text(R.id.commerce_payment_amount_label));
        assertEquals(String.valueOf(Iconify.IconValue.fa_credit_card.character()), PaymentForm.text(R.id.ic_commerce_header_card));
        assertEquals("Pay now", PaymentForm.text(R.id.confirm_commerce_transaction_button));

        // The card number is typed with spaces. The server still stores "1111" as the last four
        // digits below.
        PaymentForm.fill("4111 1111 1111 1111", "12", "2035", "123");
        synchronized (server) { // the stand-in answers once this is released
            PaymentForm.view().findViewById(R.id.confirm_commerce_transaction_button).performClick();
            // The AND with DISPLAY_HOME_AS_UP is 0, so the up arrow is off while the payment is
            // pending.
            assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
            // Back during the pending payment is ignored: after 100 ms the commerce fragment is
            // still current.
            activity.onBackPressed();
            AppRun.settle(100);
            assertTrue(FragmentUtility.isCommerceTransactionFragment());
        }
        // Read after the synchronized block, so the server has been able to answer.
        String call = PaymentForm.moduleCall();
        // The server generates the transaction id, so the expected call is built from the first
        // recorded transaction.
        Map<String, Object> paid = server.getTransactions().get(0);
        assertEquals("javascript:Essenza.onCommerceSuccess({\"success\":true,\"message\":\"Approved\",\"transactionId\":\""
                + paid.get("transactionId") + "\"});", call);
        assertEquals("Payments", activity.getTitle());
        assertTrue(ModuleBridge.menu(activity).findItem(R.id.action_share).isVisible());
        assertEquals(25.0, paid.get("amount"));
        assertEquals("1111", paid.get("cardLast4"));
        assertEquals("Annual dues", paid.get("description"));
    }
}
