// Part of the stand-in server (not Bukkit): what a JavaPlugin gets from the server that loads it.
package com.dalmenix.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Holds what one plug-in gets from its loader: the loader offers the context on its thread, the
 * JavaPlugin constructor claims it once, and withdraw clears the thread's slot.
 */
public final class PluginContext {
    private static final ThreadLocal<PluginContext> PENDING = new ThreadLocal<>();

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Path file;
    private final Logger logger;
    private final Map<String, PluginCommand> commands;
    private final AtomicBoolean enabled = new AtomicBoolean();
    private Plugin plugin;

    PluginContext(Server server, PluginDescriptionFile description, File dataFolder, Path file, Logger logger,
                  Map<String, PluginCommand> commands) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.logger = logger;
        this.commands = commands;
    }

    /** Called by the JavaPlugin constructor: the context the loader prepared on this thread. */
    public static PluginContext claim(Plugin plugin) {
        PluginContext context = PENDING.get();
        if (context == null || context.plugin != null) {
            throw new IllegalStateException("JavaPlugin requires to be created by the server's plugin loader");
        }
        context.plugin = plugin;
        return context;
    }

    void offer() {
        PENDING.set(this);
    }

    static void withdraw() {
        PENDING.remove();
    }

    Plugin plugin() {
        return plugin;
    }

    public Server server() {
        return server;
    }

    public PluginDescriptionFile description() {
        return description;
    }

    public File dataFolder() {
        return dataFolder;
    }

    public Path file() {
        return file;
    }

    public Logger logger() {
        return logger;
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    void setEnabled(boolean value) {
        enabled.set(value);
    }

    public PluginCommand command(String name) {
        return commands.get(name.toLowerCase(java.util.Locale.ENGLISH));
    }

    /** A file of the plug-in's jar or folder, or null. */
    public InputStream openResource(String name) {
        // Unlike Bukkit's getResource, which returns null on any IOException, only a missing file
        // gives null here; other read failures throw UncheckedIOException.
        try {
            if (Files.isDirectory(file)) {
                Path resource = file.resolve(name).normalize();
                return resource.startsWith(file) && Files.isRegularFile(resource) ? Files.newInputStream(resource) : null;
            }
            URL url = new URL("jar:" + file.toUri() + "!/" + name);
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (java.io.FileNotFoundException | java.nio.file.NoSuchFileException missing) {
            return null;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
