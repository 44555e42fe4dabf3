/*
 * Reports, as a cancellable event, that a member is leaving a team, with the reason. The member is
 * named by UUID instead of a Player, so no Player object is needed to fire it.
 */
package com.dalmenix.godxteam.api.event;

import com.dalmenix.godxteam.model.Team;

import java.util.UUID;

import org.bukkit.event.HandlerList;

public final class TeamMemberLeaveEvent extends CancellableTeamEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final UUID memberId;
    private final LeaveReason reason;

    public TeamMemberLeaveEvent(UUID memberId, Team team, LeaveReason reason) {
        super(team);
        this.memberId = memberId;
        this.reason = reason;
    }

    public UUID getMemberId() {
        return memberId;
    }

    public LeaveReason getReason() {
        return reason;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * Reasons range from leaving voluntarily to being kicked, removed by an admin, displaced by a
     * forced join, or losing the team to a disband.
     */
    public enum LeaveReason {
        MEMBER_LEFT,
        KICKED,
        ADMIN_REMOVED,
        FORCE_JOIN_REPLACED,
        DISBANDED
    }
}
