/*
 * Keeps a team's shared chest in sync with the team manager. Closing an inventory held by a
 * TeamChestHolder saves its contents, while allowed clicks and chest drags hand a refresh to the
 * scheduler that reads the inventory when it runs. Double-click, creative, offhand swap,
 * number-key, middle and unknown clicks are cancelled outright, and a drag that touches any chest
 * slot is cancelled but still refreshed.
 */
package com.dalmenix.godxteam.listener;

import com.dalmenix.godxteam.TeamsPlugin;
import com.dalmenix.godxteam.holder.TeamChestHolder;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class TeamInventoryListener implements Listener {
    private final TeamsPlugin plugin;

    public TeamInventoryListener(TeamsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR runs after the other priorities, so the saved contents reflect the inventory as
     * other listeners left it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof TeamChestHolder holder) {
            plugin.getTeamManager().saveChestContents(holder.getTeamName(), event.getInventory().getContents());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof TeamChestHolder teamChestHolder)) {
            return;
        }

        var clickType = event.getClick();
        // These click types are cancelled with no refresh; any other click goes ahead and its
        // result is read back by the scheduled task.
        if (clickType == ClickType.DOUBLE_CLICK
                || clickType == ClickType.CREATIVE
                || clickType == ClickType.SWAP_OFFHAND
                || clickType == ClickType.NUMBER_KEY
                || clickType == ClickType.MIDDLE
                || clickType == ClickType.UNKNOWN) {
            event.setCancelled(true);
            return;
        }

        deferRefresh(event.getWhoClicked() instanceof Player player ? player : null, teamChestHolder.getTeamName(), event.getInventory());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getInventory().getHolder();
        if (!(holder instanceof TeamChestHolder teamChestHolder)) {
            return;
        }

        // Raw slots below the top inventory's size belong to the chest: with a 27-slot chest, raw
        // slots 30 and 40 touch only the player's inventory, so that drag is left alone.
        var affectsTopInventory = event.getRawSlots().stream().anyMatch(slot -> slot < event.getInventory().getSize());
        if (!affectsTopInventory) {
            return;
        }

        event.setCancelled(true);
        deferRefresh(event.getWhoClicked() instanceof Player player ? player : null, teamChestHolder.getTeamName(), event.getInventory());
    }

    /**
     * The lambda reads the inventory contents when it runs, not when it is queued; with no player,
     * the task goes through runSync.
     */
    private void deferRefresh(Player player, String teamName, Inventory inventory) {
        Runnable refresh = () -> plugin.getTeamManager().refreshChestContents(teamName, inventory.getContents());
        if (player != null) {
            plugin.getSchedulerAdapter().runPlayer(player, refresh);
        } else {
            plugin.getSchedulerAdapter().runSync(refresh);
        }
    }
}
