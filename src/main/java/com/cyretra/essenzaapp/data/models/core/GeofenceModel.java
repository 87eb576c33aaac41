/*
 * Data model for one geofence or beacon, with static helpers that turn a list of them into a JSON
 * string and back using Gson; reading falls back to an empty list. The nested types carry the
 * circle's center and radius.
 */
package com.cyretra.essenzaapp.data.models.core;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import app.utils.Logger;

/**
 * A circular geofence, or an Eddystone beacon when beacon is true.
 */
public class GeofenceModel {
    private static final String TAG = "GeofenceModel";

    private int iD;
    private boolean beacon;
    private String eddystoneBeaconID;
    /**
     * May be null when the JSON has no shape data, so check it before reading the center or
     * radius.
     */
    private GeofencesShapeData geofencesShapeData;

    public int getiD() {
        return iD;
    }

    public boolean isBeacon() {
        return beacon;
    }

    public String getEddystoneBeaconID() {
        return eddystoneBeaconID;
    }

    public GeofencesShapeData getGeofencesShapeData() {
        return geofencesShapeData;
    }

    public static String toJsonString(List<GeofenceModel> geofenceModels) {
        return new Gson().toJson(geofenceModels);
    }

    /**
     * Returns an empty list for a missing or unreadable string, never null.
     */
    public static List<GeofenceModel> getFromJsonString(String json) {
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }

        try {
            // The anonymous TypeToken subclass keeps the ArrayList<GeofenceModel> element type,
            // which a plain class literal would lose to erasure.
            List<GeofenceModel> models = new Gson().fromJson(json, new TypeToken<ArrayList<GeofenceModel>>() {}.getType());
            // Gson returns null for the JSON literal null, so that input also maps to an empty
            // list.
            return models != null ? models : new ArrayList<GeofenceModel>();
        } catch (JsonParseException e) {
            Logger.warn(TAG, "Could not read the cached geofences: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    public static class GeofencesShapeData {
        private Center center;
        /**
         * Boxed, so a missing radius stays null rather than 0, unlike the primitive lat and lng,
         * which read 0.0 when absent.
         */
        private Double radius;

        public Center getCenter() {
            return center;
        }

        public Double getRadius() {
            return radius;
        }
    }

    public static class Center {
        private double lat;
        private double lng;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }
}
