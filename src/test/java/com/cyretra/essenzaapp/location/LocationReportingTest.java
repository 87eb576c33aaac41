/*
 * Drives one opted-in device through location reporting, end to end, against a local API server.
 * Preferences mark both first-run prompts as answered and location sending as on, and
 * fine-location permission is granted before launch, so the app registers a location request
 * without asking anything. A delivered fix goes through the update service the app starts and must
 * reach the server under the device's euid. One geofence exit and two beacon sightings must then
 * arrive as region events in order. Terminating the app must drop the request, so later fixes are
 * refused.
 */
package com.cyretra.essenzaapp.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;

import androidx.preference.PreferenceManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.nearby.Nearby;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import edu.virginia.membership.R;
import session.AppSession;
import stub.api.ApiServer;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class LocationReportingTest {
    /**
     * Beacon id used by both beacon deliveries below; the server records the sightings as region
     * "2" entering and then exiting.
     */
    private static final String BEACON = "edd1ebeac04e5defa017";
    /**
     * Robolectric's application, shared by the preference writes, the permission grant and the
     * shadow queue of started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @After
    public void tearDown() {
        // Runs after the test, so the server it started is stopped even when an assertion fails.
        server.stop();
    }

    @Test
    public void optedInDeviceReportsFixesGeofencesAndBeaconsUntilTerminate() throws Exception {
        server = AppRun.startServer();
        // commit() writes synchronously, so all three values are stored before AppRun.launch runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_hasAlreadyPromptedFor_pushNotifications), true)
                .putBoolean(app.getString(R.string.pref_hasAlreadyPromptedFor_sendLocationToApi), true)
                .putBoolean(app.getString(R.string.pref_sendLocationToApi), true).commit();
        // Granted before launch so location updates can start without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppRun.launch();

        // The stand-in payload gives 0 for all three, so the defaults apply.
        assertTrue(AppRun.waitFor(() -> LocationServices.getLocationRequest() != null, 20000));
        // Read only after the wait above succeeded, so it is not null here.
        LocationRequest request = LocationServices.getLocationRequest();
        // Expected values: smallest displacement 500 m, fastest interval 5 × 60000 = 300000 ms,
        // interval 15 × 60000 = 900000 ms.
        assertEquals(500f, request.getSmallestDisplacement(), 0f);
        assertEquals(5 * 60000L, request.getFastestInterval());
        assertEquals(15 * 60000L, request.getInterval());
        // The server keys both stored locations and region events by this euid.
        String euid = AppSession.getEuid();

        Location fix = new Location("fused");
        fix.setLatitude(38.0312);
        fix.setLongitude(-78.4987);
        // Returns true only while a request is registered; the same call returns false after
        // termination at the end.
        assertTrue(LocationServices.deliverLocation(app, fix));
        // The delivery started a service; its intent is taken from the shadow queue and handed to
        // a handler built by Robolectric.
        Intent update = shadowOf(app).getNextStartedService();
        LocationUpdateHandler handler = Robolectric.buildIntentService(LocationUpdateHandler.class, update).create().get();
        new Thread(() -> handler.onHandleIntent(update)).start(); // the IntentService's worker thread
        // The test thread polls the server for up to 15 s instead of joining the worker, then
        // checks the first stored latitude to within 1e-9.
        assertTrue(AppRun.waitFor(() -> !server.getLocations(euid).isEmpty(), 15000));
        assertEquals(38.0312, (Double) server.getLocations(euid).get(0).get("latitude"), 1e-9);

        // Geofence 1 is registered for enter and exit; beacon 2 is not a geofence.
        assertFalse(LocationServices.deliverTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, "2"));
        // Only this delivery starts a service, so the next started service is the exit transition,
        // handled directly on the test thread.
        assertTrue(LocationServices.deliverTransition(app, Geofence.GEOFENCE_TRANSITION_EXIT, "1"));
        Intent transition = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, transition).create().get()
                .onHandleIntent(transition);
        // The exit is the first region event; the two beacon sightings make the second and third.
        assertEvent(euid, 1, "1", "EXIT");
        assertTrue(Nearby.deliverBeacon(app, true, BEACON, null));
        assertEvent(euid, 2, "2", "ENTER");
        assertTrue(Nearby.deliverBeacon(app, false, BEACON, null));
        assertEvent(euid, 3, "2", "EXIT");

        // After onTerminate the request is gone, and a fix has nowhere to go, so deliverLocation
        // returns false.
        app.onTerminate();
        assertNull(LocationServices.getLocationRequest());
        assertFalse(LocationServices.deliverLocation(app, fix));
    }

    /**
     * Waits up to 10 s until exactly count events exist, then checks the last one, at index count
     * − 1; an extra event makes the wait time out rather than pass.
     */
    private void assertEvent(String euid, int count, String geofenceId, String transition) throws Exception {
        assertTrue(AppRun.waitFor(() -> server.getRegionEvents(euid).size() == count, 10000));
        assertEquals(geofenceId, server.getRegionEvents(euid).get(count - 1).get("geofenceId"));
        assertEquals(transition, server.getRegionEvents(euid).get(count - 1).get("transition"));
    }
}
