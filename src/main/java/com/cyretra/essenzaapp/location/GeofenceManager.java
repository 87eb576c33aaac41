/*
 * Keeps the device's geofences, beacon subscription and periodic location reporting in step with a
 * list of regions fetched from the server. A single lazily created instance holds the context, the
 * Play services client, the fetched models and the built Geofence list. Callers first pass a
 * context with setContext, then call start, which fetches the regions in the background. The
 * success listener caches them in preferences and connects the client, and its onConnected
 * callback requests location updates, rebuilds and registers circular geofences, and resubscribes
 * to beacon messages. Static helpers check location permission, map geofencing error codes to text
 * and report a region enter or exit to the server.
 */
package com.cyretra.essenzaapp.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.cyretra.essenzaapp.data.models.core.GeofenceModel;
import com.cyretra.essenzaapp.data.models.core.MobileAppPayload;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.nearby.messages.MessageFilter;
import com.google.android.gms.nearby.messages.Strategy;

import session.AppSession;

import edu.virginia.membership.R;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.SubscribeOptions;

import com.google.android.gms.nearby.Nearby;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.RequestQueue;

import com.android.volley.toolbox.Volley;

import requests.GeofencesDataRequest;
import requests.InformRegionEventRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.utils.Logger;
import app.utils.PreferenceStore;

/**
 * Registers itself as both the connection callback and the failure listener of the client it
 * builds, so setup runs from onConnected once connect() succeeds.
 */
