/*
 * Wraps the partner client part of the payload and answers lookups over its modules and assets by
 * linear scan. Each lookup returns the first match in list order, so with duplicate ids, aliases
 * or system types the earliest module wins. The modules and assets lists are created empty on
 * first access when absent, so callers never see null. Access checks go through User.isInRoles
 * with the module's role object.
 */
package com.cyretra.essenzaapp.data.models.core;

import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The partner client of the payload: its modules, assets and settings. System types are matched
 * without regard to case.
 */
public class PartnerClient {
    private static final String NOTIFICATION_HISTORY_SYSTEM_TYPE = "NotificationHistory";
    /**
     * Matched case-insensitively, so the differing capitalization of the two constants does not
     * matter.
     */
    private static final String LOGIN_SYSTEM_TYPE = "login";

    private int id;
    private String name;
    private Map<String, String> settings;
    private List<Asset> assets;
    private ArrayList<PartnerClientModule> modules;

    public int getId() {
        return id;
    }

    public ArrayList<PartnerClientModule> getModules() {
        if (modules == null) {
            modules = new ArrayList<>();
        }
        return modules;
    }

    public List<Asset> getAssets() {
        if (assets == null) {
            assets = new ArrayList<>();
        }
        return assets;
    }

    /**
     * Returns null when the setting is absent.
     */
    public String getSettingValue(String key) {
        return settings != null ? settings.get(key) : null;
    }

    /**
     * True when every asset is recorded at the version the payload lists for it.
     */
    public boolean areAllAssetsDownloaded(Map<Integer, Integer> versions) {
        // A null map fails on the first asset, but an empty asset list returns true for any map,
        // null included. For example, asset 7 at version 3 with versions {7=2} returns false.
        for (Asset asset : getAssets()) {
            Integer version = versions != null ? versions.get(asset.getID()) : null;
            // version is unboxed for the != against the int, so values are compared, not Integer
            // objects.
            if (version == null || version != asset.getVersion()) {
                return false;
            }
        }
        return true;
    }

    public PartnerClientModule getPartnerClientModuleById(int id) {
        for (PartnerClientModule module : getModules()) {
            if (module.getID() == id) {
                return module;
            }
        }
        return null;
    }

    public PartnerClientModule getPartnerClientModuleByAlias(String alias) {
        if (alias == null) {
            return null;
        }
        for (PartnerClientModule module : getModules()) {
            if (alias.equalsIgnoreCase(module.getAlias())) {
                return module;
            }
        }
        return null;
    }

    /**
     * The first module of the type that the user may at least view.
     */
    public PartnerClientModule getPartnerClientModuleBySystemType(String systemType, User user) {
        // A view role counts as access here, so a user holding only a view role qualifies; user
        // must be non-null.
        for (PartnerClientModule module : getModules()) {
            if (module.getSystemType() != null && module.getSystemType().equalsIgnoreCase(systemType)
                    && user.isInRoles(module.getRoleObject().getGrant(), module.getRoleObject().getDeny(), module.getRoleObject().getView())) {
                return module;
            }
        }
        return null;
    }

    public boolean hasLoginPartnerClientModule() {
        // Ignores roles, unlike the HomePage lookup, so this is true even when no user may open
        // the login module.
        return findBySystemType(LOGIN_SYSTEM_TYPE) != null;
    }

    public boolean hasNotificationHistoryPartnerClientModule() {
        return getNotificationHistoryPartnerClientModule() != null;
    }

    public PartnerClientModule getNotificationHistoryPartnerClientModule() {
        return findBySystemType(NOTIFICATION_HISTORY_SYSTEM_TYPE);
    }

    public boolean hasHomePagePartnerClientModule(User user) {
        return getHomePagePartnerClientModule(user) != null;
    }

    /**
     * The HomePage module, if the user has access to it (grant and no deny).
     */
    public PartnerClientModule getHomePagePartnerClientModule(User user) {
        for (PartnerClientModule module : getModules()) {
            if (module.isHomePageSystemType()
                    && user.isInRoles(module.getRoleObject().getGrant(), module.getRoleObject().getDeny(), null)) {
                return module;
            }
        }
        return null;
    }

    private PartnerClientModule findBySystemType(String systemType) {
        for (PartnerClientModule module : getModules()) {
            // Calling equalsIgnoreCase on the constant tolerates modules whose system type is
            // null.
            if (systemType.equalsIgnoreCase(module.getSystemType())) {
                return module;
            }
        }
        return null;
    }
}
