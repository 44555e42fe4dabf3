/*
 * Runs chat-style command lines as players and as the console and checks the exact reply or the
 * menu each one opens. Every reply line starts with the prefix P. The tests cover valid
 * subcommands reaching their actions, bad arguments getting usage lines, admin lines needing
 * operator status or the godxteam.admin permission, and the console running only some admin lines.
 * They also check tab completion, where the suggestion order is asserted exactly unless a Set is
 * used. Lines within a test run in order, and earlier lines change team state for later ones, as
 * when a team is created partway through a table.
 */
package com.dalmenix.godxteam.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalmenix.godxteam.ServerTest;
import com.dalmenix.godxteam.holder.TeamChestHolder;
import com.dalmenix.godxteam.holder.TeamMenuHolder;
import com.dalmenix.standin.StandinPlayer;
import com.dalmenix.standin.StandinServer;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The /team and /allyteamhome command: routing, usage lines, admin access, console, tab completion (job 17). */
class TeamCommandTest extends ServerTest {

    /**
     * Prefix of every plugin reply, so expected messages are written as P plus the text.
     */
    private static final String P = "Team » ";

    /**
     * Type of the open team menu. It throws NullPointerException when nothing is open and
     * ClassCastException when the open inventory has another kind of holder, such as the team
     * chest.
     */
    private static String menu(StandinPlayer player) {
        return ((TeamMenuHolder) player.openTop().getHolder()).getType();
    }

    /**
     * Last two messages a player got; throws if fewer than two were received.
     */
    private static List<String> lastTwo(List<String> lines) {
        return lines.subList(lines.size() - 2, lines.size());
    }

    /**
     * Runs the line as the console and returns the newest console message; fails with an index
     * error if the console has received none.
     */
    private String console(String line) {
        server.console(line);
        List<String> lines = server.consoleMessages();
        return lines.get(lines.size() - 1);
    }

    @Test
    void playerLinesReachTheirActions() {
        StandinPlayer ann = teamOf("Red", "Ann", "Bob");
        // Red holds Ann and Bob, and Green holds Gus, for the ally lines below.
        StandinPlayer gus = teamOf("Green", "Gus");
        ann.command("team");
        assertEquals("main", menu(ann));
        // Each pair is a subcommand and the menu type it must open.
        for (String[] line : new String[][] {{"list", "team-list"}, {"allies", "allies"}, {"permissions", "permissions"}, {"bank", "bank"}}) {
            ann.command("team " + line[0]);
            assertEquals(line[1], menu(ann), line[0]);
        }
        ann.command("team echest");
        assertInstanceOf(TeamChestHolder.class, ann.openTop().getHolder());
        // Closing leaves no chest view open under the commands that follow.
        ann.closeInv();

        ann.command("team chat");
        assertEquals(P + "Team chat toggled on.", ann.lastMessage());
        // With text after it, chat sends one message, and Bob sees it in the [Team] Ann » format
        // without the reply prefix.
        ann.command("team chat hello there");
        assertEquals("[Team] Ann » hello there", server.player("Bob").lastMessage());
        ann.command("team allychat");
        assertEquals(P + "Ally chat toggled on.", ann.lastMessage());
        ann.command("team pvp");
        // Only the start is checked because the word after "is now" depends on the team's current
        // PvP state.
        assertTrue(ann.lastMessage().startsWith(P + "TEAM PVP is now"), ann.lastMessage());
        ann.command("team sethome");
        assertEquals(P + "Team home set for Red.", ann.lastMessage());
        ann.command("team bank balance");
        assertTrue(ann.lastMessage().startsWith(P + "Team bank balance: "), ann.lastMessage());
        ann.command("allyteamhome Green");
        // Red and Green are not allied yet, so the ally home is refused.
        assertEquals(P + "Your team is not allied with that team.", ann.lastMessage());
        ann.command("team ally Green");
        // contains is used because more lines may follow the confirmation.
        assertTrue(ann.messages().contains(P + "Ally request sent to Green."), ann.messages()::toString);
        gus.command("team ally accept Red");
        // Gus accepts from Green's side, which makes the alliance visible from Red.
        assertTrue(team("Red").getAllies().contains("Green"));
        ann.command("team neutral Green");
        ann.command("team neutral cancel Green");
        // neutral starts an ally removal; the cancel line stops it and confirms by name.
        assertEquals(P + "Ally removal with Green cancelled.", ann.lastMessage());
        // The help line must be handled and list the ally subcommand forms.
        assertTrue(ann.command("team help"));
        assertTrue(ann.messages().contains("/team ally <accept|deny|cancel> <team> - answer or cancel an ally request"));
    }

