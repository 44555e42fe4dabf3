/*
 * Immutable record of an invitation into a named team, holding the inviter's name and its creation
 * timestamp; the invited player is not part of it.
 */
package com.dalmenix.godxteam.model;

public final class PendingInvite {
    private final String teamName;
    private final String inviterName;
    private final long createdAt;

    public PendingInvite(String teamName, String inviterName, long createdAt) {
        this.teamName = teamName;
        this.inviterName = inviterName;
        this.createdAt = createdAt;
    }

    public String getTeamName() {
        return teamName;
    }

    public String getInviterName() {
        return inviterName;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
