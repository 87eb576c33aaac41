package com.cyretra.essenzaapp.data.models.core;

/**
 * A file of the partner client. The path is relative to FileStorage.getAppDirectory, for example
 * "images/hero.png".
 */
public class Asset {
    private int id;
    /**
     * Compared per asset id with the recorded version in PartnerClient.areAllAssetsDownloaded.
     */
    private int version;
    private String file;
    private String path;

    public int getID() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public String getPath() {
        return path;
    }
}
