package com.cyretra.essenzaapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;
import events.DeviceRefreshedEvent;
import session.AppSession;
import stub.api.ApiServer;
import support.AppRun;

/** The saved user and visited modules outlive a device refresh that comes before they load. */
@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {
    @Test
    public void aDeviceRefreshBeforeTheSavedStateLoadsLeavesItStored() throws Exception {
        ApiServer server = AppRun.startServer();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            prefs.edit().putString("User_Key", "{\"id\":\"saved\"}").putString("Visited_PCMIDS_Key", "[101]").commit();
            AppSession.initialize();
            AppSession.startSession();
            assertTrue(AppRun.waitFor(AppSession::isPayloadReady, 10000));

            EventBus.getDefault().post(new DeviceRefreshedEvent());
            assertTrue(prefs.getString("User_Key", ""), prefs.getString("User_Key", "").contains("saved"));
            assertEquals("[101]", prefs.getString("Visited_PCMIDS_Key", null));
        } finally {
            server.stop();
        }
    }
}
