// Stand-in for Google Play services: the real library cannot be had here (Nearby and GCM are not
// served, and the device side of Play services is absent under Robolectric). Only what the app calls.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * No push service runs here: a run plays GCM by starting the app's listener service with
 * messageIntent(...). Each start hands its message to onMessageReceived (on the calling thread).
 */
public abstract class GcmListenerService extends Service {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_FROM = "from";

    /** The intent GCM would deliver: the message's data as extras, plus its sender. */
    public static Intent messageIntent(Context context, Class<? extends GcmListenerService> service,
            String from, Bundle data) {
        Intent intent = new Intent(context, service).setAction(ACTION_RECEIVE);
        if (data != null) {
            intent.putExtras(data);
        }
        return intent.putExtra(EXTRA_FROM, from);
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
            String from = data.getString(EXTRA_FROM);
            data.remove(EXTRA_FROM);
            // Runs on the calling thread here; Play services calls onMessageReceived on a
            // background thread.
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
