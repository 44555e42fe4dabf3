// Part of the stand-in server (not Bukkit): the server itself. It runs in a working folder, enables
// the companion plug-ins "Vault", "PlaceholderAPI" and "floodgate", loads one plug-in (jar or
// classes folder) and lets tests or the console drive players through it.
package com.dalmenix.standin;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.geysermc.floodgate.api.InstanceHolder;

/**
 * start(...) prepares the working folder, installs this object as Bukkit's server and starts the
 * scheduler's main thread. On that thread it enables the three companions before it loads and
 * enables the plug-in under test, and it stops again if that fails. The test methods (join, quit,
 * console, placeholders) hand their work to the main thread through sync. When called from another
 * thread they also wait one tick, so a main-thread task scheduled with no delay during that work
 * has run. Player names and operator flags persist in standin-players.txt, which is read at start
 * and written by stop().
 */
public final class StandinServer implements Server {
    private static final String MINECRAFT_VERSION = "1.20.4";

    private final Path workDir;
    private final PrintStream out;
    private final StandinScheduler scheduler;
    private final StandinPluginManager pluginManager;
    private final StandinServicesManager servicesManager = new StandinServicesManager();
    private final StandinConsoleSender consoleSender;
    private final StandinEconomy economy = new StandinEconomy();
    private final Map<String, StandinWorld> worlds = new ConcurrentHashMap<>();
    private final Map<UUID, StandinPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Set<UUID> bedrockPlayers = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Map<String, Boolean>> grants = new ConcurrentHashMap<>();
    private final List<String> pluginLog = new CopyOnWriteArrayList<>();
    private final List<String> serverLog = new CopyOnWriteArrayList<>();
    private volatile boolean echo = true;
    private volatile boolean stopping;
    private volatile boolean stopped;

    private StandinServer(Path workDir, PrintStream out) {
        this.workDir = workDir.toAbsolutePath().normalize();
        this.out = out;
        this.scheduler = new StandinScheduler(this::serverLog);
        this.pluginManager = new StandinPluginManager(this);
        this.consoleSender = new StandinConsoleSender(this);
        worlds.put("world", new StandinWorld("world"));
    }

    // ---- start and stop -------------------------------------------------------------------

    /** Starts a server in workDir (plugins/ goes there), printing to standard output. */
    public static StandinServer start(Path workDir, Path pluginJarOrDir) {
        return start(workDir, pluginJarOrDir, System.out);
    }

