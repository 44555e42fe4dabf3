// Stand-in of the Bukkit API interface org.bukkit.entity.Firework, written for the stand-in server.
package org.bukkit.entity;

public interface Firework extends Projectile {
}
