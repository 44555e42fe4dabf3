/*
 * Serves as the plugin's entry point and shared service hub. onEnable loads config.yml, gui.yml
 * and messages.yml, builds the hooks, storage and TeamManager, registers the team commands and
 * listeners, and then starts three repeating tasks; onDisable stops the tasks and flushes the
 * teams. Other classes reach the managers, hooks and scheduler through its getters. They format
 * player-facing text through color, message, format and configText, which read paths from the
 * messages or GUI config and fall back to the path or a built-in default. It also keeps per-player
 * chat state in concurrent sets and maps (team and ally chat toggles, spy targets, action
 * cooldowns), and reloadPlugin and runStorageMigration rebuild the services in place.
 */
package com.dalmenix.godxteam;

import com.dalmenix.godxteam.command.TeamCommand;
import com.dalmenix.godxteam.gui.TeamMenuListener;
import com.dalmenix.godxteam.hook.EconomyHook;
import com.dalmenix.godxteam.hook.FloodgateHook;
import com.dalmenix.godxteam.hook.ModrinthUpdateChecker;
import com.dalmenix.godxteam.hook.TeamPlaceholders;
import com.dalmenix.godxteam.listener.AdminUpdateNotifyListener;
import com.dalmenix.godxteam.listener.BankInputListener;
import com.dalmenix.godxteam.listener.TeamActivityListener;
import com.dalmenix.godxteam.listener.TeamChatListener;
import com.dalmenix.godxteam.listener.TeamDamageListener;
import com.dalmenix.godxteam.listener.TeamHomeTeleportListener;
import com.dalmenix.godxteam.listener.TeamInventoryListener;
import com.dalmenix.godxteam.listener.TeamStatsListener;
import com.dalmenix.godxteam.manager.TeamChestBackupManager;
import com.dalmenix.godxteam.manager.TeamManager;
import com.dalmenix.godxteam.model.Team;
import com.dalmenix.godxteam.model.TeamPermission;
import com.dalmenix.godxteam.storage.RuntimeDriverManager;
import com.dalmenix.godxteam.storage.TeamStorage;
import com.dalmenix.godxteam.util.SchedulerAdapter;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class TeamsPlugin extends JavaPlugin {

    /**
     * Matches a hex color written as "&#" followed by six hex digits, such as "&#00ffdd"; group 1
     * holds the six digits without the prefix.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("&#([A-Fa-f0-9]{6})");
    private static final int BSTATS_PLUGIN_ID = 31948;

    private TeamManager teamManager;
    private TeamChestBackupManager chestBackupManager;
    private EconomyHook economyHook;
    private FloodgateHook floodgateHook;
    private ModrinthUpdateChecker updateChecker;
    private final RuntimeDriverManager runtimeDriverManager = new RuntimeDriverManager(this);
    private FileConfiguration guiConfig;
    private FileConfiguration messagesConfig;
    /**
     * Holds lower-cased world names from combat.disabled-worlds; it starts empty and
     * loadExtraConfigs replaces it as a whole rather than changing it in place.
     */
    private Set<String> disabledCombatWorlds = Set.of();
    /**
     * Through the two toggle methods a player sits in at most one of these sets, since enabling
     * one mode removes the other.
     */
    private final Set<UUID> teamChatToggled = ConcurrentHashMap.newKeySet();
    private final Set<UUID> allyChatToggled = ConcurrentHashMap.newKeySet();
    /**
     * Maps an admin's UUID to the team name they spy on, or "*" for every team; entries of players
     * who are no longer online are dropped when the next spy message is sent.
     */
    private final Map<UUID, String> teamChatSpyTargets = new ConcurrentHashMap<>();
    /**
     * Last action time per player in epoch millis; consumeActionCooldown overwrites it on every
     * call, whether the action passed or not.
     */
    private final Map<UUID, Long> actionCooldowns = new ConcurrentHashMap<>();
    /**
     * Keys normalized by normalizeMigrationKey, mapped to raw string values that wait for
     * runStorageMigration; as a HashMap it does not keep the order of setMigrationSetting calls.
     */
    private final Map<String, String> pendingMigrationSettings = new HashMap<>();
    private final SchedulerAdapter schedulerAdapter = new SchedulerAdapter(this);
    /**
     * Handles of the three repeating tasks; they are null whenever the tasks are stopped, which is
     * what stopBackgroundTasks checks.
     */
    private SchedulerAdapter.TaskHandle autosaveTask;
    private SchedulerAdapter.TaskHandle inviteCleanupTask;
    private SchedulerAdapter.TaskHandle playtimeTask;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when it is absent, so loadExtraConfigs reads the
        // stored values and merges messages into them.
        saveDefaultConfig();
        loadExtraConfigs();
        printStartupBanner();

        economyHook = new EconomyHook(this);
        floodgateHook = new FloodgateHook(this);
        updateChecker = new ModrinthUpdateChecker(this);
        chestBackupManager = new TeamChestBackupManager(this);
        TeamStorage storage = new TeamStorage(this);
        TeamManager manager = new TeamManager(this, storage, economyHook);
        // Teams are loaded before commands and listeners are registered, so the first command or
        // event sees loaded data. The manager is kept only once they are, so a failed load leaves
        // onDisable nothing to flush over the stored teams.
        manager.loadTeams();
        this.teamManager = manager;

        // One executor instance serves both commands; registerCommand throws if either command is
        // not declared in plugin.yml, which aborts enabling before any listener is registered.
        TeamCommand teamCommand = new TeamCommand(this);
        registerCommand("team", teamCommand);
        registerCommand("allyteamhome", teamCommand);

        getServer().getPluginManager().registerEvents(new TeamDamageListener(this), this);
        getServer().getPluginManager().registerEvents(new TeamChatListener(this), this);
        getServer().getPluginManager().registerEvents(new TeamStatsListener(this), this);
        getServer().getPluginManager().registerEvents(new TeamInventoryListener(this), this);
        getServer().getPluginManager().registerEvents(new TeamHomeTeleportListener(this), this);
        getServer().getPluginManager().registerEvents(new TeamMenuListener(this), this);
        getServer().getPluginManager().registerEvents(new BankInputListener(this), this);
        getServer().getPluginManager().registerEvents(new TeamActivityListener(this), this);
        getServer().getPluginManager().registerEvents(new AdminUpdateNotifyListener(this), this);

        // The PlaceholderAPI expansion is registered only if that plugin is already enabled at
        // this point.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new TeamPlaceholders(this).register();
            getLogger().info("PlaceholderAPI hook enabled (%itzzteam_...%).");
        }
        if (Bukkit.getPluginManager().isPluginEnabled("LuckPerms")) {
            getLogger().info("LuckPerms detected. Team permissions work through Bukkit permission nodes.");
        }
        if (floodgateHook.isAvailable()) {
            getLogger().info("Floodgate detected. Bedrock players are supported through Floodgate/Geyser integration.");
        } else {
            getLogger().info("Floodgate not detected. Bedrock support requires Floodgate/Geyser on the server.");
        }
        updateChecker.checkForUpdates();
        startMetrics();

        getLogger().info("Teams enabled.");
        // Background tasks start last, after teamManager is set, although each task also checks
        // for a null manager on its own.
        startBackgroundTasks();
    }

    @Override
    public void onDisable() {
        // If enable failed before the teams were loaded, there is nothing to stop or flush.
        if (teamManager != null) {
            // Tasks are cancelled before the final flush so no further autosave is scheduled once
            // the data has been written.
            stopBackgroundTasks();
            try {
                teamManager.flushNow();
            } catch (IOException exception) {
                // A failed save is only logged, and the disable continues.
                getLogger().severe("Could not save teams data: " + exception.getMessage());
            }
        }
    }

    public TeamManager getTeamManager() {
        return teamManager;
    }

    public TeamChestBackupManager getChestBackupManager() {
        return chestBackupManager;
    }

    public SchedulerAdapter getSchedulerAdapter() {
        return schedulerAdapter;
    }

    public RuntimeDriverManager getRuntimeDriverManager() {
        return runtimeDriverManager;
    }

    public EconomyHook getEconomyHook() {
        return economyHook;
    }

    public FloodgateHook getFloodgateHook() {
        return floodgateHook;
    }

    public ModrinthUpdateChecker getUpdateChecker() {
        return updateChecker;
    }

    public boolean hasAdminAccess(Player player) {
        return hasPermissionNode(player, "itzzteam.admin");
    }

    /**
     * Nodes under "itzzteam." are also granted by the same suffix under "itzzteams." or
     * "godxteam.". For example, "itzzteam.admin" passes if the player has any of "itzzteam.admin",
     * "itzzteams.admin" or "godxteam.admin". Any other node is checked exactly as given.
     */
    public boolean hasPermissionNode(Player player, String node) {
        if (!node.startsWith("itzzteam.")) {
            return player.hasPermission(node);
        }
        String suffix = node.substring("itzzteam.".length());
        String legacyPlural = "itzzteams." + suffix;
        String legacyGodx = "godxteam." + suffix;
        return player.hasPermission(node) || player.hasPermission(legacyPlural) || player.hasPermission(legacyGodx);
    }

    public boolean isCombatWorldDisabled(String worldName) {
        // The match ignores case because the set holds lower-cased names; a null world name counts
        // as not disabled.
        return worldName != null && disabledCombatWorlds.contains(worldName.toLowerCase(Locale.ENGLISH));
    }

    public String color(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // Theme colors are rewritten before the hex step, so the codes it produces are converted
        // too. ">>" becomes "»", "&#ff5555" becomes "&#fc1d53", and any other hex such as
        // "&#123456" becomes "&#00ffdd".
        text = normalizeTheme(text);
        // Each "&#rrggbb" becomes the chat color for that hex value through ChatColor.of;
        // quoteReplacement makes any '$' or '\' in the result literal instead of a group
        // reference.
        Matcher matcher = HEX_PATTERN.matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(ChatColor.of("#" + matcher.group(1)).toString()));
        }
        matcher.appendTail(buffer);
        // Remaining '&' codes such as "&7" or "&l" are translated last, after the hex codes have
        // already been turned into their final form.
        return ChatColor.translateAlternateColorCodes('&', buffer.toString());
    }

    /**
     * No prefix is added; a missing path yields the path itself as the text, colored.
     */
    public String rawMessage(String path) {
        return color(getMessageSource().getString(path, path));
    }

    public String message(String path) {
        // The default prefix applies when messages.prefix is absent, and a missing message key
        // shows the raw path after the prefix.
        String prefix = getMessageSource().getString("messages.prefix", "&#00FFDD&lTeam &7» ");
        return formatMessage(prefix + getMessageSource().getString(path, path));
    }

    /**
     * Tokens are replaced only in the message text before the prefix is joined on, so placeholders
     * inside the prefix are left as they are.
     */
    public String format(String path, String... replacements) {
        String prefix = getMessageSource().getString("messages.prefix", "&#00FFDD&lTeam &7» ");
        return formatMessage(prefix + replaceTokens(getMessageSource().getString(path, path), replacements));
    }

    /**
     * Uses the same pair rule as replaceTokens, then colors the result without adding any prefix.
     */
    public String colorText(String text, String... replacements) {
        String output = text;
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            output = output.replace(replacements[i], replacements[i + 1]);
        }
        return formatMessage(output);
    }

    private String formatMessage(String text) {
        return color(text);
    }

    /**
     * The order matters here. The red shades are first mapped to "&#fc1d53", and the negative
     * lookahead in the second pattern then leaves "&#fc1d53" and "&#00ffdd" alone while turning
     * every other six-digit hex into "&#00ffdd". Both patterns ignore case.
     */
    private String normalizeTheme(String text) {
        return text.replace(">>", "»")
                .replaceAll("(?i)&#(?:ff3d3d|ff5555|ff4d6d|d9003f)", "&#fc1d53")
                .replaceAll("(?i)&#(?!00ffdd|fc1d53)[0-9a-f]{6}", "&#00ffdd");
    }

    /**
     * Returns true on a player's first call or when at least the configured gap has passed since
     * the previous call; a negative setting is clamped to 0, so every call passes. The time is
     * stored even on a rejected call, so with the default 350 ms, calls at 0, 200 and 400 ms give
     * true, false, false, because 400 is only 200 after 200.
     */
    public boolean consumeActionCooldown(Player player) {
        long cooldown = Math.max(0L, getGuiConfig().getLong("interactions.action-cooldown-millis", 350L));
        long now = System.currentTimeMillis();
        Long previous = actionCooldowns.put(player.getUniqueId(), now);
        return previous == null || now - previous >= cooldown;
    }

    private void startMetrics() {
        // Metrics registers with bStats when constructed; the instance is not kept.
        new Metrics(this, BSTATS_PLUGIN_ID);
        getLogger().info("bStats metrics enabled.");
    }

    /**
     * Falls back to config.yml while gui.yml is not loaded; getMessageSource below does the same
     * for messages.yml.
     */
    public FileConfiguration getGuiConfig() {
        return guiConfig != null ? guiConfig : getConfig();
    }

    public FileConfiguration getMessageSource() {
        return messagesConfig != null ? messagesConfig : getConfig();
    }

    /**
     * The source name picks the file, ignoring case: "gui", "messages", or anything else for
     * config.yml. For GUI titles, meaning paths starting with "titles." or ending in ".title",
     * bold codes "&l" are stripped before tokens and colors are applied.
     */
    public String configText(String source, String path, String fallback, String... replacements) {
        FileConfiguration configuration = "gui".equalsIgnoreCase(source) ? getGuiConfig() : "messages".equalsIgnoreCase(source) ? getMessageSource() : getConfig();
        String value = configuration.getString(path, fallback);
        if ("gui".equalsIgnoreCase(source) && (path.startsWith("titles.") || path.endsWith(".title"))) {
            value = value.replaceAll("(?i)&l", "");
        }
        return color(replaceTokens(value, replacements));
    }

    /**
     * An absent or empty list uses the fallback list; each line then gets tokens and colors, and
     * Stream.toList returns an unmodifiable list.
     */
    public List<String> configTextList(String source, String path, List<String> fallback, String... replacements) {
        FileConfiguration configuration = "gui".equalsIgnoreCase(source) ? getGuiConfig() : "messages".equalsIgnoreCase(source) ? getMessageSource() : getConfig();
        List<String> values = configuration.getStringList(path);
        if (values == null || values.isEmpty()) {
            values = fallback;
        }
        return values.stream().map(line -> color(replaceTokens(line, replacements))).toList();
    }

    /**
     * Replacements come in pairs, token then value, and an odd trailing entry is ignored. Pairs
     * apply in order, so a value inserted by one pair can be matched by a later token: "%a% %b%"
     * with ("%a%", "%b%", "%b%", "x") becomes "%b% %b%" and then "x x". A null text becomes "".
     */
    public String replaceTokens(String text, String... replacements) {
        String output = text == null ? "" : text;
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            output = output.replace(replacements[i], replacements[i + 1]);
        }
        return output;
    }

    /**
     * Needs team membership and the TEAM_CHAT permission, with admin access passed to the
     * manager's check; remove returning true means the mode was on and is now off.
     */
    public void toggleTeamChat(Player player) {
        Team team = teamManager.getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(message("messages.not-in-team"));
            return;
        }
        if (!teamManager.hasTeamPermission(player, team, TeamPermission.TEAM_CHAT, hasAdminAccess(player))) {
            player.sendMessage(message("messages.no-member-permission"));
            return;
        }
        UUID uuid = player.getUniqueId();
        if (teamChatToggled.remove(uuid)) {
            player.sendMessage(message("messages.team-chat-disabled"));
        } else {
            allyChatToggled.remove(uuid);
            teamChatToggled.add(uuid);
            player.sendMessage(message("messages.team-chat-enabled"));
        }
    }

    public boolean isTeamChatEnabled(UUID uuid) {
        return teamChatToggled.contains(uuid);
    }

    /**
     * Unlike team chat, ally chat only needs membership; no team permission is checked.
     */
    public void toggleAllyChat(Player player) {
        if (teamManager.getTeam(player.getUniqueId()) == null) {
            player.sendMessage(message("messages.not-in-team"));
            return;
        }
        UUID uuid = player.getUniqueId();
        if (allyChatToggled.remove(uuid)) {
            player.sendMessage(message("messages.ally-chat-disabled"));
        } else {
            teamChatToggled.remove(uuid);
            allyChatToggled.add(uuid);
            player.sendMessage(message("messages.ally-chat-enabled"));
        }
    }

    public boolean isAllyChatEnabled(UUID uuid) {
        return allyChatToggled.contains(uuid);
    }

    public void disableTeamChatSpy(Player player) {
        teamChatSpyTargets.remove(player.getUniqueId());
        player.sendMessage(color(getMessageSource().getString("messages.admin-spy-disabled", "&7Team chat spy toggled &#00ffddoff&7.")));
    }

    public void enableTeamChatSpy(Player player, String target) {
        // A null or blank target means every team and is stored as "*".
        String spyTarget = target == null || target.isBlank() ? "*" : target;
        teamChatSpyTargets.put(player.getUniqueId(), spyTarget);
        // The "*" entry is shown with a configurable display name, while a named target is shown
        // as typed.
        String teamText = "*".equals(spyTarget) ? getMessageSource().getString("messages.admin-spy-all-name", "All Teams") : spyTarget;
        player.sendMessage(color(replaceTokens(getMessageSource().getString("messages.admin-spy-enabled", "&7Team chat spy toggled &#00ffddon &7for &#00ffdd%team%&7."), "%team%", teamText)));
    }

    /**
     * Nothing is built when no admin is spying. The map is copied before the loop so offline
     * viewers can be removed from the live map during iteration. The sender never gets their own
     * message as a spy, and a viewer gets it when spying on all teams or on this team's name,
     * ignoring case.
     */
    public void sendTeamChatSpy(String type, Team team, Player sender, String message) {
        if (teamChatSpyTargets.isEmpty() || team == null || sender == null) {
            return;
        }
        String formatPath = "ally".equalsIgnoreCase(type) ? "messages.admin-spy-ally-format" : "messages.admin-spy-team-format";
        String fallback = "ally".equalsIgnoreCase(type)
                ? "&f&lSPY &7» &fAlly &7» &#00ffdd%team% &7» &f%player% &7» &f%message%"
                : "&f&lSPY &7» &fTeam &7» &#00ffdd%team% &7» &f%player% &7» &f%message%";
        // The chat text is inserted before coloring, so '&' codes typed in the message are
        // translated as well.
        String formatted = configText("messages", formatPath, fallback, "%team%", team.getName(), "%player%", sender.getName(), "%message%", message);
        for (Map.Entry<UUID, String> entry : Map.copyOf(teamChatSpyTargets).entrySet()) {
            UUID uuid = entry.getKey();
            String target = entry.getValue();
            Player viewer = Bukkit.getPlayer(uuid);
            if (viewer == null) {
                teamChatSpyTargets.remove(uuid);
                continue;
            }
            if (uuid.equals(sender.getUniqueId())) {
                continue;
            }
            if ("*".equals(target) || team.getName().equalsIgnoreCase(target)) {
                viewer.sendMessage(formatted);
            }
        }
    }

    /**
     * Sends to every online member of the sender's team, skipping offline members, and then passes
     * the message to spies.
     */
    public void sendTeamChat(Player player, String message) {
        Team team = teamManager.getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(message("messages.not-in-team"));
            return;
        }
        // %team% is supplied even though the default format does not use it, so a custom format
        // may include it.
        String formatted = configText("messages", "chat.team-format", "&6[Team] &e%player% &8>> &f%message%", "%team%", team.getName(), "%player%", player.getName(), "%message%", message);
        for (UUID uuid : team.memberView()) {
            Player member = Bukkit.getPlayer(uuid);
            if (member != null) {
                member.sendMessage(formatted);
            }
        }
        sendTeamChatSpy("team", team, player, message);
    }

    public void sendAllyChat(Player player, String message) {
        Team team = teamManager.getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(message("messages.not-in-team"));
            return;
        }
        String formatted = configText("messages", "chat.ally-format", "&d[Ally] &8[&f%team%&8] &e%player% &8>> &f%message%", "%team%", team.getName(), "%player%", player.getName(), "%message%", message);
        // The LinkedHashSet drops duplicate UUIDs, so a player found in several of these teams
        // gets the message once; ally names that match no team are skipped.
        Set<UUID> recipients = new LinkedHashSet<>(team.memberView());
        for (String allyName : team.alliesView()) {
            Team allyTeam = teamManager.getTeamByName(allyName);
            if (allyTeam != null) {
                recipients.addAll(allyTeam.memberView());
            }
        }
        for (UUID uuid : recipients) {
            Player member = Bukkit.getPlayer(uuid);
            if (member != null) {
                member.sendMessage(formatted);
            }
        }
        sendTeamChatSpy("ally", team, player, message);
    }

    /**
     * Binds the same object as both executor and tab completer, so it must implement both
     * interfaces.
     */
    private void registerCommand(String name, TeamCommand executor) {
        PluginCommand command = getCommand(name);
        if (command == null) {
            throw new IllegalStateException("Missing command " + name + " in plugin.yml");
        }
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    /**
     * Flushes the teams, re-reads the config files, rebuilds the hooks, chest backup manager and
     * storage, then loads the teams again into the same TeamManager, so references other classes
     * hold to it stay valid. Listeners and commands are not registered again; they see the new
     * hooks only through the getters.
     */
    public void reloadPlugin() throws IOException {
        // Stopping first means no autosave is scheduled while the teams are flushed and reloaded.
        stopBackgroundTasks();
        // The tasks start again in finally, so a failed flush or load does not leave autosave,
        // the invite sweep and playtime tracking stopped.
        try {
            if (teamManager != null) {
                teamManager.flushNow();
            }
            reloadConfig();
            loadExtraConfigs();
            stopBackgroundTasks();
            economyHook = new EconomyHook(this);
            floodgateHook = new FloodgateHook(this);
            updateChecker = new ModrinthUpdateChecker(this);
            chestBackupManager = new TeamChestBackupManager(this);
            if (teamManager != null) {
                teamManager.replaceServices(new TeamStorage(this), economyHook);
                teamManager.loadTeams();
            }
            if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                new TeamPlaceholders(this).register();
            }
            updateChecker.checkForUpdates();
        } finally {
            startBackgroundTasks();
        }
    }

    public String getStorageType() {
        // Defaults to "sqlite" when unset and is upper-cased, so "mysql" gives "MYSQL".
        return getConfig().getString("storage.type", "sqlite").toUpperCase(Locale.ENGLISH);
    }

    public void setMigrationSetting(String key, String value) {
        pendingMigrationSettings.put(normalizeMigrationKey(key), value);
    }

    /**
     * Returns a copy, so callers cannot change the pending map through it.
     */
    public Map<String, String> getPendingMigrationSettings() {
        return new LinkedHashMap<>(pendingMigrationSettings);
    }

    public void clearMigrationSettings() {
        pendingMigrationSettings.clear();
    }

    /**
     * Copies the current teams and records the nine storage keys, then applies the pending
     * settings and writes the copy through a TeamStorage built from them. Only after that write
     * succeeds is config.yml saved, the pending map cleared and the plugin reloaded onto the new
     * storage. Any failure, including one during the reload, puts every recorded key back, saves
     * config.yml and rethrows as an IOException.
     */
    public void runStorageMigration() throws IOException {
        Collection<Team> snapshot = List.copyOf(teamManager.getTeams());
        Map<String, Object> original = new LinkedHashMap<>();
        String[] keys = {"type", "host", "port", "database", "username", "password", "table", "sqlite-file", "h2-file"};
        for (String key : keys) {
            original.put(key, getConfig().get("storage." + key));
        }

        try {
            for (Map.Entry<String, String> entry : pendingMigrationSettings.entrySet()) {
                // Only "port" is converted to an integer; a non-numeric port throws
                // NumberFormatException, which the catch turns into a rollback and a migration
                // failure.
                Object value = "port".equals(entry.getKey()) ? Integer.parseInt(entry.getValue()) : entry.getValue();
                getConfig().set("storage." + entry.getKey(), value);
            }
            TeamStorage targetStorage = new TeamStorage(this);
            targetStorage.saveTeams(snapshot);
            saveConfig();
            pendingMigrationSettings.clear();
            reloadPlugin();
        } catch (Exception exception) {
            // A key that was unset before is set back to null, which removes it from the Bukkit
            // configuration.
            for (Map.Entry<String, Object> entry : original.entrySet()) {
                getConfig().set("storage." + entry.getKey(), entry.getValue());
            }
            saveConfig();
            if (exception instanceof IOException ioException) {
                throw ioException;
            }
            throw new IOException("Migration failed: " + exception.getMessage(), exception);
        }
    }

    /**
     * Lower-cases the key and turns '_' into '-', then maps aliases to storage keys:
     * "Database_Username" becomes "database-username" and then "username". Unknown keys pass
     * through normalized, so "SSL_Mode" becomes "ssl-mode".
     */
    private String normalizeMigrationKey(String key) {
        String normalized = key.toLowerCase(Locale.ENGLISH).replace('_', '-');
        return switch (normalized) {
            case "type", "database-type" -> "type";
            case "host", "database-host" -> "host";
            case "port", "database-port" -> "port";
            case "database", "name", "database-name" -> "database";
            case "username", "user", "database-username" -> "username";
            case "password", "pass", "database-password" -> "password";
            case "table", "teams-table" -> "table";
            case "sqlite-file" -> "sqlite-file";
            case "h2-file" -> "h2-file";
            default -> normalized;
        };
    }

    /**
     * Copies the bundled files only when absent, so edited copies are kept; if a file is still
     * missing, config.yml stands in for it. Every leaf of messages.yml is then copied into the
     * in-memory config.yml at the same path, overriding what was there.
     */
    private void loadExtraConfigs() {
        saveResourceIfMissing("gui.yml");
        saveResourceIfMissing("messages.yml");
        saveResourceIfMissing("teams-guide.yml");
        File guiFile = new File(getDataFolder(), "gui.yml");
        guiConfig = guiFile.exists() ? YamlConfiguration.loadConfiguration(guiFile) : getConfig();
        File messagesFile = new File(getDataFolder(), "messages.yml");
        messagesConfig = messagesFile.exists() ? YamlConfiguration.loadConfiguration(messagesFile) : getConfig();
        mergeSection(messagesConfig, getConfig(), "");
        // Blank entries are dropped and names lower-cased to match the lookup in
        // isCombatWorldDisabled.
        disabledCombatWorlds = getConfig().getStringList("combat.disabled-worlds").stream()
                .filter(world -> world != null && !world.isBlank())
                .map(world -> world.toLowerCase(Locale.ENGLISH))
                .collect(Collectors.toUnmodifiableSet());
    }

    private void saveResourceIfMissing(String fileName) {
        File file = new File(getDataFolder(), fileName);
        if (!file.exists()) {
            saveResource(fileName, false);
        }
    }

    /**
     * Walks sections depth first, building dotted paths such as "messages.prefix", and sets only
     * leaf values, so target keys that the source lacks stay untouched.
     */
    private void mergeSection(FileConfiguration source, FileConfiguration target, String path) {
        ConfigurationSection section = path.isEmpty() ? source : source.getConfigurationSection(path);
        if (section == null) {
            return;
        }
        for (String key : section.getKeys(false)) {
            String childPath = path.isEmpty() ? key : path + "." + key;
            if (section.isConfigurationSection(key)) {
                mergeSection(source, target, childPath);
            } else {
                target.set(childPath, section.get(key));
            }
        }
    }

    /**
     * Periods are in ticks at 20 per second. Autosave runs every configured number of seconds with
     * a minimum of 15, so the default 60 gives 1200 ticks and a setting of 5 gives 300.
     */
    private void startBackgroundTasks() {
        long autoSaveSeconds = Math.max(15L, getConfig().getLong("storage.auto-save-seconds", 60L));
        autosaveTask = schedulerAdapter.runRepeatingSync(() -> {
            if (teamManager != null) {
                teamManager.saveDirtyTeamsAsync();
            }
        }, autoSaveSeconds * 20L, autoSaveSeconds * 20L);
        // Expired invites are swept every 200 ticks, which is ten seconds.
        inviteCleanupTask = schedulerAdapter.runRepeatingSync(() -> {
            if (teamManager != null) {
                teamManager.cleanupExpiredInvites();
            }
        }, 20L * 10, 20L * 10);
        // Runs every 1200 ticks and passes 60 for each online player, matching the 60-second
        // period.
        playtimeTask = schedulerAdapter.runRepeatingSync(() -> {
            if (teamManager != null) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    teamManager.recordPlaytimeTick(player.getUniqueId(), 60L);
                }
            }
        }, 20L * 60, 20L * 60);
    }

    /**
     * Cancels and clears each handle; calling it again while the tasks are stopped does nothing.
     */
    private void stopBackgroundTasks() {
        if (autosaveTask != null) {
            autosaveTask.cancel();
            autosaveTask = null;
        }
        if (inviteCleanupTask != null) {
            inviteCleanupTask.cancel();
            inviteCleanupTask = null;
        }
        if (playtimeTask != null) {
            playtimeTask.cancel();
            playtimeTask = null;
        }
    }

    /**
     * Printed before any hook or storage is created, so it heads the plugin's startup log lines.
     */
    private void printStartupBanner() {
        getLogger().info(" ");
        getLogger().info("========================================");
        getLogger().info("   Teams");
        getLogger().info("   Made by example_dev");
        getLogger().info("   Acme Works");
        getLogger().info("========================================");
        getLogger().info(" ");
    }
}
