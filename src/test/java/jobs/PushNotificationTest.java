/*
 * Covers push notifications from receipt to tap. The test application stores a ringtone preference
 * before the app's own start, so the notification channel is built with that sound. push()
 * delivers a GCM message to the listener service. The test checks that nothing is posted while
 * notifications are disabled, and that tapping an older notification opens its module once
 * start-up finishes and removes only that notification. It also checks that a cold start from the
 * same tap followed by a recreate keeps the module the user chose afterwards, and that terminating
 * the app removes the receiver.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.cyretra.essenzaapp.EssenzaApplication;
import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.notifications.PushNotificationGcmListenerService;
import com.google.android.gms.gcm.GcmListenerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.utils.FragmentUtility;
import edu.virginia.membership.R;
import session.AppSession;
import stub.api.ApiServer;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
@Config(application = PushNotificationTest.RingtonePickedBefore.class)
public class PushNotificationTest {
    /**
     * The ringtone URI stored before start. The channel's sound is later compared with it.
     */
    private static final String RINGTONE = "content://media/internal/audio/media/7";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used only to ask which receivers are registered for this action.
     */
    private final Intent received = new Intent(PushNotificationGcmListenerService.ACTION_NOTIFICATION_RECEIVED);
    private ApiServer server;

    /** The app as started after the user picked a ringtone in an earlier run. */
    public static class RingtonePickedBefore extends EssenzaApplication {
        @Override
        public void onCreate() {
            // commit writes synchronously, before super.onCreate, so the app sees the value during
            // its own start.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(getString(R.string.pref_notificationRingtone), RINGTONE).commit();
            super.onCreate();
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pushPostsANotificationWhoseTapOpensItsModuleOnceReady() throws Exception {
        server = AppRun.startServer();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(PushNotificationGcmListenerService.isPushAvailable(app));
        ActivityController<MainActivity> controller = AppRun.launch();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(Uri.parse(RINGTONE), manager.getNotificationChannel("CHANNEL_ID").getSound());
        // Once the activity has launched, a receiver for the notification-received action is
        // registered.
        assertFalse(shadowOf(app).getReceiversForIntent(received).isEmpty());

        prefs.edit().putBoolean(app.getString(R.string.pref_enableNotifications), false).commit();
        // With the preference off, a message for module 101 posts nothing.
        push("Muted", "101");
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        prefs.edit().putBoolean(app.getString(R.string.pref_enableNotifications), true).commit();
        push("Hello", "102");
        // Taken while "Hello" for 102 is the only notification, before "Later" is posted.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("CHANNEL_ID", notification.getChannelId());
        push("Later", "101");

        // The older one, tapped while the app is still starting: its own module opens once
        // everything is ready, and only its notification leaves the shade.
        notification.contentIntent.send();
        // Sending the content intent starts an activity. The shadow captures that intent, which is
        // then delivered to the running activity through pause, newIntent and resume.
        Intent tap = shadowOf(app).getNextStartedActivity();
        controller.pause().newIntent(tap).resume();
        assertTrue(AppRun.waitFor(() -> "Module_Fragment102".equals(FragmentUtility.getCurrentFragmentTag()), 40000));
        // Only "Later" is left in the shade after the tap.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("Later", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        // Opened by a tap while closed, then turned: the new screen stays where the user went.
        controller.pause().stop().destroy();
        // A new activity built from the same tap intent acts as a launch from the notification
        // while the app was closed.
        ActivityController<MainActivity> cold = Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertTrue(AppRun.waitFor(() -> "Module_Fragment102".equals(FragmentUtility.getCurrentFragmentTag()), 20000));
        // The user then chooses module 101. After recreate and 500 ms, 101 is still current rather
        // than the intent's 102.
        cold.get().onModuleSelected(AppSession.getPayload().getPartnerClient().getPartnerClientModuleById(101));
        cold.recreate();
        AppRun.settle(500);
        assertEquals("Module_Fragment101", FragmentUtility.getCurrentFragmentTag());

        app.onTerminate();
        // After onTerminate, no receiver is left for the action.
        assertTrue(shadowOf(app).getReceiversForIntent(received).isEmpty());
    }

    /**
     * Builds the message Bundle, wraps it with GcmListenerService.messageIntent, and runs one
     * service start with flags 0 and start id 1.
     */
    private void push(String message, String moduleId) {
        Bundle data = new Bundle();
        data.putString("message", message);
        data.putString("moduleId", moduleId);
        Intent intent = GcmListenerService.messageIntent(app, PushNotificationGcmListenerService.class, "gcm", data);
        Robolectric.buildService(PushNotificationGcmListenerService.class, intent).create().startCommand(0, 1);
    }
}
