/*
 * Defines the fixed set of team actions that can be granted. Each action carries a stable key, a
 * short title and a longer description. Role defaults in TeamRole refer to these constants.
 * TeamStorage writes each permission under its key in the member-permissions and
 * player-permissions sections.
 */
package com.dalmenix.godxteam.model;

public enum TeamPermission {
    BANK_DEPOSIT("bank-deposit", "Bank Deposit", "Allow members to deposit into the team bank"),
    BANK_WITHDRAW("bank-withdraw", "Bank Withdraw", "Allow members to withdraw from the team bank"),
    ENDER_CHEST("ender-chest", "Team EnderChest", "Allow members to open the team ender chest"),
    USE_HOME("use-home", "Use Team Home", "Allow members to teleport to the team home"),
    SET_HOME("set-home", "Set Team Home", "Allow members to set the team home"),
    INVITE("invite", "Invite Players", "Allow members to invite new players"),
    TEAM_CHAT("team-chat", "Team Chat", "Allow members to toggle team chat"),
    MANAGE_FRIENDLY_FIRE("manage-friendly-fire", "Manage Team PVP", "Allow members to toggle team PVP"),
    MANAGE_ALLIES("manage-allies", "Manage Allies", "Allow members to manage ally requests and ally settings"),
    BUY_ALLY_SLOT("buy-ally-slot", "Buy Ally Slots", "Allow members to buy ally slot upgrades using team bank"),
    MANAGE_PERMISSIONS("manage-permissions", "Manage Team Access", "Allow members to edit team-wide permissions");

    /**
     * TeamStorage uses this value as the YAML key when saving and loading permissions, so renaming
     * a key leaves values saved under the old key unread.
     */
    private final String key;
    private final String title;
    private final String description;

    TeamPermission(String key, String title, String description) {
        this.key = key;
        this.title = title;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
