// Stand-in for Minecraft's ChunkStatus: generation stages (only FULL is used).
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {}
}
