// Stand-in of the Bukkit API interface org.bukkit.command.TabCompleter, written for the stand-in
// server.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** Null lets the server offer online player names. */
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
