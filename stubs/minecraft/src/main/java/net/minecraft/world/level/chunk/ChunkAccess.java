// Stand-in for Minecraft's ChunkAccess: a 16x16 column of the stand-in terrain.
package net.minecraft.world.level.chunk;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.levelgen.Heightmap;

public class ChunkAccess {
    private final int cx, cz;

    public ChunkAccess(int cx, int cz) {
        this.cx = cx;
        this.cz = cz;
    }

    /** First free y above the highest non-air block (water and trees count) at chunk-local x, z. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Ignores the type; Minecraft reads the chosen heightmap.
        return ClientLevel.topY(cx * 16 + x, cz * 16 + z) + 1;
    }
}
