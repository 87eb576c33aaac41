/*
 * Handles each geofence broadcast on the IntentService worker thread. It parses the event, drops
 * errors and any transition other than enter or exit, then passes each triggering geofence's
 * request id and the mapped transition to GeofenceManager.informRegionEvent.
 */
package com.cyretra.essenzaapp.location;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import app.utils.Logger;

/**
 * Target of the geofence PendingIntent that GeofenceManager registers: each triggering geofence's
 * enter or exit is reported to the api. The request id of a geofence is its model id.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    private static final String TAG = "EssenzaLocationProvider:GeofenceTransitions";

    public GeofenceTransitionsIntentService() {
        // The string passed to super names the worker thread.
        super("com.cyretra.essenzaapp.location.GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // fromIntent gives null for an intent without geofencing data, so such a start is dropped
        // before Logger is set up.
        if (event == null) {
            return;
        }
        // Set up here because the service can run from its PendingIntent without the app's screens
        // having initialized Logger.
        Logger.init(this);
        if (event.hasError()) {
            Logger.error(TAG, "Geofencing error: " + GeofenceManager.getGeofenceErrorString(event.getErrorCode()));
            return;
        }

        GeofenceManager.GeofenceTransition transition;
        if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {
            transition = GeofenceManager.GeofenceTransition.ENTERED;
        } else if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT) {
            transition = GeofenceManager.GeofenceTransition.EXITED;
        } else {
            // Dwell and any other transition code are logged and ignored.
            Logger.warn(TAG, "Ignoring geofence transition " + event.getGeofenceTransition());
            return;
        }

        for (Geofence geofence : event.getTriggeringGeofences()) {
            Logger.info(TAG, "Geofence " + geofence.getRequestId() + " " + transition);
            GeofenceManager.informRegionEvent(getApplicationContext(), geofence.getRequestId(), transition);
        }
    }
}
