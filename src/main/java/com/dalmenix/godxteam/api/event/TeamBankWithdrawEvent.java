/*
 * Carries a bank withdrawal as a cancellable event about one team, holding the withdrawing player,
 * the amount, and the balance before and after. Bukkit needs a static getHandlerList on each event
 * class, so the handler list lives in a static field and both accessors return that same instance.
 */
package com.dalmenix.godxteam.api.event;

import com.dalmenix.godxteam.model.Team;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public final class TeamBankWithdrawEvent extends CancellableTeamEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final double amount;
    /**
     * Both balances come from the code that fires the event, and the event stores them as given.
     */
    private final double previousBalance;
    private final double newBalance;

    public TeamBankWithdrawEvent(Player player, Team team, double amount, double previousBalance, double newBalance) {
        super(team);
        this.player = player;
        this.amount = amount;
        this.previousBalance = previousBalance;
        this.newBalance = newBalance;
    }

    public Player getPlayer() {
        return player;
    }

    public double getAmount() {
        return amount;
    }

    public double getPreviousBalance() {
        return previousBalance;
    }

    public double getNewBalance() {
        return newBalance;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
