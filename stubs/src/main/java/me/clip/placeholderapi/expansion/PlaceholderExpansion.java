// Stand-in of PlaceholderAPI's class me.clip.placeholderapi.expansion.PlaceholderExpansion,
// written for the stand-in server: registered with the "PlaceholderAPI" companion plug-in
// (com.dalmenix.standin.PlaceholderCompanion), which answers %identifier_params%.
package me.clip.placeholderapi.expansion;

import com.dalmenix.standin.PlaceholderCompanion;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** True keeps the expansion across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** Answers identifier_params for a player (maybe offline or null); null leaves the text as is. */
    public String onRequest(OfflinePlayer player, String params) {
        Player online = player == null ? null : player.getPlayer();
        return onPlaceholderRequest(online, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /**
     * Registers with PlaceholderAPI, replacing an expansion of the same identifier; false when
     * PlaceholderAPI is not enabled.
     */
    public boolean register() {
        return PlaceholderCompanion.registerExpansion(this);
    }

    public boolean isRegistered() {
        return PlaceholderCompanion.isRegistered(this);
    }
}
