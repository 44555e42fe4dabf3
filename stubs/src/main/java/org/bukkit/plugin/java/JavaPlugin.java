// Stand-in of the Bukkit API class org.bukkit.plugin.java.JavaPlugin, written for the stand-in
// server. The server hands each new plug-in its context (com.dalmenix.standin.PluginContext) while
// it constructs the main class, as Bukkit's plug-in class loader does.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.dalmenix.standin.PluginContext;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private final PluginContext context;
    private final File configFile;
    private FileConfiguration newConfig;

    protected JavaPlugin() {
        this.context = PluginContext.claim(this);
        this.configFile = new File(context.dataFolder(), "config.yml");
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final String getName() {
        return context.description().getName();
    }

    @Override
    public final Server getServer() {
        return context.server();
    }

    @Override
    public final File getDataFolder() {
        return context.dataFolder();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return context.description();
    }

    @Override
    public Logger getLogger() {
        return context.logger();
    }

    @Override
    public final boolean isEnabled() {
        return context.isEnabled();
    }

    /** The plugin.yml command of that name, or null. */
    public PluginCommand getCommand(String name) {
        return context.command(name);
    }

    /** config.yml of the data folder, with the jar's config.yml as defaults; loaded on first use. */
    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    public void reloadConfig() {
        newConfig = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (InputStreamReader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                newConfig.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException exception) {
                getLogger().log(Level.SEVERE, "Could not read the default config.yml", exception);
            }
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException exception) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile, exception);
        }
    }

    /** Copies the jar's config.yml to the data folder unless a config.yml is there. */
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies a resource of the jar into the data folder (keeping an existing file unless replace). */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found in "
                    + context.file());
        }
        File outFile = new File(getDataFolder(), resourcePath);
        try (in) {
            if (outFile.exists() && !replace) {
                getLogger().warning("Could not save " + outFile.getName() + " to " + outFile + " because "
                        + outFile.getName() + " already exists.");
                return;
            }
            Files.createDirectories(outFile.toPath().getParent());
            Files.copy(in, outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            getLogger().log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, exception);
        }
    }

    /** A resource of the plug-in's jar (or classes folder), or null. */
    public InputStream getResource(String filename) {
        return context.openResource(filename);
    }

    @Override
    public String toString() {
        return getDescription().getFullName();
    }
}
