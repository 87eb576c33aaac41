package support;

import android.view.View;
import android.widget.TextView;

import org.robolectric.Shadows;

import app.utils.FragmentUtility;
import edu.virginia.membership.R;

/** The payment form on screen, filled and sent as a user would. */
public final class PaymentForm {
    private PaymentForm() {
    }

    public static View view() {
        // This is whatever content fragment is on screen; the field ids only resolve on the
        // payment form.
        return FragmentUtility.getContentFragment().getView();
    }

    public static String text(int id) {
        return ((TextView) view().findViewById(id)).getText().toString();
    }

    public static void fill(String number, String month, String year, String cvc) {
        ((TextView) view().findViewById(R.id.txtCreditCard)).setText(number);
        ((TextView) view().findViewById(R.id.txtMonth)).setText(month);
        ((TextView) view().findViewById(R.id.txtYear)).setText(year);
        ((TextView) view().findViewById(R.id.txtCvc)).setText(cvc);
        ((TextView) view().findViewById(R.id.txtZip)).setText("22903");
    }

    /** Waits for the form to close and returns the last JavaScript sent to the module. */
    public static String moduleCall() throws InterruptedException {
        // The form counts as closed once a module fragment with its web view is back on screen.
        AppRun.waitFor(() -> FragmentUtility.isModuleFragment() && ModuleBridge.webView() != null, 10000);
        // Gives the module's JavaScript time to arrive; it is read back as the web view's last
        // loaded URL.
        AppRun.settle(200);
        return Shadows.shadowOf(ModuleBridge.webView()).getLastLoadedUrl();
    }
}
