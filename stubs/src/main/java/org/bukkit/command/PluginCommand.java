// Stand-in of the Bukkit API class org.bukkit.command.PluginCommand, written for the stand-in
// server: a plugin.yml command, handed to the plug-in's executor and tab completer.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String description, String usage, List<String> aliases, Plugin owner) {
        super(name, description, usage, aliases);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Bukkit throws a CommandException for a disabled plugin; here it silently returns true.
        if (!owningPlugin.isEnabled() || !testPermission(sender)) {
            return true;
        }
        boolean handled;
        // Bukkit defaults the executor to the owning plugin; here a null executor means unhandled.
        if (executor == null) {
            handled = false;
        } else {
            try {
                handled = executor.onCommand(sender, this, commandLabel, args);
            } catch (RuntimeException exception) {
                throw new IllegalStateException("Unhandled exception executing command '" + commandLabel
                        + "' in plugin " + owningPlugin.getName(), exception);
            }
        }
        if (!handled && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return handled;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Bukkit falls back to a tab-completing executor, then player names; here null is
        // returned.
        if (completer == null || !testPermissionSilent(sender)) {
            return null;
        }
        return completer.onTabComplete(sender, this, alias, args);
    }

    private boolean testPermissionSilent(CommandSender sender) {
        if (getPermission() == null || getPermission().isEmpty()) {
            return true;
        }
        for (String node : getPermission().split(";")) {
            if (sender.hasPermission(node)) {
                return true;
            }
        }
        return false;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }
}
