package com.cyretra.essenzaapp.data.models.core;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The local user, stored as JSON. A user always has at least one role; with none it has the
 * "Unknown" role.
 */
public class User {
    private static final String UNKNOWN_ROLE = "Unknown";

    private String id;
    private String name;
    private List<String> roleList;
    private Map<String, String> data;

    /**
     * Starts with only the Unknown role. id, name and data stay null.
     */
    public static User getDefaultUser() {
        User user = new User();
        user.ensureRoleListPopulated();
        return user;
    }

    /**
     * True when the user has a grant or view role and no deny role. A null list matches nothing.
     */
    public boolean isInRoles(List<String> grant, List<String> deny, List<String> view) {
        // Example: roles [A], grant [B], view [A] and deny null give true. Adding A to deny gives
        // false.
        return (matches(grant) || matches(view)) && !matches(deny);
    }

    private boolean matches(List<String> roles) {
        if (roles == null) {
            return false;
        }
        // One shared role is enough. getRoleList is never empty, so the comparison always has a
        // role.
        return !Collections.disjoint(getRoleList(), roles);
    }

    public String getRolesString() {
        return TextUtils.join(", ", getRoleList());
    }

    public List<String> getRoleList() {
        ensureRoleListPopulated();
        return roleList;
    }

    public void setRoleList(List<String> roles) {
        // The caller's list is copied, so later changes to it do not reach this user.
        roleList = roles != null ? new ArrayList<>(roles) : null;
        ensureRoleListPopulated();
    }

    public void ensureRoleListPopulated() {
        if (roleList == null || roleList.isEmpty()) {
            roleList = new ArrayList<>();
            roleList.add(UNKNOWN_ROLE);
        }
    }

    /**
     * Removes first, then adds. Adding any role other than "Unknown" drops "Unknown".
     */
    public void addRemoveUserRoles(List<String> add, List<String> remove) {
        // Works on a copy. setRoleList copies again and restores Unknown if every role was
        // removed.
        List<String> roles = new ArrayList<>(getRoleList());

        if (remove != null) {
            roles.removeAll(remove);
        }

        if (add != null) {
            for (String role : add) {
                if (role == null) {
                    continue;
                }
                if (!roles.contains(role)) {
                    roles.add(role);
                }
                // Example: roles [Unknown] plus add [Staff] gives [Staff]. Adding [Unknown] leaves
                // the roles as they are.
                if (!UNKNOWN_ROLE.equals(role)) {
                    roles.remove(UNKNOWN_ROLE);
                }
            }
        }

        setRoleList(roles);
    }

    /**
     * A null value removes the key.
     */
    public void setData(String key, String value) {
        if (data == null) {
            data = new HashMap<>();
        }
        if (value == null) {
            data.remove(key);
        } else {
            data.put(key, value);
        }
    }

    public String getData(String key) {
        return data != null ? data.get(key) : null;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
