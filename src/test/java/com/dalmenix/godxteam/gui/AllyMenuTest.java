/*
 * Opens the ally menus through commands and clicks, using MenuTest's click and press, which return
 * the menu type open afterwards. After each click the test checks team state through team(...) and
 * the team manager. The config allows up to 12 allies, which the paging test's ten fit under, and
 * sets a zero ally-home delay, so a teleport completes within the two ticks waited. Slots are
 * fixed: incoming requests from 9, outgoing from 27, allies from 18, and controls on the bottom
 * rows.
 */
package com.dalmenix.godxteam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalmenix.standin.StandinPlayer;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** The ally menus: overview with requests and pages, ally team, slot purchase and removal confirms. */
class AllyMenuTest extends MenuTest {

    @Override
    protected String extraConfig() {
        // max-allies 12 leaves room for the ten allies of the paging test; delay-seconds 0 makes
        // the ally home teleport almost immediate.
        return "settings:\n  max-allies: 12\nteleport:\n  ally-home:\n    delay-seconds: 0\n";
    }

    @Test
    void alliesMenuRequestsAndButtons() {
        StandinPlayer ann = teamOf("Red", "Ann");
        teamOf("Blue", "Cid").command("team ally Red");
        teamOf("Green", "Dan").command("team ally Red");
        // Blue and Green send Red incoming requests, and Ann's line sends an outgoing one to Gold.
        teamOf("Gold", "Eve");
        ann.command("team ally Gold");
        assertEquals("allies", from(ann, "team", 40));
        // Right click on the outgoing entry at 27 cancels Red's request to Gold.
        assertEquals("allies", click(ann, 27, ClickType.RIGHT));
        assertTrue(plugin.getTeamManager().getOutgoingAllyRequests(team("Red")).isEmpty(), "outgoing cancelled");
        // Left click on the first incoming entry accepts Blue, making the alliance mutual.
        assertEquals("allies", click(ann, 9));
        assertTrue(team("Red").getAllies().contains("Blue") && team("Blue").getAllies().contains("Red"), "incoming accepted");
        // Green's request now sits at slot 9, and the right click denies it, leaving Blue as the
        // only ally.
        assertEquals("allies", click(ann, 9, ClickType.RIGHT));
        assertTrue(plugin.getTeamManager().getIncomingAllyRequests(team("Red")).isEmpty(), "incoming denied");
        assertEquals(1, team("Red").getAllies().size());

        assertEquals("allies", press(ann, 40, "ALLY PVP"));
        assertTrue(team("Red").isAllyPvpEnabled());
        assertEquals("ally-slot-confirm", press(ann, 39, "BUY ALLY SLOT"));
        assertEquals("allies", press(ann, 15, "CANCEL"));

        assertEquals("main", click(ann, 36));
        from(ann, "team", 40);
        // Slot 44 closes the menu, so no inventory stays open.
        assertNull(click(ann, 44));
    }

    @Test
    void allyTeamMenuAndNeutralConfirm() {
        StandinPlayer ann = teamOf("Red", "Ann");
        StandinPlayer cid = teamOf("Blue", "Cid");
        ann.command("team ally Blue");
        cid.command("team ally accept Red");
        cid.moveTo(30, 64, 30);
        // Cid sets Blue's home at x 30, the value checked after the teleport.
        cid.command("team sethome");
        ann.command("team allies");
        assertEquals("ally-team", click(ann, 18));
        // The ally-team menu stores the ally's team name as its context.
        assertEquals("Blue", holder(ann).getContext());
        assertEquals("ally-team", press(ann, 39, "ALLY HOME ACCESS"));
        assertTrue(team("Red").isAllyHomeAccessEnabled());
        assertEquals("ally-team", press(ann, 42, "ALLY PVP"));
        assertTrue(team("Red").isAllyPvpEnabled());
        press(ann, 38, "ALLY TEAM HOME");
        // Blue has not enabled ally home access, so Ann's teleport is refused.
        assertTrue(said(ann, "do not have access"), "Blue's ally home access is off");
        // Cid clicks slot 41 of his own allies menu, after which Ann's teleport goes through.
        from(cid, "team allies", 41);
        click(ann, 38);
        // The zero delay still needs ticks to run, so two are waited before the position is read.
        server.waitTicks(2);
        assertEquals(30, ann.getLocation().getX());
        assertEquals("allies", click(ann, 36));
        click(ann, 18);
        assertNull(click(ann, 44));

        from(ann, "team allies", 18);
        assertEquals("ally-neutral-confirm", press(ann, 41, "REMOVE ALLY"));
        assertEquals("ally-team", press(ann, 15, "KEEP ALLY"));
        assertEquals("ally-neutral-confirm", click(ann, 41));
        // Confirming removes the alliance from both teams and goes back to the allies list.
        assertEquals("allies", press(ann, 11, "CONFIRM REMOVE"));
        assertTrue(team("Red").getAllies().isEmpty() && team("Blue").getAllies().isEmpty());
    }

    @Test
    void plainMemberCannotEndAnAllianceFromTheMenu() {
        StandinPlayer ann = teamOf("Red", "Ann", "Bob");
        teamOf("Blue", "Cid").command("team ally Red");
        ann.command("team ally accept Blue");
        StandinPlayer bob = server.player("Bob");
        bob.command("team allies");
        click(bob, 18);
        // The menu lets a plain member reach the confirm screen; the role check happens on
        // confirm.
        assertEquals("ally-neutral-confirm", press(bob, 41, "REMOVE ALLY"));
        press(bob, 11, "CONFIRM REMOVE");
        assertTrue(said(bob, "Your team role does not allow that."));
        // The refused removal leaves both sides still allied.
        assertTrue(team("Red").getAllies().contains("Blue") && team("Blue").getAllies().contains("Red"));
    }

    @Test
    void alliesPastNineArePaged() {
        StandinPlayer ann = teamOf("Red", "Ann");
        for (int i = 0; i < 10; i++) {
            teamOf("Al" + i, "Own" + i).command("team ally Red");
            // Each of Al0 to Al9 requests and Ann accepts, giving ten allies.
            ann.command("team ally accept Al" + i);
        }
        assertEquals(10, team("Red").getAllies().size());
        ann.command("team allies");
        // A page holds nine ally entries in slots 18 to 26, so Al8 is last on page 0 and Al9
        // starts page 1 at slot 18.
        assertEquals("Al8", name(ann, 26));
        // Slot 43 moves to the next page and slot 37 back; pages count from 0.
        assertEquals("allies", click(ann, 43));
        assertEquals(1, holder(ann).getPage());
        assertEquals("Al9", name(ann, 18));
        assertEquals("allies", click(ann, 37));
        assertEquals(0, holder(ann).getPage());
        click(ann, 43);
        assertEquals("ally-team", click(ann, 18));
        // An entry clicked on page 1 opens that ally, so the context is Al9.
        assertEquals("Al9", holder(ann).getContext());
    }
}
