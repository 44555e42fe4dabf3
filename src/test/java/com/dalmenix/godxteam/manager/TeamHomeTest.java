/*
 * Sets a team home by command and teleports to it after the one-second countdown from extraConfig.
 * It cancels the countdown by moving into another block, deletes the home through the home menu
 * and teleports to an ally's home. Each test waits 30 ticks, more than the one-second delay,
 * before checking where a player stands.
 */
package com.dalmenix.godxteam.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalmenix.godxteam.ServerTest;
import com.dalmenix.godxteam.holder.TeamMenuHolder;
import com.dalmenix.standin.StandinPlayer;

import org.bukkit.Location;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** Job 6: team home with its countdown, the move that cancels it, deletion and the ally home. */
class TeamHomeTest extends ServerTest {

    @Override
    protected String extraConfig() {
        return "teleport:\n  home:\n    delay-seconds: 1\n  ally-home:\n    delay-seconds: 1\n";
    }

    /**
     * Only x and z are compared, each within 1e-9, and y is not checked.
     */
    private static void assertAt(StandinPlayer player, double x, double z) {
        Location at = player.getLocation();
        assertEquals(x, at.getX(), 1e-9, player.getName() + " at " + at);
        assertEquals(z, at.getZ(), 1e-9, player.getName() + " at " + at);
    }

    @Test
    void setHomeTeleportAfterCountdownMoveCancelsAndDeleteInMenu() {
        StandinPlayer alice = teamOf("Red", "alice", "bob");
        StandinPlayer bob = server.player("bob");
        alice.command("team home");
        assertTrue(said(alice, "This team has no home set."));
        // Bob is a member and may not set the home.
        bob.command("team sethome");
        assertTrue(said(bob, "not allow setting the team home"));

        alice.moveTo(100.5, 64, 100.5);
        alice.command("team sethome");
        assertTrue(said(alice, "Team home set for Red."));
        assertEquals(100.5, team("Red").getHome().getX(), 1e-9);

        // Countdown, then the teleport; a step inside the same block keeps the countdown.
        bob.command("team home");
        assertTrue(said(bob, "Teleporting in 1 seconds"));
        // The step to 0.9, 0.1 keeps Bob in block 0, 0, so the countdown goes on and he lands at
        // the home.
        assertTrue(bob.moveTo(0.9, 64, 0.1));
        server.waitTicks(30);
        assertAt(bob, 100.5, 100.5);
        assertTrue(said(bob, "Teleported to the home of Red."));

        // Walking into another block cancels it.
        bob.moveTo(10.5, 64, 10.5);
        bob.clearMessages();
        bob.command("team home");
        // Going from 10.5 to 11.5 crosses from block x 10 to block x 11, which cancels the
        // countdown, so Bob stays at 11.5.
        bob.moveTo(11.5, 64, 10.5);
        assertTrue(said(bob, "Teleport cancelled because you moved."));
        server.waitTicks(30);
        assertAt(bob, 11.5, 10.5);
        assertFalse(said(bob, "Teleported to"));

        // Delete through the home menu (main menu slot 23, then slot 15); members may not.
        bob.command("team");
        // A member's delete is refused. The owner's delete removes the home and leaves a team menu
        // open.
        bob.click(23, ClickType.LEFT);
        bob.click(15, ClickType.LEFT);
        assertTrue(said(bob, "Your team role does not allow that."));
        alice.command("team");
        alice.click(23, ClickType.LEFT);
        assertEquals("home-menu", ((TeamMenuHolder) alice.openTop().getHolder()).getType());
        alice.click(15, ClickType.LEFT);
        assertTrue(said(alice, "Team home deleted."));
        assertNull(team("Red").getHome());
        assertInstanceOf(TeamMenuHolder.class, alice.openTop().getHolder());
    }

    @Test
    void allyHomeNeedsAllianceAndTheAllysHomeAccess() {
        StandinPlayer alice = teamOf("Red", "alice");
        StandinPlayer carol = teamOf("Blue", "carol");
        StandinPlayer erin = teamOf("Green", "erin");
        carol.moveTo(-40.5, 70, 20.5);
        carol.command("team sethome");
        // Allyteamhome needs an alliance, so Red is refused before it allies Blue, and Green is
        // refused after.
        alice.command("allyteamhome Blue");
        assertTrue(said(alice, "Your team is not allied with that team."));

        alice.command("team ally Blue");
        carol.command("team ally Red");
        erin.command("allyteamhome Blue");
        assertTrue(said(erin, "not allied"));

        // Blue's ally home access is off by default: refused.
        alice.command("allyteamhome Blue");
        // Alice is still at 0.5, 0.5 after the wait, so the refusal started no teleport.
        assertTrue(said(alice, "You do not have access to that team."));
        server.waitTicks(30);
        assertAt(alice, 0.5, 0.5);

        // Blue turns it on in its ally menu (slot 41): now Red can come.
        carol.command("team allies");
        // Slot 41 turns Blue's ally home access on. Red's next attempt counts down and lands on
        // Blue's home at -40.5, 20.5.
        carol.click(41, ClickType.LEFT);
        assertTrue(said(carol, "ALLY HOME ACCESS is now on"));
        assertTrue(team("Blue").isAllyHomeAccessEnabled());
        alice.command("allyteamhome Blue");
        assertTrue(said(alice, "Teleporting in 1 seconds"));
        server.waitTicks(30);
        assertAt(alice, -40.5, 20.5);
    }
}
