// Stand-in of the Bukkit API interface org.bukkit.entity.Arrow, written for the stand-in server.
package org.bukkit.entity;

public interface Arrow extends Projectile {
}
