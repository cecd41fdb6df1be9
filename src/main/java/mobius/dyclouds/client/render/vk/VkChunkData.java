package mobius.dyclouds.client.render.vk;

import com.mojang.blaze3d.buffers.GpuBuffer;

// Per-chunk geometry state: either a range in a shared arena or a dedicated GpuBuffer.
public final class VkChunkData {
    public int faceCount;
    // Offset of the chunk's geometry in the arena. -1 = not placed in the arena.
    public int offsetFaces = -1;
    public int capFaces;
    // Dedicated buffer holding the geometry when it is not placed in the arena.
    public GpuBuffer dedicated;

    public boolean hasGeometry() {
        // Faces alone are not enough: the chunk also needs an arena offset or a dedicated buffer.
        return faceCount > 0 && (offsetFaces >= 0 || dedicated != null);
    }
}
