// Stand-in of the Bukkit/Paper API interface org.bukkit.entity.Player, written for the stand-in
// server (implemented by com.dalmenix.standin.StandinPlayer).
package org.bukkit.entity;

import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    @Override
    String getName();

    /** Paper: moves the player; the future completes on the main thread with true on success. */
    CompletableFuture<Boolean> teleportAsync(Location location);

    void playSound(Location location, Sound sound, float volume, float pitch);

    Spigot spigot();

    /** Spigot's extra player methods. */
    class Spigot {
        public void sendMessage(BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
