/*
 * Each test rewrites the storage section of config.yml through settings and start, and restarts
 * the server on the same folder. It then reads results either through a new TeamStorage or through
 * the plug-in's TeamManager on the server thread. Teams are compared as describe strings, so one
 * assertEquals covers every field and also the number and order of teams. The remote field links
 * settings to cleanup: only networked backends set it, and dropRemoteTable reads it after stopping
 * the server. Two more tests cover a load that fails at enable and an async save that a flush
 * overtakes.
 */
package com.dalmenix.godxteam.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dalmenix.godxteam.ServerTest;
import com.dalmenix.godxteam.TeamsPlugin;
import com.dalmenix.godxteam.model.BankTransaction;
import com.dalmenix.godxteam.model.PlayerStats;
import com.dalmenix.godxteam.model.Team;
import com.dalmenix.godxteam.model.TeamPermission;
import com.dalmenix.standin.StandinPlayer;
import com.dalmenix.standin.StandinServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Every storage backend as the stand-in server runs the plug-in: a team with every field written and
 * read back, a migration from sqlite to h2, and a failed migration rolled back. mysql and mariadb run
 * against the MariaDB server, postgresql against the PostgreSQL server that .ci/databases.sh starts
 * (TEAMS_MARIADB_* and TEAMS_POSTGRES_*); without those variables they are skipped. Each run uses
 * tables of its own and drops them.
 */
class TeamStorageBackendsTest extends ServerTest {

    /**
     * This is the start time in milliseconds written in base 36 and shared by every test of one
     * JVM run, so table names such as teams_<RUN>_mysql differ between runs on the same database
     * server.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);

    /**
     * JUnit builds a new instance for each test by default, so this stays null for yaml, sqlite
     * and h2 runs and no remote drop is attempted.
     */
    private Map<String, Object> remote;

    @AfterEach
    void dropRemoteTable() throws Exception {
        // Stopped here, before ServerTest does it: stopping flushes, which would create the table again.
        server.stop();
        if (remote != null) {
            // Both mysql and mariadb use the MariaDB driver URL against the same server; only
            // postgresql switches the URL prefix.
            boolean maria = !"postgresql".equals(remote.get("type"));
            String url = (maria ? "jdbc:mariadb://" : "jdbc:postgresql://") + remote.get("host") + ":" + remote.get("port") + "/" + remote.get("database");
            try (Connection connection = DriverManager.getConnection(url, (String) remote.get("username"), (String) remote.get("password"));
                 Statement statement = connection.createStatement()) {
                // IF EXISTS keeps cleanup from failing when the test failed before the table was
                // created.
                statement.executeUpdate("DROP TABLE IF EXISTS " + remote.get("table"));
            }
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"yaml", "sqlite", "h2", "mysql", "mariadb", "postgresql"})
    void savesAndLoadsEveryField(String backend) throws Exception {
        // For a networked backend without its variables, settings ends the test here as skipped,
        // before the server is restarted.
        start(settings(backend));
        Team team = sampleTeam();
        TeamStorage storage = new TeamStorage(plugin);
        // The second save updates Alpha's row and deletes the row of the team no longer present.
        storage.saveTeams(List.of(new Team("Stale", StandinServer.offlineUuid("Other")), new Team("Alpha", UUID.randomUUID())));
        storage.saveTeams(List.of(team));

        TeamStorage fresh = new TeamStorage(plugin);
        List<Team> loaded = fresh.loadTeams();
        assertTrue(fresh.wasLastLoadSuccessful(), () -> String.join("\n", server.log()));
        // A one-element expected list also proves that Stale's row is gone and that the two Alpha
        // saves left one team, with the sample's owner and not the random one.
        assertEquals(List.of(describe(team)), loaded.stream().map(TeamStorageBackendsTest::describe).toList());
    }

