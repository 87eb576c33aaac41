package requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.CommerceTransactionResult;

import org.json.JSONObject;

import session.AppSession;

/**
 * POST commerce/transactions with the module's payment arguments and the encoded card fields.
 * The API answers with the transaction's result.
 */
public class CommerceTransactionRequest extends ApiRequest<CommerceTransactionResult> {

    public CommerceTransactionRequest(Response.Listener<CommerceTransactionResult> listener,
                                      Response.ErrorListener errorListener,
                                      JSONObject body) {
        // The body is turned into a string here, so later changes to the JSONObject are not sent,
        // and a null body throws. The partner header follows the session's payload at this moment.
        super(Request.Method.POST, "commerce/transactions", AppSession.getPayload(), body.toString(),
                CommerceTransactionResult.class, listener, errorListener);
    }
}
