// Stand-in of the Bukkit API interface org.bukkit.entity.TNTPrimed, written for the stand-in
// server.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
    /** The entity that ignited the TNT, or null. */
    Entity getSource();
}
