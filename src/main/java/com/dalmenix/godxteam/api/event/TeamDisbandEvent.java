/*
 * Reports, as a cancellable event, that a player is disbanding a team, holding that player and the
 * team. The handler list is static and shared by both accessors, as Bukkit requires for each event
 * class.
 */
package com.dalmenix.godxteam.api.event;

import com.dalmenix.godxteam.model.Team;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class TeamDisbandEvent extends CancellableTeamEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player actor;

    public TeamDisbandEvent(Player actor, Team team) {
        super(team);
        this.actor = actor;
    }

    public Player getActor() {
        return actor;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
