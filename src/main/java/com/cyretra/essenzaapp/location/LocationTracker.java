package com.cyretra.essenzaapp.location;

/**
 * Stops location reporting when the app terminates: GeofenceManager's client disconnects, and
 * what it registered (location updates, geofences, beacons) is no longer delivered.
 */
public final class LocationTracker {

    /**
     * Private, so the class is only used through its static stop.
     */
    private LocationTracker() {
    }

    public static void stop() {
        GeofenceManager.disconnect();
    }
}
