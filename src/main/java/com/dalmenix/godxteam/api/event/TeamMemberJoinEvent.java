/*
 * Reports, as a cancellable event, that a player is joining a team, along with the way the join
 * came about. The handler list is static and shared by both accessors.
 */
package com.dalmenix.godxteam.api.event;

import com.dalmenix.godxteam.model.Team;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class TeamMemberJoinEvent extends CancellableTeamEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final JoinReason reason;

    public TeamMemberJoinEvent(Player player, Team team, JoinReason reason) {
        super(team);
        this.player = player;
        this.reason = reason;
    }

    public Player getPlayer() {
        return player;
    }

    public JoinReason getReason() {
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
     * The three ways a join can arise: accepting an invite, being added by an admin, or being
     * forced into a team.
     */
    public enum JoinReason {
        ACCEPT_INVITE,
        ADMIN_ADD,
        FORCE_JOIN
    }
}
