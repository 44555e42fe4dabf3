/*
 * Opens the team main menu and its sub-menus by command, clicks their slots as the team's players,
 * and asserts after each click which menu type is left open, with null meaning none. It also
 * checks the team state a button changes. Every test builds its own teams through teamOf and
 * reaches the running server and plugin through fields it inherits from MenuTest. A menu has to be
 * opened again before the next click whenever the last click closed it or moved to another menu.
 * The last two tests check the permission order and the click cooldown.
 */
package com.dalmenix.godxteam.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalmenix.godxteam.model.Team;
import com.dalmenix.godxteam.model.TeamPermission;
import com.dalmenix.standin.StandinPlayer;

import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BiPredicate;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** Job 4: the team menu and its sub-menus, each drawn button clicked. */
class TeamMenuTest extends MenuTest {

    /**
     * A home teleport delay of zero lets the home menu's TEAM HOME press finish within the two
     * ticks its test waits.
     */
    @Override
    protected String extraConfig() {
        return "teleport:\n  home:\n    delay-seconds: 0\n";
    }

    @Test
    void mainMenuButtonsOpenWhatTheirTextSays() {
        StandinPlayer ann = teamOf("Red", "Ann");
        // Each row holds a slot, the text expected on its button and the value the press should
        // return. The PVP and CHAT rows expect main because those buttons change a setting instead
        // of opening a menu, which the two asserts after the loop check.
        Object[][] buttons = {{20, "TEAM BANK", "bank"}, {21, "TEAM ENDERCHEST", "TeamChestHolder"},
            {22, "TEAM MEMBERS", "members"}, {23, "TEAM HOME", "home-menu"}, {24, "TEAM PVP", "main"},
            {30, "TEAM STATS", "stats"}, {31, "TEAM ACCESS", "permissions"}, {32, "TEAM CHAT", "main"},
            {40, "ALLY SYSTEM", "allies"}};
        for (Object[] button : buttons) {
            // The main menu is reopened on each pass because most presses leave it for another
            // menu.
            ann.command("team");
            assertEquals(button[2], press(ann, (int) button[0], (String) button[1]), button[1] + " opened");
        }
        // A single press on a new team turns friendly fire on, so it starts off.
        assertTrue(team("Red").isFriendlyFire());
        assertTrue(said(ann, "Team chat toggled on"));
    }

    @Test
    void membersMenuAndMemberManageOverrides() {
        StandinPlayer ann = teamOf("Red", "Ann", "Bob");
        StandinPlayer bob = server.player("Bob");
        // Bob is a plain member, and his click on slot 1 leaves the members menu open because he
        // may manage nobody.
        assertEquals("members", from(bob, "team", 22));
        assertEquals("members", click(bob, 1), "a member manages nobody");
        assertEquals("members", from(ann, "team", 22));
        // These slots keep the members menu open, slot 36 goes back to main and slot 44 closes the
        // menu.
        for (int slot : new int[] {0, 37, 40, 43}) {
            assertEquals("members", click(ann, slot));
        }
        assertEquals("main", click(ann, 36));
        from(ann, "team", 22);
        assertNull(click(ann, 44));

        from(ann, "team", 22);
        // Slot 1 holds Bob in this two-member team, so the owner gets the manage menu with Bob's
        // UUID as its context.
        assertEquals("member-manage", click(ann, 1));
        assertEquals(bob.getUniqueId().toString(), holder(ann).getContext());
        // One click on each permission on a new team sets Bob's override to TRUE, so the first
        // step from no override is allow.
        for (TeamPermission permission : TeamPermission.values()) {
            assertEquals("member-manage", click(ann, slotNamed(ann, permission.getTitle())));
            assertEquals(Boolean.TRUE, team("Red").getPlayerPermissionOverride(bob.getUniqueId(), permission), permission.name());
        }
        // Slot 27 goes back to the members menu, and once Bob's page is reopened, slot 35 closes
        // it.
        assertEquals("members", click(ann, 27));
        click(ann, 1);
        assertNull(click(ann, 35));
    }

    @Test
    void statsAndMemberStatsMenus() {
        StandinPlayer ann = teamOf("Red", "Ann", "Bob");
        assertEquals("stats", from(ann, "team", 30));
        // Slots 37, 40 and 43 leave the stats menu open, and slot 1 opens Bob's stats with his
        // UUID as context.
        for (int slot : new int[] {37, 40, 43}) {
            assertEquals("stats", click(ann, slot));
        }
        assertEquals("member-stats", click(ann, 1));
        assertEquals(server.player("Bob").getUniqueId().toString(), holder(ann).getContext());
        assertEquals("stats", click(ann, 27));
        assertEquals("main", click(ann, 36));
        from(ann, "team", 30);
        // Slot 35 is expected to close whatever slot 0 opened, and slot 44 closes the stats menu
        // itself.
        click(ann, 0);
        assertNull(click(ann, 35));
        from(ann, "team", 30);
        assertNull(click(ann, 44));
    }

    @Test
    void permissionsMenuTogglesTeamWideDefaults() {
        StandinPlayer ann = teamOf("Red", "Ann", "Bob");
        StandinPlayer bob = server.player("Bob");
        // A member is refused with a message and left on the main menu, while the owner gets the
        // permissions menu.
        assertEquals("main", from(bob, "team", 31));
        assertTrue(said(bob, "does not allow managing permissions"));
        assertEquals("permissions", from(ann, "team", 31));
        // Each team-wide default is read before the click and must differ after it, so every click
        // flips one default from whatever it held.
        for (TeamPermission permission : TeamPermission.values()) {
            boolean before = team("Red").hasMemberPermission(permission);
            assertEquals("permissions", click(ann, slotNamed(ann, permission.getTitle())));
            assertNotEquals(before, team("Red").hasMemberPermission(permission), permission.name());
        }
        assertEquals("main", click(ann, 36));
        from(ann, "team", 31);
        assertNull(click(ann, 40));
    }

