// Stand-in of the Bukkit API class org.bukkit.event.entity.EntityDamageByEntityEvent, written for
// the stand-in server. It shares EntityDamageEvent's handler list, as in Bukkit.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    /** The player, or the arrow, firework or primed TNT that did the damage. */
    public Entity getDamager() {
        return damager;
    }
}
