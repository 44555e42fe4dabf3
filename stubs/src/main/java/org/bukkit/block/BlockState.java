// Stand-in of the Bukkit API interface org.bukkit.block.BlockState, written for the stand-in
// server: a copy of a block's data, here the one a BlockStateMeta item carries.
package org.bukkit.block;

public interface BlockState {
}
