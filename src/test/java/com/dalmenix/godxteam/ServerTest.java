package com.dalmenix.godxteam;

import com.dalmenix.godxteam.holder.TeamMenuHolder;
import com.dalmenix.godxteam.model.Team;
import com.dalmenix.standin.ModrinthStandin;
import com.dalmenix.standin.StandinPlayer;
import com.dalmenix.standin.StandinServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Base of the tests that go through the plug-in as the stand-in server loads it: plugin.yml,
 * onEnable, real commands, clicks, chat and damage. Each test gets a fresh server in a temporary
 * folder, with the update checker pointed at a local Modrinth stand-in and no click cooldown.
 */
public abstract class ServerTest {

    @TempDir
    protected Path dir;
    protected StandinServer server;
    protected TeamsPlugin plugin;
    protected ModrinthStandin modrinth;

    /** Lines added to plugins/Teams/config.yml before the start; the jar's config.yml stays the default. */
    protected String extraConfig() {
        return "";
    }

    @BeforeEach
    void startServer() throws IOException {
        modrinth = ModrinthStandin.start(0);
        modrinth.setVersions("hm-team", List.of("1.0.0"));
        Path data = Files.createDirectories(dir.resolve("plugins/Teams"));
        Files.writeString(data.resolve("config.yml"), "update-checker:\n  api-url: " + modrinth.url() + "\n" + extraConfig());
        Files.writeString(data.resolve("gui.yml"), "interactions:\n  action-cooldown-millis: 0\n");
        server = StandinServer.start(dir, Path.of("target/classes"));
        plugin = (TeamsPlugin) server.plugin("Teams");
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
        modrinth.stop();
    }

    /** Whether any message the player received holds the text. */
    protected static boolean said(StandinPlayer player, String text) {
        return player.messages().stream().anyMatch(line -> line.contains(text));
    }

    protected static TeamMenuHolder holder(StandinPlayer player) {
        return (TeamMenuHolder) player.openTop().getHolder();
    }

    protected Team team(String name) {
        return plugin.getTeamManager().getTeamByName(name);
    }

    /** Joins the owner and creates the team, then joins and adds each member through an invite. */
    protected StandinPlayer teamOf(String teamName, String owner, String... members) {
        StandinPlayer leader = server.join(owner);
        leader.command("team create " + teamName);
        for (String member : members) {
            StandinPlayer joined = server.join(member);
            leader.command("team invite " + member);
            joined.command("team accept");
        }
        return leader;
    }
}
