package jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
    private static void pick(MainActivity a, Preference ringtone, Uri picked) {
        ringtone.performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, -1, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
    }

    @Test
    public void settingsStoreThePickedRingtoneAndBackRestoresHome() throws Exception {
        ApiServer server = AppRun.startServer();
        try {
            MainActivity a = AppRun.launch().get();
            assertTrue(Drawer.ready(a));
            String key = a.getString(R.string.pref_notificationRingtone);
            PreferenceStore.putString(key, "content://media/internal/audio/media/8"); // a sound since removed
            Drawer.choose(a, NavigationItemType.SETTINGS);
            assertEquals("Settings", a.getTitle());
            PreferenceFragmentCompat settings = (PreferenceFragmentCompat) FragmentUtility.getContentFragment();
            // Notifications, vibrate, ringtone, and location: the payload allows offline GPS.
            assertEquals(4, settings.getPreferenceScreen().getPreferenceCount());
            assertNotNull(settings.findPreference(a.getString(R.string.pref_sendLocationToApi)));

            Preference ringtone = settings.findPreference(key);
            assertNull(ringtone.getSummary());
            Uri sound = Uri.parse("content://media/internal/audio/media/7");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
            pick(a, ringtone, sound);
            assertEquals(sound.toString(), PreferenceStore.getString(key));
            assertEquals(RingtoneManager.getRingtone(a, sound).getTitle(a), ringtone.getSummary());
            pick(a, ringtone, null);
            assertEquals("", PreferenceStore.getString(key));
            assertEquals(a.getString(R.string.ringToneSilent), ringtone.getSummary());

            a.onBackPressed();
            assertEquals("Home", a.getTitle());
            assertTrue(FragmentUtility.isHomeFragment() && Drawer.isUnlocked(a));
        } finally {
            server.stop();
        }
    }
}