    @Test
    void wrongArgumentsGetUsageLinesAndUnknownNamesTheirMessages() {
        // Ann starts with no team, so the first two lines get "not in a team"; after "team create
        // Red" partway down the table, the later lines reach their own argument checks.
        StandinPlayer ann = server.join("Ann");
        String[][] lines = {
            {"team allies", "You are not in a team."},
            {"team bank balance", "You are not in a team."},
            {"team create", "Usage: /team create <name>"},
            {"team create Red Blue", "Usage: /team create <name>"},
            {"team invite Nobody", "Player Nobody was not found."},
            {"team create Red", "Team Red created."},
            {"team rename", "Usage: /team rename <name>"},
            {"team kick", "Usage: /team kick <player>"},
            {"team kick Nobody", "Player Nobody was not found."},
            {"team promote a b", "Usage: /team promote <player>"},
            {"team bank deposit abc", "Invalid amount."},
            {"team bank withdraw 0", "Invalid amount."},
            {"team bank deposit", "Usage: /team bank [balance|deposit <amount>|withdraw <amount>]"},
            {"team bank send 5", "Usage: /team bank [balance|deposit <amount>|withdraw <amount>]"},
            {"team ally", "Usage: /team ally <team> or /team ally <accept|deny|cancel> <team>"},
            {"team ally accept", "Usage: /team ally <team> or /team ally <accept|deny|cancel> <team>"},
            {"team neutral confirm", "Usage: /team neutral <team> or /team neutral <confirm|cancel> <team>"},
            {"team ally Nope", "Team not found."},
            {"allyteamhome a b", "Usage: /allyteamhome <team>"},
        };
        for (String[] line : lines) {
            // Every line is reported as handled, even with bad arguments, so Bukkit prints no
            // usage text of its own.
            assertTrue(ann.command(line[0]));
            assertEquals(P + line[1], ann.lastMessage(), line[0]);
        }
        ann.command("team bogus");
        // An unknown word gets two lines: the error and then the help usage.
        assertEquals(List.of(P + "Unknown subcommand. Use /team help.", P + "Usage: /team help"), lastTwo(ann.messages()));
        // A lone action word names a team when one has that name.
        server.join("Gus").command("team create Cancel");
        // With one argument, "cancel" is read as a team name because team Cancel exists, so a
        // request is sent rather than a usage line shown.
        ann.command("team ally cancel");
        assertTrue(ann.messages().contains(P + "Ally request sent to Cancel."), ann.messages()::toString);
    }

    @Test
    void adminLinesNeedAdminAccess() {
        StandinPlayer ann = teamOf("Red", "Ann", "Bob");
        StandinPlayer bob = server.player("Bob");
        for (String line : List.of("team admin", "team admin reload", "team admin disband Red")) {
            bob.command(line);
            assertEquals(P + "You do not have permission to do that.", bob.lastMessage(), line);
        }
        // Red still exists, so the refused disband did nothing.
        assertEquals("Red", team("Red").getName());
        bob.givePermission("godxteam.admin", true);
        bob.command("team admin menu red");
        // The permission node alone gives access, and the lowercase "red" still finds team Red.
        assertEquals("main", menu(bob));

        ann.setOp(true);
        // Ann is now an operator, so these lines pass the access check and fail only on their
        // arguments. The show line masks the pending password with stars.
        String[][] lines = {
            {"team admin", "Usage: /team admin <menu|bank|echest|add|forcejoin|remove|setowner|disband|spy|reload|migrate>"},
            {"team admin bogus", "Usage: /team admin <menu|bank|echest|add|forcejoin|remove|setowner|disband|spy|reload|migrate>"},
            {"team admin menu", "Usage: /team admin menu <team>"},
            {"team admin menu Nope", "Team Nope was not found."},
            {"team admin setowner Red", "Usage: /team admin setowner <team> <player>"},
            {"team admin add Red Nobody", "Player Nobody was not found."},
            {"team admin remove Nobody", "Player Nobody was not found."},
            {"team admin bank Red set abc", "Invalid amount."},
            {"team admin bank Red 5", "Usage: /team admin bank [team] [set <amount>]"},
            {"team admin echest Red restore x", "Usage: /team admin echest <team> [backups|list|restore <index>]"},
            {"team admin spy Nope", "Team Nope was not found."},
            {"team admin migrate bogus", "Usage: /team admin migrate <set <key> <value>|show|clear|run>"},
            {"team admin migrate set pass se cret", "Migration setting pass set to se cret."},
            {"team admin migrate show", "Storage: SQLITE Pending: password=******"},
        };
        // Lines run in order, so the migrate show reply reflects the set line just before it.
        for (String[] line : lines) {
            ann.command(line[0]);
            assertEquals(P + line[1], ann.lastMessage(), line[0]);
        }
        ann.command("team admin bank Red set 5");
        assertEquals(5, team("Red").getBankBalance());
        ann.command("team admin bank Red set 0");
        // The admin set accepts 0, although a player withdraw of 0 is refused as an invalid
        // amount.
        assertEquals(0, team("Red").getBankBalance());
    }

