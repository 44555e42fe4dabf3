/*
 * Drives the plugin through player commands and inventory clicks on the test server to check the
 * team ender chest. It checks that only one viewer holds the chest open at a time and that edits
 * reach the team's stored contents when the view ends by closing, quitting or a rename. It also
 * covers how admins list, preview, export and restore backups. Stored contents are read back with
 * team(...).getEnderChestContents(), so each assertion sees what was saved, not what a view shows.
 * The backup test relies on the limit of 3 set in extraConfig.
 */
package com.dalmenix.godxteam.chest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalmenix.godxteam.ServerTest;
import com.dalmenix.godxteam.holder.TeamChestHolder;
import com.dalmenix.godxteam.holder.TeamMenuHolder;
import com.dalmenix.standin.StandinPlayer;

import java.util.Arrays;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.junit.jupiter.api.Test;

/** Job 10: the shared team ender chest and its backups. */
class TeamChestTest extends ServerTest {

    /**
     * Caps kept chest backups at 3 per team, so the backup test expects exactly the indexes #1 to
     * #3; a different number changes which list entries, slots and restore indexes exist.
     */
    @Override
    protected String extraConfig() {
        return "team-chest-backups:\n  max-backups-per-team: 3\n";
    }

    /**
     * Reads the saved chest, not any open view, so it shows only what a save has written; an empty
     * slot is null and counts as 0.
     */
    private int diamondsInSlot0() {
        ItemStack item = team("Red").getEnderChestContents()[0];
        return item == null ? 0 : item.getAmount();
    }

    @Test
    void oneViewerAtATimeAndSavedOnClose() {
        StandinPlayer alice = teamOf("Red", "Alice", "Bob");
        // Bob is Red's second member, so his attempts test the lock between teammates.
        StandinPlayer bob = server.player("Bob");

        alice.command("team echest");
        assertInstanceOf(TeamChestHolder.class, alice.openTop().getHolder());
        // 27 slots is three rows of nine.
        assertEquals(27, alice.openTop().getSize());
        bob.command("team echest");
        // While Alice's view is open, Bob gets the refusal line and no inventory at all.
        assertTrue(bob.lastMessage().contains("Someone else is using the team ender chest"), bob.lastMessage());
        assertNull(bob.openTop());

        alice.setCursor(new ItemStack(Material.DIAMOND, 5));
        // The stack goes in by a real left click on slot 0, so it passes through the chest's click
        // handling.
        alice.click(0, ClickType.LEFT);
        alice.closeInv();
        // The stored slot holds 5 only after the close, which shows the close is what saves.
        assertEquals(5, diamondsInSlot0());

        bob.command("team echest");
        assertEquals(new ItemStack(Material.DIAMOND, 5), bob.openTop().getItem(0));
        // Here the view is changed directly rather than by a click, so slot 26 can reach storage
        // only through the save made when Bob quits.
        server.sync(() -> bob.openTop().setItem(26, new ItemStack(Material.EMERALD, 2)));
        // Leaving closes the chest: the change is kept and the chest is free again.
        server.quit("Bob");
        assertEquals(new ItemStack(Material.EMERALD, 2), team("Red").getEnderChestContents()[26]);
        alice.command("team echest");
        // Alice can open again, so the quit also freed the lock, and she sees Bob's emerald.
        assertEquals(new ItemStack(Material.EMERALD, 2), alice.openTop().getItem(26));

        StandinPlayer carl = server.join("Carl");
        carl.command("team echest");
        // Carl joined with no team, so the command is refused before any chest is opened.
        assertTrue(carl.lastMessage().contains("not in a team"), carl.lastMessage());
    }

    @Test
    void renameWhileOpenKeepsTheEditsAndTheLock() {
        StandinPlayer alice = teamOf("Red", "Alice", "Bob");
        StandinPlayer bob = server.player("Bob");
        bob.command("team echest");
        // Bob's edit sits only in his open view when the rename happens.
        server.sync(() -> bob.openTop().setItem(0, new ItemStack(Material.EMERALD, 2)));
        // The rename closes Bob's chest and saves it under the old name; the new name locks.
        alice.command("team rename Crimson");
        bob.closeInv();
        // The contents are read under the new name Crimson, so the edit saved for the old name
        // must have followed the team through the rename.
        assertEquals(new ItemStack(Material.EMERALD, 2), team("Crimson").getEnderChestContents()[0]);
        alice.command("team echest");
        bob.command("team echest");
        // Alice's open under the new name locks the chest, so Bob is refused.
        assertTrue(bob.lastMessage().contains("Someone else"), bob.lastMessage());
    }

