// Part of the stand-in server (not Bukkit): the server console as a command sender; it has every
// permission, and what it is sent is printed as "[Console] text" and kept.
package com.dalmenix.standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.ConsoleCommandSender;

final class StandinConsoleSender implements ConsoleCommandSender {
    private final StandinServer server;
    final List<String> received = new CopyOnWriteArrayList<>();

    StandinConsoleSender(StandinServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        if (message != null) {
            received.add(Text.strip(message));
            server.echo("[Console] " + Text.strip(message));
        }
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
