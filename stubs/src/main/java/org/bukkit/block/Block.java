// Stand-in of the Bukkit API interface org.bukkit.block.Block, written for the stand-in server.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface Block {
    Material getType();

    Location getLocation();
}
