// Stand-in for Minecraft's BlockState: a block, its fluid and tags.
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    private final Block block;
    private final FluidState fluid;

    public BlockState(Block block, boolean fluid) {
        this.block = block;
        this.fluid = new FluidState(!fluid);
    }

    /**
     * Only Block.AIR counts; Minecraft also counts cave and void air.
     */
    public boolean isAir() { return block == Block.AIR; }
    public FluidState getFluidState() { return fluid; }
    public boolean is(TagKey<Block> tag) { return block.is(tag); }
}
