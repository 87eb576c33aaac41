package com.cyretra.essenzaapp.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyretra.essenzaapp.data.models.core.GeofenceModel;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;

import java.util.List;

import app.utils.Logger;
import app.utils.PreferenceStore;

/**
 * Target of the beacon subscription PendingIntent that GeofenceManager registers. A beacon found
 * is reported as entering, a beacon lost as exiting, the geofence whose Eddystone id is the
 * beacon's namespace.
 */
public class BeaconMessageReceiver extends BroadcastReceiver {

    private static final String TAG = "EssenzaLocationProvider:Beacons";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Set up here as LocationUpdateHandler does: a PendingIntent can start this without the app's screens.
        Logger.init(context.getApplicationContext());
        PreferenceStore.init(context.getApplicationContext());
        // Each message the intent carries is passed to onFound or onLost.
        Nearby.Messages.handleIntent(intent, new MessageListener() {
            @Override
            public void onFound(Message message) {
                report(context, message, GeofenceManager.GeofenceTransition.ENTERED);
            }

            @Override
            public void onLost(Message message) {
                report(context, message, GeofenceManager.GeofenceTransition.EXITED);
            }
        });
    }

    private static void report(Context context, Message message, GeofenceManager.GeofenceTransition transition) {
        List<GeofenceModel> geofenceModels = GeofenceManager.getGeofences();
        // A null list is handled like an empty one: only the warning is logged.
        if (geofenceModels != null) {
            for (GeofenceModel geofenceModel : geofenceModels) {
                // Namespaces are compared without regard to case. Circular geofences are skipped
                // even if their id field matches.
                if (geofenceModel.isBeacon()
                        && message.getNamespace() != null
                        && message.getNamespace().equalsIgnoreCase(geofenceModel.getEddystoneBeaconID())) {
                    Logger.info(TAG, "Beacon " + message.getNamespace() + " " + transition);
                    GeofenceManager.informRegionEvent(context.getApplicationContext(),
                            String.valueOf(geofenceModel.getiD()), transition);
                    // Only the first matching geofence is reported. The return also skips the
                    // warning.
                    return;
                }
            }
        }
        Logger.warn(TAG, "No beacon geofence for namespace " + message.getNamespace());
    }
}
