// Stand-in of the Bukkit API interface org.bukkit.projectiles.ProjectileSource, written for the
// stand-in server: what shot a projectile (a player, here).
package org.bukkit.projectiles;

public interface ProjectileSource {
}
