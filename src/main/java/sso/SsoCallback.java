package sso;

/**
 * The outcome of a sign-in callback, from SsoHelper.handleCallback. onAccessInfo, when the callback
 * carries an access token, comes before onSuccess.
 */
public interface SsoCallback {

    void onError(String error);

    /**
     * @param valueMap a java.util.HashMap of String keys and values, each to be stored as user data
     */
    void onSuccess(Object valueMap);

    /**
     * @param accessInfo JSON text {"access_token":..,"expires_in":..,"token_type":..}
     */
    void onAccessInfo(String accessInfo);
}
