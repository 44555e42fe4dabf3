// Part of the stand-in server (not Bukkit): a player's own 36 slots (0-8 the hotbar).
package com.dalmenix.standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.PlayerInventory;

final class StandinPlayerInventory extends StandinInventory implements PlayerInventory {
    private final HumanEntity owner;

    StandinPlayerInventory(HumanEntity owner) {
        super(null, 36, "Inventory");
        this.owner = owner;
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }
}
