// Stand-in for Google Play services: the real library cannot be had here (Nearby and GCM are not
// served, and the device side of Play services is absent under Robolectric). Only what the app calls.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the registered geofences (by request id) and the PendingIntent they fire. */
public final class GeofencingApi {
    private GoogleApiClient client;
    private PendingIntent callbackIntent;
    private final Map<String, Geofence> geofences = new LinkedHashMap<>();

    GeofencingApi() {
    }

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client,
            GeofencingRequest request, PendingIntent callbackIntent) {
        this.client = client;
        // Every stored geofence now fires this intent; Play services keeps each geofence with the
        // intent it was added with.
        this.callbackIntent = callbackIntent;
        for (Geofence geofence : request.getGeofences()) {
            geofences.put(geofence.getRequestId(), geofence);
        }
        return new PendingResult<>(new Status(0, "SUCCESS"));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent callbackIntent) {
        if (callbackIntent.equals(this.callbackIntent)) {
            geofences.clear();
        }
        return new PendingResult<>(new Status(0, "SUCCESS"));
    }

    synchronized boolean deliver(Context context, int transition, String... requestIds) {
        if (client == null || !client.isConnected()) {
            return false;
        }
        ArrayList<String> triggered = new ArrayList<>();
        for (String id : requestIds) {
            Geofence geofence = geofences.get(id);
            if (geofence != null && (((CircularGeofence) geofence).transitionTypes & transition) != 0) {
                triggered.add(id);
            }
        }
        if (triggered.isEmpty()) {
            return false;
        }
        return LocationServices.send(context, callbackIntent, new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, triggered));
    }
}
