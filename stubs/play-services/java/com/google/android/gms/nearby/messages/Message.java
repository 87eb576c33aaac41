// Stand-in for Google Play services: the real library cannot be had here (Nearby and GCM are not
// served, and the device side of Play services is absent under Robolectric). Only what the app calls.
package com.google.android.gms.nearby.messages;

/**
 * In this stand-in a sighted Eddystone UID beacon is a Message of type MESSAGE_TYPE_EDDYSTONE_UID
 * whose namespace is the beacon's hex namespace and whose content is its hex instance (UTF-8,
 * empty when unknown).
 */
public final class Message {
    public static final String MESSAGE_TYPE_EDDYSTONE_UID = "__eddystone_uid";

    private final String namespace;
    private final String type;
    private final byte[] content;

    /**
     * Play services' public constructors take only content and an optional type, no namespace.
     */
    public Message(String namespace, String type, byte[] content) {
        this.namespace = namespace;
        this.type = type;
        this.content = content;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getType() {
        return type;
    }

    public byte[] getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "Message{namespace=" + namespace + ", type=" + type + "}";
    }
}
