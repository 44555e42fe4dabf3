package com.dalmenix.godxteam.api.event;

import com.dalmenix.godxteam.model.Team;

import org.bukkit.event.Event;

/**
 * Base of the team events: each one carries the team it concerns. Subclasses keep their own
 * static HandlerList.
 */
public abstract class TeamEvent extends Event {

    private final Team team;

    protected TeamEvent(Team team) {
        this.team = team;
    }

    public Team getTeam() {
        return team;
    }
}
