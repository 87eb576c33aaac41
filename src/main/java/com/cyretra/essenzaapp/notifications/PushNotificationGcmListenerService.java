package com.cyretra.essenzaapp.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.concurrent.atomic.AtomicInteger;

import app.notifications.NotificationBuilder;
import app.utils.Logger;

/**
 * Receives push messages: the data's "message" is the text and its "moduleId" (optional) the
 * module that tapping the notification opens. The notification is posted and the app is told
 * through the NOTIFICATION_RECEIVED broadcast, which carries the message data as extras.
 */
public class PushNotificationGcmListenerService extends GcmListenerService {

    private static final String TAG = "Essenza.PushNotificationGcmListenerService";
    public static final String ACTION_NOTIFICATION_RECEIVED = "edu.virginia.membership.NOTIFICATION_RECEIVED";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_MODULE_ID = "moduleId";

    /**
     * Ids start at 1 and grow with each message, so a new push never replaces an earlier
     * notification. They restart when the process does.
     */
    private static final AtomicInteger nextNotificationId = new AtomicInteger(1);

    public static boolean isPushAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString(KEY_MESSAGE);
        Logger.info(TAG, "Push message from " + from + ": " + message);
        // A message without text posts nothing and sends no broadcast.
        if (message == null) {
            return;
        }

        // GCM data values are strings; -1 means the notification opens no module.
        int moduleId = -1;
        // Read as an Object and parsed from toString, so string and number values both work.
        // Spaces around the value are trimmed.
        Object rawModuleId = data.get(KEY_MODULE_ID);
        if (rawModuleId != null) {
            try {
                moduleId = Integer.parseInt(rawModuleId.toString().trim());
            } catch (NumberFormatException e) {
                // An unparseable id leaves -1, and the notification is still posted.
                Logger.warn(TAG, "Push message has no valid module id: " + rawModuleId);
            }
        }

        int notificationId = nextNotificationId.getAndIncrement();
        Notification notification = NotificationBuilder.buildNotification(message, moduleId, notificationId, this, false);
        // When no notification is built, none is posted, but the broadcast still goes out.
        if (notification != null) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(notificationId, notification);
        }

        // setPackage limits delivery to receivers in this app's package.
        sendBroadcast(new Intent(ACTION_NOTIFICATION_RECEIVED).setPackage(getPackageName()).putExtras(data));
    }
}
