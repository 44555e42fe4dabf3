/*
 * Immutable pairing of a team name with a flag telling whether the prompt is for withdrawing.
 */
package com.dalmenix.godxteam.model;

public final class BankPrompt {
    private final String teamName;
    private final boolean withdraw;

    public BankPrompt(String teamName, boolean withdraw) {
        this.teamName = teamName;
        this.withdraw = withdraw;
    }

    public String getTeamName() {
        return teamName;
    }

    public boolean isWithdraw() {
        return withdraw;
    }
}
