// Stand-in of the Bukkit API interface org.bukkit.block.ShulkerBox, written for the stand-in
// server. (Bukkit reaches getInventory through Container.)
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public interface ShulkerBox extends BlockState {
    /** The box's 27 slots. */
    Inventory getInventory();
}
