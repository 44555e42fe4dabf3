/*
 * Drives team creation, renaming, invites, leaving, disbanding, kicking and promotion through
 * typed commands and menu clicks on a freshly started server for each test, then checks the team
 * manager's state and the exact chat line each player last received. The overridden config narrows
 * team names and shortens invites so that expiry can be reached within a test. Helpers turn a
 * player name into its offline UUID and report which team menu, if any, a player has open.
 */
package com.dalmenix.godxteam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalmenix.godxteam.holder.TeamMenuHolder;
import com.dalmenix.standin.StandinPlayer;
import com.dalmenix.standin.StandinServer;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** Jobs 2 (create, rename, name rules) and 3 (membership) through real commands and menus. */
class TeamMembershipTest extends ServerTest {

    /**
     * Appended to the written config.yml before the server starts: names containing admin are
     * blocked, and invites expire after 2 seconds, so the expiry check below needs only 50 ticks.
     */
    @Override
    protected String extraConfig() {
        return "security:\n  blocked-name-contains: ['', admin]\n  invite-expiry-seconds: 2\n";
    }

    /**
     * Used as the key for getTeam, isMember and isOwner, which the assertions expect to match the
     * joined players.
     */
    private static UUID id(String name) {
        return StandinServer.offlineUuid(name);
    }

    private static String menu(StandinPlayer player) {
        // Null when no inventory is open, otherwise the holder's menu type, such as main or
        // leave-confirm; an open inventory whose holder is not a TeamMenuHolder would throw a
        // ClassCastException here.
        return player.openTop() == null ? null : ((TeamMenuHolder) player.openTop().getHolder()).getType();
    }

    @Test
    void nameRulesOfConfig() {
        StandinPlayer ann = server.join("Ann");
        // Each is expected to be refused: too short, too long at 13 characters, a hyphen, an
        // accented letter, and admin in mixed case, so the block must match regardless of case.
        for (String bad : new String[] {"ab", "abcdefghijklm", "team-1", "Réd", "MyADMINs"}) {
            ann.command("team create " + bad);
            // The third argument labels a failure with the name that got through.
            assertEquals("Team » That team name is not allowed.", ann.lastMessage(), bad);
        }
        // No refused create may leave a team behind.
        assertTrue(plugin.getTeamManager().getTeams().isEmpty());
        ann.command("team create abc");
        // Twelve characters with an underscore is allowed, and the lookup by the lower-case name
        // shows teams are found regardless of case while keeping the case given.
        ann.command("team rename Abcdefghij_1");
        assertEquals("Abcdefghij_1", team("abcdefghij_1").getName());
        StandinPlayer bob = server.join("Bob");
        // Uniqueness ignores case, both on create and on rename.
        bob.command("team create ABCDEFGHIJ_1");
        assertEquals("Team » A team with that name already exists.", bob.lastMessage());
        bob.command("team create Blue");
        bob.command("team rename abcdefghij_1");
        assertEquals("Team » A team with that name already exists.", bob.lastMessage());
        bob.command("team rename admin1");
        assertEquals("Team » That team name is not allowed.", bob.lastMessage());
        ann.command("team create Green");
        assertEquals("Team » You are already in a team.", ann.lastMessage());
        // Only Ann's renamed team and Bob's Blue exist, because Ann's second create was refused
        // while she was already in a team.
        assertEquals(2, plugin.getTeamManager().getTeams().size());
        assertEquals("Blue", plugin.getTeamManager().getTeam(id("Bob")).getName());
    }

    @Test
    void createAndRenameKeepMembersAndAllies() {
        // Through teamOf, Ann owns Red and Bob joined by invite.
        StandinPlayer ann = teamOf("Red", "Ann", "Bob");
        assertTrue(ann.messages().contains("Team » Team Red created."), ann.messages()::toString);
        StandinPlayer gus = teamOf("Green", "Gus");
        ann.command("team ally Green");
        gus.command("team ally accept Red");
        // Allies are held by team name, which is why the rename below must rewrite Green's ally
        // set.
        assertTrue(team("Green").getAllies().contains("Red"));

        StandinPlayer bob = server.player("Bob");
        bob.command("team rename Blue");
        // Membership alone does not allow a rename.
        assertEquals("Team » Only the team owner can do that.", bob.lastMessage());
        ann.command("team rename Blue");
        assertNull(team("Red"));
        assertEquals("Blue", plugin.getTeamManager().getTeam(id("Bob")).getName());
        assertTrue(team("Blue").isOwner(id("Ann")));
        // Members other than the owner are told both the old and the new name.
        assertEquals("Team » Team Red is now called Blue.", bob.lastMessage());
        assertTrue(team("Green").getAllies().contains("Blue"));
        assertFalse(team("Green").getAllies().contains("Red"));
    }

