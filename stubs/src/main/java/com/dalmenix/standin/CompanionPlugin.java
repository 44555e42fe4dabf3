// Part of the stand-in server (not the real plug-ins): a small plug-in the server enables before
// the tested one, standing in for "Vault", "PlaceholderAPI" and "floodgate".
package com.dalmenix.standin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

class CompanionPlugin implements Plugin {
    private final StandinServer server;
    private final PluginDescriptionFile description;
    private final Logger logger;
    private final Runnable onEnable;
    private final Runnable onDisable;
    private volatile boolean enabled;

    CompanionPlugin(StandinServer server, String name, String version, Runnable onEnable, Runnable onDisable) {
        this.server = server;
        this.description = new PluginDescriptionFile(name, version, CompanionPlugin.class.getName());
        this.logger = new StandinLogger(name, server::pluginLog);
        this.onEnable = onEnable;
        this.onDisable = onDisable;
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public File getDataFolder() {
        return server.workDir().resolve("plugins").resolve(getName()).toFile();
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * This only sets the flag, unlike Bukkit's JavaPlugin.setEnabled, which also calls onEnable or
     * onDisable when the state changes.
     */
    void setEnabled(boolean value) {
        enabled = value;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public void onEnable() {
        onEnable.run();
    }

    @Override
    public void onDisable() {
        onDisable.run();
    }
}
