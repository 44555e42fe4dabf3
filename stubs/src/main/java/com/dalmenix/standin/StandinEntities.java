// Part of the stand-in server (not Bukkit): the entities of a fight — the arrow, firework or primed
// TNT between attacker and victim, and a mob a player kills.
package com.dalmenix.standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.projectiles.ProjectileSource;

final class StandinEntities {
    private StandinEntities() {
    }

    abstract static class Base implements Entity {
        private final UUID id = UUID.randomUUID();
        private final EntityType type;
        private final Location location;

        Base(EntityType type, Location location) {
            this.type = type;
            // The location is fixed when the entity is made, so it never moves as a live entity
            // would.
            this.location = location.clone();
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public EntityType getType() {
            return type;
        }

        @Override
        public Location getLocation() {
            return location.clone();
        }

        @Override
        public World getWorld() {
            return location.getWorld();
        }

        @Override
        public String toString() {
            return type.name();
        }
    }

    static final class StandinArrow extends Base implements Arrow {
        private final ProjectileSource shooter;

        StandinArrow(ProjectileSource shooter, Location location) {
            super(EntityType.ARROW, location);
            this.shooter = shooter;
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }
    }

    static final class StandinFirework extends Base implements Firework {
        private final ProjectileSource shooter;

        StandinFirework(ProjectileSource shooter, Location location) {
            super(EntityType.FIREWORK_ROCKET, location);
            this.shooter = shooter;
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }
    }

    static final class StandinTnt extends Base implements TNTPrimed {
        private final Entity source;

        StandinTnt(Entity source, Location location) {
            super(EntityType.TNT, location);
            this.source = source;
        }

        @Override
        public Entity getSource() {
            return source;
        }
    }

    static final class Mob extends Base implements LivingEntity {
        private final Player killer;

        Mob(EntityType type, Location location, Player killer) {
            super(type, location);
            this.killer = killer;
        }

        @Override
        public Player getKiller() {
            return killer;
        }
    }
}
