/*
 * Drives alliance requests, answers, expiry, neutral removal and ally slot purchases by command
 * and by clicks in the ally menu, then checks the messages and both teams' ally lists. extraConfig
 * limits each team to one ally, prices two extra slots at 100 and 250, expires requests after one
 * second and makes a team wait three seconds between requests. Each test makes new teams, so
 * counts and balances start from zero.
 */
package com.dalmenix.godxteam.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalmenix.godxteam.ServerTest;
import com.dalmenix.godxteam.holder.TeamMenuHolder;
import com.dalmenix.standin.StandinPlayer;

import java.util.List;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** Job 8: alliance requests, neutral with confirmation, limits and ally slots bought from the bank. */
class AllianceTest extends ServerTest {

    @Override
    protected String extraConfig() {
        return "settings:\n  max-allies: 1\n  ally-slot-prices: [100.0, 250.0]\n"
                + "security:\n  ally-request-expiry-seconds: 1\n  ally-request-cooldown-seconds: 3\n";
    }

    /**
     * This holds only when each team lists the other, so a one-sided entry counts as not allied.
     */
    private boolean allied(String one, String other) {
        return team(one).alliesView().contains(other) && team(other).alliesView().contains(one);
    }

    @Test
    void requestAcceptDenyCancelAndCrossedRequests() {
        StandinPlayer alice = teamOf("Red", "alice", "bob");
        StandinPlayer carol = teamOf("Blue", "carol");
        StandinPlayer erin = teamOf("Green", "erin");
        StandinPlayer finn = teamOf("Yellow", "finn");

        // Bob is a plain member and may not send requests.
        server.player("bob").command("team ally Blue");
        assertTrue(said(server.player("bob"), "Your team role does not allow that."));
        alice.command("team ally Nope");
        assertTrue(said(alice, "Team not found."));

        // Deny; a second answer finds nothing; a new request within the cooldown is refused.
        alice.command("team ally Green");
        // Green denies Red's request, and the accept that follows finds nothing. Red's new request
        // to Green then falls inside the three-second cooldown.
        erin.command("team ally deny Red");
        assertTrue(said(erin, "You denied the ally request from Red."));
        erin.command("team ally accept Red");
        assertTrue(said(erin, "There is no pending ally request from that team."));
        alice.command("team ally Green");
        assertTrue(said(alice, "Please wait before sending another ally request"));

        // Cancel by the sender.
        carol.command("team ally Green");
        carol.command("team ally cancel Green");
        assertTrue(said(carol, "Ally request to Green cancelled."));
        // Clearing Erin's messages first keeps the earlier no-pending reply from satisfying the
        // next check.
        erin.clearMessages();
        erin.command("team ally accept Blue");
        assertTrue(said(erin, "There is no pending ally request"));

        // Request and accept.
        alice.command("team ally Blue");
        assertTrue(said(alice, "Ally request sent to Blue."));
        assertTrue(said(carol, "alice of Red sent your team an ally request."));
        assertTrue(said(carol, "[ACCEPT] [DECLINE]"));
        carol.command("team ally accept Red");
        assertTrue(said(carol, "You accepted the ally request from Red."));
        assertTrue(said(alice, "Your team is now allied with Blue."));
        assertTrue(allied("Red", "Blue"));
        alice.command("team ally Blue");
        assertTrue(said(alice, "already allied"));

        // Crossed requests ally at once.
        erin.command("team ally Yellow");
        finn.command("team ally Green");
        assertTrue(allied("Green", "Yellow"));
        assertTrue(plugin.getTeamManager().getIncomingAllyRequests(team("Yellow")).isEmpty());
    }

    @Test
    void requestsExpire() {
        StandinPlayer alice = teamOf("Red", "alice");
        StandinPlayer carol = teamOf("Blue", "carol");
        alice.command("team ally Blue");
        // 45 ticks last at least a second even after the scheduler caught up on a lag.
        server.waitTicks(45);
        // After the wait, the accept finds no request and Red's outgoing list is empty.
        carol.command("team ally accept Red");
        assertTrue(said(carol, "There is no pending ally request from that team."));
        assertFalse(allied("Red", "Blue"));
        assertTrue(plugin.getTeamManager().getOutgoingAllyRequests(team("Red")).isEmpty());
    }

