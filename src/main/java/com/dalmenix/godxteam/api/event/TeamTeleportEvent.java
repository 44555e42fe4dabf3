/*
 * Reports, as a cancellable event, that a player is teleporting to a team location. The
 * destination is cloned when stored and again on each read, so listeners and the caller can't
 * change the stored location by mutating their copy.
 */
package com.dalmenix.godxteam.api.event;

import com.dalmenix.godxteam.model.Team;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class TeamTeleportEvent extends CancellableTeamEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final Location destination;

    public TeamTeleportEvent(Player player, Team team, Location destination) {
        super(team);
        this.player = player;
        // A null destination throws here, before anything is stored.
        this.destination = destination.clone();
    }

    public Player getPlayer() {
        return player;
    }

    public Location getDestination() {
        return destination.clone();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
