// Stand-in for blaze3d's Vulkan GpuTexture: a VMA-allocated VkImage and the layout the backend last left it in.
package com.mojang.blaze3d.vulkan;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.vulkan.VK10;

public class VulkanGpuTexture extends GpuTexture {
    private final long vma, image, allocation;
    int layout = VK10.VK_IMAGE_LAYOUT_UNDEFINED;

    VulkanGpuTexture(String label, GpuFormat format, int w, int h, int layers, int mips, long vma, long image, long allocation) {
        super(label, format, w, h, layers, mips);
        this.vma = vma;
        this.image = image;
        this.allocation = allocation;
    }

    public long vkImage() {
        return image;
    }

    @Override
    protected void release() {
        Vma.vmaDestroyImage(vma, image, allocation);
    }
}
