package com.dalmenix.godxteam.listener;

import com.dalmenix.godxteam.TeamsPlugin;
import com.dalmenix.godxteam.api.event.TeamFriendlyFireBlockedEvent;
import com.dalmenix.godxteam.model.Team;

import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/* Listener that manages the damage between players in teams */
public final class TeamDamageListener implements Listener {
    private final TeamsPlugin plugin;

    public TeamDamageListener(TeamsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The LOWEST pass cancels protected hits early so later plugins see them as cancelled.
     * ignoreCancelled skips hits that are already blocked.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    /* listener to manage the damage between players in teams */
    public void onDamage(EntityDamageByEntityEvent event) {
        var participants = resolveCombat(event);
        if (participants == null) {
            return;
        }

        /* Checks if the combat is disabled in the world */
        if (combatRulesDisabled(participants.attacker(), participants.victim())) {
            debug(participants.attacker(), participants.victim(), "skipped: combat rules disabled in this world");
            return;
        }

        /* Checks if team or ally rules allow this hit */
        if (plugin.getTeamManager().canDamage(participants.attacker().getUniqueId(), participants.victim().getUniqueId())) {
            // Allowed hits are left untouched so claim and combat plugins still decide.
            debug(participants.attacker(), participants.victim(), "allowed early: team or ally pvp is enabled, leaving claim and combat plugins in control");
            return;
        }

        /* Cancels the damage */
        event.setCancelled(true);
        debug(participants.attacker(), participants.victim(), "blocked early: same team or ally protection");
        Team attackerTeam = plugin.getTeamManager().getTeam(participants.attacker().getUniqueId());
        Team victimTeam = plugin.getTeamManager().getTeam(participants.victim().getUniqueId());
        /* Fires the API event only when both players belong to a team */
        if (attackerTeam != null && victimTeam != null) {
            // A hit blocked while either side has no team still gets cancelled and messaged, but
            // no API event is fired.
            plugin.getServer().getPluginManager().callEvent(new TeamFriendlyFireBlockedEvent(participants.attacker(), participants.victim(), attackerTeam, victimTeam));
        }
        // Sent on every blocked hit, so each arrow or firework produces one message.
        participants.attacker().sendMessage(plugin.message("messages.friendly-fire-blocked"));
    }

    /**
     * There is no ignoreCancelled here. This pass re-cancels protected hits that a later plugin
     * un-cancelled; cancelling an already cancelled event changes nothing.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    /* listener to manage the damage between players in teams */
    public void onDamageFinal(EntityDamageByEntityEvent event) {
        var participants = resolveCombat(event);
        if (participants == null) {
            return;
        }

        /* Checks if the combat is disabled in the world */
        if (combatRulesDisabled(participants.attacker(), participants.victim())) {
            return;
        }

        /* Checks if team or ally rules allow this hit */
        if (plugin.getTeamManager().canDamage(participants.attacker().getUniqueId(), participants.victim().getUniqueId())) {
            debug(participants.attacker(), participants.victim(), "allowed final: region and claim plugins keep control");
            return;
        }

        // Logs only when something un-cancelled the hit after the LOWEST pass.
        if (!event.isCancelled()) {
            debug(participants.attacker(), participants.victim(), "blocked final: re-cancelling protected team or ally hit");
        }
        event.setCancelled(true);
    }

    /* Checks if the combat is disabled in the world */
    private boolean combatRulesDisabled(Player attacker, Player victim) {
        // If either player is in a disabled world, team rules are skipped in both passes.
        return plugin.isCombatWorldDisabled(attacker.getWorld().getName())
                || plugin.isCombatWorldDisabled(victim.getWorld().getName());
    }

    /* Debugs the combat between players in teams */
    private void debug(Player attacker, Player victim, String message) {
        if (plugin.getConfig().getBoolean("combat.debug", false)) {
            plugin.getLogger().info("[combat-debug] " + attacker.getName() + " -> " + victim.getName() + " | " + message);
        }
    }

    /* Resolves the attacker to a player or null if the attacker is not a player or is not a projectile from a player */
    private Player resolveAttacker(Entity entity) {
        if (entity instanceof Player player) {
            return player;
        }
        if (entity instanceof Firework firework && firework.getShooter() instanceof Player shooter) {
            return shooter;
        }
        /* Checks if the entity is a TNT primed and if it was ignited by a player */
        if (entity instanceof TNTPrimed tnt && tnt.getSource() instanceof Player shooter) {
            return shooter;
        }
        if (entity instanceof Arrow arrow && arrow.getShooter() instanceof Player shooter) {
            return shooter;
        }
        /* Checks if the entity is a projectile and if it was shot by a player */
        if (entity instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            return shooter;
        }
        /* Returns null if the attacker is not a player */
        return null;
    }

    /* Resolves the combat between players in teams */
    private CombatParticipants resolveCombat(EntityDamageByEntityEvent event) {
        var attacker = resolveAttacker(event.getDamager());
        // Self-damage, such as from one's own arrow or TNT, returns null, so it is never blocked.
        if (attacker != null && event.getEntity() instanceof Player victim && !attacker.getUniqueId().equals(victim.getUniqueId())) {
            return new CombatParticipants(attacker, victim);
        }
        return null;
    }

    private record CombatParticipants(Player attacker, Player victim) {
    }
}
