/*
 * Tags an inventory with the name of its team. getInventory returns null, so the holder works only
 * as a label.
 */
package com.dalmenix.godxteam.holder;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class TeamChestHolder implements InventoryHolder {

    private final String teamName;

    public TeamChestHolder(String teamName) {
        this.teamName = teamName;
    }

    public String getTeamName() {
        return teamName;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
