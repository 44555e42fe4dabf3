/*
 * Ranks team roles by a numeric weight and gives each role a default permission set. Owners and
 * co-owners hold every permission, captains hold deposit, home use and invite, and the two lowest
 * roles hold none.
 */
package com.dalmenix.godxteam.model;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

public enum TeamRole {
    OWNER("Owner", 4, EnumSet.allOf(TeamPermission.class)),
    CO_OWNER("Co-Owner", 3, EnumSet.allOf(TeamPermission.class)),
    CAPTAIN("Captain", 2, EnumSet.of(TeamPermission.BANK_DEPOSIT, TeamPermission.USE_HOME, TeamPermission.INVITE)),
    MEMBER("Member", 1, EnumSet.noneOf(TeamPermission.class)),
    RECRUIT("Recruit", 0, EnumSet.noneOf(TeamPermission.class));

    private final String displayName;
    private final int weight;
    private final Set<TeamPermission> defaultPermissions;

    TeamRole(String displayName, int weight, Set<TeamPermission> defaultPermissions) {
        this.displayName = displayName;
        this.weight = weight;
        this.defaultPermissions = defaultPermissions;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getWeight() {
        return weight;
    }

    public boolean grants(TeamPermission permission) {
        return defaultPermissions.contains(permission);
    }

    /**
     * The caller's weight must be strictly greater, so CO_OWNER (3) can manage CAPTAIN (2) but not
     * another CO_OWNER or the OWNER (4).
     */
    public boolean canManage(TeamRole targetRole) {
        return weight > targetRole.weight;
    }

    public static TeamRole fromInput(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        // Trimming and mapping dashes and spaces to underscores turns both " co-owner" and "co
        // owner" into CO_OWNER. Null, empty or unknown names yield null instead of an exception.
        String normalized = value.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ENGLISH);
        try {
            return TeamRole.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
