package listeners;

import com.cyretra.essenzaapp.data.models.core.CommerceTransactionResult;

/**
 * Callbacks for a commerce transaction's progress and its final outcome.
 */
public interface CommerceTransactionListener {
    /**
     * The payment was submitted and is being processed.
     */
    void onProcessing();

    void onFailure(CommerceTransactionResult result);

    void onSuccess(CommerceTransactionResult result);

    void onCancel();
}
