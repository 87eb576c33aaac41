/*
 * Builds the query string and the generic list type, then leaves the rest to ApiRequest.
 */
package requests;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.GeofenceModel;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * GET geofences?euid=..&active=.. : the geofences and beacons of the device's partner client.
 */
public class GeofencesDataRequest extends ApiRequest<List<GeofenceModel>> {

    public GeofencesDataRequest(Boolean activeOnly, String euid, MobileAppPayload payload,
                                Response.Listener<List<GeofenceModel>> listener,
                                Response.ErrorListener errorListener) {
        // euid is passed through Uri.encode. activeOnly is formatted with %s, so true gives
        // "active=true" and a null Boolean gives "active=null". The anonymous TypeToken subclass
        // keeps the generic List type that Gson needs.
        super(Request.Method.GET,
                String.format("geofences?euid=%s&active=%s", Uri.encode(euid), activeOnly),
                payload, null, new TypeToken<List<GeofenceModel>>() { }.getType(),
                listener, errorListener);
    }
}