public class GeofenceManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "EssenzaLocationProvider";
    /**
     * Set through setContext and needed before start, because canSetUpLocationClient and every
     * PendingIntent built here read it.
     */
    private Context context;
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile GeofenceManager instance = null;
    private GoogleApiClient apiClient;

    /**
     * Platform geofences rebuilt from geofenceModels by buildGeofences, with beacon entries left
     * out.
     */
    private List<Geofence> geofences = new ArrayList<>();

    /**
     * null until the server responds or getGeofences loads the cache; buildGeofences does nothing
     * while it is null.
     */
    private List<GeofenceModel> geofenceModels = null;
    /**
     * Created lazily by getGeofencePendingIntent and reused, so removeGeofences and addGeofences
     * refer to the same intent.
     */
    private PendingIntent pendingIntent;

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.warn(TAG, "Connection suspended to google play services api");
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.info(TAG, "In onConnected...");
        // Runs the three setup steps each time the client connects; each step uses apiClient, so
        // they can only start once it is connected.
        requestLocationUpdates();
        buildGeofences();
        subscribeBeacons();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.warn(TAG, "Error connecting to google play services api");
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from creating two
     * instances.
     */
    private static GeofenceManager getInstance() {
        if (instance == null) {
            synchronized (GeofenceManager.class) {
                if (instance == null) {
                    instance = new GeofenceManager();
                }
            }
        }
        return instance;
    }

    public static void setContext(Context context) {
        getInstance().context = context;
    }

    /**
     * Only starts the server fetch; the client is connected later from the fetch's success
     * listener, so nothing is registered if the request fails.
     */
    public static void start() {
        getInstance().refreshGeofences();
    }

    private void refreshGeofences() {
        if (!canSetUpLocationClient()) {
            return;
        }

        requestGeofences();
    }

    public static void disconnect() {
        getInstance().disconnectClient();
    }

    /**
     * The client is built once and kept; later calls reuse it and only call connect() again.
     */
    private void connectClient() {

        if (!canSetUpLocationClient()) {
            return;
        }

        // When the existing client passes the isConnected() check, geofences and beacons are rebuilt at once
        // without calling connect(). Location updates are not requested again on this path.
        if (apiClient != null && apiClient.isConnected()) {
            buildGeofences();
            subscribeBeacons();
            return;
        }
        if (apiClient == null) {
            apiClient =
                    new GoogleApiClient.Builder(context, this, this)
                            .addApi(LocationServices.API)
                            .addApi(Nearby.MESSAGES_API,
                                    new MessagesOptions.Builder()
                                            .setPermissions(2)
                                            .build())
                            .build();
        }
        // connect() returns at once; setup continues in onConnected, while onConnectionFailed only
        // logs.
        apiClient.connect();
    }

    /**
     * Only disconnects the client, leaving registered geofences, location updates and the beacon
     * subscription as they are; it does nothing if the client was never built.
     */
    private void disconnectClient() {
        if (apiClient == null) {
            return;
        }
        apiClient.disconnect();
    }

    /**
     * Returns true only when the payload is ready with offline GPS allowed, the
     * pref_sendLocationToApi preference is true, and at least one of fine or coarse location is
     * granted; each failed check logs its reason.
     */
    private boolean canSetUpLocationClient() {
        if (!AppSession.isPayloadReady()
                || !AppSession.getPayload().getAppSettings().isAllowOfflineGPS()) {
            Logger.info(TAG, "Payload isn't ready, or GPS isn't allowed - not going to set up the location api client.");
            return false;
        }

        if (!PreferenceStore.getBoolean(context.getString(R.string.pref_sendLocationToApi), false)) {
            Logger.info(TAG, "pref_sendLocationToApi is false or not set - not going to set up the location api client.");
            return false;
        }

        if (lacksLocationPermission(context)) {
            Logger.info(TAG, "API 23 permissions not granted for location - not going to set up the location api client.");
            return false;
        }

        return true;
    }

    /**
     * Defaults are kept for any setting that is missing, zero or negative; with the defaults,
     * updates come every 900000 ms (15 × 60 × 1000), no faster than every 300000 ms, and only
     * after 500 m of movement.
     */
    private void requestLocationUpdates() {

        int meters = 500;
        int minimumMinutes = 5;
        int maximumMinutes = 15;
        MobileAppPayload payload = AppSession.getPayload();
        if (payload != null && payload.getAppSettings() != null) {
            if (payload.getAppSettings().getMinimumDeviceLocationMetersToReport() > 0) {
                meters = payload.getAppSettings().getMinimumDeviceLocationMetersToReport();
            }
            if (payload.getAppSettings().getMinimumDeviceLocationMinutesToReport() > 0) {
                minimumMinutes = payload.getAppSettings().getMinimumDeviceLocationMinutesToReport();
            }
            if (payload.getAppSettings().getMaximumDeviceLocationMinutesToReport() > 0) {
                maximumMinutes = payload.getAppSettings().getMaximumDeviceLocationMinutesToReport();
            }
        }

        Logger.info(TAG, String.format("Connected to google play services api for location services, about to call " +
                        "LocationServices.FusedLocationApi.requestLocationUpdates with meters: %d, " +
                        "minimumMinutes: %d, maximumMinutes: %d",
                meters, minimumMinutes, maximumMinutes));

        // The maximum minutes become the normal interval and the minimum minutes become the
        // fastest interval.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(maximumMinutes * 60 * 1000)
                .setFastestInterval(minimumMinutes * 60 * 1000)
                .setSmallestDisplacement(meters);

        // Updates are delivered as an intent to LocationUpdateHandler rather than to a callback in
        // this class.
        PendingIntent intent =
                PendingIntent.getService(
                        context,
                        0,
                        new Intent(context, LocationUpdateHandler.class),
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, intent);
    }

    private void requestGeofences() {

        // Gives up with a warning and makes no request when the payload, its partner client or a
        // non-empty euid is missing.
        MobileAppPayload payload = AppSession.getPayload();
        final String euid = AppSession.getEuid();
        if (payload == null || payload.getPartnerClient() == null || euid == null || euid.isEmpty()) {
            Logger.warn(TAG, "Payload or euid is null, cannot make api call - GeofencesDataRequest");
            return;
        }

        final RequestQueue requestQueue = Volley.newRequestQueue(context);
        // The queue is released in both listeners, so each newRequestQueue is matched by exactly
        // one release.
        requestQueue.add(
                new GeofencesDataRequest(Boolean.TRUE,
                        euid,
                        payload,
                new Response.Listener<List<GeofenceModel>>() {
                    @Override
                    public void onResponse(List<GeofenceModel> geofenceModels) {
                        Logger.info(TAG, String.format(Locale.getDefault(),
                                "GeofencesDataRequest onResponse, geofence count: %d",
                                geofenceModels != null ? geofenceModels.size() : 0));
                        // Stored before connectClient so that onConnected and buildGeofences see
                        // the new list; a null response is stored as well.
                        GeofenceManager.this.geofenceModels = geofenceModels;
                        // The cached copy lets getGeofences answer before the next fetch
                        // completes.
                        GeofenceManager.this.cacheGeofences(geofenceModels);
                        requestQueue.stop();
                        connectClient();
                    }
                },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Logger.error(TAG, "Error GeofencesDataRequest. Message: " + error.getMessage(),
                                        error.getCause());
                                requestQueue.stop();
                            }
                        })
        );
    }
    /**
     * Removes any geofences registered under this manager's pending intent. Then, in the removal
     * callback and whatever its status, it adds the current list if that list is not empty, so an
     * empty list just clears the earlier registration.
     */
    private void registerGeofences() {
        LocationServices.GeofencingApi.removeGeofences(apiClient, getGeofencePendingIntent()).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(final Status status) {
                // we got the status, so remove, then add
                if (!geofences.isEmpty()) {
                    try {
                        // addGeofences can throw SecurityException when location permission is
                        // missing; it is caught and printed so the callback does not crash.
                        LocationServices.GeofencingApi.addGeofences(apiClient,
                                buildGeofencingRequest(),
                                getGeofencePendingIntent()).setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                Logger.debug(TAG, "onResult: " + status);
                            }
                        });
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields the same system PendingIntent for
     * GeofenceTransitionsIntentService each time.
     */
    private PendingIntent getGeofencePendingIntent() {
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
        pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Falls back to the preferences cache when no fetch has completed in this process.
     */
    public static List<GeofenceModel> getGeofences() {
        if (getInstance().geofenceModels == null) {
            getInstance().geofenceModels = loadCachedGeofences();
        }
        return getInstance().geofenceModels;
    }

    /**
     * Every model that is not a beacon becomes a circle with its id as the request id; the circle
     * never expires and fires on both enter and exit.
     */
    private void buildGeofences() {
        if (geofenceModels == null) {
            return;
        }
        geofences.clear();
        for (GeofenceModel geofenceModel : geofenceModels) {
            if (geofenceModel.isBeacon()) {
                // skip the beacons
                continue;
            }
            geofences.add(new Geofence.Builder()
                    .setRequestId(String.valueOf(geofenceModel.getiD()))
                    .setCircularRegion(
                            geofenceModel.getGeofencesShapeData().getCenter().getLat(),
                            geofenceModel.getGeofencesShapeData().getCenter().getLng(),
                            geofenceModel.getGeofencesShapeData().getRadius().floatValue()
                    )
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());

        }
        // Registration runs even when every model was a beacon, so the old geofences are still
        // removed.
        registerGeofences();
    }

    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER makes a geofence the device is already inside fire an enter
        // transition as soon as it is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * Writes the list as JSON under a fixed preference key that loadCachedGeofences reads back.
     */
    private void cacheGeofences(List<GeofenceModel> geofenceModels) {
        PreferenceStore.putString(
                "GEOFENCE_DATA_CACHE_KEY",
                GeofenceModel.toJsonString(geofenceModels)
        );
    }

    private static List<GeofenceModel> loadCachedGeofences() {
        return GeofenceModel.getFromJsonString(
                PreferenceStore.getString("GEOFENCE_DATA_CACHE_KEY")
        );
    }

    /**
     * Builds the same broadcast PendingIntent to BeaconMessageReceiver on every call, so the
     * unsubscribe and the later subscribe in subscribeBeacons match each other.
     */
    private PendingIntent beaconPendingIntent() {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, BeaconMessageReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void subscribeBeacons() {
        Logger.debug(TAG, "Beacons : Subscribing for background updates.");
        // The options are built before unsubscribing, so the filter reflects the models as they
        // are now; BLE_ONLY limits discovery to Bluetooth Low Energy.
        final SubscribeOptions subscribeOptions = new SubscribeOptions.Builder()
                .setStrategy(Strategy.BLE_ONLY)
                .setFilter(buildBeaconFilter())
                .build();
        // drop any previous background subscription before subscribing again
        Nearby.Messages.unsubscribe(apiClient, beaconPendingIntent()).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(final Status status) {
                Logger.info(TAG, "Beacons : un-subscribe - " + status.getStatusMessage());

                // The new subscription is only made when status.isSuccess() is true for the unsubscribe
                // result.
                if (status.isSuccess()) {
                    Nearby.Messages.subscribe(
                            apiClient,
                            beaconPendingIntent(),
                            subscribeOptions)
                            .setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(final Status status) {
                                    Logger.info(TAG, "Beacons : subscribe - " + status.getStatusMessage());
                                }
                            });
                }
            }
        });
    }

    /**
     * includeAllMyTypes keeps messages of the app's own types. Each beacon model with a valid id
     * adds its Eddystone namespace with a null instance, so any instance in that namespace passes.
     */
    private MessageFilter buildBeaconFilter() {
        MessageFilter.Builder builder = new MessageFilter.Builder();
        builder.includeAllMyTypes();
        for (GeofenceModel geofenceModel : getGeofences()) {
            if (geofenceModel.isBeacon()) {
                // only the beacons
                if (!isValidBeaconId(geofenceModel.getEddystoneBeaconID())) {
                    continue;
                }
                try {
                    // An IllegalArgumentException for one id is printed and the loop goes on to
                    // the next model.
                    builder.includeEddystoneUids(geofenceModel.getEddystoneBeaconID(), null);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.build();
    }

    private boolean isValidBeaconId(String beaconId) {
        // The null check comes first so isHexString never receives null; an empty string fails the
        // regex, which needs one or more characters.
        return beaconId != null && isHexString(beaconId) && beaconId.length() == 20;
    }

    private boolean isHexString(String value) {
        return value.matches("[0-9A-Fa-f]+");
    }

    /**
     * Returns true only when neither fine nor coarse location is granted; either one alone counts
     * as having permission.
     */
    public static boolean lacksLocationPermission(Context context) {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Maps the three geofencing status codes handled here to short messages; any other code gives
     * "Unknown error.".
     */
    public static String getGeofenceErrorString(int errorCode) {
        switch (errorCode) {
            case 1000:
                return "GeoFence not available";
            case 1001:
                return "Too many GeoFences";
            case 1002:
                return "Too many pending intents";
            default:
                return "Unknown error.";
        }
    }

    /**
     * Static, so it runs without the singleton and builds its own queue from the caller's context;
     * it applies the same payload and euid checks as requestGeofences.
     */
    public static void informRegionEvent(Context context, String geofenceIdentifier, GeofenceTransition transition) {
        MobileAppPayload payload = AppSession.getPayload();
        final String euid = AppSession.getEuid();
        if (payload == null || payload.getPartnerClient() == null || euid == null || euid.isEmpty()) {
            Logger.warn(TAG, "Payload or euid is null, cannot make api call - InformRegionEventRequest ");
            return;
        }

        // The queue is stopped in whichever listener fires, so its threads end once this single
        // request finishes.
        final RequestQueue requestQueue = Volley.newRequestQueue(context);
        InformRegionEventRequest request = new InformRegionEventRequest(transition, geofenceIdentifier, euid, payload, new Response.Listener<Void>() {
            @Override
            public void onResponse(Void aVoid) {
                Logger.info(TAG, "InformRegionEventRequest onResponse");
                requestQueue.stop();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error(TAG, "Error InformRegionEventRequest. Message: " + error.getMessage(),
                        error.getCause());
                requestQueue.stop();
            }
        });
        requestQueue.add(request);
    }

    public enum GeofenceTransition {
        ENTERED,
        EXITED
    }
}
