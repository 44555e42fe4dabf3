// Stand-in of the Bukkit API enum org.bukkit.entity.EntityType, written for the stand-in server:
// the entities the stand-in creates (players, the projectiles of a hit, a few mobs to kill).
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ARROW, FIREWORK_ROCKET, TNT, ZOMBIE, SKELETON, CREEPER, SPIDER, COW, PIG, SHEEP, CHICKEN
}
