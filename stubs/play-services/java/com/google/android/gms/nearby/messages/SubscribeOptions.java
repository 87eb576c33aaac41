// Stand-in for Google Play services: the real library cannot be had here (Nearby and GCM are not
// served, and the device side of Play services is absent under Robolectric). Only what the app calls.
package com.google.android.gms.nearby.messages;

/** The filter decides which beacons reach the subscriber; any strategy is taken as given. */
public final class SubscribeOptions {
    private final MessageFilter filter;

    private SubscribeOptions(MessageFilter filter) {
        this.filter = filter;
    }

    public MessageFilter getFilter() {
        return filter;
    }

    public static final class Builder {
        private MessageFilter filter;

        public Builder setStrategy(Strategy strategy) {
            return this;
        }

        public Builder setFilter(MessageFilter filter) {
            this.filter = filter;
            return this;
        }

        public SubscribeOptions build() {
            // An unset filter stays null here, unlike Play services' all-my-types default.
            return new SubscribeOptions(filter);
        }
    }
}
