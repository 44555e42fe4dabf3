package com.dalmenix.godxteam.listener;

import com.dalmenix.godxteam.TeamsPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public final class TeamChatListener implements Listener {
    private final TeamsPlugin plugin;

    public TeamChatListener(TeamsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // BankInputListener runs at the same priority and their order is not fixed, so this check
        // is needed instead of relying on its cancellation.
        if (plugin.getTeamManager().hasPendingBankPrompt(player.getUniqueId())) {
            /* Bank input listener owns chat while a deposit or withdraw prompt is pending. */
            return;
        }

        // Both flags are read now and captured, so the task uses the modes in effect when the
        // message was typed. A player no longer in a team chats publicly, whatever the modes say.
        var isTeamChatEnabled = plugin.isTeamChatEnabled(player.getUniqueId());
        var isAllyChatEnabled = plugin.isAllyChatEnabled(player.getUniqueId());
        if (!isTeamChatEnabled && !isAllyChatEnabled || plugin.getTeamManager().getTeam(player.getUniqueId()) == null) {
            return;
        }

        var message = event.getMessage();
        event.setCancelled(true);
        plugin.getSchedulerAdapter().runPlayer(player, () -> {
            // Ally chat wins when both modes are on.
            if (isAllyChatEnabled) {
                plugin.getTeamManager().sendAllyMessage(player, message);
            } else {
                plugin.getTeamManager().sendTeamMessage(player, message);
            }
        });
    }
}