    @Test
    void consoleRunsOnlyReloadDisbandAndSetowner() {
        StandinPlayer ann = teamOf("Red", "Ann", "Bob");
        // Cal is online but in no team, for the setowner refusal below.
        server.join("Cal");
        assertEquals(P + "Only players can use this command.", console("team create Blue"));
        assertEquals(P + "Only players can use this command.", console("allyteamhome Red"));
        // Even an admin line is refused from the console when it needs a player, as menu does.
        assertEquals(P + "Only players can use this command.", console("team admin menu Red"));
        assertEquals(P + "Usage: /team admin <menu|bank|echest|add|forcejoin|remove|setowner|disband|spy|reload|migrate>", console("team admin bogus"));
        assertEquals(P + "Teams reloaded.", console("team admin reload"));
        // After a reload, Bob is still a member, looked up by his offline-mode UUID.
        assertTrue(team("Red").isMember(StandinServer.offlineUuid("Bob")));

        assertEquals(P + "Usage: /team admin setowner <team> <player>", console("team admin setowner Red"));
        assertEquals(P + "Player Nobody was not found.", console("team admin setowner Red Nobody"));
        // The console gets the same "your team" wording that players get.
        assertEquals(P + "That player is not a member of your team.", console("team admin setowner Red Cal"));
        // Lowercase team and player names are matched, and the reply uses the stored spelling Bob.
        assertEquals(P + "Bob is now the team owner.", console("team admin setowner red bob"));
        assertEquals(StandinServer.offlineUuid("Bob"), team("Red").getOwner());
        assertEquals(P + "Bob is already the team owner.", console("team admin setowner Red Bob"));

        assertEquals(P + "Team Nope was not found.", console("team admin disband Nope"));
        assertEquals(P + "Team Red was disbanded.", console("team admin disband Red"));
        assertNull(team("Red"));
        // Disbanding also messages the team's members, so online Ann receives it.
        assertEquals(P + "Team Red was disbanded.", ann.lastMessage());
    }

    @Test
    void tabCompletionOffersWhatFitsThePrefixAndTheSender() {
        StandinPlayer ann = teamOf("Red", "Ann", "Bob");
        teamOf("Green", "Gus");
        // The first argument of a player without admin access has 22 suggestions, and admin is not
        // among them.
        assertEquals(22, ann.tabComplete("team ").size());
        assertFalse(ann.tabComplete("team ").contains("admin"));
        // The order is the plugin's own, not alphabetical, so exact lists are compared.
        assertEquals(List.of("create", "chat"), ann.tabComplete("team c"));
        // The uppercase prefix A matches lowercase words, and "accept" is offered at the top
        // level.
        assertEquals(List.of("accept", "allychat", "ally", "allies"), ann.tabComplete("team A"));
        // Invites suggest every online player, including Ann herself and Gus from Green.
        assertEquals(List.of("Ann", "Bob", "Gus"), ann.tabComplete("team invite "));
        assertEquals(List.of("Gus"), ann.tabComplete("team invite g"));
        // Kick suggests only Red's members, in an order the test does not fix, hence the Set.
        assertEquals(Set.of("Ann", "Bob"), Set.copyOf(ann.tabComplete("team kick ")));
        assertEquals(List.of("Green"), ann.tabComplete("team ally accept G"));
        assertEquals(List.of("cancel"), ann.tabComplete("team ally c"));
        assertEquals(List.of("Green"), ann.tabComplete("team neutral g"));
        assertEquals(List.of("withdraw"), ann.tabComplete("team bank w"));
        assertEquals(List.of("Red"), ann.tabComplete("allyteamhome r"));
        // Nothing is suggested past the last argument a subcommand takes.
        assertEquals(List.of(), ann.tabComplete("team create Red x"));
        // A player without admin access gets no admin completions at all.
        assertEquals(List.of(), ann.tabComplete("team admin "));

        ann.setOp(true);
        // For an operator, admin is added after the player words that start with a.
        assertEquals(List.of("accept", "allychat", "ally", "allies", "admin"), ann.tabComplete("team a"));
        assertEquals(List.of("setowner", "spy"), ann.tabComplete("team admin s"));
        // Setowner completes the members of the team named, matched here from lowercase "red".
        assertEquals(Set.of("Ann", "Bob"), Set.copyOf(ann.tabComplete("team admin setowner red ")));
        assertEquals(List.of("off"), ann.tabComplete("team admin spy o"));
        // Add suggests Gus, an online player who is not in Red.
        assertEquals(List.of("Gus"), ann.tabComplete("team admin add Red G"));
        assertEquals(List.of("port", "password"), ann.tabComplete("team admin migrate set p"));
        // Echest completions for a team offer its actions.
        assertEquals(List.of("restore"), ann.tabComplete("team admin echest Red r"));
    }
}
