package utils;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationUtility {
    /**
     * Removes the notification with this id from the shade. Ids of 0 or less (none given) are
     * ignored.
     */
    public static void dismissNotification(int notificationId, Context context) {
        if (notificationId <= 0 || context == null) {
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }
}
