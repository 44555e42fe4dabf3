// Stand-in of the Bukkit API interface org.bukkit.entity.HumanEntity, written for the stand-in
// server.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    String getName();

    @Override
    PlayerInventory getInventory();

    /** Opens the inventory above the player's own; closes whatever was open first. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** The open inventory's view; with none open, a view whose top is the player's own inventory. */
    InventoryView getOpenInventory();
}
