package app.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.cyretra.essenzaapp.MainActivity;

import edu.virginia.membership.R;

import app.utils.Logger;

public class NotificationBuilder
{
	/**
	 * Builds a notification showing the given text, which opens the MainActivity when tapped.
	 * @param text The text to be shown in the Notification.
	 * @param partnerClientModuleId The id of the module to open. Pass -1 if this is not to be used.
	 * @param notificationId The unique ID used to identify this notification. Pass -1 if this
	 *       info should not be passed to the opening application.
	 * @param context The application or activity context.
	 * @param ignoreUserPreferenceAndForceNotification If true, the user preference check for enabling or disabling notifications, is ignored.
	 * @return the notification, or null if notifications are disabled by the user.
	 */
	public static Notification buildNotification(String text, int partnerClientModuleId, int notificationId, Context context, boolean ignoreUserPreferenceAndForceNotification)
	{
		// Check the user's notification preference
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// With the force flag set, the user's notification preference is not read at all.
		if (ignoreUserPreferenceAndForceNotification == true)
		{
			Logger.debug("Esseza.EssenzaNotificationBuilder", "ignoreUserPreferenceAndForceNotification is true, ignoring the user preference and building the notification regardless.");
		}
		else 
		{
			// A missing preference counts as enabled.
			boolean notificationsEnabled = sp.getBoolean(context.getString(R.string.pref_enableNotifications), true);
	
	        if (notificationsEnabled == false) 
	        {
	        	Logger.debug("Esseza.EssenzaNotificationBuilder", "Notifications are disabled, exiting buildNotification method returning null.");
	        	return null; 
	        }
		}

		// Every notification built here uses the same literal channel id.
		NotificationCompat.Builder notificationBuilder =
		new NotificationCompat.Builder(context, "CHANNEL_ID")
			.setSmallIcon(R.drawable.ic_stat_esseza_notification)
			.setContentTitle(context.getString(R.string.app_name))
			.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(text))
			.setDefaults(Notification.DEFAULT_LIGHTS)
			.setTicker(text)
			.setAutoCancel(true)
			.setContentText(text);

		// Set local settings for the notifications
		if (sp.getBoolean(context.getString(R.string.pref_notificationVibrate), true) == true)
		{
			// This replaces the defaults set above, adding vibration to the lights.
			notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
		}
		else
		{
			notificationBuilder.setVibrate(null);
		}

		// Create the intent's data itself
		notificationBuilder.setContentIntent(createOpenModuleIntent(partnerClientModuleId, notificationId, context));

		return notificationBuilder.build();
	}

	private static PendingIntent createOpenModuleIntent(int partnerClientModuleId, int notificationId, Context context)
	{
		Intent notificationIntent = new Intent(context, MainActivity.class);

		// Put the extras in the intent
		if (partnerClientModuleId != -1)
			notificationIntent.putExtra("NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY", partnerClientModuleId);
		if (notificationId != -1)
			notificationIntent.putExtra("NOTIFICATION_INTENT_NOTIFICATION_ID_KEY", notificationId);

		// Set the action to the Action to show the module
		notificationIntent.setAction("NOTIFICATION_INTENT_ACTION_OPEN_MODULE_KEY");

		// Create the PendingIntent that opens the MainActivity
		return PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Builds a notification that opens the given module, without a notification id.
	 * @param content The text to be shown in the Notification.
	 * @param partnerClientModuleId The id of the module to open. Pass -1 if this is not to be used.
	 * @param context The application or activity context.
	 * @param ignoreUserPreferenceAndForceNotification If true, the user preference check for enabling or disabling notifications, is ignored.
	 * @return the notification, or null if notifications are disabled by the user.
	 */
	public static Notification buildModuleNotification(String content, int partnerClientModuleId, Context context, boolean ignoreUserPreferenceAndForceNotification)
	{
		// -1 keeps the notification id extra out of the intent.
		return buildNotification(content, partnerClientModuleId, -1, context, ignoreUserPreferenceAndForceNotification);
	}
	
	
}
