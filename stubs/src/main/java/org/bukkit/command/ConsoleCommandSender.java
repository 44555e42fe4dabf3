// Stand-in of the Bukkit API interface org.bukkit.command.ConsoleCommandSender, written for the
// stand-in server.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
