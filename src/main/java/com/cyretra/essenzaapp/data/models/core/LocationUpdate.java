/*
 * Copies a Location's coordinates, accuracy and fix time, together with the device's euid, into a
 * flat object; time is the Location's UTC milliseconds.
 */
package com.cyretra.essenzaapp.data.models.core;

import android.location.Location;

/**
 * One location report of a device, sent as JSON to the API.
 */
public class LocationUpdate {
    private String euid;
    private double latitude;
    private double longitude;
    private float accuracy;
    private long time;

    /**
     * location must be non-null; its values are copied out and the object itself is not kept.
     */
    public static LocationUpdate get(String euid, Location location) {
        LocationUpdate update = new LocationUpdate();
        update.euid = euid;
        update.latitude = location.getLatitude();
        update.longitude = location.getLongitude();
        update.accuracy = location.getAccuracy();
        update.time = location.getTime();
        return update;
    }
}
