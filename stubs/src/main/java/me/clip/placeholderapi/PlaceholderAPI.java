// Stand-in of PlaceholderAPI's class me.clip.placeholderapi.PlaceholderAPI, written for the
// stand-in server.
package me.clip.placeholderapi;

import com.dalmenix.standin.PlaceholderCompanion;
import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private PlaceholderAPI() {
    }

    /** Replaces each %identifier_params% that a registered expansion answers. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        return PlaceholderCompanion.apply(player, text);
    }
}
