package com.dalmenix.godxteam.api.event;

import com.dalmenix.godxteam.model.Team;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Fired after a team is created and registered. Not cancellable; TeamPreCreateEvent is.
 */
public final class TeamCreateEvent extends TeamEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player owner;

    public TeamCreateEvent(Player owner, Team team) {
        super(team);
        this.owner = owner;
    }

    public Player getOwner() {
        return owner;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
