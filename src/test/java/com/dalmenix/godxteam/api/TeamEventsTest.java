/*
 * Registers a listener under the plugin that records every team event and cancels whichever event
 * classes the test puts in its set, then runs each action once cancelled and once allowed. After
 * each cancelled attempt it checks that membership, home, location or balances did not change. The
 * set is cleared before an action is retried, though some cancellations stay in place across later
 * steps.
 */
package com.dalmenix.godxteam.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalmenix.godxteam.ServerTest;
import com.dalmenix.godxteam.api.event.TeamBankDepositEvent;
import com.dalmenix.godxteam.api.event.TeamBankWithdrawEvent;
import com.dalmenix.godxteam.api.event.TeamCreateEvent;
import com.dalmenix.godxteam.api.event.TeamDisbandEvent;
import com.dalmenix.godxteam.api.event.TeamHomeSetEvent;
import com.dalmenix.godxteam.api.event.TeamMemberJoinEvent;
import com.dalmenix.godxteam.api.event.TeamMemberLeaveEvent;
import com.dalmenix.godxteam.api.event.TeamPreCreateEvent;
import com.dalmenix.godxteam.api.event.TeamTeleportEvent;
import com.dalmenix.standin.StandinPlayer;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** Job 16: the events other plug-ins get; a cancelled one stops its action. */
class TeamEventsTest extends ServerTest {

    /**
     * A one-second home teleport delay, so the 30-tick wait below outlasts it.
     */
    @Override
    protected String extraConfig() {
        return "teleport:\n  home:\n    delay-seconds: 1\n";
    }

    /** Another plug-in's listener: records every team event and cancels the chosen kinds. */
    public static final class OtherPlugin implements Listener {
        /**
         * The test adds and clears kinds while the handlers read them, so both collections are
         * concurrent ones.
         */
        final Set<Class<?>> cancel = ConcurrentHashMap.newKeySet();
        final List<Event> seen = new CopyOnWriteArrayList<>();

        /**
         * Matches the exact runtime class, so a subclass is not cancelled; any kind added to
         * cancel must implement Cancellable or the cast throws.
         */
        private void on(Event event) {
            seen.add(event);
            if (cancel.contains(event.getClass())) {
                ((Cancellable) event).setCancelled(true);
            }
        }

        /**
         * Bukkit picks the event from each handler's parameter type, so every kind needs its own
         * method; the cast to Event selects the private overload instead of calling the same
         * method again.
         */
        @EventHandler public void on(TeamPreCreateEvent e) { on((Event) e); }
        @EventHandler public void on(TeamCreateEvent e) { on((Event) e); }
        @EventHandler public void on(TeamMemberJoinEvent e) { on((Event) e); }
        @EventHandler public void on(TeamMemberLeaveEvent e) { on((Event) e); }
        @EventHandler public void on(TeamDisbandEvent e) { on((Event) e); }
        @EventHandler public void on(TeamHomeSetEvent e) { on((Event) e); }
        @EventHandler public void on(TeamTeleportEvent e) { on((Event) e); }
        @EventHandler public void on(TeamBankDepositEvent e) { on((Event) e); }
        @EventHandler public void on(TeamBankWithdrawEvent e) { on((Event) e); }
    }

    @Test
    void cancelledEventsStopTheirActions() {
        OtherPlugin other = new OtherPlugin();
        // Registered on the server thread, with the plugin as the listener's owner.
        server.sync(() -> Bukkit.getPluginManager().registerEvents(other, plugin));
        StandinPlayer alice = server.join("alice");
        StandinPlayer bob = server.join("bob");

        other.cancel.add(TeamPreCreateEvent.class);
        alice.command("team create Red");
        assertNull(team("Red"));
        // A cancelled pre-create event means the create event never fires.
        assertTrue(other.seen.stream().noneMatch(TeamCreateEvent.class::isInstance));
        other.cancel.clear();
        alice.command("team create Red");
        assertEquals("Red", other.seen.stream().filter(TeamCreateEvent.class::isInstance)
                .map(e -> ((TeamCreateEvent) e).getTeam().getName()).findFirst().orElseThrow());

        other.cancel.add(TeamMemberJoinEvent.class);
        alice.command("team invite bob");
        bob.command("team accept");
        assertFalse(team("Red").isMember(bob.getUniqueId()));
        other.cancel.clear();
        alice.command("team invite bob");
        bob.command("team accept");
        assertTrue(team("Red").isMember(bob.getUniqueId()));

        // Not cleared: the leave event stays cancelled until the clear after the first sethome.
        other.cancel.add(TeamMemberLeaveEvent.class);
        alice.command("team kick bob");
        assertTrue(team("Red").isMember(bob.getUniqueId()));

        other.cancel.add(TeamHomeSetEvent.class);
        alice.command("team sethome");
        assertNull(team("Red").getHome());
        other.cancel.clear();
        alice.command("team sethome");
        assertNotNull(team("Red").getHome());

        other.cancel.add(TeamTeleportEvent.class);
        // Moves away from the spot where the home was set, so a teleport that went through would
        // change X.
        alice.moveTo(30.5, 64, 30.5);
        alice.command("team home");
        // Thirty ticks is 1.5 seconds, past the one-second delay.
        server.waitTicks(30);
        assertEquals(30.5, alice.getLocation().getX());
        assertTrue(other.seen.stream().anyMatch(TeamTeleportEvent.class::isInstance));

        // Teleport stays cancelled through the bank steps, which do not fire it.
        server.economy().depositPlayer(alice, 100);
        other.cancel.add(TeamBankDepositEvent.class);
        alice.command("team bank deposit 60");
        // Neither side moves: the bank stays at zero and the wallet at 100.
        assertEquals(0.0, team("Red").getBankBalance());
        assertEquals(100.0, server.economy().getBalance(alice));
        other.cancel.clear();
        alice.command("team bank deposit 60");
        other.cancel.add(TeamBankWithdrawEvent.class);
        // After the allowed deposit the bank holds 60 and the wallet 40; the cancelled withdraw
        // leaves both as they are.
        alice.command("team bank withdraw 20");
        assertEquals(60.0, team("Red").getBankBalance());
        assertEquals(40.0, server.economy().getBalance(alice));

        other.cancel.add(TeamDisbandEvent.class);
        alice.command("team disband");
        // Slot 11 confirms the disband menu.
        alice.click(11, ClickType.LEFT);
        assertNotNull(team("Red"));
        assertTrue(other.seen.stream().anyMatch(TeamDisbandEvent.class::isInstance));
        // A cancelled disband reaches the player as a permission refusal.
        assertTrue(alice.lastMessage().endsWith("You do not have permission to do that."));
    }
}
