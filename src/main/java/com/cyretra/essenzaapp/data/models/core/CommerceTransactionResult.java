package com.cyretra.essenzaapp.data.models.core;

import com.google.gson.Gson;

public class CommerceTransactionResult {
    private boolean success;
    private String message;
    private String transactionId;

    /**
     * The result handed to the module when the request could not be made or answered.
     */
    public static CommerceTransactionResult getGenericErrorResult() {
        // transactionId stays null, and Gson skips null fields by default, so the serialized
        // result has no transactionId.
        CommerceTransactionResult result = new CommerceTransactionResult();
        result.success = false;
        result.message = "An error occurred while processing the payment.";
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
