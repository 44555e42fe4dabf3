/*
 * Sends chat as players in allied and unallied teams, with team and ally chat either toggled by
 * command or given as a one-off line. It checks who receives each line and in what format, and
 * what the admin spy gets copied. Alliances are made by each team sending the other a request.
 * Lines sent with chat are checked after a two-tick wait, while command lines are checked at once.
 */
package com.dalmenix.godxteam.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalmenix.godxteam.ServerTest;
import com.dalmenix.standin.StandinPlayer;

import org.junit.jupiter.api.Test;

/** Job 5: team chat and ally chat, toggled and one-off, and the admin spy. */
class TeamChatTest extends ServerTest {

    @Test
    void toggledChatGoesToTheTeamOrTheAlliesOnly() {
        StandinPlayer alice = teamOf("Red", "alice", "bob");
        StandinPlayer bob = server.player("bob");
        StandinPlayer carol = teamOf("Blue", "carol");
        StandinPlayer erin = teamOf("Green", "erin");
        // Red and Blue ask each other, which allies them, while Green stays apart.
        alice.command("team ally Blue");
        carol.command("team ally Red");

        alice.command("team chat");
        assertTrue(said(alice, "Team chat toggled on"));
        alice.chat("hello team");
        server.waitTicks(2);
        assertTrue(said(bob, "[Team] alice » hello team"));
        assertTrue(said(alice, "[Team] alice » hello team"));
        assertFalse(said(carol, "hello team"));
        assertFalse(said(erin, "hello team"));

        // Ally chat replaces team chat and reaches the allied team, not others.
        alice.command("team allychat");
        assertTrue(said(alice, "Ally chat toggled on"));
        alice.chat("hello allies");
        server.waitTicks(2);
        assertTrue(said(carol, "[Ally] [Red] alice » hello allies"));
        assertTrue(said(bob, "[Ally] [Red] alice » hello allies"));
        assertFalse(said(erin, "hello allies"));
        // Turning ally chat on also turned team chat off.
        assertFalse(plugin.isTeamChatEnabled(alice.getUniqueId()));

        // Toggled off, chat is public again.
        alice.command("team allychat");
        assertTrue(said(alice, "Ally chat toggled off"));
        alice.chat("hello all");
        // Public chat uses the <name> format and reaches Green again.
        assertTrue(said(erin, "<alice> hello all"));
    }

    @Test
    void oneOffMessagesAndNoTeam() {
        teamOf("Red", "alice", "bob");
        StandinPlayer alice = server.player("alice");
        StandinPlayer bob = server.player("bob");
        StandinPlayer carol = teamOf("Blue", "carol");
        alice.command("team ally Blue");
        carol.command("team ally Red");

        // The text after the command is sent once to the chosen channel.
        bob.command("team chat just us");
        assertTrue(said(alice, "[Team] bob » just us"));
        assertFalse(said(carol, "just us"));
        bob.command("team allychat all of us");
        assertTrue(said(carol, "[Ally] [Red] bob » all of us"));
        // One-off lines leave the toggles alone.
        assertFalse(plugin.isTeamChatEnabled(bob.getUniqueId()) || plugin.isAllyChatEnabled(bob.getUniqueId()));

        StandinPlayer dave = server.join("dave");
        dave.command("team chat");
        dave.command("team allychat hi");
        // Dave, in no team, gets the not-in-a-team reply for both the toggle and the one-off line.
        assertEquals(2, dave.messages().stream().filter(line -> line.endsWith("You are not in a team.")).count());
    }

    @Test
    void kickedWithTeamChatOnChatsPublicly() {
        StandinPlayer alice = teamOf("Red", "alice", "bob");
        StandinPlayer bob = server.player("bob");
        StandinPlayer carol = server.join("carol");
        bob.command("team chat");
        // Bob is kicked while team chat is on. His next line goes out publicly and brings no
        // not-in-a-team reply.
        alice.command("team kick bob");
        bob.chat("hello everyone");
        server.waitTicks(2);
        assertTrue(said(carol, "<bob> hello everyone"));
        assertFalse(said(bob, "You are not in a team."));
    }

    @Test
    void adminSpyGetsCopiesOfTheChosenTeams() {
        StandinPlayer alice = teamOf("Red", "alice", "bob");
        StandinPlayer carol = teamOf("Blue", "carol");
        StandinPlayer admin = server.join("admin");
        admin.setOp(true);

        // The lower-case team name still finds Red, and only Red's lines are copied.
        admin.command("team admin spy red");
        assertTrue(said(admin, "spy toggled on for Red"));
        alice.command("team chat for red");
        carol.command("team chat for blue");
        assertTrue(said(admin, "SPY » Team » Red » alice » for red"));
        assertFalse(said(admin, "for blue"));

        // With no name the spy covers all teams, ally chat included.
        admin.command("team admin spy");
        assertTrue(said(admin, "for All Teams"));
        carol.command("team allychat blue allies");
        assertTrue(said(admin, "SPY » Ally » Blue » carol » blue allies"));

        admin.command("team admin spy off");
        assertTrue(said(admin, "spy toggled off"));
        alice.command("team chat after off");
        assertFalse(said(admin, "after off"));

        // An unknown name gets a not-found reply.
        admin.command("team admin spy Nope");
        assertTrue(said(admin, "Team Nope was not found."));
    }
}
