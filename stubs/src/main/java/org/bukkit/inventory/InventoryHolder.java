// Stand-in of the Bukkit API interface org.bukkit.inventory.InventoryHolder, written for the
// stand-in server.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
