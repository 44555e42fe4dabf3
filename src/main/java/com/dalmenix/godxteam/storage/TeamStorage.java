/*
 * Persists the plugin's teams either to a single YAML file or to one SQL table, chosen once from
 * the storage.type setting. For SQL backends each team becomes one row keyed by its lowercased
 * name, and the row's value is the same YAML section text the file backend writes. Both paths
 * therefore share writeTeamSection and deserializeTeamSection. The constructor builds the JDBC URL
 * and creates the table, and loadTeams and saveTeams then dispatch on the backend. Any
 * storage.type other than the five SQL names selects the YAML file.
 */
package com.dalmenix.godxteam.storage;

import com.dalmenix.godxteam.TeamsPlugin;
import com.dalmenix.godxteam.model.BankTransaction;
import com.dalmenix.godxteam.model.PlayerStats;
import com.dalmenix.godxteam.model.Team;
import com.dalmenix.godxteam.model.TeamPermission;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public final class TeamStorage {

    private final TeamsPlugin plugin;
    private final File yamlFile;
    private final String backend;
    private final String sqlUrl;
    private final String sqlUser;
    private final String sqlPassword;
    private final String tableName;
    /**
     * Reset to true at the start of each load and set false only when an SQL load throws. It is
     * volatile so a thread other than the loader sees the latest result.
     */
    private volatile boolean lastLoadSuccessful = true;

    public TeamStorage(TeamsPlugin plugin) {
        this.plugin = plugin;
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        this.yamlFile = new File(plugin.getDataFolder(), "teams.yml");
        // Trimmed and lowercased so that " MySQL" matches the lowercase backend names compared
        // throughout the class.
        this.backend = plugin.getConfig().getString("storage.type", "sqlite").trim().toLowerCase();
        this.sqlUser = plugin.getConfig().getString("storage.username", "");
        this.sqlPassword = plugin.getConfig().getString("storage.password", "");
        this.tableName = plugin.getConfig().getString("storage.table", "itzzteams_teams");
        // Must run after backend is assigned, because buildJdbcUrl reads it.
        this.sqlUrl = buildJdbcUrl();

        // Failures here are only logged, so construction completes and later loads or saves report
        // their own errors.
        if (isSqlBackend()) {
            initializeDatabase();
        }
    }

    public List<Team> loadTeams() {
        lastLoadSuccessful = true;
        // The YAML path never clears the flag, so a missing or empty file counts as a successful
        // load that returns no teams.
        return isSqlBackend() ? loadTeamsFromSql() : loadTeamsFromYaml();
    }

    public boolean wasLastLoadSuccessful() {
        return lastLoadSuccessful;
    }

    public void saveTeams(Collection<Team> teams) throws IOException {
        if (isSqlBackend()) {
            saveTeamsToSql(teams);
            return;
        }
        saveTeamsToYaml(teams);
    }

    private boolean isSqlBackend() {
        // Any other value, including a misspelled one, falls through to the YAML file backend.
        return backend.equals("sqlite") || backend.equals("mysql") || backend.equals("mariadb") || backend.equals("postgresql") || backend.equals("h2");
    }

    private String buildJdbcUrl() {
        if (backend.equals("sqlite")) {
            File file = new File(plugin.getDataFolder(), plugin.getConfig().getString("storage.sqlite-file", "itzzteams.db"));
            return "jdbc:sqlite:" + file.getAbsolutePath();
        }
        if (backend.equals("mysql")) {
            String host = plugin.getConfig().getString("storage.host", "127.0.0.1");
            int port = plugin.getConfig().getInt("storage.port", 3306);
            String database = plugin.getConfig().getString("storage.database", "itzzteams");
            return "jdbc:mysql://" + host + ":" + port + "/" + database + "?useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC";
        }
        if (backend.equals("mariadb")) {
            String host = plugin.getConfig().getString("storage.host", "127.0.0.1");
            int port = plugin.getConfig().getInt("storage.port", 3306);
            String database = plugin.getConfig().getString("storage.database", "itzzteams");
            return "jdbc:mariadb://" + host + ":" + port + "/" + database + "?useSsl=false";
        }
        if (backend.equals("postgresql")) {
            String host = plugin.getConfig().getString("storage.host", "127.0.0.1");
            int port = plugin.getConfig().getInt("storage.port", 5432);
            String database = plugin.getConfig().getString("storage.database", "itzzteams");
            return "jdbc:postgresql://" + host + ":" + port + "/" + database;
        }
        if (backend.equals("h2")) {
            File file = new File(plugin.getDataFolder(), plugin.getConfig().getString("storage.h2-file", "itzzteams-h2"));
            // MODE=MySQL makes H2 accept MySQL-style syntax, and AUTO_SERVER lets more than one
            // process open the same database file.
            return "jdbc:h2:" + file.getAbsolutePath() + ";MODE=MySQL;AUTO_SERVER=TRUE";
        }
        // Reached only for the YAML backend, where the URL is never used.
        return "";
    }

    private void initializeDatabase() {
        try {
            // The driver is made available before the first connection, because DriverManager
            // needs a registered driver that matches the URL.
            plugin.getRuntimeDriverManager().ensureDriverLoaded(backend);
            try (Connection connection = openConnection()) {
                ensureSqlTableExists(connection);
            }
        } catch (SQLException exception) {
            plugin.getLogger().severe("Could not initialize " + backend + " storage: " + exception.getMessage());
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not prepare runtime driver for " + backend + " storage: " + exception.getMessage());
        }
    }

    private Connection openConnection() throws SQLException {
        // Server databases get the configured user and password as connection properties, while
        // the file-based SQLite and H2 connect with the URL alone.
        if (backend.equals("mysql") || backend.equals("mariadb") || backend.equals("postgresql")) {
            Properties props = new Properties();
            props.setProperty("user", sqlUser);
            props.setProperty("password", sqlPassword);
            return DriverManager.getConnection(sqlUrl, props);
        }
        return DriverManager.getConnection(sqlUrl);
    }

    private List<Team> loadTeamsFromSql() {
        ArrayList<Team> teams = new ArrayList<>();
        try (Connection connection = openConnection()) {
            // Table creation is repeated on every load, so a table that was dropped, or never
            // created at startup, does not make the query fail.
            ensureSqlTableExists(connection);
            try (PreparedStatement statement = connection.prepareStatement("SELECT team_data FROM " + quotedTableName());
                 ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String yaml = resultSet.getString("team_data");
                    // A row whose YAML cannot be parsed, or that lacks a name or owner, comes back
                    // null and is skipped, so one bad row does not stop the others from loading.
                    Team team = deserializeTeamYaml(yaml);
                    if (team != null) {
                        teams.add(team);
                    }
                }
            }
        } catch (Exception exception) {
            lastLoadSuccessful = false;
            plugin.getLogger().severe("Could not load teams from " + backend + ": " + exception.getMessage());
        }
        return teams;
    }

    private void saveTeamsToSql(Collection<Team> teams) throws IOException {
        try (Connection connection = openConnection()) {
            try {
                ensureSqlTableExists(connection);
                // Everything that follows runs in one transaction, so the upserts and the
                // stale-row delete are committed together or not at all.
                connection.setAutoCommit(false);
                // An empty collection is handled separately because the stale-row delete below
                // would otherwise produce NOT IN (), which is not valid SQL. With no teams, every
                // row is removed.
                if (teams.isEmpty()) {
                    try (PreparedStatement deleteAll = connection.prepareStatement("DELETE FROM " + quotedTableName())) {
                        deleteAll.executeUpdate();
                    }
                    connection.commit();
                    return;
                }

                List<String> teamNames = new ArrayList<>(teams.size());
                try (PreparedStatement upsert = connection.prepareStatement(sqlUpsertStatement())) {
                    for (Team team : teams) {
                        // The row key is the lowercased name, so teams named "Alpha" and "alpha"
                        // map to the same row and the later one in the collection wins.
                        String key = team.getName().toLowerCase(Locale.ENGLISH);
                        teamNames.add(key);
                        upsert.setString(1, key);
                        upsert.setString(2, serializeTeamYaml(team));
                        upsert.addBatch();
                    }
                    upsert.executeBatch();
                }

                // Remove rows of teams that are no longer present
                String placeholders = String.join(", ", Collections.nCopies(teamNames.size(), "?"));
                // The query gets one placeholder per saved team. For keys alpha and beta it
                // becomes NOT IN (?, ?) with those two values bound, which removes every other
                // row.
                String deleteQuery = "DELETE FROM " + quotedTableName() + " WHERE team_name NOT IN (" + placeholders + ")";
                try (PreparedStatement deleteStale = connection.prepareStatement(deleteQuery)) {
                    for (int index = 0; index < teamNames.size(); index++) {
                        deleteStale.setString(index + 1, teamNames.get(index));
                    }
                    deleteStale.executeUpdate();
                }
                connection.commit();
            } catch (Throwable failure) {
                try {
                    if (connection != null && !connection.getAutoCommit()) {
                        connection.rollback();
                    }
                } catch (SQLException rollbackFailure) {
                    failure.addSuppressed(rollbackFailure);
                }
                // Rethrown unchanged: the outer catch wraps an SQLException in IOException, while
                // other errors propagate as they are.
                throw failure;
            }
        } catch (SQLException exception) {
            throw new IOException("Could not save teams to " + backend + ": " + exception.getMessage(), exception);
        }
    }

    private void ensureSqlTableExists(Connection connection) throws SQLException {
        // MySQL and MariaDB cap TEXT at 64 KB, so LONGTEXT is used there to hold large serialized
        // teams such as full ender chests.
        String textType = backend.equals("mysql") || backend.equals("mariadb") ? "LONGTEXT" : "TEXT";
        try (Statement statement = connection.createStatement()) {
            // team_name is the primary key that each upsert form relies on to detect an existing
            // row, and the column holds at most 64 characters.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + quotedTableName() + " (team_name VARCHAR(64) PRIMARY KEY, team_data " + textType + " NOT NULL)");
        }
    }

    /**
     * Table names cannot be bound as statement parameters, so the configured name goes into the
     * SQL only after passing the letters, digits and underscore check. A blank or otherwise
     * invalid name falls back to the default; "team-data", for example, contains a dash and is
     * replaced.
     */
    private String quotedTableName() {
        String rawTableName = tableName == null ? "itzzteams_teams" : tableName.trim();
        if (rawTableName.isEmpty()) {
            rawTableName = "itzzteams_teams";
        }
        if (!rawTableName.toLowerCase(Locale.ENGLISH).matches("[a-z0-9_]+")) {
            rawTableName = "itzzteams_teams";
        }
        // MySQL and MariaDB quote identifiers with backticks, while SQLite, PostgreSQL and H2 use
        // double quotes.
        if (backend.equals("mysql") || backend.equals("mariadb")) {
            return "`" + rawTableName + "`";
        }
        return "\"" + rawTableName + "\"";
    }

    /**
     * Returns each dialect's insert-or-update form: ON DUPLICATE KEY for MySQL and MariaDB, MERGE
     * keyed on team_name for H2, and ON CONFLICT with the excluded row for SQLite and PostgreSQL.
     */
    private String sqlUpsertStatement() {
        if (backend.equals("mysql") || backend.equals("mariadb")) {
            return "INSERT INTO " + quotedTableName() + " (team_name, team_data) VALUES (?, ?) ON DUPLICATE KEY UPDATE team_data = VALUES(team_data)";
        }
        if (backend.equals("h2")) {
            return "MERGE INTO " + quotedTableName() + " (team_name, team_data) KEY(team_name) VALUES (?, ?)";
        }
        return "INSERT INTO " + quotedTableName() + " (team_name, team_data) VALUES (?, ?) ON CONFLICT(team_name) DO UPDATE SET team_data = excluded.team_data";
    }

    private List<Team> loadTeamsFromYaml() {
        if (!yamlFile.exists()) {
            return new ArrayList<>();
        }

        // Each child key under teams is one team. Entries that are not sections, or that fail
        // validation, are dropped when deserializeTeamSection returns null.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(yamlFile);
        ConfigurationSection teamsSection = config.getConfigurationSection("teams");
        if (teamsSection == null) {
            return new ArrayList<>();
        }

        ArrayList<Team> teams = new ArrayList<>();
        for (String key : teamsSection.getKeys(false)) {
            ConfigurationSection section = teamsSection.getConfigurationSection(key);
            Team team = deserializeTeamSection(section);
            if (team != null) {
                teams.add(team);
            }
        }
        return teams;
    }

    private void saveTeamsToYaml(Collection<Team> teams) throws IOException {
        // A fresh configuration is built on each save, so teams removed since the last save
        // disappear when the file is overwritten.
        YamlConfiguration config = new YamlConfiguration();
        for (Team team : teams) {
            ConfigurationSection section = config.createSection("teams." + team.getName().toLowerCase());
            writeTeamSection(section, team);
        }
        config.save(yamlFile);
    }

    private String serializeTeamYaml(Team team) {
        YamlConfiguration config = new YamlConfiguration();
        // Rows hold the same section layout as the file, nested under a single team key that
        // deserializeTeamYaml looks up.
        ConfigurationSection section = config.createSection("team");
        writeTeamSection(section, team);
        return config.saveToString();
    }

    private Team deserializeTeamYaml(String yaml) {
        try {
            YamlConfiguration config = new YamlConfiguration();
            config.load(new StringReader(yaml));
            return deserializeTeamSection(config.getConfigurationSection("team"));
        } catch (Exception exception) {
            plugin.getLogger().warning("Skipping broken team row: " + exception.getMessage());
            return null;
        }
    }

    private Team deserializeTeamSection(ConfigurationSection section) {
        if (section == null) {
            return null;
        }

        String name = section.getString("name");
        UUID owner = parseUuid(section.getString("owner"));
        // Name and a valid owner UUID are the only required fields. Every other field falls back
        // to an empty collection, false, zero or null.
        if (name == null || owner == null) {
            return null;
        }

        LinkedHashSet<UUID> members = new LinkedHashSet<>();
        // Unparseable member UUIDs are dropped, and the owner is added afterwards, so the member
        // set contains the owner even if the saved list omitted it.
        for (String raw : section.getStringList("members")) {
            UUID uuid = parseUuid(raw);
            if (uuid != null) {
                members.add(uuid);
            }
        }
        members.add(owner);

        HashMap<UUID, PlayerStats> stats = new HashMap<>();
        ConfigurationSection statsSection = section.getConfigurationSection("stats");
        if (statsSection != null) {
            for (String key : statsSection.getKeys(false)) {
                UUID uuid = parseUuid(key);
                if (uuid == null) {
                    continue;
                }
                // Missing counters read as 0, since getInt and getLong default to zero.
                stats.put(uuid, new PlayerStats(
                        statsSection.getInt(key + ".kills"),
                        statsSection.getInt(key + ".deaths"),
                        statsSection.getInt(key + ".mob-kills"),
                        statsSection.getInt(key + ".blocks-placed"),
                        statsSection.getInt(key + ".blocks-broken"),
                        statsSection.getLong(key + ".playtime-seconds")
                ));
            }
        }

        ArrayList<BankTransaction> bankTransactions = new ArrayList<>();
        ConfigurationSection transactionsSection = section.getConfigurationSection("bank-transactions");
        if (transactionsSection != null) {
            // Entries are taken in the order their keys appear in the section, which matches the
            // 0, 1, 2 order that writeTeamSection produces.
            for (String key : transactionsSection.getKeys(false)) {
                ConfigurationSection entry = transactionsSection.getConfigurationSection(key);
                if (entry == null) {
                    continue;
                }
                bankTransactions.add(new BankTransaction(
                        entry.getLong("timestamp"),
                        entry.getString("actor", "Unknown"),
                        entry.getString("type", "UNKNOWN"),
                        entry.getDouble("amount"),
                        entry.getDouble("balance-after")
                ));
            }
        }

        HashMap<TeamPermission, Boolean> memberPermissions = new HashMap<>();
        ConfigurationSection memberPermissionsSection = section.getConfigurationSection("member-permissions");
        // If the section exists, every permission gets an explicit entry and absent keys become
        // false. If the section is missing, the map stays empty rather than all-false.
        if (memberPermissionsSection != null) {
            for (TeamPermission permission : TeamPermission.values()) {
                memberPermissions.put(permission, memberPermissionsSection.getBoolean(permission.getKey(), false));
            }
        }

        HashMap<UUID, EnumMap<TeamPermission, Boolean>> playerPermissionOverrides = new HashMap<>();
        ConfigurationSection playerPermissionsSection = section.getConfigurationSection("player-permissions");
        if (playerPermissionsSection != null) {
            for (String key : playerPermissionsSection.getKeys(false)) {
                UUID uuid = parseUuid(key);
                ConfigurationSection entry = playerPermissionsSection.getConfigurationSection(key);
                if (uuid == null || entry == null) {
                    continue;
                }
                EnumMap<TeamPermission, Boolean> overrides = new EnumMap<>(TeamPermission.class);
                for (TeamPermission permission : TeamPermission.values()) {
                    // Only keys actually present become overrides, so an absent key means no
                    // override rather than a denial. Players with no recognised keys get no entry
                    // at all.
                    if (entry.contains(permission.getKey())) {
                        overrides.put(permission, entry.getBoolean(permission.getKey()));
                    }
                }
                if (!overrides.isEmpty()) {
                    playerPermissionOverrides.put(uuid, overrides);
                }
            }
        }

        LinkedHashSet<String> allies = new LinkedHashSet<>(section.getStringList("allies"));
        LinkedHashSet<String> enemies = new LinkedHashSet<>(section.getStringList("enemies"));
        boolean friendlyFire = section.getBoolean("friendly-fire", false);
        boolean allyPvpEnabled = section.getBoolean("ally-pvp-enabled", false);
        boolean allyHomeAccessEnabled = section.getBoolean("ally-home-access-enabled", false);
        int purchasedAllySlots = section.getInt("purchased-ally-slots", 0);
        double bankBalance = section.getDouble("bank-balance", 0.0D);
        // A missing home section reads as null, and so does a home whose world is not loaded on
        // the server.
        Location home = readLocation(section.getConfigurationSection("home"));
        String homeSetBy = section.getString("home-set-by");
        ItemStack[] enderChest = readChest(section.getConfigurationSection("ender-chest"));

        return new Team(
                name,
                owner,
                members,
                stats,
                bankTransactions,
                memberPermissions,
                playerPermissionOverrides,
                allies,
                enemies,
                friendlyFire,
                allyPvpEnabled,
                allyHomeAccessEnabled,
                purchasedAllySlots,
                home,
                homeSetBy,
                bankBalance,
                enderChest
        );
    }

    private void writeTeamSection(ConfigurationSection section, Team team) {
        section.set("name", team.getName());
        section.set("owner", team.getOwner().toString());
        // Members are stored as UUID strings so parseUuid can read them back; the stats and
        // player-permissions keys are stored the same way.
        section.set("members", team.memberView().stream().map(UUID::toString).toList());
        section.set("friendly-fire", team.isFriendlyFire());
        section.set("ally-pvp-enabled", team.isAllyPvpEnabled());
        section.set("ally-home-access-enabled", team.isAllyHomeAccessEnabled());
        section.set("purchased-ally-slots", team.getPurchasedAllySlots());
        section.set("bank-balance", team.getBankBalance());
        section.set("allies", new ArrayList<>(team.getAllies()));
        section.set("enemies", new ArrayList<>(team.getEnemies()));
        section.set("home-set-by", team.getHomeSetBy());

        for (Map.Entry<UUID, PlayerStats> statsEntry : team.statsView().entrySet()) {
            String path = "stats." + statsEntry.getKey();
            section.set(path + ".kills", statsEntry.getValue().getKills());
            section.set(path + ".deaths", statsEntry.getValue().getDeaths());
            section.set(path + ".mob-kills", statsEntry.getValue().getMobKills());
            section.set(path + ".blocks-placed", statsEntry.getValue().getBlocksPlaced());
            section.set(path + ".blocks-broken", statsEntry.getValue().getBlocksBroken());
            section.set(path + ".playtime-seconds", statsEntry.getValue().getPlaytimeSeconds());
        }

        List<BankTransaction> transactions = team.bankTransactionsView();
        for (int index = 0; index < transactions.size(); index++) {
            BankTransaction transaction = transactions.get(index);
            // Transactions are keyed by list index (0, 1, 2, ...) so they load back in the same
            // order.
            String path = "bank-transactions." + index;
            section.set(path + ".timestamp", transaction.getTimestamp());
            section.set(path + ".actor", transaction.getActor());
            section.set(path + ".type", transaction.getType());
            section.set(path + ".amount", transaction.getAmount());
            section.set(path + ".balance-after", transaction.getBalanceAfter());
        }

        for (Map.Entry<TeamPermission, Boolean> entry : team.memberPermissionsView().entrySet()) {
            section.set("member-permissions." + entry.getKey().getKey(), entry.getValue());
        }

        for (Map.Entry<UUID, EnumMap<TeamPermission, Boolean>> playerEntry : team.playerPermissionOverridesView().entrySet()) {
            for (Map.Entry<TeamPermission, Boolean> overrideEntry : playerEntry.getValue().entrySet()) {
                section.set("player-permissions." + playerEntry.getKey() + "." + overrideEntry.getKey().getKey(), overrideEntry.getValue());
            }
        }

        // The home section is always created. A null home, or one without a world, leaves the
        // section without a world key.
        writeLocation(section.createSection("home"), team.getHome());
        writeChest(section.createSection("ender-chest"), team.getEnderChestContents());
    }

    private ItemStack[] readChest(ConfigurationSection section) {
        // The team ender chest is fixed at 27 slots, and slots missing from the section stay null,
        // meaning empty.
        ItemStack[] contents = new ItemStack[27];
        if (section == null) {
            return contents;
        }
        for (int slot = 0; slot < contents.length; slot++) {
            contents[slot] = section.getItemStack("slot-" + slot);
        }
        return contents;
    }

    private void writeChest(ConfigurationSection section, ItemStack[] contents) {
        for (int slot = 0; slot < 27; slot++) {
            // Exactly 27 slots are written. A shorter array is padded with null, which removes
            // those keys, and entries from index 27 onward are not saved.
            ItemStack item = slot < contents.length ? contents[slot] : null;
            section.set("slot-" + slot, item);
        }
    }

    /**
     * Returns null instead of throwing for null, empty or malformed text, so callers can skip bad
     * entries.
     */
    private UUID parseUuid(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private Location readLocation(ConfigurationSection section) {
        if (section == null) {
            return null;
        }

        World world = Bukkit.getWorld(section.getString("world", ""));
        if (world == null) {
            return null;
        }

        // Yaw and pitch are saved from floats but read back as doubles, so they are cast back to
        // float here. Missing coordinates read as 0.
        return new Location(
                world,
                section.getDouble("x"),
                section.getDouble("y"),
                section.getDouble("z"),
                (float) section.getDouble("yaw"),
                (float) section.getDouble("pitch")
        );
    }

    private void writeLocation(ConfigurationSection section, Location location) {
        if (location == null || location.getWorld() == null) {
            section.set("world", null);
            return;
        }

        section.set("world", location.getWorld().getName());
        section.set("x", location.getX());
        section.set("y", location.getY());
        section.set("z", location.getZ());
        section.set("yaw", location.getYaw());
        section.set("pitch", location.getPitch());
    }
}
