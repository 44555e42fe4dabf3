/*
 * Registers a listener that records the plugin's blocked-hit events and un-cancels every damage
 * event. It then has teammates and allies hit each other and checks cancellation, health, the
 * attacker's messages and the recorded events. The canDamage checks call TeamManager directly.
 * Team pvp is toggled by command and ally pvp through slot 40 of the ally menu. Arena is set as a
 * combat-disabled world through extraConfig and is entered under a lower-case name.
 */
package com.dalmenix.godxteam.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalmenix.godxteam.ServerTest;
import com.dalmenix.godxteam.api.event.TeamFriendlyFireBlockedEvent;
import com.dalmenix.godxteam.manager.TeamManager;
import com.dalmenix.standin.StandinPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** Job 7: friendly fire between teammates and allies, disabled worlds, the blocked-hit event. */
class TeamDamageTest extends ServerTest {

    @Override
    protected String extraConfig() {
        return "combat:\n  disabled-worlds: [Arena]\n";
    }

    /** Records blocked hits and, like a careless combat plug-in, un-cancels every hit. */
    public static final class Spy implements Listener {
        /**
         * A CopyOnWriteArrayList lets the test thread read what the server thread appends.
         */
        final List<TeamFriendlyFireBlockedEvent> blocked = new CopyOnWriteArrayList<>();

        @EventHandler
        public void onBlocked(TeamFriendlyFireBlockedEvent event) {
            blocked.add(event);
        }

        @EventHandler
        public void onDamage(EntityDamageByEntityEvent event) {
            // The test expects hits the plugin blocks to stay cancelled even with this handler
            // registered.
            event.setCancelled(false);
        }
    }

    @Test
    void teammatesCannotHurtEachOtherUnlessTeamPvpIsOn() {
        Spy spy = new Spy();
        server.sync(() -> Bukkit.getPluginManager().registerEvents(spy, plugin));
        StandinPlayer alice = teamOf("Red", "alice", "bob");
        StandinPlayer bob = server.player("bob");

        // Hand, arrow, firework and tnt hits are each blocked. Bob stays at 20 health, and Alice
        // gets four messages and the spy four events.
        for (String how : List.of("hand", "arrow", "firework", "tnt")) {
            assertTrue(alice.hit(bob, how).isCancelled(), how);
        }
        assertEquals(20.0, bob.health());
        assertEquals(4, alice.messages().stream().filter(line -> line.endsWith("You cannot hurt your teammates or allies.")).count());
        assertEquals(4, spy.blocked.size());
        TeamFriendlyFireBlockedEvent first = spy.blocked.get(0);
        assertEquals(List.of("alice", "bob", "Red", "Red"), List.of(first.getAttacker().getName(), first.getVictim().getName(),
                first.getAttackerTeam().getName(), first.getVictimTeam().getName()));

        // A member's toggle leaves team pvp off, while the owner's turns it on. The arrow then
        // takes Bob from 20 to 18.
        bob.command("team pvp");
        assertFalse(team("Red").isFriendlyFire());
        alice.command("team pvp");
        assertTrue(alice.lastMessage().contains("TEAM PVP is now on"));
        assertFalse(alice.hit(bob, "arrow").isCancelled());
        assertEquals(18.0, bob.health());

        // Combat rules are skipped in a disabled world (matched ignoring case).
        alice.command("team pvp");
        alice.teleportTo(0, 64, 0, "arena");
        bob.teleportTo(1, 64, 0, "arena");
        assertFalse(alice.hit(bob, "hand").isCancelled());
        assertEquals(4, spy.blocked.size());
    }

    @Test
    void canDamageRulesForTeamsAndAllies() {
        StandinPlayer alice = teamOf("Red", "alice", "bob");
        StandinPlayer carol = teamOf("Blue", "carol");
        StandinPlayer erin = teamOf("Green", "erin");
        StandinPlayer dave = server.join("dave");
        alice.command("team ally Blue");
        carol.command("team ally Red");
        TeamManager teams = plugin.getTeamManager();

        // A hit is allowed when either side has no team or the teams are not allied. It is refused
        // between teammates or allies.
        assertTrue(teams.canDamage(dave.getUniqueId(), alice.getUniqueId()), "no team");
        assertTrue(teams.canDamage(alice.getUniqueId(), dave.getUniqueId()), "victim without team");
        assertFalse(teams.canDamage(alice.getUniqueId(), server.player("bob").getUniqueId()), "teammates");
        assertTrue(teams.canDamage(alice.getUniqueId(), erin.getUniqueId()), "not allied");
        assertFalse(teams.canDamage(alice.getUniqueId(), carol.getUniqueId()), "allies");
        assertTrue(carol.hit(alice, "hand").isCancelled());

        // Ally PvP (ally menu slot 40) must be on for both teams.
        alice.command("team allies");
        // With only Red's ally pvp on, the hit is refused both ways. Once Blue turns it on too,
        // Carol's hit on Alice goes through.
        alice.click(40, ClickType.LEFT);
        assertTrue(alice.lastMessage().contains("ALLY PVP is now on"));
        assertFalse(teams.canDamage(alice.getUniqueId(), carol.getUniqueId()), "one side on");
        assertFalse(teams.canDamage(carol.getUniqueId(), alice.getUniqueId()), "one side on, reverse");
        carol.command("team allies");
        carol.click(40, ClickType.LEFT);
        assertTrue(teams.canDamage(alice.getUniqueId(), carol.getUniqueId()), "both on");
        assertFalse(carol.hit(alice, "hand").isCancelled());
    }
}
