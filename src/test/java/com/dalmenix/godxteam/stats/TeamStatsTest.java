/*
 * Simulates deaths, mob kills, block places and breaks and a playtime credit for players in two
 * teams and for one teamless player. It then checks the counters in each team's PlayerStats and
 * the lore of the member-stats menu that /team leads to. The order of steps matters: Protection is
 * registered only after the counted block actions, so that only the later place and break are
 * cancelled.
 */
package com.dalmenix.godxteam.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalmenix.godxteam.ServerTest;
import com.dalmenix.godxteam.holder.TeamMenuHolder;
import com.dalmenix.godxteam.model.PlayerStats;
import com.dalmenix.standin.StandinPlayer;
import com.dalmenix.standin.Text;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.junit.jupiter.api.Test;

/** Job 11: kills, deaths, mob kills, blocks and playtime, counted per member and shown in member-stats. */
class TeamStatsTest extends ServerTest {

    private String lore(StandinPlayer viewer, int slot) {
        return Text.plain(viewer.openTop().getItem(slot).getItemMeta().lore().get(0));
    }

    /** Another plug-in that protects every block, cancelling after the NORMAL handlers. */
    public static final class Protection implements Listener {
        @EventHandler(priority = EventPriority.HIGH) public void on(BlockPlaceEvent e) { e.setCancelled(true); }
        @EventHandler(priority = EventPriority.HIGH) public void on(BlockBreakEvent e) { e.setCancelled(true); }
    }

    @Test
    void statsAreCountedAndShown() {
        StandinPlayer alice = teamOf("Red", "Alice");
        StandinPlayer bob = teamOf("Blue", "Bob");
        StandinPlayer loner = server.join("Loner");

        // Alice gets 2 kills, for Bob and for the teamless Loner; Bob's kill of her gives him 1
        // kill, and her death there is the first of her 3.
        bob.die(alice);
        loner.die(alice);
        alice.die(bob);
        // No killer, or killed by oneself: a death without kill credit.
        alice.die(null);
        alice.die(alice);
        alice.killMob("ZOMBIE");
        alice.killMob("SKELETON");
        // This gives 1 block placed and 2 broken; both breaks count, even though the first removes
        // the block she has just placed.
        alice.placeBlock(1, 64, 1);
        alice.breakBlock(1, 64, 1);
        alice.breakBlock(2, 64, 1);
        // Places and breaks that another plug-in cancels are not counted.
        server.sync(() -> Bukkit.getPluginManager().registerEvents(new Protection(), plugin));
        // Protection cancels these two, so placed stays 1 and broken stays 2.
        alice.placeBlock(3, 64, 1);
        alice.breakBlock(3, 64, 1);
        // The playtime task credits 60 s a minute through this call.
        server.sync(() -> plugin.getTeamManager().recordPlaytimeTick(alice.getUniqueId(), 3660));

        // The 3660 s credited is 3600 + 60, which the menu below shows as 1h 1m.
        PlayerStats stats = team("Red").getStats(alice.getUniqueId());
        assertEquals(List.of(2, 3, 2, 1, 2), List.of(stats.getKills(), stats.getDeaths(), stats.getMobKills(),
                stats.getBlocksPlaced(), stats.getBlocksBroken()));
        PlayerStats bobs = team("Blue").getStats(bob.getUniqueId());
        assertEquals(List.of(1, 1, 0), List.of(bobs.getKills(), bobs.getDeaths(), bobs.getMobKills()));

        // The clicks expect the stats menu at slot 30 of the /team menu and Alice, Red's only
        // member, at slot 0 of the stats menu; lore slots 11 to 15 and 22 hold the six values.
        alice.command("team");
        alice.click(30, ClickType.LEFT);
        assertEquals("stats", ((TeamMenuHolder) alice.openTop().getHolder()).getType());
        alice.click(0, ClickType.LEFT);
        assertEquals("member-stats", ((TeamMenuHolder) alice.openTop().getHolder()).getType());
        assertEquals(List.of("Kills: 2", "Deaths: 3", "Mob Kills: 2", "Blocks Placed: 1", "Blocks Broken: 2", "Playtime: 1h 1m"),
                List.of(lore(alice, 11), lore(alice, 12), lore(alice, 13), lore(alice, 14), lore(alice, 15), lore(alice, 22)));
    }
}
