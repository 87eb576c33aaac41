/*
 * Read-only app-wide settings; with no setters or constructor, every field keeps its default
 * (false, null or 0) unless filled by reflection, such as a JSON parser.
 */
package com.cyretra.essenzaapp.data.models.core;

public class AppSettings {
    private boolean allowOfflineGPS;
    private boolean disableDownloads;
    private String defaultShareText;
    private String defaultCommerceButtonText;
    /**
     * The three reporting thresholds are plain ints, so an absent value reads as 0 rather than
     * null, and callers cannot tell an unset value from zero.
     */
    private int minimumDeviceLocationMetersToReport;
    private int minimumDeviceLocationMinutesToReport;
    private int maximumDeviceLocationMinutesToReport;

    public boolean isAllowOfflineGPS() {
        return allowOfflineGPS;
    }

    public boolean isDisableDownloads() {
        return disableDownloads;
    }

    public String getDefaultShareText() {
        return defaultShareText;
    }

    public String getDefaultCommerceButtonText() {
        return defaultCommerceButtonText;
    }

    public int getMinimumDeviceLocationMetersToReport() {
        return minimumDeviceLocationMetersToReport;
    }

    public int getMinimumDeviceLocationMinutesToReport() {
        return minimumDeviceLocationMinutesToReport;
    }

    public int getMaximumDeviceLocationMinutesToReport() {
        return maximumDeviceLocationMinutesToReport;
    }
}
