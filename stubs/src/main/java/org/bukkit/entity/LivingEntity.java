// Stand-in of the Bukkit API interface org.bukkit.entity.LivingEntity, written for the stand-in
// server.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    /** The player who killed this entity, or null. */
    Player getKiller();
}