    @Test
    void inviteWithClickablePromptAcceptDenyAndExpiry() {
        StandinPlayer ann = teamOf("Red", "Ann");
        StandinPlayer bob = server.join("Bob");
        ann.command("team invite Bob");
        assertTrue(ann.messages().contains("Team » Invited Bob to Red."));
        assertTrue(bob.messages().contains("Team » Ann invited you to join Red."));
        // Walks every chat component Bob received, keeps run-command click events whose command
        // holds accept, and takes the first; orElseThrow fails the test if the invite had no such
        // button.
        String click = bob.received().stream().map(StandinPlayer.Received::components).filter(Objects::nonNull)
                .flatMap(Arrays::stream).map(BaseComponent::getClickEvent).filter(Objects::nonNull)
                .filter(event -> event.getAction() == ClickEvent.Action.RUN_COMMAND && event.getValue().contains("accept"))
                .map(ClickEvent::getValue).findFirst().orElseThrow();
        assertEquals("/team accept", click);
        // Running the button's own command checks that the prompt's click action works end to end.
        bob.command(click);
        assertTrue(team("Red").isMember(id("Bob")));
        assertEquals("Team » Bob joined the team.", ann.lastMessage());
        ann.command("team invite Bob");
        assertEquals("Team » That player is already in a team.", ann.lastMessage());

        StandinPlayer cal = server.join("Cal");
        ann.command("team invite Cal");
        // Deny clears the invite, so the accept that follows finds nothing.
        cal.command("team deny");
        assertEquals("Team » You denied the invite to Red.", cal.lastMessage());
        cal.command("team accept");
        assertEquals("Team » You have no pending team invite.", cal.lastMessage());

        // Acceptance sweeps expired invites itself, without waiting for the 10-second task.
        ann.command("team invite Cal");
        // At 20 ticks a second, 50 ticks is 2.5 seconds, past the 2-second expiry set in
        // extraConfig.
        server.waitTicks(50);
        cal.command("team accept");
        assertEquals("Team » You have no pending team invite.", cal.lastMessage());
        assertFalse(team("Red").isMember(id("Cal")));
    }

    @Test
    void leaveAndDisbandGoThroughTheirConfirmMenus() {
        StandinPlayer ann = teamOf("Red", "Ann", "Bob");
        StandinPlayer bob = server.player("Bob");
        bob.command("team leave");
        // Leaving opens a confirm menu instead of acting at once.
        assertEquals("leave-confirm", menu(bob));
        // Slot 15 is expected to cancel back to main with membership unchanged; slot 11 below
        // confirms.
        bob.click(15, ClickType.LEFT);
        assertEquals("main", menu(bob));
        assertTrue(team("Red").isMember(id("Bob")));
        bob.command("team leave");
        bob.click(11, ClickType.LEFT);
        assertFalse(team("Red").isMember(id("Bob")));
        assertNull(plugin.getTeamManager().getTeam(id("Bob")));
        assertEquals("Team » Bob left the team.", ann.lastMessage());
        // Once out of the team, disband is refused before any menu opens.
        bob.command("team disband");
        assertEquals("Team » You are not in a team.", bob.lastMessage());

        ann.command("team leave");
        assertEquals("Team » The owner cannot leave. Promote another member or disband the team.", ann.lastMessage());
        // The owner's refusal comes as a message alone, with no confirm menu.
        assertNull(ann.openTop());
        ann.command("team disband");
        assertEquals("disband-confirm", menu(ann));
        ann.click(15, ClickType.LEFT);
        assertEquals("main", menu(ann));
        assertEquals("Red", team("Red").getName());
        ann.command("team disband");
        ann.click(11, ClickType.LEFT);
        assertNull(team("Red"));
        assertNull(plugin.getTeamManager().getTeam(id("Ann")));
        // Confirming the disband also closes the menu.
        assertNull(ann.openTop());
        assertEquals("Team » Team Red was disbanded.", ann.lastMessage());
    }

    @Test
    void kickAndPromoteMoveMembershipAndOwnership() {
        StandinPlayer ann = teamOf("Red", "Ann", "Bob", "Cal");
        StandinPlayer bob = server.player("Bob");
        StandinPlayer cal = server.player("Cal");
        bob.command("team kick Cal");
        // A plain member gets the role refusal for both kick and disband.
        assertEquals("Team » Your team role does not allow that.", bob.lastMessage());
        bob.command("team disband");
        assertEquals("Team » Your team role does not allow that.", bob.lastMessage());
        ann.command("team kick Ann");
        assertEquals("Team » You cannot kick the team owner.", ann.lastMessage());
        // The lower-case name still finds Cal.
        ann.command("team kick cal");
        assertFalse(team("Red").isMember(id("Cal")));
        // The kicked player and the remaining members each get their own line.
        assertEquals("Team » You were removed from Red.", cal.lastMessage());
        assertEquals("Team » Cal was removed from the team.", bob.lastMessage());
        // Cal is no longer in the team, so a second kick gets the general refusal.
        ann.command("team kick Cal");
        assertEquals("Team » You cannot kick that player.", ann.lastMessage());

        ann.command("team promote Cal");
        // Promotion works only on current members.
        assertEquals("Team » That player is not a member of your team.", ann.lastMessage());
        ann.command("team promote Ann");
        assertEquals("Team » Ann is already the team owner.", ann.lastMessage());
        ann.command("team promote Bob");
        assertEquals(id("Bob"), team("Red").getOwner());
        assertEquals("Team » Bob is now the team owner.", ann.lastMessage());
        // Ann has handed ownership to Bob, so she can no longer promote.
        ann.command("team promote Ann");
        assertEquals("Team » Only the team owner can do that.", ann.lastMessage());
        // As a plain member Ann now gets the leave confirm menu rather than the owner refusal.
        ann.command("team leave");
        assertEquals("leave-confirm", menu(ann));
    }
}
