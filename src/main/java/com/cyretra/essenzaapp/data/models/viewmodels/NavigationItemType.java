/*
 * Enumerates the kinds of navigation items; declaration order fixes each constant's ordinal.
 */
package com.cyretra.essenzaapp.data.models.viewmodels;

public enum NavigationItemType {
    NORMAL,
    DIVIDER,
    PADDING,
    HOME,
    SETTINGS,
    HELP,
    REFRESH,
    LOGOUT,
    ABOUT,
    SANDBOX_LOGOUT,
    DEBUG
}
