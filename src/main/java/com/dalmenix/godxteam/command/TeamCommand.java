package com.dalmenix.godxteam.command;

import com.dalmenix.godxteam.TeamsPlugin;
import com.dalmenix.godxteam.manager.TeamManager;
import com.dalmenix.godxteam.model.Team;
import com.dalmenix.godxteam.util.AmountParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Executor and tab completer of /team and /allyteamhome. It only reads the arguments, finds the
 * players, teams and amounts they name, and hands each line to TeamManager or TeamsPlugin, which
 * do every check and send every message. From the console only admin reload, disband and setowner
 * run, because their methods take a name rather than a player.
 */
public final class TeamCommand implements CommandExecutor, TabCompleter {

    private static final List<String> SUBCOMMANDS = List.of("help", "create", "rename", "invite", "accept", "deny",
            "leave", "disband", "kick", "promote", "chat", "allychat", "sethome", "home", "pvp", "ally", "neutral",
            "allies", "permissions", "list", "bank", "echest");
    private static final List<String> ADMIN_SUBCOMMANDS = List.of("menu", "bank", "echest", "add", "forcejoin",
            "remove", "setowner", "disband", "spy", "reload", "migrate");
    /**
     * Exact argument counts, subcommand included; a line of another length gets its usage line
     * (messages.usage.name, or usage.admin-name for admin lines) before anything runs.
     */
    private static final Map<String, Integer> ARGUMENTS = Map.of("create", 2, "rename", 2, "invite", 2, "kick", 2, "promote", 2);
    private static final Map<String, Integer> ADMIN_ARGUMENTS = Map.of("menu", 3, "add", 4, "forcejoin", 4, "remove", 3,
            "setowner", 4, "disband", 3);
    private static final List<String> CONSOLE_ACTIONS = List.of("reload", "disband", "setowner");
    private static final List<String> ALLY_ACTIONS = List.of("accept", "deny", "cancel");
    private static final List<String> NEUTRAL_ACTIONS = List.of("confirm", "cancel");
    private static final List<String> MIGRATION_KEYS = List.of("type", "host", "port", "database", "username",
            "password", "table", "sqlite-file", "h2-file");

    private final TeamsPlugin plugin;

