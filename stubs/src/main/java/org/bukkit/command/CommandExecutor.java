// Stand-in of the Bukkit API interface org.bukkit.command.CommandExecutor, written for the
// stand-in server.
package org.bukkit.command;

public interface CommandExecutor {
    /** False makes the server send the command's usage line. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
