// Stand-in for Google Play services: the real library cannot be had here (Nearby and GCM are not
// served, and the device side of Play services is absent under Robolectric). Only what the app calls.
package com.google.android.gms.nearby.messages;

/** The stand-in plays a device that has every permission, so the options carry nothing. */
public final class MessagesOptions {
    public static final class Builder {
        /**
         * Ignored here, whereas Play services limits Nearby to these permissions.
         */
        public Builder setPermissions(int permissions) {
            return this;
        }

        public MessagesOptions build() {
            return new MessagesOptions();
        }
    }
}
