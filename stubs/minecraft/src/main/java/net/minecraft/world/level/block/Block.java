// Stand-in for Minecraft's Block: the few block kinds of the stand-in terrain.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class Block {
    public static final Block AIR = new Block(false, Set.of()), STONE = new Block(false, Set.of()),
            WATER = new Block(true, Set.of()), OAK_LEAVES = new Block(false, Set.of(BlockTags.LEAVES)),
            OAK_LOG = new Block(false, Set.of(BlockTags.LOGS));
    private final BlockState state;
    /**
     * Tags are fixed per block here, not loaded from data packs as in Minecraft.
     */
    final Set<TagKey<Block>> tags;

    private Block(boolean fluid, Set<TagKey<Block>> tags) {
        this.tags = tags;
        this.state = new BlockState(this, fluid);
    }

    public BlockState defaultBlockState() { return state; }

    public boolean is(TagKey<Block> tag) { return tags.contains(tag); }
}
