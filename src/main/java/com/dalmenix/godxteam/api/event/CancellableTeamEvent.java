package com.dalmenix.godxteam.api.event;

import com.dalmenix.godxteam.model.Team;

import org.bukkit.event.Cancellable;

/**
 * A team event that a listener can cancel. TeamManager stops the action when it is cancelled.
 */
public abstract class CancellableTeamEvent extends TeamEvent implements Cancellable {

    private boolean cancelled;

    protected CancellableTeamEvent(Team team) {
        super(team);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
