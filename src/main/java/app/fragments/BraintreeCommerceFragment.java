/*
 * Shows a card payment form for an amount taken from JSON arguments, posts the typed card fields
 * to the server and reports the outcome to a CommerceTransactionListener. newInstance keeps the
 * argument JSON as a string and its parsed amount in the fragment's Bundle, and the listener it
 * sets is called on every path, from onProcessing through onSuccess, onFailure or onCancel. On
 * confirm, submitPayment swaps the form for a loading view, merges encoded card fields into a copy
 * of the arguments and queues a CommerceTransactionRequest, whose response ResultListener or
 * ErrorListener routes back to the listener. The Volley queue is created on the first submit and
 * is stopped and restarted with onPause and onResume.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cyretra.essenzaapp.data.models.core.CommerceTransactionResult;

import session.AppSession;

import edu.virginia.membership.R;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.Volley;

import listeners.CommerceTransactionListener;

import requests.CommerceTransactionRequest;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import util.CardFieldEncoder;
import app.utils.IconFontHelper;
import app.utils.KeyboardHelper;
import app.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BraintreeCommerceFragment extends Fragment {
    private static final String LOG_TAG = "Essenza.BraintreeCommerceTransactionFragment";
    private CommerceTransactionListener listener;
    private TextView cardHeader;
    private TextView amountLabel;
    private EditText cardNumberField;
    private EditText monthField;
    private EditText yearField;
    private EditText cvcField;
    private EditText zipField;
    private Button confirmButton;
    private Button cancelButton;
    private RequestQueue requestQueue;
    private View loadingView;
    private View formContainer;
    /**
     * Becomes true as soon as submitPayment starts; cancelPayment returns early while it is set,
     * so the listener hears no cancel once a payment has begun.
     */
    private boolean submitting = false;

    /**
     * The listener is held only in a field, while the payment JSON and its amount go into the
     * arguments Bundle as a string and a double.
     */
    public static BraintreeCommerceFragment newInstance(JSONObject jsonPaymentArgs, CommerceTransactionListener listener) {
        BraintreeCommerceFragment braintreeCommerceFragment = new BraintreeCommerceFragment();
        braintreeCommerceFragment.setListener(listener);

        Bundle args = new Bundle();
        // Stored as text so the Bundle can hold it; getPaymentArgs hands it back and submitPayment
        // parses it into a new JSONObject on each submit.
        args.putString("Payment_Args", jsonPaymentArgs.toString());
        args.putDouble("Amount", parseAmount(jsonPaymentArgs));
        braintreeCommerceFragment.setArguments(args);

        return braintreeCommerceFragment;
    }

    /**
     * Replaces the layout's confirm label only when the app settings supply non-empty text; null
     * or an empty setting keeps the layout's own label.
     */
    private void applyDefaultButtonText() {
        String defaultButtonText = AppSession.getPayload().getAppSettings().getDefaultCommerceButtonText();

        if (defaultButtonText != null && !defaultButtonText.isEmpty()) {
            confirmButton.setText(defaultButtonText);
        }
    }

    /**
     * The loading view replaces the form before the fields are read, and onProcessing is reported
     * before the body is built. A JSONException while building the body is logged and reported to
     * the listener as the generic error result, and no request is queued.
     */
    private void submitPayment() {
        submitting = true;
        // Prevent multiple submissions
        confirmButton.setClickable(false);

        loadingView.setVisibility(View.VISIBLE);
        formContainer.setVisibility(View.GONE);

        listener.onProcessing();

        // Field text is taken as typed; each value goes through CardFieldEncoder before it is put
        // in the request body.
        String cardNumber = cardNumberField.getText().toString();
        String cvc = cvcField.getText().toString();
        String zipcode = zipField.getText().toString();
        String month = monthField.getText().toString();
        String year = yearField.getText().toString();

        try {
            // Add the encoded card fields to the payment arguments passed in by the module
            JSONObject objectWithArgs = new JSONObject(getPaymentArgs());
            objectWithArgs.put("card_number", CardFieldEncoder.encode(cardNumber));
            objectWithArgs.put("cvv", CardFieldEncoder.encode(cvc));
            objectWithArgs.put("expiration_month", CardFieldEncoder.encode(month));
            objectWithArgs.put("expiration_year", CardFieldEncoder.encode(year));
            objectWithArgs.put("zipcode", CardFieldEncoder.encode(zipcode));

            sendPaymentRequest(objectWithArgs);
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Error parsing JSON from module", e);
            listener.onFailure(CommerceTransactionResult.getGenericErrorResult());
        }
    }

    /**
     * Example: {"amount": 12.5} gives 12.5, while {} or {"amount": "abc"} makes getDouble throw,
     * which is logged and leaves the amount at 0.
     */
    private static double parseAmount(JSONObject objectWithArgs) {
        double retVal = 0;
        try {
            retVal = objectWithArgs.getDouble("amount");
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Error parsing JSON object to get amount!", e);
        }

        return retVal;
    }

    private void sendPaymentRequest(JSONObject jsonObject) {
        // The queue is created on the first submit and kept for later ones. onPause stops it
        // without nulling it, and onResume starts the same queue again.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getActivity());
        }

        // The request carries the whole JSON body; a parsed CommerceTransactionResult goes to
        // ResultListener and any VolleyError to ErrorListener, both on the main thread, where
        // Volley delivers responses by default.
        CommerceTransactionRequest request = new CommerceTransactionRequest(new ResultListener(),
                                                    new ErrorListener(),
                                                    jsonObject);
        requestQueue.add(request);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause stopped the queue; a request still waiting in it runs once it starts again
        if (requestQueue != null) {
            requestQueue.start();
        }

        // Make layout push up when keyboard (e.g. EditText) comes up
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Make layout resize when keyboard (e.g. EditText) comes up
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Close the keyboard
        KeyboardHelper.hideKeyboard(getActivity());

        // Clean up the request queue while paused
        if (requestQueue != null) {
            // cancelAll drops only queued requests whose tag equals this fragment; stop then halts
            // dispatch of whatever remains until onResume starts the queue again.
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }

    /**
     * Gives the host a way to abandon the form; it reports onCancel only while no submit has
     * started.
     */
    public void cancelPayment(){
        if (submitting) {
            // Network request in flight. Can't cancel.
            return;
        }

        listener.onCancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_braintree_commerce_transaction,
                                                    container,
                                                    false);

        cardHeader = view.findViewById(R.id.ic_commerce_header_card);
        amountLabel = view.findViewById(R.id.commerce_payment_amount_label);
        cardNumberField = view.findViewById(R.id.txtCreditCard);
        monthField = view.findViewById(R.id.txtMonth);
        yearField = view.findViewById(R.id.txtYear);
        cvcField = view.findViewById(R.id.txtCvc);
        zipField = view.findViewById(R.id.txtZip);
        confirmButton = view.findViewById(R.id.confirm_commerce_transaction_button);
        cancelButton = view.findViewById(R.id.cancel_commerce_transaction_button);
        loadingView = view.findViewById(R.id.commerce_transaction_loading);
        formContainer = view.findViewById(R.id.commerce_form_container);

        // These setup calls all use the views found just above, so they must stay after the
        // findViewById calls.
        IconFontHelper.setIcon(getActivity(), cardHeader, "fa-credit-card");
        applyDefaultButtonText();
        displayAmount();
        setupConfirmButton();
        setupCancelButton();

        return view;
    }

    /**
     * Needs the arguments from newInstance. BigDecimal.valueOf uses the double's shortest decimal
     * form, so 0.1 becomes 0.1 rather than the exact binary value
     * 0.1000000000000000055511151231257827.
     */
    private BigDecimal getAmountValue() {
        return BigDecimal.valueOf(getArguments().getDouble("Amount"));
    }

    private String getPaymentArgs() {
        return getArguments().getString("Payment_Args");
    }

    private void displayAmount() {
        // The charge is in US dollars whatever the device's locale, so 12.5 shows as $12.50.
        NumberFormat usCurrencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
        // The formatter rounds half-even to two places, so an amount of 12.345 is shown as $12.34.
        String formattedAmount = usCurrencyFormat.format(getAmountValue());
        amountLabel.setText(formattedAmount);
    }

    private void setupCancelButton() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });
    }

    private void setupConfirmButton() {
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPayment();
            }
        });
    }

    public void setListener(CommerceTransactionListener listener) {
        this.listener = listener;
    }

    /**
     * A response that parsed into a result still counts as a failure when isSuccess is false, so
     * the listener receives the server's result object in both cases.
     */
    private class ResultListener implements com.android.volley.Response.Listener<CommerceTransactionResult> {
        @Override
        public void onResponse(CommerceTransactionResult transactionResult) {
            String message = String.format("onResponse. success: %s, result json: %s",
                                                    transactionResult.isSuccess(),
                                                    transactionResult.toJsonString());
            Logger.verbose("TransactionListener", message);

            if (!transactionResult.isSuccess()) {
                listener.onFailure(transactionResult);
            } else {
                listener.onSuccess(transactionResult);
            }
        }
    }

    /**
     * Network, timeout and HTTP errors all arrive here as a VolleyError; the listener never sees
     * the error itself, only the generic error result.
     */
    private class ErrorListener implements com.android.volley.Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError err) {
            String message = "Error making commeerce transaction request to our API."
                                    + " Message: " + err.getMessage();
            Logger.error("TransactionErrorListener", message, err.getCause());
            listener.onFailure(CommerceTransactionResult.getGenericErrorResult());
        }
    }
}
