// Stand-in for Google Play services: the real library cannot be had here (Nearby and GCM are not
// served, and the device side of Play services is absent under Robolectric). Only what the app calls.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.Api;

/**
 * The location APIs, plus the stand-in's device side for runs and tests: deliverLocation and
 * deliverTransition play the fused location provider and the geofencing service. Both send only
 * to what the app registered through a client that is still connected, and return whether
 * anything was sent. (Under Robolectric a sent service PendingIntent is recorded as a started
 * service, not run: take it with shadowOf(application).getNextStartedService().)
 */
public final class LocationServices {
    public static final Api<Void> API = new Api<>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }

    /** Sends the fix, under FusedLocationProviderApi.KEY_LOCATION_CHANGED, to the registered PendingIntent. */
    public static boolean deliverLocation(Context context, Location location) {
        return FusedLocationApi.deliver(context, location);
    }

    /** Sends a transition (Geofence.GEOFENCE_TRANSITION_*) of the registered geofences among requestIds. */
    public static boolean deliverTransition(Context context, int transition, String... requestIds) {
        return GeofencingApi.deliver(context, transition, requestIds);
    }

    /** The location request currently registered through a connected client, or null. */
    public static LocationRequest getLocationRequest() {
        return FusedLocationApi.activeRequest();
    }

    static boolean send(Context context, PendingIntent target, Intent fillIn) {
        try {
            target.send(context, 0, fillIn);
            return true;
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
    }
}
