// Stand-in of the Bukkit API interface org.bukkit.inventory.meta.SkullMeta, written for the
// stand-in server: the meta of a PLAYER_HEAD.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public interface SkullMeta extends ItemMeta {

    boolean setOwningPlayer(OfflinePlayer owner);

    @Override
    SkullMeta clone();
}
