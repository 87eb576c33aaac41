/*
 * Sends one LocationUpdate, serialized with Gson, as the body. With no responseType, the listener
 * receives null.
 */
package requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.LocationUpdate;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;

/**
 * POST locations with one location fix of the device.
 */
public class LocationUpdateRequest extends ApiRequest<Void> {

    public LocationUpdateRequest(LocationUpdate locationUpdate, MobileAppPayload payload,
                                 Response.Listener<Void> listener,
                                 Response.ErrorListener errorListener) {
        super(Request.Method.POST, "locations", payload, toJson(locationUpdate), null,
                listener, errorListener);
    }
}
