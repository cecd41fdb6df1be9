// Stand-in for blaze3d's Vulkan GpuDevice: real VkBuffers/VkImages with staged uploads on its own device; passes only check and record.
package com.mojang.blaze3d.vulkan;

import static com.mojang.blaze3d.vulkan.VulkanDevice.check;
import static org.lwjgl.util.vma.Vma.*;
import static org.lwjgl.vulkan.VK10.*;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.textures.GpuTexture;
import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.vma.VmaAllocationCreateInfo;
import org.lwjgl.util.vma.VmaAllocationInfo;
import org.lwjgl.vulkan.*;

public class VulkanGpuDevice implements GpuDevice {
    private static final DeviceInfo INFO = new DeviceInfo("Vulkan", true);
    private static final int BUFFER_USAGE = VK_BUFFER_USAGE_VERTEX_BUFFER_BIT | VK_BUFFER_USAGE_INDEX_BUFFER_BIT
            | VK_BUFFER_USAGE_UNIFORM_BUFFER_BIT | VK_BUFFER_USAGE_STORAGE_BUFFER_BIT | VK_BUFFER_USAGE_INDIRECT_BUFFER_BIT
            | VK_BUFFER_USAGE_TRANSFER_SRC_BIT | VK_BUFFER_USAGE_TRANSFER_DST_BIT;

    private final VulkanDevice vulkan = new VulkanDevice();
    private final VkDevice device = vulkan.vkDevice();
    private final long vma = vulkan.vma();
    private final long commandPool;

