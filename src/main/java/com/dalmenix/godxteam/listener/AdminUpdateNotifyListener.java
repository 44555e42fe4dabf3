package com.dalmenix.godxteam.listener;

import com.dalmenix.godxteam.TeamsPlugin;
import com.dalmenix.godxteam.hook.ModrinthUpdateChecker;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Sends update notifications to admins when they join.
 */
public final class AdminUpdateNotifyListener implements Listener {
    private final TeamsPlugin plugin;

    public AdminUpdateNotifyListener(TeamsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Each configured line gets %latest_version%, %current_version% (this plugin's own version)
     * and %download_url% replaced; a null or blank URL falls back to a fixed project page.
     */
    @EventHandler
    /* Notifies admins on join if a newer version is available. */
    public void onJoin(PlayerJoinEvent event) {
        // The toggle defaults to true, so notifications are still sent when the config key is
        // missing.
        if (!plugin.getConfig().getBoolean("update-checker.notify-admins-on-join", true)) {
            return;
        }

        // Either admin access or the notify node is enough; players with neither return before the
        // update checker is read.
        Player player = event.getPlayer();
        /* Check if the player is an admin or has the itzzteam.update.notify permission */
        if (!plugin.hasAdminAccess(player) && !plugin.hasPermissionNode(player, "itzzteam.update.notify")) {
            return;
        }

        /* Fetch the update checker instance */
        ModrinthUpdateChecker checker = plugin.getUpdateChecker();
        /* If no update is available, return */
        if (checker == null || !checker.isUpdateAvailable()) {
            // A null checker and a checker with no pending update both end the handler without
            // sending anything.
            return;
        }

        /* Get the latest version */
        var latest = checker.getLatestVersion();
        /* If the latest version is not available, return */
        if (latest == null || latest.isBlank()) {
            // A blank latest version counts as none, so no message goes out with an empty version.
            return;
        }

        /* Get the download URL and send the update lines */
        var url = checker.getLatestVersionUrl();
        /* Format and send the update lines to the player */
        for (String line : plugin.configTextList("messages", "messages.update-available-lines", List.of(
                "&8&m------------------------------------------------",
                "&#00ffdd&lTeams Update Available",
                "&7Current version: &#00ffdd%current_version%",
                "&7Latest version: &#00ffdd%latest_version%",
                "&7Download: &#00ffdd%download_url%",
                "&8&m------------------------------------------------"
        ),
                "%latest_version%", latest,
                "%current_version%", plugin.getDescription().getVersion(),
                "%download_url%", url == null || url.isBlank() ? "https://modrinth.com/project/hm-team" : url)) {
            /* Send the update lines to the player */
            player.sendMessage(line);
        }
    }
}
