/*
 * Models one entry shown in the drawer or home grid: an icon name, a display name, a
 * NavigationItemType and, for NORMAL entries, the PartnerClientModule it opens. Static factories
 * build the fixed entries, and getModuleNavigationFromModuleList turns the payload's modules into
 * NORMAL entries after role and visibility filtering. getDrawerNavigationFromModuleList combines
 * both into the full drawer list. It adds debug, logout and sandbox entries depending on a stored
 * preference, the user's roles and AppSession state. The debug flag lives in PreferenceStore under
 * ENABLE_DEBUG_VIEW_KEY.
 */
package com.cyretra.essenzaapp.data.models.viewmodels;

import android.content.Context;

import com.cyretra.essenzaapp.data.models.core.User;
import com.cyretra.essenzaapp.data.models.modules.PartnerClientModule;

import config.DebugFlags;

import session.AppSession;

import edu.virginia.membership.R;

import java.util.ArrayList;

import app.utils.PreferenceStore;

public class NavigationItem {

    /**
     * Preference key shared by isEnableDebugView and setEnableDebugView.
     */
    public static final String ENABLE_DEBUG_VIEW_KEY = "enableDebugView";

    private String icon;
    private NavigationItemType itemType;
    private String name;
    /**
     * The factories here set this only for NORMAL entries; fixed entries such as Home leave it
     * null, so the drawer adapter checks for null before reading it.
     */
    private PartnerClientModule partnerClientModule;

    public String getIcon() {
        // Every "fa-users" inside the stored name is swapped for "fa-group" before the icon font
        // sees it, so "fa-users" becomes "fa-group"; a null icon, as on divider and padding
        // entries, stays null.
        return icon != null ? icon.replace("fa-users", "fa-group") : icon;
    }

    public NavigationItemType getItemType() {
        return itemType;
    }

    public String getName() {
        return name;
    }

