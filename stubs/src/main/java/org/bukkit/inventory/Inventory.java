// Stand-in of the Bukkit API interface org.bukkit.inventory.Inventory, written for the stand-in
// server (implemented by com.dalmenix.standin.StandinInventory).
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;

import org.bukkit.entity.HumanEntity;

public interface Inventory {
    int getSize();

    /** The item in a slot, or null when it is empty. */
    ItemStack getItem(int index);

    /** Null or AIR empties the slot. */
    void setItem(int index, ItemStack item);

    /** Stacks onto similar items, then fills empty slots; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** A copy of the slots, null for empty ones. */
    ItemStack[] getContents();

    /** Sets every slot; slots past the array's end are emptied. */
    void setContents(ItemStack[] items);

    void clear();

    /** The first empty slot, or -1. */
    int firstEmpty();

    InventoryHolder getHolder();

    List<HumanEntity> getViewers();
}
