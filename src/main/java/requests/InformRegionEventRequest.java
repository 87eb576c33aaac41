/*
 * Builds a three-field JSON body and posts it. responseType is null, so the answer body is ignored
 * and the listener receives null.
 */
package requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.cyretra.essenzaapp.location.GeofenceManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POST regions/events {"euid","geofenceId","transition"}: the device entered or left a geofence
 * or beacon region. The API names the transitions "ENTER" and "EXIT".
 */
public class InformRegionEventRequest extends ApiRequest<Void> {

    public InformRegionEventRequest(GeofenceManager.GeofenceTransition transition, String geofenceId,
                                    String euid, MobileAppPayload payload,
                                    Response.Listener<Void> listener,
                                    Response.ErrorListener errorListener) {
        super(Request.Method.POST, "regions/events", payload, buildBody(transition, geofenceId, euid),
                null, listener, errorListener);
    }

    private static String buildBody(GeofenceManager.GeofenceTransition transition, String geofenceId, String euid) {
        // LinkedHashMap keeps insertion order, so the JSON fields come out as euid, geofenceId,
        // transition.
        Map<String, String> body = new LinkedHashMap<>();
        body.put("euid", euid);
        body.put("geofenceId", geofenceId);
        // Only ENTERED maps to "ENTER". Every other value, including null, is sent as "EXIT".
        body.put("transition", transition == GeofenceManager.GeofenceTransition.ENTERED ? "ENTER" : "EXIT");
        return toJson(body);
    }
}
