package com.cyretra.essenzaapp.data.models.core;

/**
 * Everything the API sends for one device: the partner client with its modules and assets, the
 * app settings and the device record.
 */
public class MobileAppPayload {
    /**
     * The getters return null for sections absent from the JSON. A missing sandbox flag reads as
     * false.
     */
    private PartnerClient partnerClient;
    private AppSettings appSettings;
    private Device device;
    private boolean sandbox;

    public PartnerClient getPartnerClient() {
        return partnerClient;
    }

    public AppSettings getAppSettings() {
        return appSettings;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Replaces the device after a device refresh or a role change.
     */
    public void setDevice(Device device) {
        this.device = device;
    }

    public boolean isSandbox() {
        return sandbox;
    }
}
