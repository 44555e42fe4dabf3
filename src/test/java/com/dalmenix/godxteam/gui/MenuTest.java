package com.dalmenix.godxteam.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.dalmenix.godxteam.ServerTest;
import com.dalmenix.godxteam.holder.TeamMenuHolder;
import com.dalmenix.standin.StandinPlayer;
import com.dalmenix.standin.Text;

import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Click helpers of the menu tests. */
abstract class MenuTest extends ServerTest {

    /** The open menu's type, the holder's class name for other inventories, null when none is open. */
    static String open(StandinPlayer player) {
        Inventory top = player.openTop();
        if (top == null) {
            return null;
        }
        return top.getHolder() instanceof TeamMenuHolder holder ? holder.getType() : top.getHolder().getClass().getSimpleName();
    }

    static String click(StandinPlayer player, int slot) {
        return click(player, slot, ClickType.LEFT);
    }

    /** Clicks a drawn button (a named item, not the blank filler) and returns the menu open next. */
    static String click(StandinPlayer player, int slot, ClickType type) {
        assertFalse(name(player, slot).isBlank(), "no button at " + slot + " of " + open(player));
        player.click(slot, type);
        return open(player);
    }

    /** Clicks the button at the slot after checking that its name says so. */
    static String press(StandinPlayer player, int slot, String text) {
        assertTrue(name(player, slot).toUpperCase().contains(text), name(player, slot) + " at " + slot + " is not " + text);
        return click(player, slot);
    }

    /** Runs the command that opens a menu, then clicks a slot of it. */
    static String from(StandinPlayer player, String command, int slot) {
        player.command(command);
        return click(player, slot);
    }

    static String name(StandinPlayer player, int slot) {
        ItemStack item = player.openTop().getItem(slot);
        return item == null || item.getItemMeta().displayName() == null ? "" : Text.plain(item.getItemMeta().displayName());
    }

    /** The slot of the open menu whose item is named exactly so, ignoring case. */
    static int slotNamed(StandinPlayer player, String text) {
        for (int slot = 0; slot < player.openTop().getSize(); slot++) {
            if (name(player, slot).equalsIgnoreCase(text)) {
                return slot;
            }
        }
        return fail("no button named " + text + " in " + open(player));
    }
}
