// Part of the stand-in server (not Bukkit): a world by name, remembering the blocks placed in it.
package com.dalmenix.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class StandinWorld implements World {
    private final String name;
    private final Map<String, Material> blocks = new ConcurrentHashMap<>();

    StandinWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The block at a position: what was placed there, else stone below y 64 and air above. */
    public Block blockAt(int x, int y, int z) {
        Material type = blocks.getOrDefault(x + "," + y + "," + z, y < 64 ? Material.STONE : Material.AIR);
        return new StandinBlock(this, x, y, z, type);
    }

    void setType(int x, int y, int z, Material type) {
        blocks.put(x + "," + y + "," + z, type);
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }

    record StandinBlock(World world, int x, int y, int z, Material type) implements Block {
        @Override
        public Material getType() {
            return type;
        }

        @Override
        public Location getLocation() {
            return new Location(world, x, y, z);
        }
    }
}
