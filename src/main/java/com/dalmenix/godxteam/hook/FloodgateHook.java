/*
 * Detects the Floodgate plugin once, at construction, and answers whether a UUID belongs to a
 * Bedrock player. If Floodgate isn't enabled, the API is never fetched, and each query reports
 * false.
 */
package com.dalmenix.godxteam.hook;

import com.dalmenix.godxteam.TeamsPlugin;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.geysermc.floodgate.api.FloodgateApi;

public final class FloodgateHook {

    private final TeamsPlugin plugin;
    private final boolean available;
    private final FloodgateApi api;

    public FloodgateHook(TeamsPlugin plugin) {
        this.plugin = plugin;
        this.available = Bukkit.getPluginManager().isPluginEnabled("floodgate");
        // FloodgateApi.getInstance is called only when the plugin is enabled.
        this.api = available ? FloodgateApi.getInstance() : null;
    }

    public boolean isAvailable() {
        // Both the enabled flag and a non-null API are required.
        return available && api != null;
    }

    public boolean isBedrockPlayer(UUID uuid) {
        return isAvailable() && api.isFloodgatePlayer(uuid);
    }

    public String supportSummary() {
        return isAvailable()
                ? "Floodgate/Geyser bridge active"
                : "Floodgate/Geyser bridge not detected";
    }
}
