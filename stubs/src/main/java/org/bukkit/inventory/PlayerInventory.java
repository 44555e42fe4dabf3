// Stand-in of the Bukkit API interface org.bukkit.inventory.PlayerInventory, written for the
// stand-in server: the 36 storage slots (0-8 the hotbar).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    @Override
    HumanEntity getHolder();
}
