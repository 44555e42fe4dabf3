package com.dalmenix.godxteam.listener;

import com.dalmenix.godxteam.TeamsPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;

public final class TeamActivityListener implements Listener {
    private final TeamsPlugin plugin;

    public TeamActivityListener(TeamsPlugin plugin) {
        this.plugin = plugin;
    }

    /* Tracks when a player places a block */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // MONITOR with ignoreCancelled sees the final outcome, so places cancelled by other plugins
        // are not recorded.
        plugin.getTeamManager().recordBlockPlaced(event.getPlayer().getUniqueId());
    }

    /* Tracks when a player breaks a block */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Breaks cancelled by other plugins are skipped as well.
        plugin.getTeamManager().recordBlockBroken(event.getPlayer().getUniqueId());
    }

    /* Tracks when a player kills a mob */
    @EventHandler
    public void onMobKill(EntityDeathEvent event) {
        /* Get the player who killed the mob (if any) */
        Player killer = event.getEntity().getKiller();
        // Player victims are skipped so PvP kills count only through TeamStatsListener, not as mob
        // kills.
        if (killer == null || event.getEntity() instanceof Player) {
            return;
        }
        /* Tracks when a player kills a mob */
        plugin.getTeamManager().recordMobKill(killer.getUniqueId());
    }
}