    @Test
    void migratesSqliteToH2AndKeepsTeamsOverReload() throws Exception {
        start(settings("sqlite"));
        Team team = sampleTeam();
        seed(team);
        assertEquals(List.of(describe(team)), liveTeams());

        StandinPlayer admin = admin();
        // The set subcommands stage the target settings and run performs the copy; the staged
        // h2-file name decides which database file is checked below.
        admin.command("team admin migrate set type h2");
        admin.command("team admin migrate set h2-file migrated-h2");
        admin.command("team admin migrate run");

        assertEquals("h2", storageSettings().get("type"), () -> String.join("\n", admin.messages()));
        assertEquals("H2", plugin.getStorageType());
        // H2 adds .mv.db to the configured name, so migrated-h2 becomes migrated-h2.mv.db in the
        // plug-in's data folder.
        assertTrue(Files.exists(dir.resolve("plugins/Teams/migrated-h2.mv.db")));
        assertEquals(List.of(describe(team)), liveTeams());
        assertTrue(server.console("team admin reload"));
        assertEquals(List.of(describe(team)), liveTeams());
    }

    @Test
    void failedMigrationKeepsStorageSettings() throws Exception {
        start(settings("sqlite"));
        Team team = sampleTeam();
        seed(team);
        Map<String, Object> before = storageSettings();
        int closedPort;
        // Port 0 lets the system pick a free loopback port; closing the socket at once leaves
        // nothing listening there, so the migration's mysql connection is expected to be refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }

        StandinPlayer admin = admin();
        admin.command("team admin migrate set type mysql");
        admin.command("team admin migrate set host 127.0.0.1");
        admin.command("team admin migrate set port " + closedPort);
        admin.command("team admin migrate run");

        // After the failure, the staged type, host and port must not reach config.yml, the active
        // type stays SQLITE and the teams still match the seeded one.
        assertEquals(before, storageSettings(), () -> String.join("\n", admin.messages()));
        assertEquals("SQLITE", plugin.getStorageType());
        assertEquals(List.of(describe(team)), liveTeams());
    }

