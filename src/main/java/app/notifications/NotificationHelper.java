package app.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import de.greenrobot.event.EventBus;

import app.utils.Logger;
import stateevents.MenuRefreshEvent;

/**
 * Listens, while registered, for the app's own "notification received" broadcast and asks the
 * action bar to refresh (the unread badge) by posting a MenuRefreshEvent.
 */
public class NotificationHelper {
    private static final String TAG = "NotificationHelper";

    /** Sent by the push listener service, with the app's package set, for each push message. */
    private static final String ACTION_NOTIFICATION_RECEIVED = "edu.virginia.membership.NOTIFICATION_RECEIVED";

    /**
     * Non-null exactly while the receiver is registered. It holds the application context, so no
     * activity is kept alive.
     */
    private static Context registeredContext;

    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "Notification received, refreshing the menu.");
            EventBus.getDefault().post(new MenuRefreshEvent());
        }
    };

    public static synchronized void register(Context context) {
        // A second register call does nothing, so the receiver is never registered twice.
        if (registeredContext != null || context == null) {
            return;
        }

        // The application context outlives activities. The passed context is used when there is
        // none.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        IntentFilter filter = new IntentFilter(ACTION_NOTIFICATION_RECEIVED);
        // From Android 13 the flag is accepted. RECEIVER_NOT_EXPORTED makes the receiver get only
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
        registeredContext = appContext;
    }

    public static synchronized void unregister() {
        if (registeredContext == null) {
            return;
        }

        try {
            registeredContext.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Logger.warn(TAG, "Receiver was not registered: " + e.getMessage());
        }
        registeredContext = null;
    }
}
