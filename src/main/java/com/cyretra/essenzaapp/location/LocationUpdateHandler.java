/*
 * Receives fused-location intents on an IntentService worker thread and posts each location to the
 * server, blocking until the reply arrives or a time limit passes. onHandleIntent pulls the
 * Location from the intent and passes it to sendLocation. sendLocation checks the session, the
 * offline GPS setting and the user's sending preference again at delivery time.
 */
package com.cyretra.essenzaapp.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.cyretra.essenzaapp.data.models.core.LocationUpdate;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;

import session.AppSession;

import edu.virginia.membership.R;

import app.utils.Logger;
import app.utils.PreferenceStore;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.RequestQueue;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import requests.LocationUpdateRequest;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LocationUpdateHandler extends IntentService {

    private static final String TAG = "EssenzaLocationProvider:LocationUpdateHandler";

    public LocationUpdateHandler() {
        // The string passed to super names the service's worker thread.
        super("com.cyretra.essenzaapp.location.LocationUpdateHandler");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Both are initialised on every intent, before sendLocation logs and reads preferences.
        Logger.init(this);
        PreferenceStore.init(this);

        // Intents that carry no location under KEY_LOCATION_CHANGED are ignored.
        Location location = intent.getParcelableExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED);
        if (location == null) {
            return;
        }

        Logger.info(TAG, "got new location. Lat/Long: "
                + String.format("%s,%s", location.getLatitude(), location.getLongitude()));

        sendLocation(location);
    }

    private void sendLocation(Location location) {

        MobileAppPayload payload = AppSession.getPayload();
        String euid = AppSession.getEuid();

        if (payload == null || payload.getPartnerClient() == null || euid == null || euid.isEmpty()) {
            Logger.warn(TAG, "Payload or euid is null, can't send location to api");
            return;
        }

        // Repeats the checks in GeofenceManager.canSetUpLocationClient, because the settings or
        // the preference may have changed after updates were requested.
        if (!payload.getAppSettings().isAllowOfflineGPS()) {
            Logger.warn(TAG, "Payload allowOfflineGPS is false, skipping sending location to api");
            return;
        }

        if (!PreferenceStore.getBoolean(getString(R.string.pref_sendLocationToApi), false)) {
            Logger.info(TAG, "pref_sendLocationToApi is false or not set - skipping sending location to api.");
            return;
        }

        RequestQueue requestQueue = Volley.newRequestQueue(this);

        // The future serves as the success listener, which lets this worker thread block on the
        // result below.
        RequestFuture<Void> result = RequestFuture.newFuture();

        LocationUpdateRequest request =
                new LocationUpdateRequest(LocationUpdate.get(euid, location), payload, result,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Logger.error(TAG, "Error posting location update. Message: " + error.getMessage(),
                                        error.getCause());
                            }
                        });

        requestQueue.add(request);

        try {
            // Blocks for at most 10 seconds; a timeout, an interruption or a failed future is
            // logged, and the location is not sent again.
            result.get(10, TimeUnit.SECONDS);
            Logger.info(TAG, "Successfully finished sending location update to api");
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Logger.error(TAG, "Exception thrown while waiting for location update request. Message: "
                    + e.getMessage(), e);
        }
        finally {
            // Stopped in finally, so each call's queue threads end whether or not the wait
            // succeeded.
            requestQueue.stop();
        }
    }
}
