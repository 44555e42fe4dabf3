/*
 * Captures chat from players with a pending bank prompt: the event is cancelled so the text is
 * never broadcast, and the trimmed message goes to the team manager on the player's scheduler
 * instead of the async chat thread.
 */
package com.dalmenix.godxteam.listener;

import com.dalmenix.godxteam.TeamsPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public final class BankInputListener implements Listener {
    private final TeamsPlugin plugin;

    public BankInputListener(TeamsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (!plugin.getTeamManager().hasPendingBankPrompt(player.getUniqueId())) {
            return;
        }

        var message = event.getMessage().trim();
        // Cancelling before scheduling keeps the typed amount out of public chat.
        event.setCancelled(true);
        plugin.getSchedulerAdapter().runPlayer(player, () -> plugin.getTeamManager().handleBankPrompt(player, message));
    }
}
