// Stand-in for Minecraft's Heightmap: the heightmap kinds.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    public enum Types { WORLD_SURFACE }

    private Heightmap() {}
}
