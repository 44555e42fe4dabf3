// Part of the stand-in server (not Bukkit): loads the plug-in (jar or classes folder), enables and
// disables plug-ins, registers and calls event handlers, and keeps the commands and permissions
// that the plug-ins' plugin.yml declare.
package com.dalmenix.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads each plug-in from its plugin.yml into a class loader of its own, then enables, disables
 * and serves the plug-ins through maps built at load time. Commands are kept under their plain
 * label, which the first plug-in to claim it keeps, and also under the lower-cased plug-in name
 * followed by a colon. Declared permissions are kept so that hasPermission can expand each one
 * into its children. Event handlers go into each event's static HandlerList, and callEvent skips
 * the listeners of disabled plug-ins and logs their exceptions instead of passing them on.
 */
public final class StandinPluginManager implements PluginManager {
    private final StandinServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, PluginContext> contexts = new LinkedHashMap<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final Map<String, PluginYml.PermissionSpec> permissions = new LinkedHashMap<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();

    StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    // ---- loading --------------------------------------------------------------------------

    /** Reads plugin.yml, builds the class loader (with the libraries) and creates the main class. */
    JavaPlugin load(Path source) throws IOException {
        Path file = source.toAbsolutePath().normalize();
        PluginYml yml;
        try (InputStream in = openPluginYml(file)) {
            if (in == null) {
                throw new IOException("No plugin.yml in " + file);
            }
            yml = PluginYml.read(in);
        }
        if (getPlugin(yml.name()) != null) {
            throw new IOException("A plug-in named " + yml.name() + " is already loaded");
        }
        server.serverLog("Loading " + yml.name() + " v" + yml.version());
        List<URL> urls = new ArrayList<>();
        urls.add(file.toUri().toURL());
        List<Path> libraries = MavenLibraries.resolve(yml.libraries(), warning -> server.serverLog("WARNING: [" + yml.name() + "] " + warning));
        for (Path library : libraries) {
            urls.add(library.toUri().toURL());
        }
        if (!libraries.isEmpty()) {
            server.serverLog("[" + yml.name() + "] Loaded " + libraries.size() + " libraries from the local Maven repository");
        }
        if (Files.isDirectory(file) && System.getProperty("bstats.relocatecheck") == null) {
            // A classes folder holds no shaded, relocated bStats: the plug-in finds org.bstats on the
            // class path instead, so bStats' own switch for that case is turned on.
            System.setProperty("bstats.relocatecheck", "false");
        }
        URLClassLoader loader = new URLClassLoader("plugin " + yml.name(), urls.toArray(new URL[0]), StandinServer.class.getClassLoader());
        loaders.add(loader);

        PluginDescriptionFile description = new PluginDescriptionFile(yml.name(), yml.version(), yml.main());
        File dataFolder = server.workDir().resolve("plugins").resolve(yml.name()).toFile();
        StandinLogger logger = new StandinLogger(yml.name(), server::pluginLog);
        Map<String, PluginCommand> pluginCommands = new LinkedHashMap<>();
        PluginContext context = new PluginContext(server, description, dataFolder, file, logger, pluginCommands);

        context.offer();
        JavaPlugin plugin;
        try {
            Class<?> mainClass = Class.forName(yml.main(), true, loader);
            plugin = mainClass.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException exception) {
            throw new IOException("Cannot create " + yml.main() + ": " + exception, exception);
        } finally {
            PluginContext.withdraw();
        }
        for (PluginYml.CommandSpec spec : yml.commands().values()) {
            PluginCommand command = new PluginCommand(spec.name(), spec.description(), spec.usage(), spec.aliases(), plugin);
            command.setPermission(spec.permission());
            command.setPermissionMessage(spec.permissionMessage());
            pluginCommands.put(spec.name(), command);
            registerCommand(yml.name(), command);
        }
        permissions.putAll(yml.permissions());
        contexts.put(yml.name(), context);
        plugins.add(plugin);
        return plugin;
    }

    private static InputStream openPluginYml(Path file) throws IOException {
        if (Files.isDirectory(file)) {
            Path yml = file.resolve("plugin.yml");
            return Files.isRegularFile(yml) ? Files.newInputStream(yml) : null;
        }
        java.util.jar.JarFile jar = new java.util.jar.JarFile(file.toFile());
        java.util.jar.JarEntry entry = jar.getJarEntry("plugin.yml");
        if (entry == null) {
            jar.close();
            return null;
        }
        byte[] bytes;
        try (jar; InputStream in = jar.getInputStream(entry)) {
            bytes = in.readAllBytes();
        }
        return new java.io.ByteArrayInputStream(bytes);
    }

    /** Adds a server-made plug-in (the companions), enabled later like the others. */
    void addCompanion(Plugin plugin) {
        plugins.add(plugin);
    }

    private void registerCommand(String pluginName, PluginCommand command) {
        String prefix = pluginName.toLowerCase(Locale.ENGLISH) + ":";
        commands.putIfAbsent(command.getName(), command);
        commands.put(prefix + command.getName(), command);
        for (String alias : command.getAliases()) {
            commands.putIfAbsent(alias.toLowerCase(Locale.ENGLISH), command);
            commands.put(prefix + alias.toLowerCase(Locale.ENGLISH), command);
        }
    }

    void enable(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        server.serverLog("Enabling " + plugin.getDescription().getFullName());
        try {
            setEnabled(plugin, true);
            plugin.onEnable();
        } catch (Throwable failure) {
            server.serverLog("SEVERE: Error occurred while enabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)\n" + trace(failure));
            // As Paper does: a plug-in that fails to enable is disabled again.
            disable(plugin);
        }
    }

