/*
 * Volley request base class that the other request types extend. The constructor builds the URL,
 * and getHeaders, getBodyContentType and getBody shape the outgoing request. parseNetworkResponse
 * decodes the answer on a Volley worker thread, and deliverResponse hands the result to the
 * listener. Any parse failure becomes a ParseError, which goes to the error listener.
 */
package requests;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import session.AppSession;

/**
 * A request to the app's API: the url is AppSession.getApiUrl(path), the body (if any) is JSON,
 * the partner client's id goes in the X-Partner-Client header, and the answer is read with Gson
 * into responseType (null: the body is ignored and the listener gets null).
 */
public class ApiRequest<T> extends Request<T> {

    /**
     * A single Gson instance is shared by all requests. Gson instances are thread-safe, so parsing
     * on worker threads is fine.
     */
    private static final Gson GSON = new Gson();

    private final MobileAppPayload payload;
    private final String body;
    private final Type responseType;
    private final Response.Listener<T> listener;

    public ApiRequest(int method, String path, MobileAppPayload payload, String body, Type responseType,
                      Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, AppSession.getApiUrl(path), errorListener);
        this.payload = payload;
        this.body = body;
        this.responseType = responseType;
        this.listener = listener;
        // The answer is not stored in Volley's cache, so each request goes to the network.
        setShouldCache(false);
    }

    protected static String toJson(Object value) {
        return GSON.toJson(value);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // The header is set only when there is a payload with a partner client. On a first load
        // with no payload, the request has no headers at all.
        if (payload != null && payload.getPartnerClient() != null) {
            headers.put("X-Partner-Client", String.valueOf(payload.getPartnerClient().getId()));
        }
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null body, as in GET requests, makes Volley send no body.
        return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        if (responseType == null) {
            // With no responseType the body is never read. Null is delivered, and the null cache
            // entry means nothing is cached.
            return Response.success(null, null);
        }
        try {
            // The charset comes from the Content-Type header, with UTF-8 as the default when none
            // is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            T result = GSON.fromJson(json, responseType);
            // Gson returns null for an empty body, so an empty answer is reported as a ParseError
            // and not as a null success.
            if (result == null) {
                return Response.error(new ParseError(response));
            }
            return Response.success(result, null);
        } catch (JsonParseException | UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
