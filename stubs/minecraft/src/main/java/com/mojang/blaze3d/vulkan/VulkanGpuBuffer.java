// Stand-in for blaze3d's Vulkan GpuBuffer: a VMA-allocated VkBuffer.
package com.mojang.blaze3d.vulkan;

import com.mojang.blaze3d.buffers.GpuBuffer;
import org.lwjgl.util.vma.Vma;

public class VulkanGpuBuffer extends GpuBuffer {
    private final long vma, buffer, allocation;

    VulkanGpuBuffer(long vma, long buffer, long allocation, long size) {
        super(size);
        this.vma = vma;
        this.buffer = buffer;
        this.allocation = allocation;
    }

    public long vkBuffer() {
        return buffer;
    }

    @Override
    protected void release() {
        Vma.vmaDestroyBuffer(vma, buffer, allocation);
    }
}