    public static StandinServer start(Path workDir, Path pluginJarOrDir, PrintStream out) {
        StandinServer server = new StandinServer(workDir, out);
        try {
            Files.createDirectories(server.workDir.resolve("plugins"));
            server.writeBStatsConfig();
            server.readPlayers();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        Bukkit.setServer(server);
        server.serverLog("Starting the stand-in server (Minecraft " + MINECRAFT_VERSION + " API) in " + server.workDir);
        server.scheduler.start();
        try {
            server.sync(() -> {
                server.enableCompanions();
                try {
                    Plugin plugin = server.pluginManager.load(pluginJarOrDir);
                    server.pluginManager.enable(plugin);
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                }
            });
        } catch (RuntimeException failure) {
            server.stop();
            throw failure;
        }
        server.serverLog("Done: the stand-in server is running");
        return server;
    }

    /**
     * bStats sends data to its web host a few minutes after start unless plugins/bStats/config.yml
     * says enabled: false. The stand-in writes that file when it is missing, before any plug-in
     * loads, so nothing leaves this machine.
     */
    private void writeBStatsConfig() throws IOException {
        Path config = workDir.resolve("plugins").resolve("bStats").resolve("config.yml");
        if (Files.exists(config)) {
            return;
        }
        Files.createDirectories(config.getParent());
        Files.writeString(config, "# Written by the stand-in server: bStats stays off, nothing is sent.\n"
                + "enabled: false\n"
                + "serverUuid: " + UUID.randomUUID() + "\n"
                + "logFailedRequests: false\n"
                + "logSentData: false\n"
                + "logResponseStatusText: false\n", StandardCharsets.UTF_8);
    }

    private void enableCompanions() {
        CompanionPlugin vault = new CompanionPlugin(this, "Vault", "1.7.3-standin", () -> {
        }, () -> {
        }) {
            @Override
            public void onEnable() {
                servicesManager.register(Economy.class, economy, this, ServicePriority.Normal);
            }
        };
        CompanionPlugin placeholderApi = new PlaceholderCompanion(this);
        CompanionPlugin floodgate = new CompanionPlugin(this, "floodgate", "2.2.3-standin",
                () -> InstanceHolder.set(bedrockPlayers::contains), () -> InstanceHolder.set(null));
        for (CompanionPlugin companion : List.of(vault, placeholderApi, floodgate)) {
            pluginManager.addCompanion(companion);
            pluginManager.enable(companion);
        }
    }

    /** Disables the plug-ins (last loaded first), stops the threads and frees Bukkit's server slot. */
    public void stop() {
        if (stopped) {
            return;
        }
        if (isPrimaryThread()) {
            Thread stopper = new Thread(this::stop, "Standin stopper");
            stopper.start();
            return;
        }
        stopped = true;
        stopping = true;
        serverLog("Stopping the server");
        try {
            scheduler.sync(() -> {
                pluginManager.disableAll();
                synchronized (online) {
                    online.values().forEach(StandinPlayer::markOffline);
                    online.clear();
                }
                return null;
            });
        } catch (RuntimeException failure) {
            serverLog("SEVERE: Stopping failed\n" + StandinPluginManager.trace(failure));
        }
        scheduler.shutdown();
        HandlerList.unregisterAll();
        pluginManager.closeLoaders();
        InstanceHolder.set(null);
        writePlayers();
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
        serverLog("Stopped");
    }

    public boolean isStopping() {
        return stopping;
    }

    public Path workDir() {
        return workDir;
    }

    // ---- output -----------------------------------------------------------------------------

    /** False keeps the server quiet (lines are still kept for log() and messages()). */
    public void setEcho(boolean value) {
        echo = value;
    }

    void echo(String line) {
        if (echo) {
            synchronized (out) {
                out.println(line);
            }
        }
    }

    void pluginLog(String line) {
        pluginLog.add(line);
        echo(line);
    }

    void serverLog(String line) {
        serverLog.add(line);
        echo("[Server] " + line);
    }

    /** The lines the plug-ins logged, as printed: "[Teams] message", "[Teams] WARNING: message". */
    public List<String> log() {
        return List.copyOf(pluginLog);
    }

    /** The server's own lines: loading, enabling, errors passed on from plug-ins, deaths. */
    public List<String> serverLog() {
        return List.copyOf(serverLog);
    }

    /** What the console was sent (plain text). */
    public List<String> consoleMessages() {
        return List.copyOf(consoleSender.received);
    }

    // ---- test API -------------------------------------------------------------------------

    public <T> T sync(Callable<T> work) {
        return scheduler.sync(work);
    }

    public void sync(Runnable work) {
        scheduler.sync(() -> {
            work.run();
            return null;
        });
    }

    public void waitTicks(int ticks) {
        scheduler.waitTicks(ticks);
    }

    public StandinPlayer join(String name) {
        return join(name, false);
    }

    /** A player joins (as a Bedrock player through Floodgate when bedrock is true). */
    public StandinPlayer join(String name, boolean bedrock) {
        UUID id = offlineUuid(name);
        StandinPlayer player = sync(() -> {
            StandinPlayer present = online.get(id);
            if (present != null) {
                return present;
            }
            // A new join always starts the player at 0.5, 64, 0.5 in "world"; a real server
            // restores the saved position or uses the world spawn.
            StandinPlayer joined = new StandinPlayer(this, name, id, bedrock, new Location(worlds.get("world"), 0.5, 64, 0.5));
            if (bedrock) {
                bedrockPlayers.add(id);
            } else {
                bedrockPlayers.remove(id);
            }
            knownNames.put(id, name);
            online.put(id, joined);
            PlayerJoinEvent event = new PlayerJoinEvent(joined, "\u00a7e" + name + " joined the game");
            // Only PlayerJoinEvent is called here; a real server first fires
            // AsyncPlayerPreLoginEvent and PlayerLoginEvent, so listeners on those never see these
            // players.
            pluginManager.callEvent(event);
            if (event.getJoinMessage() != null) {
                serverLog(Text.strip(event.getJoinMessage()) + (bedrock ? " (Bedrock)" : ""));
            }
            return joined;
        });
        if (!isPrimaryThread()) {
            waitTicks(1);
        }
        return player;
    }

    /** The player leaves: the open inventory closes, then PlayerQuitEvent. */
    public void quit(String name) {
        sync(() -> {
            StandinPlayer player = player(name);
            if (player == null) {
                return;
            }
            player.closeInventory();
            PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00a7e" + player.getName() + " left the game");
            pluginManager.callEvent(event);
            online.remove(player.getUniqueId());
            player.markOffline();
            if (event.getQuitMessage() != null) {
                serverLog(Text.strip(event.getQuitMessage()));
            }
        });
        if (!isPrimaryThread()) {
            waitTicks(1);
        }
    }

    /** The online player of that name (any case), or null. */
    public StandinPlayer player(String name) {
        synchronized (online) {
            return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        }
    }

    /** Runs a command line (no slash needed) as the console; false for an unknown command. */
    public boolean console(String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        boolean known = sync(() -> pluginManager.dispatch(consoleSender, line));
        if (!isPrimaryThread()) {
            waitTicks(1);
        }
        return known;
    }

    /** The "Vault" companion's economy. */
    public StandinEconomy economy() {
        return economy;
    }

    /** The text with its %identifier_params% placeholders replaced for the player. */
    public String placeholders(OfflinePlayer player, String text) {
        return sync(() -> PlaceholderAPI.setPlaceholders(player, text));
    }

    public Plugin plugin(String name) {
        return pluginManager.getPlugin(name);
    }

    /** Adds a world of that name (or returns the one there is). */
    public StandinWorld addWorld(String name) {
        StandinWorld existing = (StandinWorld) getWorld(name);
        if (existing != null) {
            return existing;
        }
        return worlds.computeIfAbsent(name, StandinWorld::new);
    }

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---- players' server-side state -------------------------------------------------------

    boolean isOp(UUID id) {
        return ops.contains(id);
    }

    void setOp(UUID id, boolean value) {
        if (value) {
            ops.add(id);
        } else {
            ops.remove(id);
        }
    }

    void setPermission(UUID id, String node, boolean value) {
        grants.computeIfAbsent(id, key -> new ConcurrentHashMap<>()).put(node.toLowerCase(Locale.ENGLISH), value);
    }

    boolean hasPermission(StandinPlayer player, String node) {
        return pluginManager.hasPermission(player.isOp(), grants.getOrDefault(player.getUniqueId(), Map.of()), node);
    }

    /** Names and operators are kept in the working folder between runs, as a server keeps them. */
    private void readPlayers() throws IOException {
        Path cache = workDir.resolve("standin-players.txt");
        if (!Files.exists(cache)) {
            return;
        }
        for (String line : Files.readAllLines(cache, StandardCharsets.UTF_8)) {
            String[] words = line.trim().split(" ");
            if (words.length >= 2) {
                UUID id = UUID.fromString(words[0]);
                knownNames.put(id, words[1]);
                if (words.length > 2 && words[2].equals("op")) {
                    ops.add(id);
                }
            }
        }
    }

    private void writePlayers() {
        StringBuilder text = new StringBuilder();
        knownNames.forEach((id, name) -> text.append(id).append(' ').append(name).append(ops.contains(id) ? " op" : "").append('\n'));
        try {
            Files.writeString(workDir.resolve("standin-players.txt"), text.toString(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            serverLog("WARNING: could not write standin-players.txt: " + exception.getMessage());
        }
    }

    // ---- Server API -----------------------------------------------------------------------

    @Override
    public String getName() {
        return "Standin";
    }

    @Override
    public String getVersion() {
        return "standin-1.0.0 (MC: " + MINECRAFT_VERSION + ")";
    }

    @Override
    public String getBukkitVersion() {
        return MINECRAFT_VERSION + "-R0.1-SNAPSHOT";
    }

    @Override
    public boolean getOnlineMode() {
        // Fixed at false, matching the offline-style UUIDs used for joins; a real server returns
        // its online-mode setting, which is true by default.
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            // A snapshot in join order: later joins and quits do not show in it, unlike
            // CraftBukkit, which returns a live unmodifiable view of its player list.
            return Collections.unmodifiableList(new ArrayList<>(online.values()));
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    /** Bukkit's lookup: the exact name (any case), else the nearest online name starting with it. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String start = name.toLowerCase(Locale.ENGLISH);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ENGLISH).startsWith(start)
                    && player.getName().length() - name.length() < delta) {
                found = player;
                delta = player.getName().length() - name.length();
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        return player(name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new StandinOfflinePlayer(this, id, knownNames.get(id));
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        for (Map.Entry<UUID, String> known : knownNames.entrySet()) {
            if (known.getValue().equalsIgnoreCase(name)) {
                return new StandinOfflinePlayer(this, known.getKey(), known.getValue());
            }
        }
        return new StandinOfflinePlayer(this, offlineUuid(name), name);
    }

    @Override
    public World getWorld(String name) {
        if (name == null) {
            return null;
        }
        for (StandinWorld world : worlds.values()) {
            if (world.getName().equalsIgnoreCase(name)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public StandinPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandinScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandinServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return consoleSender;
    }

    public boolean isPrimaryThread() {
        return scheduler.isPrimaryThread();
    }

    public Inventory createInventory(InventoryHolder owner, int size) {
        return createInventory(owner, size, "Chest");
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        checkSize(size);
        return new StandinInventory(owner, size, title);
    }

    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        checkSize(size);
        return new StandinInventory(owner, size, title);
    }

    private static void checkSize(int size) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
    }
}
