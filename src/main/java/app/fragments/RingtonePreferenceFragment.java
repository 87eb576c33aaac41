/*
 * Lets the user choose a notification sound on the settings screen. A click on the ringtone
 * preference opens the system picker, with the saved value already selected. The picked result is
 * saved through PreferenceStore under the same key, and the summary is then refreshed to the
 * sound's title or to the silent label. The saved value is a URI string, where an empty string
 * means silent. Location preferences are added only when the session payload is ready and allows
 * offline GPS.
 */
package app.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.utils.PreferenceStore;

import session.AppSession;

import edu.virginia.membership.R;

public class RingtonePreferenceFragment extends PreferenceFragmentCompat
{
	/**
	 * Returns "" when nothing is saved, and both the summary and the picker treat that as silent.
	 */
	private String getSavedRingtone()
	{
		Preference ringtonePreference = findPreference(this.getRingtonePreferenceKey());

		//  We stored the ringtone with the key and we can load it like this
		SharedPreferences sharedPreferences = ringtonePreference.getSharedPreferences();
		return sharedPreferences.getString(ringtonePreference.getKey(), "");
	}

	/**
	 * The summary is rebuilt by reading the value back, not from the argument.
	 */
	private void saveRingtone(String ringtone)
	{
		PreferenceStore.putString(this.getRingtonePreferenceKey(), ringtone);
		refreshRingtoneSummary();
	}

	private void refreshRingtoneSummary()
	{
		Preference ringtonePreference = findPreference(this.getRingtonePreferenceKey());

		// The key may be absent from the inflated screen, and then there is nothing to label.
		if (ringtonePreference == null) {
			return;
		}

		this.setRingtoneSummary(ringtonePreference, this.getSavedRingtone());
	}

	private void setRingtoneSummary(Preference ringtonePreference, String ringtone)
	{
		if (ringtone.isEmpty())
		{
			ringtonePreference.setSummary(this.getString(R.string.ringToneSilent));
		}
		else
		{
			// A non-empty value is parsed as a ringtone URI, and its title becomes the summary. A URI
			// that no longer resolves, such as a removed sound file, leaves no summary.
			Ringtone sound = RingtoneManager.getRingtone(getActivity(), Uri.parse(ringtone));
			ringtonePreference.setSummary(sound != null ? sound.getTitle(getActivity()) : null);
		}
	}

	private void addLocationPreferences()
	{
		if (AppSession.isPayloadReady() && AppSession.getPayload().getAppSettings().isAllowOfflineGPS())
		{
			this.addPreferencesFromResource(R.xml.preferences_location);
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		// Add the preferences defined in the XML file
		this.addPreferencesFromResource(R.xml.preferences);
		// Runs after the main XML, so the location entries are appended after it. The summary
		// refresh then runs last, once the ringtone preference can be found.
		this.addLocationPreferences();
		this.refreshRingtoneSummary();
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference)
	{
		String ringtonePreferenceKey = this.getRingtonePreferenceKey();

		if (preference.getKey().equals(ringtonePreferenceKey))
		{
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);

			// An empty value preselects Silent in the picker. Any other value is parsed as the
			// current ringtone's URI.
			String existingValue = this.getSavedRingtone();
			if (existingValue != null)
			{
				if (existingValue.isEmpty())
				{
					// Select "Silent"
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
				}
				else
				{
					// Select the saved ringtone
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingValue));
				}
			}
			else
			{
				// Select "Default"
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
			}

			// onActivityResult checks this same request code to recognize the picker's answer.
			this.startActivityForResult(intent, 8949);
			return true;
		}
		else
		{
			return super.onPreferenceTreeClick(preference);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// When there is no data, nothing is saved and the result goes to the superclass.
		if (requestCode == 8949 && data != null)
		{
			Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

			// A null picked URI is the picker's Silent choice, so it is stored as "". Choosing
			// Default gives the default notification URI, which is stored as its string.
			if (pickedUri != null)
			{
				this.saveRingtone(pickedUri.toString());
			}
			else
			{
				this.saveRingtone("");
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private String getRingtonePreferenceKey()
	{
		// The key comes from a string resource, so it must match the key given to the ringtone
		// preference in the preferences XML.
		return this.getString(R.string.pref_notificationRingtone);
	}
}