    @Test
    void neutralNeedsConfirmation() {
        StandinPlayer alice = teamOf("Red", "alice");
        StandinPlayer carol = teamOf("Blue", "carol");
        teamOf("Green", "erin");
        alice.command("team ally Blue");
        carol.command("team ally Red");

        // Neutral on a team that is not an ally is refused, while on an ally it asks for
        // confirmation. A cancelled removal cannot be confirmed later, so the alliance stays.
        alice.command("team neutral Green");
        assertTrue(said(alice, "Your team is not allied with that team."));
        alice.command("team neutral Blue");
        assertTrue(said(alice, "Confirm removing your alliance with Blue."));
        alice.command("team neutral cancel Blue");
        assertTrue(said(alice, "Ally removal with Blue cancelled."));
        alice.command("team neutral confirm Blue");
        assertTrue(said(alice, "That ally removal request has expired."));
        assertTrue(allied("Red", "Blue"));

        // A fresh neutral followed by confirm removes the alliance from both teams and tells both.
        alice.command("team neutral Blue");
        alice.command("team neutral confirm Blue");
        assertTrue(said(alice, "Your team is no longer allied with Blue."));
        assertTrue(said(carol, "Your team is now neutral with Red."));
        assertTrue(team("Red").alliesView().isEmpty() && team("Blue").alliesView().isEmpty());

        // The menu way: right click the ally (slot 18), confirm at slot 11.
        carol.command("team ally Red");
        alice.command("team ally accept Blue");
        carol.command("team allies");
        // In the ally menu, a right click on slot 18 opens the neutral confirm menu, whose slot 11
        // removes the alliance.
        carol.click(18, ClickType.RIGHT);
        assertEquals("ally-neutral-confirm", ((TeamMenuHolder) carol.openTop().getHolder()).getType());
        carol.click(11, ClickType.LEFT);
        assertFalse(team("Red").alliesView().contains("Blue") || team("Blue").alliesView().contains("Red"));
    }

    @Test
    void allyLimitAndSlotsBoughtFromTheTeamBank() {
        StandinPlayer alice = teamOf("Red", "alice", "bob");
        StandinPlayer carol = teamOf("Blue", "carol");
        StandinPlayer erin = teamOf("Green", "erin");
        alice.command("team ally Blue");
        carol.command("team ally Red");
        // With max-allies 1 the full side is named: Red's own request reports Red's limit, and
        // Green's request reports Red's limit too.
        alice.command("team ally Green");
        assertTrue(said(alice, "Your team has reached its ally limit."));
        erin.command("team ally Red");
        assertTrue(said(erin, "Red has reached its ally limit."));

        // Opens the ally menu, presses slot 39 to reach the slot confirm menu and confirms at slot
        // 11.
        Runnable buy = () -> {
            alice.command("team allies");
            alice.click(39, ClickType.LEFT);
            assertEquals("ally-slot-confirm", ((TeamMenuHolder) alice.openTop().getHolder()).getType());
            alice.click(11, ClickType.LEFT);
        };
        // Red's bank starts empty, so the first purchase is refused, and Bob, a member, is refused
        // by role.
        buy.run();
        assertTrue(said(alice, "The team bank does not have enough money."));
        server.player("bob").command("team allies");
        server.player("bob").click(39, ClickType.LEFT);
        server.player("bob").click(11, ClickType.LEFT);
        assertTrue(said(server.player("bob"), "Your team role does not allow that."));

        server.economy().depositPlayer(alice, 400);
        alice.command("team bank deposit 400");
        // With 400 banked, the first slot costs 100. That leaves 300 and a limit of 2, so Green
        // can now ally.
        buy.run();
        assertTrue(said(alice, "Bought an ally slot upgrade for $100. New ally limit: 2"));
        assertEquals(300.0, team("Red").getBankBalance(), 1e-9);
        alice.command("team ally Green");
        erin.command("team ally accept Red");
        assertTrue(allied("Red", "Green"));

        // The list prices one slot each; past its end no more slots are sold.
        buy.run();
        // The second slot costs 250, leaving 50. The third buy is refused because the price list
        // has no more entries, and the limit is 1 plus 2 bought, which is 3.
        buy.run();
        assertTrue(said(alice, "Your team already bought the maximum ally slots."));
        assertEquals(50.0, team("Red").getBankBalance(), 1e-9);
        assertEquals(3, plugin.getTeamManager().getMaxAllies(team("Red")));

        // Without a list every slot costs ally-slot-price, up to max-purchased-ally-slots.
        server.sync(() -> {
            // The config is changed on the server thread. With an empty list every slot costs 50,
            // up to three bought.
            plugin.getConfig().set("settings.ally-slot-prices", List.of());
            plugin.getConfig().set("settings.ally-slot-price", 50.0);
            plugin.getConfig().set("settings.max-purchased-ally-slots", 3);
        });
        // Two slots were bought, so one more is allowed. The 50 brings the bank to 0 and the count
        // to 3, after which the next price is -1.0 because nothing is left to buy.
        buy.run();
        assertEquals(0.0, team("Red").getBankBalance(), 1e-9);
        assertEquals(3, team("Red").getPurchasedAllySlots());
        assertEquals(-1.0, plugin.getTeamManager().getNextAllySlotPrice(team("Red")));
    }
}
