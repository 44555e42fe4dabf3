/*
 * Immutable record of an alliance request sent from one team to another, with the requesting
 * player's name and the creation time. Teams are referred to by name, the same way Team stores its
 * allies and enemies.
 */
package com.dalmenix.godxteam.model;

public final class PendingAllyRequest {
    private final String fromTeamName;
    private final String toTeamName;
    private final String requesterName;
    private final long createdAt;

    public PendingAllyRequest(String fromTeamName, String toTeamName, String requesterName, long createdAt) {
        this.fromTeamName = fromTeamName;
        this.toTeamName = toTeamName;
        this.requesterName = requesterName;
        this.createdAt = createdAt;
    }

    public String getFromTeamName() {
        return fromTeamName;
    }

    public String getToTeamName() {
        return toTeamName;
    }

    public String getRequesterName() {
        return requesterName;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