    @Test
    void failedLoadAtEnableKeepsTheStoredTeams() throws Exception {
        start(settings("sqlite"));
        Team team = sampleTeam();
        seed(team);
        server.stop();
        // Another connection locks the file while the plug-in loads, and lets go once the load failed.
        Connection lock = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/Teams/itzzteams.db"));
        // An exclusive SQLite transaction keeps other connections from reading the database, so
        // the plug-in's load at enable fails.
        lock.createStatement().execute("BEGIN EXCLUSIVE");
        // The server's output goes through this PrintStream; the override watches for the
        // load-failure line and closes the lock so that the next start can open the file.
        server = StandinServer.start(dir, Path.of("target/classes"), new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                super.println(line);
                if (line.contains("Could not load teams")) {
                    try {
                        lock.close();
                    } catch (SQLException exception) {
                        throw new IllegalStateException(exception);
                    }
                }
            }
        });
        // A closed lock shows that the failure line was printed, and the plug-in must end up
        // disabled instead of running with no teams.
        assertTrue(lock.isClosed() && !server.plugin("Teams").isEnabled(), () -> String.join("\n", server.serverLog()));
        // start first stops the disabled server; if the seeded team still matches afterwards,
        // neither the failed enable nor that stop wrote an empty team list over the file.
        start(settings("sqlite"));
        assertEquals(List.of(describe(team)), liveTeams());
    }

    /** A home that the async save thread reads only once the gate opens, as in a slow write. */
    private static final class SlowHome extends Location {
        /**
         * Counted down the first time an async thread reads X, which tells the test that the save
         * is mid-write.
         */
        final CountDownLatch reached = new CountDownLatch(1);
        final CountDownLatch gate = new CountDownLatch(1);

        SlowHome() {
            super(Bukkit.getWorld("world"), 1, 64, 1);
        }

        @Override
        public double getX() {
            // Only threads whose names begin with Standin Async wait, so reads of X on the server
            // thread return at once.
            if (Thread.currentThread().getName().startsWith("Standin Async")) {
                reached.countDown();
                try {
                    gate.await();
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            }
            return super.getX();
        }
    }

    @Test
    void flushDuringAnAsyncSaveIsNotOverwrittenByIt() throws Exception {
        teamOf("Red", "Alice");
        SlowHome home = new SlowHome();
        // Setting the home and starting the async save in one task makes sure that the save reads
        // SlowHome and blocks on it.
        server.sync(() -> {
            team("Red").setHome(home, "Alice");
            plugin.getTeamManager().saveTeamsAsync();
        });
        assertTrue(home.reached.await(5, TimeUnit.SECONDS));
        // While the async write of the old snapshot is under way, a change is flushed.
        server.sync(() -> team("Red").setBankBalance(500));
        // flushNow runs on its own thread because it may wait for the blocked async write;
        // join(500) gives it half a second to finish or to block before the gate opens.
        Thread flush = new Thread(() -> {
            try {
                plugin.getTeamManager().flushNow();
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
        flush.start();
        flush.join(500);
        home.gate.countDown();
        flush.join();
        server.waitTicks(10);
        // A fresh TeamStorage reads what is stored; 500 means the old snapshot, finishing after
        // the flush, did not replace it, and get(0) relies on Red being the only stored team.
        assertEquals(500, new TeamStorage(plugin).loadTeams().get(0).getBankBalance());
    }

    /** Storage settings for a backend; the networked ones come from the environment or are skipped. */
    private Map<String, Object> settings(String backend) {
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("type", backend);
        // The table name is unique per run and per backend, for example teams_<RUN>_h2, so
        // backends that share a database never touch each other's rows.
        settings.put("table", "teams_" + RUN + "_" + backend);
        String prefix = switch (backend) {
            case "mysql", "mariadb" -> "TEAMS_MARIADB_";
            case "postgresql" -> "TEAMS_POSTGRES_";
            default -> null;
        };
        if (prefix != null) {
            // Only HOST decides whether the test is skipped; the other variables are read as
            // given, and PORT must parse as an int.
            assumeTrue(System.getenv(prefix + "HOST") != null, "no " + prefix + "* server in the environment");
            settings.put("host", System.getenv(prefix + "HOST"));
            settings.put("port", Integer.parseInt(System.getenv(prefix + "PORT")));
            settings.put("database", System.getenv(prefix + "DB"));
            settings.put("username", System.getenv(prefix + "USER"));
            settings.put("password", System.getenv(prefix + "PASSWORD"));
            remote = settings;
        }
        return settings;
    }

    /** Restarts the server with the shipped storage section, these settings laid over it, in config.yml. */
    private void start(Map<String, Object> storage) throws Exception {
        // The server is stopped before the file is rewritten, so the running plug-in's last flush
        // still uses the old settings.
        server.stop();
        File file = dir.resolve("plugins/Teams/config.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // The shipped top-level storage keys are written first, which resets values that an
        // earlier start or migration wrote in this folder, and then the given settings override
        // them.
        YamlConfiguration.loadConfiguration(Path.of("target/classes/config.yml").toFile()).getConfigurationSection("storage")
                .getValues(false).forEach((key, value) -> config.set("storage." + key, value));
        storage.forEach((key, value) -> config.set("storage." + key, value));
        config.save(file);
        // plugin is looked up again because the old instance belonged to the stopped server.
        server = StandinServer.start(dir, Path.of("target/classes"));
        plugin = (TeamsPlugin) server.plugin("Teams");
    }

    /** Stores the team, then has the plug-in load it (a reload would first flush its empty state). */
    private void seed(Team team) throws Exception {
        // A separate TeamStorage writes under the current settings, and then the TeamManager loads
        // on the server thread, so the live teams match the stored ones.
        new TeamStorage(plugin).saveTeams(List.of(team));
        server.sync(() -> plugin.getTeamManager().loadTeams());
    }

    private StandinPlayer admin() {
        StandinPlayer admin = server.join("Admin");
        server.sync(() -> admin.setOp(true));
        return admin;
    }

    private Map<String, Object> storageSettings() {
        return YamlConfiguration.loadConfiguration(dir.resolve("plugins/Teams/config.yml").toFile())
                .getConfigurationSection("storage").getValues(false);
    }

    private List<String> liveTeams() {
        return server.sync(() -> plugin.getTeamManager().getTeams().stream().map(TeamStorageBackendsTest::describe).toList());
    }

    private static Team sampleTeam() {
        // Offline UUIDs are derived from the names, so the same ids appear in every run and sort
        // the same way in describe.
        UUID owner = StandinServer.offlineUuid("Owner");
        UUID member = StandinServer.offlineUuid("Member");
        Map<UUID, PlayerStats> stats = Map.of(owner, new PlayerStats(1, 2, 3, 4, 5, 3600L), member, new PlayerStats(6, 7, 8, 9, 10, 7260L));
        // The newest transaction is listed first: 1260.0 deposited minus 25.5 withdrawn gives the
        // 1234.5 balance after, which matches the team's bank balance below.
        List<BankTransaction> history = List.of(
                new BankTransaction(1_700_000_100_000L, "Member", "WITHDRAW", 25.5D, 1234.5D),
                new BankTransaction(1_700_000_000_000L, "Owner", "DEPOSIT", 1260.0D, 1260.0D));
        Map<TeamPermission, Boolean> permissions = Map.of(TeamPermission.BANK_WITHDRAW, true, TeamPermission.TEAM_CHAT, false);
        EnumMap<TeamPermission, Boolean> overrides = new EnumMap<>(Map.of(TeamPermission.INVITE, true, TeamPermission.USE_HOME, false));
        Location home = new Location(Bukkit.getWorld("world"), 10.5D, 64.0D, -20.25D, 90.0F, 12.5F);
        ItemStack named = new ItemStack(Material.GOLD_INGOT, 3);
        ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("Team gold");
        meta.setLore(List.of("first line", "second line"));
        named.setItemMeta(meta);
        // The 27-slot chest has items in its first, middle and last slots, one with a display name
        // and two lore lines, so the empty slots between them are checked too.
        ItemStack[] chest = new ItemStack[27];
        chest[0] = new ItemStack(Material.DIAMOND, 5);
        chest[13] = named;
        chest[26] = new ItemStack(Material.STONE, 64);
        return new Team("Alpha", owner, new LinkedHashSet<>(List.of(owner, member)), stats, history, permissions,
                Map.of(member, overrides), Set.of("beta"), Set.of("gamma"), true, true, true, 2, home, "Owner", 1234.5D, chest);
    }

    /** Every field of a team as text, in a fixed order. */
    private static String describe(Team team) {
        // TreeMap orders the stats by UUID, so a backend that returns members in another order
        // still yields the same text.
        Map<UUID, List<Object>> stats = new TreeMap<>();
        team.getStats().forEach((id, s) -> stats.put(id, List.of(s.getKills(), s.getDeaths(), s.getMobKills(), s.getBlocksPlaced(), s.getBlocksBroken(), s.getPlaytimeSeconds())));
        // Transactions keep their list order, so a backend that reorders the history fails the
        // comparison.
        List<List<Object>> history = team.getBankTransactions().stream()
                .map(t -> List.<Object>of(t.getTimestamp(), t.getActor(), t.getType(), t.getAmount(), t.getBalanceAfter())).toList();
        Location home = team.getHome();
        Object where = home == null ? null : List.of(home.getWorld().getName(), home.getX(), home.getY(), home.getZ(), home.getYaw(), home.getPitch());
        // Arrays.asList accepts nulls such as a missing home, which List.of would reject; the
        // overrides go into a TreeMap for a fixed order, and the chest is listed so its contents
        // print instead of an array identity.
        return Arrays.asList(team.getName(), team.getOwner(), team.getMembers(), stats, history, team.getMemberPermissions(),
                new TreeMap<>(team.getPlayerPermissionOverrides()), team.getAllies(), team.getEnemies(), team.isFriendlyFire(),
                team.isAllyPvpEnabled(), team.isAllyHomeAccessEnabled(), team.getPurchasedAllySlots(), where, team.getHomeSetBy(),
                team.getBankBalance(), Arrays.asList(team.getEnderChestContents())).toString();
    }
}
