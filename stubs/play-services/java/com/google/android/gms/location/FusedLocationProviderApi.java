// Stand-in for Google Play services: the real library cannot be had here (Nearby and GCM are not
// served, and the device side of Play services is absent under Robolectric). Only what the app calls.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** Keeps the one location request registered; a delivered fix goes to its PendingIntent. */
public final class FusedLocationProviderApi {
    public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    private GoogleApiClient client;
    private LocationRequest request;
    private PendingIntent callbackIntent;

    FusedLocationProviderApi() {
    }

    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client,
            LocationRequest request, PendingIntent callbackIntent) {
        // Replaces any earlier registration; Play services keeps one per PendingIntent.
        this.client = client;
        this.request = request;
        this.callbackIntent = callbackIntent;
        return new PendingResult<>(new Status(0, "SUCCESS"));
    }

    synchronized LocationRequest activeRequest() {
        return client != null && client.isConnected() ? request : null;
    }

    synchronized boolean deliver(Context context, Location location) {
        if (activeRequest() == null) {
            return false;
        }
        return LocationServices.send(context, callbackIntent,
                new Intent().putExtra(KEY_LOCATION_CHANGED, location));
    }
}
