// Stand-in of the Bukkit API interface org.bukkit.inventory.meta.BlockStateMeta, written for the
// stand-in server: the meta of a shulker box item, holding a copy of the box's block state.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    /** A copy of the held state; changes count only after setBlockState. */
    BlockState getBlockState();

    void setBlockState(BlockState blockState);

    @Override
    BlockStateMeta clone();
}
