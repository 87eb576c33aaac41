/*
 * Opens Settings from the drawer after storing a ringtone URI that no longer resolves, and checks
 * the preference list. It then picks a ringtone and then silence through the picker, checking the
 * stored value and the summary after each pick. Back must restore home with the drawer unlocked.
 * pick() clicks the preference, takes the intent started for a result, and returns the chosen URI
 * to the activity.
 */
package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.cyretra.essenzaapp.MainActivity;
import com.cyretra.essenzaapp.data.models.viewmodels.NavigationItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.utils.FragmentUtility;
import app.utils.PreferenceStore;
import edu.virginia.membership.R;
import stub.api.ApiServer;
import support.AppRun;
import support.Drawer;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
    private static void pick(MainActivity activity, Preference ringtone, Uri picked) {
        ringtone.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The result is RESULT_OK with EXTRA_RINGTONE_PICKED_URI set to the choice, which may be
        // null to mean silent.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
    }

    @Test
    public void settingsStoreThePickedRingtoneAndBackRestoresHome() throws Exception {
        ApiServer server = AppRun.startServer();
        try {
            MainActivity activity = AppRun.launch().get();
            assertTrue(Drawer.ready(activity));
            String key = activity.getString(R.string.pref_notificationRingtone);
            PreferenceStore.putString(key, "content://media/internal/audio/media/8"); // a sound since removed
            Drawer.choose(activity, NavigationItemType.SETTINGS);
            assertEquals("Settings", activity.getTitle());
            PreferenceFragmentCompat settings = (PreferenceFragmentCompat) FragmentUtility.getContentFragment();
            // Notifications, vibrate, ringtone, and location: the payload allows offline GPS.
            assertEquals(4, settings.getPreferenceScreen().getPreferenceCount());
            assertNotNull(settings.findPreference(activity.getString(R.string.pref_sendLocationToApi)));

            Preference ringtone = settings.findPreference(key);
            // The stored URI does not resolve to a sound, so the summary is null.
            assertNull(ringtone.getSummary());
            Uri sound = Uri.parse("content://media/internal/audio/media/7");
            // Registers media info for the URI, with duration 1000 and preparation delay 0, so
            // Ringtone can load it and give a title.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
            pick(activity, ringtone, sound);
            assertEquals(sound.toString(), PreferenceStore.getString(key));
            assertEquals(RingtoneManager.getRingtone(activity, sound).getTitle(activity), ringtone.getSummary());
            // Picking null stores an empty string, and the summary shows the silent label.
            pick(activity, ringtone, null);
            assertEquals("", PreferenceStore.getString(key));
            assertEquals(activity.getString(R.string.ringToneSilent), ringtone.getSummary());

            // Back from Settings returns to Home and unlocks the drawer.
            activity.onBackPressed();
            assertEquals("Home", activity.getTitle());
            assertTrue(FragmentUtility.isHomeFragment() && Drawer.isUnlocked(activity));
        } finally {
            server.stop();
        }
    }
}
