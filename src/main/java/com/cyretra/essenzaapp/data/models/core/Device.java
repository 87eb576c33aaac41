/*
 * Device record whose getRolesArray returns the stored list itself, which may be null; changes
 * made to it alter this object.
 */
package com.cyretra.essenzaapp.data.models.core;

import java.util.List;

public class Device {
    private String essenzaUniqueId;
    private List<String> roles;
    private int unreadNotificationCount;

    public String getEssenzaUniqueId() {
        return essenzaUniqueId;
    }

    public List<String> getRolesArray() {
        return roles;
    }

    public int getUnreadNotificationCount() {
        return unreadNotificationCount;
    }
}
