// Stand-in for Google Play services: the real library cannot be had here (Nearby and GCM are not
// served, and the device side of Play services is absent under Robolectric). Only what the app calls.
package com.google.android.gms.nearby;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.nearby.messages.Message;
import com.google.android.gms.nearby.messages.MessageListener;
import com.google.android.gms.nearby.messages.Messages;
import com.google.android.gms.nearby.messages.MessagesOptions;
import com.google.android.gms.nearby.messages.SubscribeOptions;

import java.nio.charset.StandardCharsets;

/**
 * Nearby Messages, keeping the one background (PendingIntent) subscription. deliverBeacon is the
 * stand-in's device side for runs and tests.
 */
public final class Nearby {
    public static final Api<MessagesOptions> MESSAGES_API = new Api<>("Nearby.MESSAGES_API");
    public static final Messages Messages = new DeviceMessages();

    private Nearby() {
    }

    /**
     * Plays a sighting (found) or its end (lost) of the Eddystone UID beacon namespace/instance
     * (hex; instance may be null): sends it to the subscribed PendingIntent when the subscription's
     * filter includes the beacon and its client is connected. Returns whether it was sent.
     */
    public static boolean deliverBeacon(Context context, boolean found, String namespace, String instance) {
        return ((DeviceMessages) Messages).deliver(context, found, namespace, instance);
    }

    private static final class DeviceMessages implements Messages {
        private static final String EXTRA_FOUND = "com.google.android.gms.nearby.standin.FOUND";
        private static final String EXTRA_NAMESPACE = "com.google.android.gms.nearby.standin.NAMESPACE";
        private static final String EXTRA_TYPE = "com.google.android.gms.nearby.standin.TYPE";
        private static final String EXTRA_CONTENT = "com.google.android.gms.nearby.standin.CONTENT";

        private GoogleApiClient client;
        private PendingIntent pendingIntent;
        private SubscribeOptions options;

        @Override
        public synchronized PendingResult<Status> subscribe(GoogleApiClient client, PendingIntent pendingIntent,
                SubscribeOptions options) {
            this.client = client;
            this.pendingIntent = pendingIntent;
            this.options = options;
            return new PendingResult<>(new Status(0, "SUCCESS"));
        }

        @Override
        public synchronized PendingResult<Status> unsubscribe(GoogleApiClient client, PendingIntent pendingIntent) {
            if (pendingIntent.equals(this.pendingIntent)) {
                this.pendingIntent = null;
                this.options = null;
            }
            return new PendingResult<>(new Status(0, "SUCCESS"));
        }

        @Override
        public void handleIntent(Intent intent, MessageListener listener) {
            if (intent == null || !intent.hasExtra(EXTRA_FOUND)) {
                return;
            }
            Message message = new Message(intent.getStringExtra(EXTRA_NAMESPACE),
                    intent.getStringExtra(EXTRA_TYPE), intent.getByteArrayExtra(EXTRA_CONTENT));
            if (intent.getBooleanExtra(EXTRA_FOUND, false)) {
                listener.onFound(message);
            } else {
                listener.onLost(message);
            }
        }

        synchronized boolean deliver(Context context, boolean found, String namespace, String instance) {
            if (pendingIntent == null || client == null || !client.isConnected() || options.getFilter() == null
                    || !options.getFilter().includesEddystoneUid(namespace, instance)) {
                return false;
            }
            Intent fillIn = new Intent()
                    .putExtra(EXTRA_FOUND, found)
                    .putExtra(EXTRA_NAMESPACE, namespace)
                    .putExtra(EXTRA_TYPE, Message.MESSAGE_TYPE_EDDYSTONE_UID)
                    .putExtra(EXTRA_CONTENT, (instance == null ? "" : instance).getBytes(StandardCharsets.UTF_8));
            try {
                pendingIntent.send(context, 0, fillIn);
                return true;
            } catch (PendingIntent.CanceledException e) {
                return false;
            }
        }
    }
}