    public TeamCommand(TeamsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean allyHome = command.getName().equalsIgnoreCase("allyteamhome");
        String sub = args.length == 0 ? "" : lower(args[0]);
        if (!allyHome && sub.equals("admin")) {
            handleAdmin(sender, args);
        } else if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.message("messages.player-only"));
        } else if (allyHome) {
            if (expect(player, args.length == 1, "allyteamhome")) {
                plugin.getTeamManager().teleportAllyHome(player, args[0], plugin.hasAdminAccess(player));
            }
        } else if (!ARGUMENTS.containsKey(sub) || expect(player, args.length == ARGUMENTS.get(sub), sub)) {
            handlePlayer(player, sub, args);
        }
        // Always true: a wrong line has already had its own usage message.
        return true;
    }

    private void handlePlayer(Player player, String sub, String[] args) {
        TeamManager teams = plugin.getTeamManager();
        switch (sub) {
            case "" -> teams.openMainMenu(player);
            case "help" -> sendGuide(player);
            case "create" -> teams.createTeam(player, args[1]);
            case "rename" -> teams.renameTeam(player, args[1]);
            case "invite" -> {
                Player target = findOnline(player, args[1]);
                if (target != null) {
                    teams.invitePlayer(player, target);
                }
            }
            case "accept" -> teams.acceptInvite(player);
            case "deny" -> teams.denyInvite(player);
            case "leave" -> teams.openLeaveConfirmMenu(player);
            case "disband" -> teams.openDisbandConfirmMenu(player);
            case "kick", "promote" -> withOwnTeam(player, team -> {
                UUID targetId = findMember(player, List.of(team), args[1]);
                if (targetId != null && sub.equals("kick")) {
                    teams.kickMember(player, targetId, teams.getName(targetId));
                } else if (targetId != null) {
                    teams.promoteMember(player, targetId, teams.getName(targetId));
                }
            });
            case "chat" -> {
                if (args.length == 1) {
                    plugin.toggleTeamChat(player);
                } else {
                    teams.sendTeamMessage(player, join(args, 1));
                }
            }
            case "allychat" -> {
                if (args.length == 1) {
                    plugin.toggleAllyChat(player);
                } else {
                    teams.sendAllyMessage(player, join(args, 1));
                }
            }
            case "sethome" -> teams.setHome(player);
            case "home" -> teams.teleportHome(player);
            case "pvp" -> teams.toggleFriendlyFire(player);
            case "ally", "neutral" -> handleRelation(player, sub, args);
            case "allies" -> withOwnTeam(player, team -> teams.openAllyMenu(player, team, plugin.hasAdminAccess(player)));
            case "permissions" -> withOwnTeam(player, team -> teams.openPermissionsMenu(player, team, plugin.hasAdminAccess(player)));
            case "list" -> teams.openTeamListMenu(player, 0);
            case "bank" -> handleBank(player, args);
            case "echest" -> teams.openOwnEnderChest(player);
            default -> {
                player.sendMessage(plugin.message("messages.unknown-subcommand"));
                player.sendMessage(plugin.message("messages.usage.team"));
            }
        }
    }

    /**
     * ally|neutral team asks for the relation; ally accept|deny|cancel team and neutral
     * confirm|cancel team answer a request. A lone action word still names a team if one has that
     * name.
     */
    private void handleRelation(Player player, String relation, String[] args) {
        TeamManager teams = plugin.getTeamManager();
        List<String> actions = relation.equals("ally") ? ALLY_ACTIONS : NEUTRAL_ACTIONS;
        String action = args.length > 1 ? lower(args[1]) : "";
        if (args.length == 2 && (!actions.contains(action) || teams.getTeamByName(args[1]) != null)) {
            teams.setRelation(player, args[1], relation);
        } else if (expect(player, args.length == 3 && actions.contains(action), relation)) {
            switch (relation + " " + action) {
                case "ally accept" -> teams.acceptAllyRequest(player, args[2]);
                case "ally deny" -> teams.denyAllyRequest(player, args[2]);
                case "ally cancel" -> teams.cancelOutgoingAllyRequest(player, args[2]);
                case "neutral confirm" -> teams.confirmNeutralRelation(player, args[2]);
                default -> teams.cancelNeutralConfirmation(player, args[2]);
            }
        }
    }

    private void handleBank(Player player, String[] args) {
        TeamManager teams = plugin.getTeamManager();
        String action = args.length > 1 ? lower(args[1]) : "";
        boolean fits = switch (action) {
            case "" -> true;
            case "balance" -> args.length == 2;
            case "deposit", "withdraw" -> args.length == 3;
            default -> false;
        };
        if (!expect(player, fits, "bank")) {
            return;
        }
        if (action.isEmpty()) {
            teams.openOwnBankMenu(player);
        } else if (action.equals("balance")) {
            withOwnTeam(player, team -> teams.showBank(player, team));
        } else {
            Double amount = parseAmount(player, args[2], false);
            try {
                if (amount != null && action.equals("deposit")) {
                    teams.depositToBank(player, amount);
                } else if (amount != null) {
                    teams.withdrawFromBank(player, amount);
                }
            } catch (IOException exception) {
                storageError(player, exception);
            }
        }
    }

    /**
     * Admin access comes first. The console counts as an admin, but only reload, disband and
     * setowner run for it.
     */
    private void handleAdmin(CommandSender sender, String[] args) {
        Player player = sender instanceof Player online ? online : null;
        if (player != null ? !plugin.hasAdminAccess(player) : !(sender instanceof ConsoleCommandSender)) {
            sender.sendMessage(plugin.message("messages.no-permission"));
            return;
        }
        String action = args.length > 1 ? lower(args[1]) : "";
        if (player == null && !CONSOLE_ACTIONS.contains(action)) {
            sender.sendMessage(plugin.message(ADMIN_SUBCOMMANDS.contains(action) ? "messages.player-only" : "messages.usage.admin"));
            return;
        }
        if (ADMIN_ARGUMENTS.containsKey(action) && !expect(sender, args.length == ADMIN_ARGUMENTS.get(action), "admin-" + action)) {
            return;
        }
        switch (action) {
            case "reload" -> reload(sender);
            case "disband" -> forceDisband(sender, args[2]);
            case "setowner" -> setOwner(sender, args[2], args[3]);
            default -> handleAdminPlayer(player, action, args);
        }
    }

    private void handleAdminPlayer(Player player, String action, String[] args) {
        TeamManager teams = plugin.getTeamManager();
        switch (action) {
            case "menu" -> {
                Team team = findTeam(player, args[2]);
                if (team != null) {
                    teams.openAdminMenu(player, team.getName());
                }
            }
            case "bank" -> adminBank(player, args);
            case "echest" -> adminEchest(player, args);
            case "add", "forcejoin" -> {
                Team team = findTeam(player, args[2]);
                Player target = team == null ? null : findOnline(player, args[3]);
                if (target != null && action.equals("add")) {
                    teams.adminAddPlayer(player, team, target);
                } else if (target != null) {
                    teams.adminForceJoin(player, target, team);
                }
            }
            case "remove" -> {
                UUID targetId = findMember(player, teams.getTeams(), args[2]);
                if (targetId != null) {
                    teams.adminRemovePlayer(player, targetId, teams.getName(targetId));
                }
            }
            case "spy" -> {
                String target = args.length == 3 ? lower(args[2]) : "";
                if (target.equals("off")) {
                    plugin.disableTeamChatSpy(player);
                } else if (expect(player, args.length <= 3, "admin-spy")) {
                    // No team means every team; a named one must exist.
                    Team team = target.isEmpty() ? null : findTeam(player, args[2]);
                    if (target.isEmpty() || team != null) {
                        plugin.enableTeamChatSpy(player, team == null ? null : team.getName());
                    }
                }
            }
            case "migrate" -> migrate(player, args);
            default -> player.sendMessage(plugin.message("messages.usage.admin"));
        }
    }

    /**
     * admin bank [team [set amount]]. adminSetBank accepts zero, which AmountParser refuses, so
     * "0" empties a bank.
     */
    private void adminBank(Player player, String[] args) {
        TeamManager teams = plugin.getTeamManager();
        boolean setLine = args.length == 5 && lower(args[3]).equals("set");
        if (args.length == 2) {
            teams.openAdminBankLeaderboard(player, 0);
            return;
        }
        Team team = expect(player, args.length == 3 || setLine, "admin-bank") ? findTeam(player, args[2]) : null;
        Double amount = team != null && setLine ? parseAmount(player, args[4], true) : null;
        try {
            if (team != null && !setLine) {
                teams.openAdminBankDetail(player, team.getName(), 0);
            } else if (amount != null) {
                teams.adminSetBank(player, team, amount);
            }
        } catch (IOException exception) {
            storageError(player, exception);
        }
    }

    /**
     * admin echest team [backups | list | restore index]. A restore answers with the texts of the
     * backup confirm menu.
     */
    private void adminEchest(Player player, String[] args) {
        TeamManager teams = plugin.getTeamManager();
        String step = args.length > 3 ? lower(args[3]) : "";
        boolean fits = switch (step) {
            case "" -> args.length == 3;
            case "backups", "list" -> args.length == 4;
            case "restore" -> args.length == 5 && args[4].matches("\\d{1,9}");
            default -> false;
        };
        Team team = expect(player, fits, "admin-echest") ? findTeam(player, args[2]) : null;
        if (team == null) {
            return;
        }
        switch (step) {
            case "" -> teams.openTeamEnderChest(player, team, true);
            case "backups" -> teams.openChestBackupMenu(player, team, 0);
            case "list" -> teams.sendChestBackupList(player, team);
            default -> {
                int index = Integer.parseInt(args[4]);
                player.sendMessage(teams.restoreChestBackup(player, team, index)
                        ? plugin.color("&#00ffddRestored chest backup &f#" + index + " &7for team &f" + team.getName())
                        : plugin.color("&7No chest backup exists with that index."));
            }
        }
    }

    private void migrate(Player player, String[] args) {
        String step = args.length > 2 ? lower(args[2]) : "";
        boolean fits = step.equals("set") ? args.length >= 5 : args.length == 3 && List.of("show", "clear", "run").contains(step);
        if (!expect(player, fits, "admin-migrate")) {
            return;
        }
        switch (step) {
            case "set" -> {
                // The value may hold spaces, a password for example.
                String value = join(args, 4);
                plugin.setMigrationSetting(args[3], value);
                player.sendMessage(plugin.format("messages.migrate-set", "%key%", lower(args[3]), "%value%", value));
            }
            case "show" -> player.sendMessage(plugin.format("messages.migrate-show", "%type%", plugin.getStorageType(),
                    "%settings%", describeSettings(plugin.getPendingMigrationSettings())));
            case "clear" -> {
                plugin.clearMigrationSettings();
                player.sendMessage(plugin.message("messages.migrate-cleared"));
            }
            default -> {
                try {
                    plugin.runStorageMigration();
                    // Read after the reload, so it names the new backend.
                    player.sendMessage(plugin.format("messages.migrate-done", "%type%", plugin.getStorageType()));
                } catch (IOException | RuntimeException exception) {
                    player.sendMessage(plugin.format("messages.migrate-failed", "%error%", String.valueOf(exception.getMessage())));
                    plugin.getLogger().severe("Storage migration failed: " + exception.getMessage());
                }
            }
        }
    }

    private void reload(CommandSender sender) {
        try {
            plugin.reloadPlugin();
            sender.sendMessage(plugin.message("messages.reload-done"));
        } catch (IOException | RuntimeException exception) {
            sender.sendMessage(plugin.format("messages.reload-failed", "%error%", String.valueOf(exception.getMessage())));
            plugin.getLogger().severe("Reload failed: " + exception.getMessage());
        }
    }

    /**
     * forceDisbandTeam tells only the members, so an admin outside the team hears it here. False
     * after the lookup means a listener cancelled the disband.
     */
    private void forceDisband(CommandSender sender, String teamName) {
        Team team = findTeam(sender, teamName);
        if (team == null) {
            return;
        }
        boolean member = sender instanceof Player player && team.isMember(player.getUniqueId());
        try {
            if (!plugin.getTeamManager().forceDisbandTeam(team.getName(), sender.getName())) {
                sender.sendMessage(plugin.message("messages.no-permission"));
            } else if (!member) {
                sender.sendMessage(plugin.format("messages.team-disbanded", "%team%", team.getName()));
            }
        } catch (IOException exception) {
            storageError(sender, exception);
        }
    }

    /**
     * adminSetOwner tells only the team and returns false without a message, so the refusal uses
     * the keys promoteMember uses.
     */
    private void setOwner(CommandSender sender, String teamName, String playerName) {
        TeamManager teams = plugin.getTeamManager();
        Team team = findTeam(sender, teamName);
        UUID targetId = team == null ? null : findMember(sender, List.of(team), playerName);
        if (targetId == null) {
            return;
        }
        String targetName = teams.getName(targetId);
        if (targetId.equals(team.getOwner())) {
            sender.sendMessage(plugin.format("messages.player-already-owner", "%player%", targetName));
        } else if (!teams.adminSetOwner(sender.getName(), team, targetId, targetName)) {
            sender.sendMessage(plugin.message("messages.cannot-promote"));
        } else if (!(sender instanceof Player player && team.isMember(player.getUniqueId()))) {
            sender.sendMessage(plugin.format("messages.owner-changed", "%player%", targetName));
        }
    }

    /**
     * Read on every call, so an edited guide shows without a reload; an empty one falls back to
     * the usage line.
     */
    private void sendGuide(CommandSender sender) {
        List<String> lines = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "teams-guide.yml")).getStringList("lines");
        if (lines.isEmpty()) {
            sender.sendMessage(plugin.message("messages.usage.team"));
            return;
        }
        lines.forEach(line -> sender.sendMessage(plugin.color(line)));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 0) {
            return new ArrayList<>();
        }
        boolean admin = sender instanceof Player player ? plugin.hasAdminAccess(player) : sender instanceof ConsoleCommandSender;
        String sub = lower(args[0]);
        String second = args.length > 1 ? lower(args[1]) : "";
        List<String> options;
        if (command.getName().equalsIgnoreCase("allyteamhome")) {
            options = args.length == 1 ? teamNames() : List.of();
        } else if (args.length == 1) {
            options = admin ? with(SUBCOMMANDS, List.of("admin")) : SUBCOMMANDS;
        } else if (sub.equals("admin")) {
            options = admin ? adminOptions(second, args) : List.of();
        } else if (args.length == 3) {
            // The team of ally accept|deny|cancel and of neutral confirm|cancel.
            boolean action = (sub.equals("ally") ? ALLY_ACTIONS : sub.equals("neutral") ? NEUTRAL_ACTIONS : List.of()).contains(second);
            options = action ? teamNames() : List.of();
        } else {
            options = args.length != 2 ? List.of() : switch (sub) {
                case "invite" -> onlineNames();
                case "kick", "promote" -> sender instanceof Player player ? memberNames(plugin.getTeamManager().getTeam(player.getUniqueId())) : List.of();
                case "ally" -> with(ALLY_ACTIONS, teamNames());
                case "neutral" -> with(NEUTRAL_ACTIONS, teamNames());
                case "bank" -> List.of("balance", "deposit", "withdraw");
                default -> List.of();
            };
        }
        String prefix = lower(args[args.length - 1]);
        // A mutable list, since the server may sort the answer in place.
        return options.stream().filter(option -> lower(option).startsWith(prefix)).collect(Collectors.toCollection(ArrayList::new));
    }

    private List<String> adminOptions(String action, String[] args) {
        return switch (args.length) {
            case 2 -> ADMIN_SUBCOMMANDS;
            case 3 -> switch (action) {
                case "menu", "bank", "echest", "add", "forcejoin", "setowner", "disband" -> teamNames();
                case "remove" -> onlineNames();
                case "spy" -> with(List.of("off"), teamNames());
                case "migrate" -> List.of("set", "show", "clear", "run");
                default -> List.of();
            };
            case 4 -> switch (action) {
                case "add", "forcejoin" -> onlineNames();
                case "setowner" -> memberNames(plugin.getTeamManager().getTeamByName(args[2]));
                case "bank" -> List.of("set");
                case "echest" -> List.of("backups", "list", "restore");
                case "migrate" -> lower(args[2]).equals("set") ? MIGRATION_KEYS : List.of();
                default -> List.of();
            };
            default -> List.of();
        };
    }

    /**
     * Sends messages.usage.name when the arguments do not fit.
     */
    private boolean expect(CommandSender sender, boolean fits, String usage) {
        if (!fits) {
            sender.sendMessage(plugin.message("messages.usage." + usage));
        }
        return fits;
    }

    /**
     * Runs the action on the player's own team, or sends messages.not-in-team.
     */
    private void withOwnTeam(Player player, Consumer<Team> action) {
        Team team = plugin.getTeamManager().getTeam(player.getUniqueId());
        if (team == null) {
            player.sendMessage(plugin.message("messages.not-in-team"));
        } else {
            action.accept(team);
        }
    }

    private Team findTeam(CommandSender sender, String name) {
        Team team = plugin.getTeamManager().getTeamByName(name);
        if (team == null) {
            sender.sendMessage(plugin.format("messages.team-not-found", "%team%", name));
        }
        return team;
    }

    private Player findOnline(CommandSender sender, String name) {
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            sender.sendMessage(plugin.format("messages.player-not-found", "%player%", name));
        }
        return target;
    }

    /**
     * A member of the given teams named so, ignoring case, who may be offline; otherwise the
     * online player of that name, so the manager refuses a non-member with its own message.
     */
    private UUID findMember(CommandSender sender, Collection<Team> teams, String name) {
        UUID memberId = teams.stream().flatMap(team -> team.memberView().stream())
                .filter(id -> plugin.getTeamManager().getName(id).equalsIgnoreCase(name)).findFirst().orElse(null);
        Player online = memberId == null ? findOnline(sender, name) : null;
        return memberId != null ? memberId : online == null ? null : online.getUniqueId();
    }

    private void storageError(CommandSender sender, IOException exception) {
        sender.sendMessage(plugin.message("messages.storage-error"));
        plugin.getLogger().severe("Failed to save command action: " + exception.getMessage());
    }

    /**
     * Null after messages.invalid-amount; zero passes only with allowZero.
     */
    private Double parseAmount(CommandSender sender, String input, boolean allowZero) {
        try {
            return AmountParser.parsePositiveFinite(input);
        } catch (NumberFormatException exception) {
            if (allowZero && input.trim().matches("0+(\\.0*)?")) {
                return 0.0D;
            }
            sender.sendMessage(plugin.message("messages.invalid-amount"));
            return null;
        }
    }

    /**
     * key=value pairs with the password masked, or "-" when nothing is pending.
     */
    private String describeSettings(Map<String, String> settings) {
        return settings.isEmpty() ? "-" : settings.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + (entry.getKey().equals("password") ? "******" : entry.getValue()))
                .collect(Collectors.joining(", "));
    }

    private List<String> teamNames() {
        return plugin.getTeamManager().getTeams().stream().map(Team::getName).toList();
    }

    private List<String> onlineNames() {
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
    }

    private List<String> memberNames(Team team) {
        return team == null ? List.of() : team.memberView().stream().map(plugin.getTeamManager()::getName).toList();
    }

    private static List<String> with(List<String> first, List<String> second) {
        return Stream.concat(first.stream(), second.stream()).toList();
    }

    private static String join(String[] args, int from) {
        return String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    private static String lower(String text) {
        return text.toLowerCase(Locale.ENGLISH);
    }
}
