package mobius.dyclouds.client.render.gl;

import mobius.dyclouds.client.render.vk.VkChunkData;

/** One generated chunk of the cloud field at a LOD: its faces in a GL buffer or in Vulkan memory. */
public final class CloudChunk {

    public final int lod;
    public final int cx;
    public final int cz;
    public int faceCount;
    /** GL path: the chunk's faces. */
    public Ssbo buffer;
    /** Vulkan path: where the chunk's faces live. */
    public VkChunkData vk;
    /** Set when the chunk must be regenerated. */
    public boolean stale;

    public CloudChunk(int lod, int cx, int cz) {
        this.lod = lod;
        this.cx = cx;
        this.cz = cz;
    }

    public boolean hasGeometry() {
        return faceCount > 0 && (buffer != null || vk != null && vk.hasGeometry());
    }

    public void close() {
        if (buffer != null) {
            buffer.close();
            buffer = null;
        }
        if (vk != null) {
            VulkanCloudRenderer.releaseChunk(vk);
            vk = null;
        }
        faceCount = 0;
    }
}
