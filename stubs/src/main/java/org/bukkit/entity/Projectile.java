// Stand-in of the Bukkit API interface org.bukkit.entity.Projectile, written for the stand-in
// server.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
