/*
 * Builds three teams with bank balances, one kill and friendly fire on for one team, then resolves
 * itzzteam placeholders through the server's PlaceholderAPI support. It compares the joined
 * results for a team owner, another team's owner and a player in no team.
 */
package com.dalmenix.godxteam.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalmenix.godxteam.ServerTest;
import com.dalmenix.standin.StandinPlayer;

import org.junit.jupiter.api.Test;

/** Job 14: the %itzzteam_...% placeholders through PlaceholderAPI. */
class PlaceholdersTest extends ServerTest {

    @Test
    void playerTeamRankAndNoTeamPlaceholders() {
        StandinPlayer alice = teamOf("Red", "Alice", "Bob");
        StandinPlayer carol = teamOf("Blue", "Carol");
        // Red and amber both hold 100, so their tie goes by name ignoring case. That puts Blue
        // with 900 first, amber second and Red third, which is Alice's rank of 3.
        StandinPlayer dan = teamOf("amber", "Dan");
        StandinPlayer loner = server.join("Loner");
        server.economy().depositPlayer(dan, 100);
        dan.command("team bank deposit 100");
        server.economy().depositPlayer(alice, 100);
        server.economy().depositPlayer(carol, 900);
        alice.command("team bank deposit 100");
        carol.command("team bank deposit 900");
        // Bob's death to Alice gives Alice one kill, and Red one team kill and one team death.
        server.player("Bob").die(alice);
        alice.command("team pvp");

        assertEquals("Red|Alice|3|1|0|1|1|$100|2|ON", server.placeholders(alice,
                "%itzzteam_team%|%itzzteam_owner%|%itzzteam_team_rank%|%itzzteam_kills%|%itzzteam_deaths%"
                        + "|%itzzteam_team_kills%|%itzzteam_team_deaths%|%itzzteam_team_bank%|%itzzteam_team_members%"
                        + "|%itzzteam_friendly_fire%"));
        // The upper-case key still resolves, so keys match ignoring case.
        assertEquals("Blue|1|OFF", server.placeholders(carol, "%itzzteam_TEAM%|%itzzteam_team_rank%|%itzzteam_friendly_fire%"));

        // Ranks go by bank balance, richest first, equal balances by name ignoring case; past the
        // last team or not a number gives nothing.
        assertEquals("Blue|$900|amber|Alice|2|<>|<>|Blue|Carol|$900", server.placeholders(loner,
                "%itzzteam_team_rank_1%|%itzzteam_team_rank_bank_1%|%itzzteam_team_rank_2%|%itzzteam_team_rank_owner_3%"
                        + "|%itzzteam_team_rank_members_3%|<%itzzteam_team_rank_4%>|<%itzzteam_team_rank_x%>"
                        + "|%itzzteam_top_team_name%|%itzzteam_top_team_owner%|%itzzteam_top_team_bank%"));

        assertEquals("No Team|<>|<>", server.placeholders(loner, "%itzzteam_team%|<%itzzteam_kills%>|<%itzzteam_team_rank%>"));
    }
}
