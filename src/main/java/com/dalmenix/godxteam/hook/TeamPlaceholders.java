/*
 * Serves PlaceholderAPI requests under the "itzzteam" prefix. onRequest first handles the
 * leaderboard forms (team_rank_N, team_rank_<field>_N and top_team_*), which need no player. After
 * that it answers the player's own team and stats. Every ranking call copies all teams and sorts
 * them again: highest bank balance first, with ties broken by name ignoring case. Unknown or
 * unresolvable requests give an empty string.
 */
package com.dalmenix.godxteam.hook;

import com.dalmenix.godxteam.TeamsPlugin;
import com.dalmenix.godxteam.model.PlayerStats;
import com.dalmenix.godxteam.model.Team;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

public final class TeamPlaceholders extends PlaceholderExpansion {

    private final TeamsPlugin plugin;

    public TeamPlaceholders(TeamsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        // PlaceholderAPI uses this as the prefix, so requests take the form %itzzteam_<request>%.
        return "itzzteam";
    }

    @Override
    public String getAuthor() {
        return "teams_dev";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // True keeps the expansion registered across PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String request) {
        // Lowercasing makes matching case-insensitive. A null request becomes "", which matches no
        // case and ends as "".
        String placeholder = request == null ? "" : request.toLowerCase();

        // Plain "team_rank" lacks the trailing underscore, so it skips this block and gives the
        // player's own rank further down.
        if (placeholder.startsWith("team_rank_")) {
            // For example, "team_rank_3" splits into 3 parts and gives the name of the third team,
            // and "team_rank_bank_2" splits into 4 and gives the second team's formatted bank. Any
            // other count falls through and ends as "".
            String[] parts = placeholder.split("_");
            if (parts.length == 3) {
                // A part that isn't a number parses to -1, which teamAtRank turns into null, so
                // the result is "".
                int rank = parseRank(parts[2]);
                Team rankedTeam = teamAtRank(rank);
                return rankedTeam == null ? "" : rankedTeam.getName();
            }
            if (parts.length == 4) {
                int rank = parseRank(parts[3]);
                Team rankedTeam = teamAtRank(rank);
                if (rankedTeam == null) {
                    return "";
                }
                // A field name that isn't listed gives "".
                return switch (parts[2]) {
                    case "owner" -> plugin.getTeamManager().getName(rankedTeam.getOwner());
                    case "bank" -> plugin.getEconomyHook().format(rankedTeam.getBankBalance());
                    case "members" -> String.valueOf(rankedTeam.size());
                    case "kills" -> String.valueOf(rankedTeam.getTotalKills());
                    case "deaths" -> String.valueOf(rankedTeam.getTotalDeaths());
                    case "allies" -> String.valueOf(rankedTeam.getAllies().size());
                    default -> "";
                };
            }
        }

        if ("top_team_name".equals(placeholder)) {
            Team topTeam = topTeam();
            return topTeam == null ? "" : topTeam.getName();
        }
        if ("top_team_owner".equals(placeholder)) {
            Team topTeam = topTeam();
            return topTeam == null ? "" : plugin.getTeamManager().getName(topTeam.getOwner());
        }
        if ("top_team_bank".equals(placeholder)) {
            Team topTeam = topTeam();
            return topTeam == null ? "" : plugin.getEconomyHook().format(topTeam.getBankBalance());
        }

        // Every form below this needs a player with a UUID.
        if (player == null || player.getUniqueId() == null) {
            return "";
        }

        Team team = plugin.getTeamManager().getTeam(player.getUniqueId());
        if (team == null) {
            // A player with no team gets "No Team" for "team" and "" for everything else.
            return switch (placeholder) {
                case "team" -> "No Team";
                default -> "";
            };
        }

        PlayerStats stats = team.getStats(player.getUniqueId());
        return switch (placeholder) {
            case "team" -> team.getName();
            case "owner" -> plugin.getTeamManager().getName(team.getOwner());
            // Sorts all teams again to find this team's place, with 1 as the top.
            case "team_rank" -> String.valueOf(teamRank(team));
            case "kills" -> String.valueOf(stats.getKills());
            case "deaths" -> String.valueOf(stats.getDeaths());
            case "team_kills" -> String.valueOf(team.getTotalKills());
            case "team_deaths" -> String.valueOf(team.getTotalDeaths());
            case "team_bank" -> plugin.getEconomyHook().format(team.getBankBalance());
            case "team_members" -> String.valueOf(team.size());
            case "friendly_fire" -> team.isFriendlyFire() ? "ON" : "OFF";
            default -> "";
        };
    }

    /**
     * Matches by name ignoring case and returns 0 if the team is not in the sorted list.
     */
    private int teamRank(Team team) {
        List<Team> teams = sortedTeams();
        for (int i = 0; i < teams.size(); i++) {
            if (teams.get(i).getName().equalsIgnoreCase(team.getName())) {
                return i + 1;
            }
        }
        return 0;
    }

    private Team topTeam() {
        return teamAtRank(1);
    }

    private Team teamAtRank(int rank) {
        // Rank 0 or below, including the -1 from a failed parse, has no team.
        if (rank <= 0) {
            return null;
        }
        List<Team> teams = sortedTeams();
        // Ranks start at 1. With 3 teams, rank 3 returns index 2, and rank 4 returns null.
        return rank > teams.size() ? null : teams.get(rank - 1);
    }

    private List<Team> sortedTeams() {
        // The copy lets sorting leave the manager's collection untouched.
        List<Team> teams = new ArrayList<>(plugin.getTeamManager().getTeams());
        // For example, with A at 500, b at 500 and C at 900, the order is C, then A, then b.
        teams.sort(Comparator.comparingDouble(Team::getBankBalance).reversed()
                .thenComparing(Team::getName, String.CASE_INSENSITIVE_ORDER));
        return teams;
    }

    /**
     * For example, "007" gives 7 and "abc" gives -1. "-2" parses as -2, and teamAtRank then
     * rejects it.
     */
    private int parseRank(String input) {
        try {
            return Integer.parseInt(input);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }
}
