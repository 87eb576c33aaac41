// Stand-in for Google Play services: the real library cannot be had here (Nearby and GCM are not
// served, and the device side of Play services is absent under Robolectric). Only what the app calls.
package com.google.android.gms.nearby.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MessageFilter {
    /** Each entry is {namespace, instance or null}, lower case hex. */
    private final List<String[]> eddystoneUids;

    private MessageFilter(List<String[]> eddystoneUids) {
        this.eddystoneUids = eddystoneUids;
    }

    /** Stand-in only: whether a sighted Eddystone UID beacon passes this filter. */
    public boolean includesEddystoneUid(String namespace, String instance) {
        for (String[] uid : eddystoneUids) {
            if (uid[0].equalsIgnoreCase(namespace) && (uid[1] == null || uid[1].equalsIgnoreCase(instance))) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {
        private final List<String[]> eddystoneUids = new ArrayList<>();

        /** The app's own published message types: none reach this app here, so it records nothing. */
        public Builder includeAllMyTypes() {
            // Adds no entry, unlike Play services, which then matches every type the app
            // publishes.
            return this;
        }

        /** hexNamespace: 10 bytes as 20 hex chars; hexInstance: 6 bytes as 12 hex chars, or null for any. */
        public Builder includeEddystoneUids(String hexNamespace, String hexInstance) {
            if (!isHex(hexNamespace, 20) || (hexInstance != null && !isHex(hexInstance, 12))) {
                throw new IllegalArgumentException("Invalid Eddystone UID: " + hexNamespace + " " + hexInstance);
            }
            eddystoneUids.add(new String[]{hexNamespace.toLowerCase(Locale.US),
                    hexInstance == null ? null : hexInstance.toLowerCase(Locale.US)});
            return this;
        }

        public MessageFilter build() {
            return new MessageFilter(new ArrayList<>(eddystoneUids));
        }

        private static boolean isHex(String value, int length) {
            return value != null && value.length() == length && value.matches("[0-9A-Fa-f]+");
        }
    }
}
