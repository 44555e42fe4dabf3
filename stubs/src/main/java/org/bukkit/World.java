// Stand-in of the Bukkit API interface org.bukkit.World, written for the stand-in server
// (implemented by com.dalmenix.standin.StandinWorld).
package org.bukkit;

public interface World {
    String getName();
}
