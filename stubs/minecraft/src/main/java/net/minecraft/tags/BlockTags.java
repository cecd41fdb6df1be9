// Stand-in for Minecraft's BlockTags: the block tags the mod checks.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> LEAVES = new TagKey<>(Identifier.parse("minecraft:leaves"));
    public static final TagKey<Block> LOGS = new TagKey<>(Identifier.parse("minecraft:logs"));

    private BlockTags() {}
}