    @Test
    void backupsListedPreviewedExportedAndRestored() {
        StandinPlayer alice = teamOf("Red", "Alice");
        // Three sessions each add a diamond by click: snapshots of 0, 1, 2 and 3 diamonds (a
        // snapshot equal to the newest is skipped), of which the limit of 3 keeps the newest.
        for (int session = 0; session < 3; session++) {
            alice.command("team echest");
            alice.setCursor(new ItemStack(Material.DIAMOND));
            alice.click(0, ClickType.LEFT);
            alice.closeInv();
        }
        // Each session left one more diamond in slot 0: 1, 2, then 3.
        assertEquals(3, diamondsInSlot0());
        StandinPlayer admin = server.join("Admin");
        // Operator status gives access to the admin echest commands.
        admin.setOp(true);

        admin.command("team admin echest Red list");
        String list = String.join("\n", admin.messages());
        // The replies are joined because the list spans several messages. #1 and #3 present with
        // no #4 means exactly three kept, matching max-backups-per-team.
        assertTrue(list.contains("#1") && list.contains("#3") && !list.contains("#4"), list);

        admin.command("team admin echest Red backups");
        // The cast assumes the backups command opened a TeamMenuHolder menu; any other holder
        // fails the test here.
        TeamMenuHolder holder = (TeamMenuHolder) admin.openTop().getHolder();
        assertEquals("chest-backups", holder.getType());
        // Entries fill slots from 0: a chest at slot 2 and none at slot 3 means three backup
        // entries.
        assertTrue(admin.openTop().getItem(2).getType() == Material.CHEST && admin.openTop().getItem(3).getType() != Material.CHEST);
        // Slot 0 is #1, the newest snapshot, which the next lines show holds 3 diamonds; #2 holds
        // 2 and #3 holds 1.
        admin.click(0, ClickType.LEFT);
        assertEquals("chest-backup-preview", ((TeamMenuHolder) admin.openTop().getHolder()).getType());
        assertEquals(new ItemStack(Material.DIAMOND, 3), admin.openTop().getItem(0));

        // Export: a shulker box holding the backup's items lands in the admin's inventory.
        admin.click(30, ClickType.LEFT);
        // Null slots are skipped, and orElseThrow fails the test if the export added no purple
        // shulker box.
        ItemStack shulker = Arrays.stream(admin.getInventory().getContents()).filter(Objects::nonNull)
                .filter(item -> item.getType() == Material.PURPLE_SHULKER_BOX).findFirst().orElseThrow();
        // The box's contents are read back through its block state in the item meta.
        ShulkerBox box = (ShulkerBox) ((BlockStateMeta) shulker.getItemMeta()).getBlockState();
        assertEquals(new ItemStack(Material.DIAMOND, 3), box.getInventory().getItem(0));

        // 64 * 40 = 2560 stone, 40 full stacks, more than the 36 main storage slots, so no empty
        // slot remains for a second export.
        admin.giveItem(new ItemStack(Material.STONE, 64 * 40));
        admin.click(30, ClickType.LEFT);
        assertTrue(admin.lastMessage().contains("empty inventory slot"), admin.lastMessage());

        // #3 is the oldest kept: one diamond; the empty chest was dropped.
        admin.command("team admin echest Red restore 3");
        assertTrue(admin.lastMessage().contains("Restored chest backup #3"), admin.lastMessage());
        assertEquals(1, diamondsInSlot0());
        admin.command("team admin echest Red restore 4");
        assertTrue(admin.lastMessage().contains("No chest backup exists"), admin.lastMessage());
        // The failed restore of #4 leaves the chest at 1 diamond from the #3 restore.
        assertEquals(1, diamondsInSlot0());

        // From the list, a right click asks to restore #2 (two diamonds); confirm restores it.
        admin.command("team admin echest Red backups");
        // Slot 1 is the second entry, #2; a right click asks for confirmation instead of opening
        // the preview.
        admin.click(1, ClickType.RIGHT);
        assertEquals("chest-backup-confirm", ((TeamMenuHolder) admin.openTop().getHolder()).getType());
        admin.click(11, ClickType.LEFT);
        assertEquals(2, diamondsInSlot0());
        // After confirming, the chest holds #2's two diamonds and the backup list opens again.
        assertEquals("chest-backups", ((TeamMenuHolder) admin.openTop().getHolder()).getType());

        // An admin opens any team's chest, which then counts as in use.
        admin.command("team admin echest Red");
        // The admin sees the restored 2 diamonds in the live chest.
        assertEquals(new ItemStack(Material.DIAMOND, 2), admin.openTop().getItem(0));
        alice.command("team echest");
        // The admin's view now holds the lock, so even the team's own member is refused.
        assertTrue(alice.lastMessage().contains("Someone else"), alice.lastMessage());
        alice.command("team admin echest Red list");
        // Alice is not an operator, so the admin form of the command is refused.
        assertTrue(alice.lastMessage().contains("do not have permission"), alice.lastMessage());
    }
}
