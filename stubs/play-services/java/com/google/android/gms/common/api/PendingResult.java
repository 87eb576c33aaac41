// Stand-in for Google Play services: the real library cannot be had here (Nearby and GCM are not
// served, and the device side of Play services is absent under Robolectric). Only what the app calls.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result that is already known; its callback runs on the main looper, as on a device. */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
