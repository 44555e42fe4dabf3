/*
 * Updates team stats on each player death: the victim's death is always recorded, and a kill is
 * credited only when a killer exists and is a different player. An IOException from either record
 * call is logged as severe and not rethrown.
 */
package com.dalmenix.godxteam.listener;

import com.dalmenix.godxteam.TeamsPlugin;

import java.io.IOException;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public final class TeamStatsListener implements Listener {
    private final TeamsPlugin plugin;

    public TeamStatsListener(TeamsPlugin plugin) {
        this.plugin = plugin;
    }

    /* Records deaths and kills for the victim and the killer */
    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();
        try {
            plugin.getTeamManager().recordDeath(victim.getUniqueId());
            // A player listed as their own killer gets no kill.
            if (killer != null && !killer.getUniqueId().equals(victim.getUniqueId())) {
                plugin.getTeamManager().recordKill(killer.getUniqueId());
            }
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save team stats: " + exception.getMessage());
        }
    }
}
