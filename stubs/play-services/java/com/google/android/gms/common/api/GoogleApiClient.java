// Stand-in for Google Play services: the real library cannot be had here (Nearby and GCM are not
// served, and the device side of Play services is absent under Robolectric). Only what the app calls.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Connects at once: connect() calls back onConnected on the main looper. What is registered
 * through a client is only delivered while that client is connected, so disconnect() stops it.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    private final ConnectionCallbacks callbacks;
    private volatile boolean connecting;
    private volatile boolean connected;

    GoogleApiClient(ConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return; // disconnected before the connection came up
                }
                connecting = false;
                connected = true;
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public static final class Builder {
        private final ConnectionCallbacks callbacks;

        /**
         * The failure listener is dropped: unlike Play services, connecting here never fails.
         */
        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
            this.callbacks = callbacks;
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks);
        }
    }
}
