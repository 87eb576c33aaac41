// Stand-in for Google Play services: the real library cannot be had here (Nearby and GCM are not
// served, and the device side of Play services is absent under Robolectric). Only what the app calls.
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface Messages {
    PendingResult<Status> subscribe(GoogleApiClient client, PendingIntent pendingIntent, SubscribeOptions options);

    PendingResult<Status> unsubscribe(GoogleApiClient client, PendingIntent pendingIntent);

    /** Hands the message found or lost that an intent sent to a subscribed PendingIntent carries. */
    void handleIntent(Intent intent, MessageListener listener);
}
