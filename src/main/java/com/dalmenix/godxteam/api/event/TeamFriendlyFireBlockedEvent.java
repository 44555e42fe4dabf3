/*
 * Reports that a hit between two players was stopped, holding both players and both teams. It
 * extends TeamEvent rather than the cancellable base the other team events here use.
 */
package com.dalmenix.godxteam.api.event;

import com.dalmenix.godxteam.model.Team;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class TeamFriendlyFireBlockedEvent extends TeamEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player attacker;
    private final Player victim;
    private final Team victimTeam;

    public TeamFriendlyFireBlockedEvent(Player attacker, Player victim, Team attackerTeam, Team victimTeam) {
        // The attacker's team goes to the base class, so getTeam() and getAttackerTeam() return
        // the same object, while the victim's team is kept here.
        super(attackerTeam);
        this.attacker = attacker;
        this.victim = victim;
        this.victimTeam = victimTeam;
    }

    public Player getAttacker() {
        return attacker;
    }

    public Player getVictim() {
        return victim;
    }

    public Team getAttackerTeam() {
        return getTeam();
    }

    public Team getVictimTeam() {
        return victimTeam;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