    public PartnerClientModule getPartnerClientModule() {
        return partnerClientModule;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setItemType(NavigationItemType itemType) {
        this.itemType = itemType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPartnerClientModule(PartnerClientModule partnerClientModule) {
        this.partnerClientModule = partnerClientModule;
    }

    private static NavigationItem getAboutNavigationItem(Context context) {
        NavigationItem item = new NavigationItem();
        item.setIcon("fa-info-circle");
        item.setName(context.getResources().getString(R.string.action_about));
        item.setItemType(NavigationItemType.ABOUT);
        return item;
    }

    private static NavigationItem getDebugNavigationItem(Context context) {
        NavigationItem item = new NavigationItem();
        item.setIcon("fa-bug");
        // This label is a fixed string rather than a string resource, so it is not translated.
        item.setName("Debug");
        item.setItemType(NavigationItemType.DEBUG);
        return item;
    }

    /**
     * Divider and padding entries carry only a type; the adapters draw them from their own layouts
     * and treat them as disabled.
     */
    private static NavigationItem getDividerNavigationItem() {
        NavigationItem item = new NavigationItem();
        item.setItemType(NavigationItemType.DIVIDER);
        return item;
    }

    /**
     * Drawer order is Home, then modules, divider, Refresh, Settings, Help, About, an optional
     * Debug entry, Logout when shouldShowLogout allows it, an optional divider plus sandbox logout,
     * and Padding last. For example, with 3 modules, debug off, no logout and no sandbox, there are
     * 10 items and the modules sit at indexes 1–3.
     */
    public static ArrayList<NavigationItem> getDrawerNavigationFromModuleList(ArrayList<PartnerClientModule> modules, final User user, Context context) {
        // Modules hidden from the left nav are dropped here, while modules hidden only from home
        // are kept.
        ArrayList<NavigationItem> navigationItems = getModuleNavigationFromModuleList(modules, user, false, true);

        // Inserting Home at index 0 shifts every module by one, which the drawer adapter's
        // position lookups rely on.
        navigationItems.add(0, getHomeNavigationItem(context));
        navigationItems.add(getDividerNavigationItem());
        navigationItems.add(getRefreshNavigationItem(context));
        navigationItems.add(getSettingsNavigationItem(context));
        navigationItems.add(getHelpNavigationItem(context));
        navigationItems.add(getAboutNavigationItem(context));

        // The Debug entry appears whenever isEnableDebugView is true, so a call to
        // setEnableDebugView takes effect the next time the list is built.
        if (NavigationItem.isEnableDebugView()) {
            navigationItems.add(getDebugNavigationItem(context));
        }

        if (shouldShowLogout(user)) {
            navigationItems.add(getLogoutNavigationItem(context));
        }

        // In a sandbox session, a second divider separates the sandbox logout entry from the
        // entries above it.
        if (AppSession.isSandbox()) {
            navigationItems.add(getDividerNavigationItem());
            navigationItems.add(getSandboxLogoutNavigationItem(context));
        }

        // Padding is added in every case, so it is always the final entry.
        navigationItems.add(getPaddingNavigationItem());

        return navigationItems;
    }

    private static NavigationItem getHelpNavigationItem(Context context) {
        NavigationItem item = new NavigationItem();
        item.setIcon("fa-question-circle");
        item.setName(context.getResources().getString(R.string.action_help));
        item.setItemType(NavigationItemType.HELP);
        return item;
    }

    private static NavigationItem getHomeNavigationItem(Context context) {
        NavigationItem item = new NavigationItem();
        item.setIcon("fa-home");
        item.setName(context.getResources().getString(R.string.title_home));
        item.setItemType(NavigationItemType.HOME);
        return item;
    }

    private static NavigationItem getLogoutNavigationItem(Context context) {
        NavigationItem item = new NavigationItem();
        item.setIcon("fa-lock");
        item.setName(context.getResources().getString(R.string.action_logout));
        item.setItemType(NavigationItemType.LOGOUT);
        return item;
    }

    /**
     * Keeps the modules in their given order and drops a module at the first failing check: no
     * role access, an ignored system type, or a hide flag the caller asked to honour. For example,
     * with excludeHideFromHome false and excludeHiddenFromSideNav true, a module hidden only from
     * home is kept. A null module list gives an empty list; otherwise user must not be null, since
     * isInRoles is called on it for each module.
     */
    public static ArrayList<NavigationItem> getModuleNavigationFromModuleList(ArrayList<PartnerClientModule> modules, final User user, boolean excludeHideFromHome, boolean excludeHiddenFromSideNav) {
        ArrayList<NavigationItem> navigationItems = new ArrayList<>();

        if (modules == null) {
            return navigationItems;
        }

        for (PartnerClientModule module : modules) {
            // Access is decided from the module's grant, deny and view role lists together.
            boolean hasRoleAccess = user.isInRoles(module.getRoleObject().getGrant(), module.getRoleObject().getDeny(), module.getRoleObject().getView());

            // If user does not have role access, then do not include module
            if (!hasRoleAccess) { continue; }

            // If this is an ignored system type, do not display
            if (module.isIgnoredSystemType()) { continue; }

            // If they are excluding things that should be hidden from home, and this item is hidden from home
            // then do not display it, but continue on
            if (excludeHideFromHome && module.isHideFromHomeNav()) { continue; }

            // If they are excluding things that should be hidden from the menu, and the item is hidden
            // then do not display it, but continue on
            if (excludeHiddenFromSideNav && module.isHideFromLeftNav()) { continue; }

            NavigationItem item = new NavigationItem();
            item.setIcon(module.getIcon());
            item.setName(module.getName());
            item.setPartnerClientModule(module);
            item.setItemType(NavigationItemType.NORMAL);

            navigationItems.add(item);
        }

        return navigationItems;
    }

    private static NavigationItem getPaddingNavigationItem() {
        NavigationItem item = new NavigationItem();
        item.setItemType(NavigationItemType.PADDING);
        return item;
    }

    private static NavigationItem getRefreshNavigationItem(Context context) {
        NavigationItem item = new NavigationItem();
        item.setIcon("fa-refresh");
        item.setName(context.getResources().getString(R.string.action_refresh));
        item.setItemType(NavigationItemType.REFRESH);
        return item;
    }

    private static NavigationItem getSandboxLogoutNavigationItem(Context context) {
        NavigationItem item = new NavigationItem();
        item.setIcon("fa-eject");
        item.setName(context.getResources().getString(R.string.action_sandbox_logout));
        item.setItemType(NavigationItemType.SANDBOX_LOGOUT);
        return item;
    }

    private static NavigationItem getSettingsNavigationItem(Context context) {
        NavigationItem item = new NavigationItem();
        item.setIcon("fa-cog");
        item.setName(context.getResources().getString(R.string.action_settings));
        item.setItemType(NavigationItemType.SETTINGS);
        return item;
    }

    public static boolean isEnableDebugView() {
        // When nothing has been stored under the key, DebugFlags.DEFAULT_ENABLE_DEBUG_VIEW is
        // returned.
        return PreferenceStore.getBoolean(ENABLE_DEBUG_VIEW_KEY, DebugFlags.DEFAULT_ENABLE_DEBUG_VIEW);
    }

    public static void setEnableDebugView(boolean isEnabled) {
        PreferenceStore.putBoolean(ENABLE_DEBUG_VIEW_KEY, isEnabled);
    }

    /**
     * Logout is offered only when there is a user, the session payload is loaded, the role list
     * has no "Unknown" entry and the partner client has a login module. For example, a user whose
     * roles include "Unknown" gets no Logout entry even if a login module exists.
     */
    private static boolean shouldShowLogout(User user) {
        if (user == null) { return false; }

        // Checked before getPayload is called, since the return line reads the partner client from
        // the payload.
        if (!AppSession.isPayloadReady()) { return false; }

        return !user.getRoleList().contains("Unknown") && AppSession.getPayload().getPartnerClient().hasLoginPartnerClientModule();
    }
}
