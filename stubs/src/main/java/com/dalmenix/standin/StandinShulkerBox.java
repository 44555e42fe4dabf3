// Part of the stand-in server (not Bukkit): a shulker box's block state, 27 slots.
package com.dalmenix.standin;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.Inventory;

final class StandinShulkerBox implements ShulkerBox {
    private final Material type;
    private final StandinInventory inventory = new StandinInventory(null, 27, "Shulker Box");

    StandinShulkerBox(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
