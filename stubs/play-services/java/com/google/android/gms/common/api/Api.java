// Stand-in for Google Play services: the real library cannot be had here (Nearby and GCM are not
// served, and the device side of Play services is absent under Robolectric). Only what the app calls.
package com.google.android.gms.common.api;

/** Names an API a GoogleApiClient is built with; O is the type of its options. */
public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
