package com.cyretra.essenzaapp.data.models.modules;

import java.util.List;

/**
 * A module of the partner client as listed in the payload. id is the partner client module id
 * (PCMID); moduleId names the downloadable package, whose files live under
 * ModulePaths.getModuleDirectory(moduleId).
 */
public class PartnerClientModule {
    /**
     * Both types are matched without regard to case, like the system types in PartnerClient.
     */
    private static final String HOME_PAGE_SYSTEM_TYPE = "HomePage";
    private static final String NOTIFICATION_HISTORY_SYSTEM_TYPE = "NotificationHistory";

    /**
     * id is what the PartnerClient lookups match, while moduleId selects the package directory.
     * They are separate fields and must not be swapped.
     */
    private int id;
    private int moduleId;
    private String name;
    private String icon;
    private String alias;
    private String systemType;
    private String packageName;
    private int version;
    private Manifest manifest;
    private RoleObject roles;
    private boolean hideFromHomeNav;
    private boolean hideFromLeftNav;
    private boolean allowPinchZoom;
    private String homeTileBackgroundColor;
    private String homeTileReverseBackgroundColor;
    private String homeTileForegroundColor;
    private String homeTileReverseForegroundColor;

    public int getID() {
        return id;
    }

    public int getModuleID() {
        return moduleId;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getAlias() {
        return alias;
    }

    public String getSystemType() {
        return systemType;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getVersion() {
        return version;
    }

    public Manifest getManifestObject() {
        return manifest;
    }

    /**
     * Never null: a module without roles gets an empty role object, which grants nothing.
     */
    public RoleObject getRoleObject() {
        // The empty object is stored, so later calls return the same instance. Its null lists make
        // User.isInRoles return false.
        if (roles == null) {
            roles = new RoleObject();
        }
        return roles;
    }

    public boolean isHideFromHomeNav() {
        return hideFromHomeNav;
    }

    public boolean isHideFromLeftNav() {
        return hideFromLeftNav;
    }

    public boolean isAllowPinchZoom() {
        return allowPinchZoom;
    }

    public String getHomeTileBackgroundColor() {
        return homeTileBackgroundColor;
    }

    public String getHomeTileReverseBackgroundColor() {
        return homeTileReverseBackgroundColor;
    }

    public String getHomeTileForegroundColor() {
        return homeTileForegroundColor;
    }

    public String getHomeTileReverseForegroundColor() {
        return homeTileReverseForegroundColor;
    }

    public boolean isHomePageSystemType() {
        return HOME_PAGE_SYSTEM_TYPE.equalsIgnoreCase(systemType);
    }

    /**
     * System modules that are reached through their own entry points and so are not listed in the
     * drawer or the home grid. The login module is listed, so users can sign in.
     */
    public boolean isIgnoredSystemType() {
        // A null systemType is not ignored, because equalsIgnoreCase on a constant returns false
        // for null.
        return isHomePageSystemType() || NOTIFICATION_HISTORY_SYSTEM_TYPE.equalsIgnoreCase(systemType);
    }

    /**
     * getManifestObject is null when the payload has no manifest, so check it before calling
     * getMain.
     */
    public static class Manifest {
        private String main;

        public String getMain() {
            return main;
        }
    }

    /**
     * The lists stay null when absent from the payload. User.isInRoles treats a null list as
     * matching nothing.
     */
    public static class RoleObject {
        private List<String> grant;
        private List<String> deny;
        private List<String> view;

        public List<String> getGrant() {
            return grant;
        }

        public List<String> getDeny() {
            return deny;
        }

        public List<String> getView() {
            return view;
        }
    }
}
