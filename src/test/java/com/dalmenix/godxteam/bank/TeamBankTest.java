/*
 * Moves money between Vault wallets and the team bank by subcommands, menu buttons and an amount
 * typed into chat after a button prompt, checking both balances after each step. Refusals for too
 * little money, a bad amount, a missing permission or role, and no team are each checked to leave
 * balances as they were. The bank buttons keep their own wall-clock cooldown, so the test sleeps
 * before each bank click that follows a recent one.
 */
package com.dalmenix.godxteam.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalmenix.godxteam.ServerTest;
import com.dalmenix.godxteam.holder.TeamMenuHolder;
import com.dalmenix.godxteam.model.BankTransaction;
import com.dalmenix.standin.StandinPlayer;
import com.dalmenix.standin.Text;

import java.util.List;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** Job 9: the team bank through Vault, by command, menu and typed amount. */
class TeamBankTest extends ServerTest {

    /**
     * Balance of the player's Vault account, looked up by UUID.
     */
    private double wallet(StandinPlayer player) {
        return server.economy().getBalance(player.getUniqueId());
    }

    private String menuType(StandinPlayer player) {
        // Menu type of the open team menu, or null when nothing is open or the open inventory has
        // another kind of holder.
        return player.openTop() != null && player.openTop().getHolder() instanceof TeamMenuHolder holder ? holder.getType() : null;
    }

    /** The bank buttons' cooldown (gui.yml, 300 ms) is measured in wall-clock time. */
    private static void pastBankCooldown() throws InterruptedException {
        // A 50 ms margin over the 300 ms cooldown.
        Thread.sleep(350);
    }

    @Test
    void depositWithdrawBalanceAndHistory() {
        StandinPlayer alice = teamOf("Red", "Alice", "Bob");
        StandinPlayer bob = server.player("Bob");
        server.economy().depositPlayer(alice, 500);

        // The wallet's 500 minus 200 leaves 300; the bank goes from 0 to 200.
        alice.command("team bank deposit 200");
        assertEquals(200, team("Red").getBankBalance());
        assertEquals(300, wallet(alice));
        // Other members are told of each deposit.
        assertTrue(bob.lastMessage().contains("deposited"), bob.lastMessage());

        // Refusals move no money: more than the wallet, more than the bank, no number.
        alice.command("team bank deposit 1k");
        assertTrue(alice.lastMessage().contains("You do not have enough money"), alice.lastMessage());
        // 250 is more than the 200 in the bank.
        alice.command("team bank withdraw 250");
        assertTrue(alice.lastMessage().contains("team bank does not have enough money"), alice.lastMessage());
        alice.command("team bank deposit abc");
        assertTrue(alice.lastMessage().contains("Invalid amount"), alice.lastMessage());
        assertEquals(200, team("Red").getBankBalance());
        assertEquals(300, wallet(alice));

        // Members may deposit but not withdraw unless the team allows it; the owner may.
        bob.command("team bank withdraw 50");
        assertTrue(bob.lastMessage().contains("does not allow bank withdrawals"), bob.lastMessage());
        // 200 minus 50 leaves 150 in the bank, and the wallet goes from 300 to 350.
        alice.command("team bank withdraw 50");
        assertEquals(150, team("Red").getBankBalance());
        assertEquals(350, wallet(alice));
        bob.command("team bank balance");
        assertTrue(bob.lastMessage().contains("$150"), bob.lastMessage());

        // History, newest first, in the team and in the bank-history menu.
        List<BankTransaction> history = team("Red").getBankTransactions();
        assertEquals(List.of("WITHDRAW", "DEPOSIT"), history.stream().map(BankTransaction::getType).toList());
        assertEquals("Alice", history.get(0).getActor());
        // Each entry records its actor and the bank balance right after it.
        assertEquals(150, history.get(0).getBalanceAfter());
        alice.command("team bank");
        assertEquals("bank", menuType(alice));
        // Slot 22 opens the history, newest entry in slot 0.
        alice.click(22, ClickType.LEFT);
        assertEquals("bank-history", menuType(alice));
        assertTrue(Text.plain(alice.openTop().getItem(0).getItemMeta().displayName()).contains("WITHDRAW"));
        assertTrue(Text.plain(alice.openTop().getItem(1).getItemMeta().displayName()).contains("DEPOSIT"));

        // Revoking this one permission refuses Bob's deposit even though he is a member.
        bob.givePermission("itzzteam.use.bank", false);
        bob.command("team bank deposit 5");
        assertTrue(bob.lastMessage().contains("do not have permission"), bob.lastMessage());

        StandinPlayer carl = server.join("Carl");
        carl.command("team bank balance");
        assertTrue(carl.lastMessage().contains("not in a team"), carl.lastMessage());
    }

    @Test
    void typedAmountPrompt() throws InterruptedException {
        StandinPlayer alice = teamOf("Red", "Alice");
        StandinPlayer bob = server.join("Bob");
        server.economy().depositPlayer(alice, 5000);

        alice.command("team bank");
        // Slot 13 starts a prompt, left to deposit and right to withdraw; the menu closes so the
        // amount can be typed in chat.
        alice.click(13, ClickType.LEFT);
        assertNull(alice.openTop());
        assertTrue(alice.lastMessage().contains("amount to deposit"), alice.lastMessage());
        // Surrounding spaces are trimmed and 2.5k is read as 2500, taking the wallet from 5000 to
        // 2500.
        alice.chat(" 2.5k ");
        assertEquals(2500, team("Red").getBankBalance());
        assertEquals(2500, wallet(alice));
        // The amount stays out of public chat and the bank menu comes back.
        assertTrue(bob.messages().stream().noneMatch(line -> line.contains("2.5k")), bob.messages().toString());
        assertEquals("bank", menuType(alice));

        pastBankCooldown();
        alice.click(13, ClickType.RIGHT);
        assertTrue(alice.lastMessage().contains("amount to withdraw"), alice.lastMessage());
        // CANCEL ends the prompt, returns to the bank menu and moves nothing.
        alice.chat("CANCEL");
        assertTrue(said(alice, "Bank input cancelled"));
        assertEquals("bank", menuType(alice));
        assertEquals(2500, team("Red").getBankBalance());

        pastBankCooldown();
        alice.click(13, ClickType.RIGHT);
        // A reply that is not an amount is refused and moves nothing.
        alice.chat("lots");
        assertTrue(said(alice, "Invalid amount"));
        assertEquals(2500, team("Red").getBankBalance());
        // The bad reply ended the prompt: the next line is ordinary chat.
        alice.chat("100");
        assertEquals(2500, team("Red").getBankBalance());
        assertTrue(said(bob, "100"), bob.messages().toString());

        // The menu's fixed buttons: deposit 100, then withdraw all.
        alice.command("team bank");
        pastBankCooldown();
        // Slot 10 deposits a fixed 100: the bank goes to 2600 and the wallet to 2400.
        alice.click(10, ClickType.LEFT);
        assertEquals(2600, team("Red").getBankBalance());
        pastBankCooldown();
        // Slot 16 withdraws all 2600, so the wallet is back at 5000 and the bank menu stays open.
        alice.click(16, ClickType.LEFT);
        assertEquals(0, team("Red").getBankBalance());
        assertEquals(5000, wallet(alice));
        assertEquals("bank", menuType(alice));
    }
}
