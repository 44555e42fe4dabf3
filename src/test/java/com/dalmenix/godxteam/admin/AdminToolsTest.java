/*
 * Exercises the admin subcommands as an op against teams built through invites: opening another
 * team's menu, setting and listing bank balances, adding, force-joining, removing, changing owners
 * and disbanding. Steps are also tried by a non-op or against an invalid target to check the
 * refusal and that team state stays put. A few steps run from the console to show that no player
 * sender is needed.
 */
package com.dalmenix.godxteam.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalmenix.godxteam.ServerTest;
import com.dalmenix.godxteam.holder.TeamChestHolder;
import com.dalmenix.standin.StandinPlayer;
import com.dalmenix.standin.Text;

import java.util.List;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** Job 13: the admin commands and menus. */
class AdminToolsTest extends ServerTest {

    /**
     * Plain text of the display name of the item in the given slot of the open top inventory;
     * throws if no inventory is open or the slot is empty.
     */
    private static String name(StandinPlayer player, int slot) {
        return Text.plain(player.openTop().getItem(slot).getItemMeta().displayName());
    }

    @Test
    void anyTeamsMenuAndBanks() {
        StandinPlayer alice = teamOf("Red", "Alice");
        teamOf("Blue", "Bob");
        StandinPlayer admin = server.join("Admin");
        // Op status is what lets Admin past the permission check that stops Alice below.
        admin.setOp(true);

        alice.command("team admin menu Blue");
        assertTrue(alice.lastMessage().contains("do not have permission"), alice.lastMessage());
        assertNull(alice.openTop());
        admin.command("team admin menu Blue");
        // The holder records both the menu type and the team the menu was opened for.
        assertEquals(List.of("main", "Blue"), List.of(holder(admin).getType(), holder(admin).getTeamName()));
        // Its buttons act on that team: the ender chest.
        admin.click(21, ClickType.LEFT);
        assertEquals("Blue", ((TeamChestHolder) admin.openTop().getHolder()).getTeamName());
        admin.closeInv();

        admin.command("team admin bank Red set 500");
        assertTrue(admin.lastMessage().contains("Set the bank of Red to $500"), admin.lastMessage());
        admin.command("team admin bank Blue set 900");
        // A negative amount is refused and Blue keeps 900.
        admin.command("team admin bank Blue set -5");
        assertTrue(admin.lastMessage().contains("Invalid amount"), admin.lastMessage());
        assertEquals(List.of(500.0, 900.0), List.of(team("Red").getBankBalance(), team("Blue").getBankBalance()));
        // Red's only transaction so far is the admin set.
        assertEquals("ADMIN_SET", team("Red").getBankTransactions().get(0).getType());
        // Zero empties a bank.
        admin.command("team admin bank Blue set 0");
        assertEquals(0, team("Blue").getBankBalance());
        // Blue is set back to 900 so the leaderboard below has two different balances.
        admin.command("team admin bank Blue set 900");

        // The leaderboard, richest first; a click opens that team's detail.
        admin.command("team admin bank");
        assertEquals("admin-bank-list", holder(admin).getType());
        // Richest first: Blue at 900 in slot 0, Red at 500 in slot 1.
        assertEquals(List.of("Blue", "Red"), List.of(name(admin, 0), name(admin, 1)));
        admin.click(1, ClickType.LEFT);
        assertEquals(List.of("admin-bank-detail", "Red"), List.of(holder(admin).getType(), holder(admin).getTeamName()));
        // Slot 20 of the detail menu holds Red's summary; with 500 against Blue's 900 it ranks
        // second.
        assertTrue(admin.openTop().getItem(20).getItemMeta().lore().stream().map(Text::plain).toList()
                .containsAll(List.of("Balance: $500", "Rank: #2")));

        admin.command("team admin bank Blue");
        assertEquals(List.of("admin-bank-detail", "Blue"), List.of(holder(admin).getType(), holder(admin).getTeamName()));
        admin.command("team admin bank Green");
        assertTrue(admin.lastMessage().contains("Team Green was not found"), admin.lastMessage());
        alice.command("team admin bank");
        // The non-op gets no menu.
        assertNull(alice.openTop());
    }

    @Test
    void membershipOwnershipAndDisband() {
        StandinPlayer alice = teamOf("Red", "Alice", "Bob");
        StandinPlayer carol = teamOf("Blue", "Carol");
        StandinPlayer dave = server.join("Dave");
        StandinPlayer admin = server.join("Admin");
        admin.setOp(true);

        admin.command("team admin add Blue Dave");
        assertTrue(team("Blue").isMember(dave.getUniqueId()));
        assertTrue(admin.lastMessage().contains("Added Dave to Blue"), admin.lastMessage());
        // Bob is already in Red, so add refuses and Red keeps him.
        admin.command("team admin add Blue Bob");
        assertTrue(admin.lastMessage().contains("already in a team"), admin.lastMessage());
        assertTrue(team("Red").isMember(server.player("Bob").getUniqueId()));

        // Force-join moves a member, but not an owner out of their own team.
        admin.command("team admin forcejoin Blue Bob");
        assertTrue(team("Blue").isMember(server.player("Bob").getUniqueId()));
        assertFalse(team("Red").isMember(server.player("Bob").getUniqueId()));
        admin.clearMessages();
        // Alice owns Red, so the move is refused with the kick-owner message and no success line;
        // clearMessages makes said look only at this command's output.
        admin.command("team admin forcejoin Blue Alice");
        assertTrue(team("Red").isOwner(alice.getUniqueId()));
        assertFalse(said(admin, "Added Alice"), admin.messages().toString());
        assertTrue(admin.lastMessage().contains("cannot kick"), admin.lastMessage());

        // Remove takes only the player and finds the team from membership.
        admin.command("team admin remove Bob");
        assertFalse(team("Blue").isMember(server.player("Bob").getUniqueId()));
        assertTrue(admin.lastMessage().contains("Removed Bob from Blue"), admin.lastMessage());
        // Carol owns Blue, so she cannot be removed.
        admin.command("team admin remove Carol");
        assertTrue(admin.lastMessage().contains("cannot kick"), admin.lastMessage());

        admin.command("team admin setowner Blue Dave");
        assertTrue(team("Blue").isOwner(dave.getUniqueId()));
        assertTrue(admin.lastMessage().contains("Dave is now the team owner"), admin.lastMessage());
        // The console, with no team or player of its own, can still run admin commands.
        server.console("team admin setowner Blue Carol");
        assertTrue(team("Blue").isOwner(carol.getUniqueId()));

        admin.command("team admin disband Red");
        assertNull(team("Red"));
        assertNull(plugin.getTeamManager().getTeam(alice.getUniqueId()));
        // Both the disbanded team's members and the admin are told.
        assertTrue(said(alice, "Team Red was disbanded") && said(admin, "Team Red was disbanded"));
        server.console("team admin disband Blue");
        assertNull(team("Blue"));
        // Dave, a member of Blue, is told even though the console ran the disband.
        assertTrue(said(dave, "Team Blue was disbanded"));

        alice.command("team admin disband Nope");
        assertTrue(alice.lastMessage().contains("do not have permission"), alice.lastMessage());
    }
}