    @Test
    void homeMenuSetsAndTeleports() {
        StandinPlayer ann = teamOf("Red", "Ann");
        assertEquals("home-menu", from(ann, "team", 23));
        // Home is set at x 10 and the player then moves to x 40. TEAM HOME must bring x back to 10
        // within two ticks under the zero delay.
        ann.moveTo(10, 64, 10);
        assertEquals("home-menu", press(ann, 11, "SET HOME"));
        assertEquals(10, team("Red").getHome().getX());
        ann.moveTo(40, 64, 40);
        assertEquals("home-menu", press(ann, 13, "TEAM HOME"));
        server.waitTicks(2);
        assertEquals(10, ann.getLocation().getX());
        // Slot 18 goes back to main and slot 22 closes the home menu.
        assertEquals("main", click(ann, 18));
        from(ann, "team", 23);
        assertNull(click(ann, 22));
    }

    @Test
    void clickBelowTheMenuPressesNothing() {
        StandinPlayer ann = teamOf("Red", "Ann");
        ann.command("team disband");
        // The click at slot 29 is cancelled yet the team remains. The confirm menu stays open
        // until slot 11 disbands the team and closes it.
        assertTrue(ann.click(29, ClickType.LEFT).isCancelled());
        assertEquals("Red", team("Red").getName());
        assertEquals("disband-confirm", open(ann));
        assertNull(click(ann, 11));
        assertNull(team("Red"));
    }

    @Test
    void teamListSortsAndPages() {
        StandinPlayer ann = teamOf("Red", "Ann", "Bob");
        teamOf("Blue", "Cid");
        ann.command("team list");
        assertEquals("team-list", open(ann));
        // Blue comes first before sorting. After SORT the context reads members, and Red, with two
        // members to Blue's one, comes first.
        assertEquals("BLUE", name(ann, 0));
        assertEquals("team-list", press(ann, 48, "SORT"));
        assertEquals("members", holder(ann).getContext());
        assertEquals("RED", name(ann, 0));
        for (int slot : new int[] {0, 45, 50, 53}) {
            assertEquals("team-list", click(ann, slot));
        }
    }

    @Test
    void teamPermissionOrderOwnerOverrideDefaultAdmin() {
        StandinPlayer ann = teamOf("Red", "Ann", "Bob");
        StandinPlayer bob = server.player("Bob");
        StandinPlayer eve = server.join("Eve");
        Team red = team("Red");
        TeamPermission withdraw = TeamPermission.BANK_WITHDRAW;
        // Both lambdas run on the server thread through server.sync, and the boolean given to has
        // is the admin flag.
        BiPredicate<StandinPlayer, Boolean> has = (player, admin) ->
            server.sync(() -> plugin.getTeamManager().hasTeamPermission(player, red, withdraw, admin));
        Runnable cycleBob = () -> server.sync(() -> red.cyclePlayerPermissionOverride(bob.getUniqueId(), withdraw));

        // Each cycleBob call moves Bob's override one step, from none to allow to deny and back to
        // none, and each assert names the rule it checks.
        assertFalse(has.test(bob, false), "team default off");
        cycleBob.run();
        assertTrue(has.test(bob, false), "allowing override beats the default");
        cycleBob.run();
        server.sync(() -> red.setMemberPermission(withdraw, true));
        assertFalse(has.test(bob, false), "denying override beats the default");
        assertTrue(has.test(bob, true), "admin passes a denying override");
        cycleBob.run();
        assertTrue(has.test(bob, false), "no override: team default on");
        // Two cycles give the owner a denying override while the default is off, yet the owner
        // still passes.
        server.sync(() -> {
            red.setMemberPermission(withdraw, false);
            red.cyclePlayerPermissionOverride(ann.getUniqueId(), withdraw);
            red.cyclePlayerPermissionOverride(ann.getUniqueId(), withdraw);
        });
        assertTrue(has.test(ann, false), "the owner passes even a denying override");
        assertFalse(has.test(eve, false), "an outsider has nothing");
        assertTrue(has.test(eve, true), "an admin outsider has all");
    }

    @Test
    void secondClickWithinTheActionCooldownIsRefused() throws IOException {
        StandinPlayer ann = teamOf("Red", "Ann");
        // A 60000 ms cooldown is written to gui.yml and loaded by an op's reload, so both clicks
        // fall within it.
        Files.writeString(dir.resolve("plugins/Teams/gui.yml"), "interactions:\n  action-cooldown-millis: 60000\n");
        ann.setOp(true);
        ann.command("team admin reload");
        ann.command("team");
        // Slot 24 is TEAM PVP. The first click turns friendly fire on and the second is refused,
        // so it stays on, and both clicks come back cancelled.
        assertTrue(ann.click(24, ClickType.LEFT).isCancelled());
        assertTrue(team("Red").isFriendlyFire());
        assertTrue(ann.click(24, ClickType.LEFT).isCancelled());
        assertTrue(team("Red").isFriendlyFire(), "second click toggled back");
    }
}
