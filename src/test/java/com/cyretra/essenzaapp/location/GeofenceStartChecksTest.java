package com.cyretra.essenzaapp.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.nearby.Nearby;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.utils.PreferenceStore;
import edu.virginia.membership.R;
import session.AppSession;
import stub.api.ApiServer;
import support.AppRun;

/** GeofenceManager.start's three checks, the payload's location values, and the beacon filter. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceStartChecksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eachCheckFetchesNothingUntilAllPassThenPayloadValuesAndValidBeaconsApply() throws Exception {
        Path data = AppRun.copyData();
        Path payload = data.resolve("payload.json");
        String json = Files.readString(payload)
                .replace("\"minimumDeviceLocationMetersToReport\": 0", "\"minimumDeviceLocationMetersToReport\": 250")
                .replace("\"minimumDeviceLocationMinutesToReport\": 0", "\"minimumDeviceLocationMinutesToReport\": 2")
                .replace("\"maximumDeviceLocationMinutesToReport\": 0", "\"maximumDeviceLocationMinutesToReport\": 30");
        Files.writeString(payload, json.replace("\"allowOfflineGPS\": true", "\"allowOfflineGPS\": false"));
        Files.writeString(data.resolve("geofences.json"), "[{\"iD\": 7, \"beacon\": true, \"eddystoneBeaconID\": \"edd1ebeac04e5defa0\"},"
                + "{\"iD\": 8, \"beacon\": true, \"eddystoneBeaconID\": \"0123456789abcdef0123\"}]");
        server = AppRun.startServer(data);
        AppRun.launch();
        assertTrue(AppRun.waitFor(AppSession::isPayloadReady, 20000));
        String sendLocation = app.getString(R.string.pref_sendLocationToApi);

        // 1: the payload does not allow offline GPS (opted in, permission granted).
        PreferenceStore.putBoolean(sendLocation, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFetchesNothing();
        Files.writeString(payload, json);
        AppSession.refreshPayload();
        assertTrue(AppRun.waitFor(() -> AppSession.getPayload().getAppSettings().isAllowOfflineGPS(), 10000));
        // 2: the user did not opt in.
        PreferenceStore.putBoolean(sendLocation, false);
        assertFetchesNothing();
        // 3: no location permission.
        PreferenceStore.putBoolean(sendLocation, true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFetchesNothing();

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GeofenceManager.start();
        assertTrue(AppRun.waitFor(() -> LocationServices.getLocationRequest() != null, 10000));
        LocationRequest request = LocationServices.getLocationRequest();
        assertEquals(250f, request.getSmallestDisplacement(), 0f);
        assertEquals(2 * 60000L, request.getFastestInterval());
        assertEquals(30 * 60000L, request.getInterval());
        assertTrue(Nearby.deliverBeacon(app, true, "0123456789abcdef0123", null));
        assertFalse(Nearby.deliverBeacon(app, true, "edd1ebeac04e5defa0", null));
    }

    private void assertFetchesNothing() throws Exception {
        GeofenceManager.start();
        AppRun.settle(1500);
        assertNull(PreferenceStore.getString("GEOFENCE_DATA_CACHE_KEY"));
        assertNull(LocationServices.getLocationRequest());
    }
}