    void disable(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        server.serverLog("Disabling " + plugin.getDescription().getFullName());
        // As in Bukkit, the plug-in counts as disabled while its onDisable runs.
        setEnabled(plugin, false);
        try {
            plugin.onDisable();
        } catch (Throwable failure) {
            server.serverLog("SEVERE: Error occurred while disabling " + plugin.getDescription().getFullName() + "\n" + trace(failure));
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    private void setEnabled(Plugin plugin, boolean value) {
        PluginContext context = contexts.get(plugin.getName());
        if (context != null && context.plugin() == plugin) {
            context.setEnabled(value);
        } else if (plugin instanceof CompanionPlugin companion) {
            companion.setEnabled(value);
        }
    }

    void disableAll() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        java.util.Collections.reverse(reversed);
        reversed.forEach(this::disable);
    }

    void closeLoaders() {
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // Nothing to do: the loader is dropped either way.
            }
        }
        loaders.clear();
    }

    // ---- plug-ins -------------------------------------------------------------------------

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    // ---- events ---------------------------------------------------------------------------

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Bukkit throws IllegalPluginAccessException here, while this stub throws
        // IllegalStateException with the same message, so a catch written for the Bukkit type does
        // not see it.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \""
                        + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            handlerList(parameters[0].asSubclass(Event.class))
                    .register(new RegisteredListener(listener, method, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /** The HandlerList from the static getHandlerList() of the class or its nearest superclass declaring one. */
    private static HandlerList handlerList(Class<? extends Event> type) {
        Class<?> current = type;
        while (current != null && current != Event.class) {
            try {
                Method method = current.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException notHere) {
                current = current.getSuperclass();
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Cannot read the handler list of " + type.getName(), exception);
            }
        }
        throw new IllegalStateException("Unable to find handler list for event " + type.getName()
                + ". Static getHandlerList method required!");
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread() && !server.isStopping()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            if (!listener.getPlugin().isEnabled()) {
                continue;
            }
            try {
                listener.callEvent(event);
            } catch (Throwable failure) {
                server.serverLog("SEVERE: Could not pass event " + event.getEventName() + " to "
                        + listener.getPlugin().getDescription().getFullName() + "\n" + trace(failure));
            }
        }
    }

    // ---- commands -------------------------------------------------------------------------

    /** Runs a command line (without slash); false when no such command exists. */
    boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ENGLISH);
        Command command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        try {
            command.execute(sender, label.contains(":") ? label.substring(label.indexOf(':') + 1) : label, args);
        } catch (Throwable failure) {
            server.serverLog("SEVERE: Command exception: /" + commandLine + "\n" + trace(failure));
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** What the client would offer for the partial command line (without slash). */
    List<String> tabComplete(CommandSender sender, String partial) {
        int space = partial.indexOf(' ');
        if (space < 0) {
            String start = partial.toLowerCase(Locale.ENGLISH);
            return commands.keySet().stream().filter(label -> label.startsWith(start) && !label.contains(":"))
                    .filter(label -> permitted(sender, commands.get(label))).sorted().toList();
        }
        String label = partial.substring(0, space).toLowerCase(Locale.ENGLISH);
        Command command = commands.get(label);
        if (command == null) {
            return List.of();
        }
        String[] args = partial.substring(space + 1).split(" ", -1);
        List<String> offered;
        try {
            offered = command.tabComplete(sender, label, args);
        } catch (Throwable failure) {
            server.serverLog("SEVERE: Exception when " + sender.getName() + " attempted to tab complete " + partial + "\n" + trace(failure));
            return List.of();
        }
        if (offered == null && permitted(sender, command)) {
            String last = args[args.length - 1].toLowerCase(Locale.ENGLISH);
            offered = server.getOnlinePlayers().stream().map(player -> player.getName())
                    .filter(name -> name.toLowerCase(Locale.ENGLISH).startsWith(last)).sorted(String.CASE_INSENSITIVE_ORDER).toList();
        }
        return offered == null ? List.of() : offered;
    }

    private static boolean permitted(CommandSender sender, Command command) {
        String permission = command.getPermission();
        if (permission == null || permission.isEmpty()) {
            return true;
        }
        return Arrays.stream(permission.split(";")).anyMatch(sender::hasPermission);
    }

    Command command(String label) {
        return commands.get(label.toLowerCase(Locale.ENGLISH));
    }

    // ---- permissions ----------------------------------------------------------------------

    /**
     * Whether a player has a node: an explicit grant or denial wins, then what a granted or
     * defaulted permission gives its children, then the node's plugin.yml default; a node no
     * plugin.yml declares is an operator's.
     */
    boolean hasPermission(boolean op, Map<String, Boolean> explicit, String node) {
        String name = node.toLowerCase(Locale.ENGLISH);
        Map<String, Boolean> effective = new LinkedHashMap<>();
        for (PluginYml.PermissionSpec spec : permissions.values()) {
            if (spec.defaultFor(op)) {
                grant(spec.name(), true, effective, 0);
            }
        }
        explicit.forEach((key, value) -> grant(key.toLowerCase(Locale.ENGLISH), value, effective, 0));
        Boolean value = effective.get(name);
        if (value != null) {
            return value;
        }
        PluginYml.PermissionSpec spec = permissions.get(name);
        return spec == null ? op : spec.defaultFor(op);
    }

    private void grant(String name, boolean value, Map<String, Boolean> into, int depth) {
        into.put(name, value);
        PluginYml.PermissionSpec spec = permissions.get(name);
        if (spec == null || depth > 16) {
            return;
        }
        spec.children().forEach((child, childValue) -> grant(child, value == childValue, into, depth + 1));
    }

    static String trace(Throwable failure) {
        StringWriter out = new StringWriter();
        failure.printStackTrace(new PrintWriter(out));
        return out.toString().stripTrailing();
    }
}
