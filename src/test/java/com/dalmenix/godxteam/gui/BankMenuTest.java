/*
 * Drives the bank menu, the chest backup menus and the admin bank menus through MenuTest's click
 * helpers and checks the balances and menu types that result. Money clicks go through money(),
 * which waits out the bank click cooldown first. A money click sent without that wait is expected
 * to be refused. Each test ends by clicking the close button and expecting no open menu.
 */
package com.dalmenix.godxteam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalmenix.standin.StandinPlayer;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The bank menu and its history, the chest backup menus and the admin bank menus. */
class BankMenuTest extends MenuTest {

    /** Clicks a money button after the 300 ms bank cooldown and returns the team bank balance. */
    private double money(StandinPlayer player, int slot, String text) {
        // 7 ticks are 350 ms at 20 ticks a second, just past the 300 ms cooldown.
        server.waitTicks(7);
        assertEquals("bank", press(player, slot, text));
        return team("Red").getBankBalance();
    }

    @Test
    void bankMenuMoneyButtonsAndHistoryNavigation() {
        StandinPlayer ann = teamOf("Red", "Ann");
        // Ann's wallet starts at 2000, the money the buttons move.
        server.economy().depositPlayer(ann, 2000);
        ann.command("team bank");
        assertEquals(1000, money(ann, 11, "DEPOSIT 1,000"));
        // This click comes right after a deposit, inside the cooldown, so the balance stays 1000.
        click(ann, 14);
        assertEquals(1000, team("Red").getBankBalance(), "a money click within the bank cooldown is refused");
        // DEPOSIT ALL moves Ann's remaining 1000, bringing the bank to 2000.
        assertEquals(2000, money(ann, 12, "DEPOSIT ALL"));
        assertEquals(1000, money(ann, 15, "WITHDRAW 1,000"));
        assertEquals(900, money(ann, 14, "WITHDRAW 100"));
        // Wallet: 2000 - 1000 - 1000 + 1000 + 100 = 1100.
        assertEquals(1100, server.economy().getBalance(ann));

        // The wait keeps the history click clear of the cooldown set by the last withdraw.
        server.waitTicks(7);
        assertEquals("bank-history", press(ann, 22, "HISTORY"));
        assertEquals("bank-history", click(ann, 34));
        assertEquals("bank-history", click(ann, 28));
        assertEquals("bank", click(ann, 27));
        assertEquals("main", click(ann, 18));
        ann.command("team bank");
        // Slot 26 of the bank menu closes it.
        assertNull(click(ann, 26));
    }

    @Test
    void chestBackupMenusNavigate() {
        StandinPlayer ann = teamOf("Red", "Ann");
        ann.setOp(true);
        ann.command("team echest");
        ann.giveItem(new ItemStack(Material.DIAMOND, 5));
        // Raw slot 54 is past the chest's 27 and the player's 27 main slots, the first hotbar
        // slot, where the diamonds are expected; the shift click moves them into the chest.
        ann.click(54, ClickType.SHIFT_LEFT);
        ann.closeInv();
        ann.command("team admin echest Red backups");
        assertEquals("chest-backups", open(ann));
        // These three buttons keep the backup list open.
        for (int slot : new int[] {28, 31, 34}) {
            assertEquals("chest-backups", click(ann, slot));
        }
        assertEquals("chest-backup-preview", click(ann, 0));
        // Preview context is the backup index as text, "1" for the newest.
        assertEquals("1", holder(ann).getContext());
        assertEquals("chest-backup-preview", click(ann, 31));
        assertEquals("chest-backup-confirm", press(ann, 35, "RESTORE"));
        assertEquals("chest-backup-preview", press(ann, 15, "CANCEL"));
        assertEquals("chest-backups", click(ann, 27));
        // Slot 27 of the list opens the live team chest, reported by its holder's class name.
        assertEquals("TeamChestHolder", click(ann, 27));
        ann.command("team admin echest Red backups");
        // Slot 35 closes the list.
        assertNull(click(ann, 35));
    }

    @Test
    void adminBankListAndDetail() {
        StandinPlayer ann = teamOf("Red", "Ann");
        StandinPlayer cid = teamOf("Blue", "Cid");
        server.economy().depositPlayer(cid, 500);
        // Blue's bank gets 500 while Red's stays at 0, which fixes the sort order.
        cid.command("team bank deposit 500");
        ann.setOp(true);
        ann.command("team admin bank");
        assertEquals("admin-bank-list", open(ann));
        // Blue, with the larger balance, is listed first before sorting.
        assertEquals("Blue", name(ann, 0));
        assertEquals("admin-bank-list", press(ann, 48, "SORT"));
        assertEquals("asc", holder(ann).getContext());
        // After SORT the context is "asc", and Red, with 0, comes first.
        assertEquals("Red", name(ann, 0));
        for (int slot : new int[] {45, 50, 53}) {
            assertEquals("admin-bank-list", click(ann, slot));
        }
        // The button at 49 names Red and opens Red's detail menu.
        assertEquals("admin-bank-detail", press(ann, 49, "RED"));
        assertEquals("Red", holder(ann).getTeamName());
        assertEquals("admin-bank-list", click(ann, 36));
        click(ann, 49);
        // Opening the team bank from the detail keeps the team Red in the holder.
        assertEquals("bank", press(ann, 24, "OPEN TEAM BANK"));
        assertEquals("Red", holder(ann).getTeamName());
        from(ann, "team admin bank", 49);
        assertNull(click(ann, 44));
    }
}
