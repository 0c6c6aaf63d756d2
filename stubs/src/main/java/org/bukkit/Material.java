// Stand-in for Bukkit's Material: a few block types.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Material {
    /**
     * Six values only; Bukkit has hundreds.
     */
    STONE, DIRT, GRASS_BLOCK, COBBLESTONE, OAK_PLANKS, GLASS;

    public BlockData createBlockData() { return new BlockData(this); }
}
