// Part of the stand-in server (not Bukkit): an open inventory above the player's own.
package com.dalmenix.standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class StandinView extends InventoryView {
    private final StandinPlayer player;
    private final Inventory top;

    StandinView(StandinPlayer player, Inventory top) {
        this.player = player;
        this.top = top;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return player.getInventory();
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public ItemStack getCursor() {
        return player.cursor;
    }

    @Override
    public void setCursor(ItemStack item) {
        // An empty cursor reads back as null here; CraftBukkit gives an air stack instead.
        player.cursor = StandinInventory.empty(item) ? null : item;
    }
}