    public VulkanGpuDevice() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkCommandPoolCreateInfo pci = VkCommandPoolCreateInfo.calloc(stack).sType$Default()
                    .flags(VK_COMMAND_POOL_CREATE_TRANSIENT_BIT)
                    .queueFamilyIndex(vulkan.graphicsQueue().queueFamilyIndex());
            LongBuffer out = stack.mallocLong(1);
            check(vkCreateCommandPool(device, pci, null, out), "vkCreateCommandPool");
            commandPool = out.get(0);
        }
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return INFO;
    }

    @Override
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer b = createBuffer(label, usage, (long) data.remaining());
        createCommandEncoder().writeToBuffer(b.slice(), data);
        return b;
    }

    @Override
    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The usage argument is ignored and every buffer gets the fixed BUFFER_USAGE set,
            // whereas Minecraft's device creates the buffer for the usage it is given.
            VkBufferCreateInfo bci = VkBufferCreateInfo.calloc(stack).sType$Default().size(size)
                    .usage(BUFFER_USAGE).sharingMode(VK_SHARING_MODE_EXCLUSIVE);
            LongBuffer pb = stack.mallocLong(1);
            PointerBuffer pa = stack.mallocPointer(1);
            check(vmaCreateBuffer(vma, bci, VmaAllocationCreateInfo.calloc(stack).usage(VMA_MEMORY_USAGE_GPU_ONLY),
                    pb, pa, null), "vmaCreateBuffer(" + label.get() + ")");
            return new VulkanGpuBuffer(vma, pb.get(0), pa.get(0), size);
        }
    }

    @Override
    public GpuTexture createTexture(String label, int usage, GpuFormat format, int w, int h, int layers, int mips) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // usage from what the format supports: copies, sampling, storage, attachment
            VkFormatProperties props = VkFormatProperties.calloc(stack);
            vkGetPhysicalDeviceFormatProperties(device.getPhysicalDevice(), format.vkFormat, props);
            int f = props.optimalTilingFeatures();
            // The usage argument is ignored here too, unlike Minecraft's device: image usage comes
            // only from the format's optimal-tiling features plus both transfer bits.
            int vkUsage = VK_IMAGE_USAGE_TRANSFER_SRC_BIT | VK_IMAGE_USAGE_TRANSFER_DST_BIT
                    | ((f & VK_FORMAT_FEATURE_SAMPLED_IMAGE_BIT) != 0 ? VK_IMAGE_USAGE_SAMPLED_BIT : 0)
                    | ((f & VK_FORMAT_FEATURE_STORAGE_IMAGE_BIT) != 0 ? VK_IMAGE_USAGE_STORAGE_BIT : 0)
                    | ((f & VK_FORMAT_FEATURE_COLOR_ATTACHMENT_BIT) != 0 ? VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT : 0)
                    | ((f & VK_FORMAT_FEATURE_DEPTH_STENCIL_ATTACHMENT_BIT) != 0 ? VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT : 0);
            VkImageCreateInfo ici = VkImageCreateInfo.calloc(stack).sType$Default().imageType(VK_IMAGE_TYPE_2D)
                    .format(format.vkFormat).mipLevels(mips).arrayLayers(layers).samples(VK_SAMPLE_COUNT_1_BIT)
                    .tiling(VK_IMAGE_TILING_OPTIMAL).usage(vkUsage).sharingMode(VK_SHARING_MODE_EXCLUSIVE)
                    .initialLayout(VK_IMAGE_LAYOUT_UNDEFINED);
            ici.extent().set(w, h, 1);
            LongBuffer pi = stack.mallocLong(1);
            PointerBuffer pa = stack.mallocPointer(1);
            check(vmaCreateImage(vma, ici, VmaAllocationCreateInfo.calloc(stack).usage(VMA_MEMORY_USAGE_GPU_ONLY),
                    pi, pa, null), "vmaCreateImage(" + label + ")");
            return new VulkanGpuTexture(label, format, w, h, layers, mips, vma, pi.get(0), pa.get(0));
        }
    }

    @Override
    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder() {
            @Override
            public void writeToTexture(GpuTexture t, ByteBuffer data, int mip, int depth, int x, int y, int w, int h) {
                long bytes = CommandEncoder.checkWrite(t, data, mip, depth, x, y, w, h);
                VulkanGpuTexture vt = (VulkanGpuTexture) t;
                int aspect = t.getFormat().isDepth() ? VK_IMAGE_ASPECT_DEPTH_BIT : VK_IMAGE_ASPECT_COLOR_BIT;
                upload(data, bytes, (cmd, staging) -> {
                    try (MemoryStack stack = MemoryStack.stackPush()) {
                        layout(stack, cmd, vt, aspect, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, VK_ACCESS_TRANSFER_WRITE_BIT);
                        VkBufferImageCopy.Buffer region = VkBufferImageCopy.calloc(1, stack);
                        region.imageSubresource().aspectMask(aspect).mipLevel(mip).baseArrayLayer(depth).layerCount(1);
                        region.imageOffset().set(x, y, 0);
                        region.imageExtent().set(w, h, 1);
                        vkCmdCopyBufferToImage(cmd, staging, vt.vkImage(), VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, region);
                        layout(stack, cmd, vt, aspect, VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL, VK_ACCESS_SHADER_READ_BIT);
                    }
                });
            }

            @Override
            public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
                CommandEncoder.checkWrite(slice, data);
                long dst = ((VulkanGpuBuffer) slice.buffer()).vkBuffer();
                upload(data, data.remaining(), (cmd, staging) -> {
                    try (MemoryStack stack = MemoryStack.stackPush()) {
                        vkCmdCopyBuffer(cmd, staging, dst, VkBufferCopy.calloc(1, stack)
                                .srcOffset(0).dstOffset(slice.offset()).size(data.remaining()));
                        VkMemoryBarrier.Buffer mb = VkMemoryBarrier.calloc(1, stack).sType$Default()
                                .srcAccessMask(VK_ACCESS_TRANSFER_WRITE_BIT)
                                .dstAccessMask(VK_ACCESS_MEMORY_READ_BIT | VK_ACCESS_MEMORY_WRITE_BIT);
                        vkCmdPipelineBarrier(cmd, VK_PIPELINE_STAGE_TRANSFER_BIT, VK_PIPELINE_STAGE_ALL_COMMANDS_BIT,
                                0, mb, null, null);
                    }
                });
            }
        };
    }

    /** Moves the whole image from its tracked layout to {@code to}. */
    private static void layout(MemoryStack stack, VkCommandBuffer cmd, VulkanGpuTexture t, int aspect, int to, int dstAccess) {
        VkImageMemoryBarrier.Buffer b = VkImageMemoryBarrier.calloc(1, stack).sType$Default()
                .srcAccessMask(VK_ACCESS_MEMORY_WRITE_BIT).dstAccessMask(dstAccess)
                .oldLayout(t.layout).newLayout(to).image(t.vkImage())
                .srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED).dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED);
        b.subresourceRange().aspectMask(aspect).levelCount(VK_REMAINING_MIP_LEVELS).layerCount(VK_REMAINING_ARRAY_LAYERS);
        vkCmdPipelineBarrier(cmd, VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, 0, null, null, b);
        t.layout = to;
    }

    /** Copies {@code bytes} of {@code data} into a staging buffer, records {@code copy} from it and waits for the queue. */
    private void upload(ByteBuffer data, long bytes, BiConsumer<VkCommandBuffer, Long> copy) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkBufferCreateInfo bci = VkBufferCreateInfo.calloc(stack).sType$Default().size(bytes)
                    .usage(VK_BUFFER_USAGE_TRANSFER_SRC_BIT).sharingMode(VK_SHARING_MODE_EXCLUSIVE);
            VmaAllocationCreateInfo aci = VmaAllocationCreateInfo.calloc(stack).usage(VMA_MEMORY_USAGE_CPU_ONLY)
                    .flags(VMA_ALLOCATION_CREATE_MAPPED_BIT);
            VmaAllocationInfo info = VmaAllocationInfo.calloc(stack);
            LongBuffer pb = stack.mallocLong(1);
            PointerBuffer pp = stack.mallocPointer(1);
            check(vmaCreateBuffer(vma, bci, aci, pb, pp, info), "vmaCreateBuffer(staging)");
            long staging = pb.get(0), allocation = pp.get(0);
            try {
                ByteBuffer src = data.duplicate();
                src.limit(src.position() + (int) bytes);
                MemoryUtil.memByteBuffer(info.pMappedData(), (int) bytes).put(src);
                vmaFlushAllocation(vma, allocation, 0, bytes);
                VkCommandBufferAllocateInfo cai = VkCommandBufferAllocateInfo.calloc(stack).sType$Default()
                        .commandPool(commandPool).level(VK_COMMAND_BUFFER_LEVEL_PRIMARY).commandBufferCount(1);
                check(vkAllocateCommandBuffers(device, cai, pp), "vkAllocateCommandBuffers");
                VkCommandBuffer cmd = new VkCommandBuffer(pp.get(0), device);
                check(vkBeginCommandBuffer(cmd, VkCommandBufferBeginInfo.calloc(stack).sType$Default()
                        .flags(VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT)), "vkBeginCommandBuffer");
                copy.accept(cmd, staging);
                check(vkEndCommandBuffer(cmd), "vkEndCommandBuffer");
                VkQueue queue = vulkan.graphicsQueue().vkQueue();
                check(vkQueueSubmit(queue, VkSubmitInfo.calloc(stack).sType$Default().pCommandBuffers(pp), VK_NULL_HANDLE),
                        "vkQueueSubmit");
                check(vkQueueWaitIdle(queue), "vkQueueWaitIdle");
                vkFreeCommandBuffers(device, commandPool, cmd);
            } finally {
                vmaDestroyBuffer(vma, staging, allocation);
            }
        }
    }
}
