// Stand-in of the Bukkit API interface org.bukkit.command.CommandSender, written for the stand-in
// server. (Bukkit declares hasPermission on Permissible.)
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean hasPermission(String name);
}
