/*
 * Sets up, in the constructor, a descriptor pool sized for maxSets sets, one primary command
 * buffer from the mesher's pool, one fence, and a dummy image that is moved to shader-read layout
 * by a submission through that same command buffer and fence. allocateSet and the two update
 * methods fill descriptor sets that mesh then binds. mesh and copyOut each reset and re-record the
 * single command buffer, submit it and block on the fence before returning, so one call must
 * finish before the next starts recording. close releases everything, and freeSet returns single
 * sets while the pool lives.
 */
package mobius.dyclouds.client.render.vk;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.List;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkBufferCopy;
import org.lwjgl.vulkan.VkBufferMemoryBarrier;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkDescriptorBufferInfo;
import org.lwjgl.vulkan.VkDescriptorImageInfo;
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo;
import org.lwjgl.vulkan.VkDescriptorPoolSize;
import org.lwjgl.vulkan.VkDescriptorSetAllocateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkFenceCreateInfo;
import org.lwjgl.vulkan.VkImageCreateInfo;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkImageViewCreateInfo;
import org.lwjgl.vulkan.VkMemoryAllocateInfo;
import org.lwjgl.vulkan.VkMemoryRequirements;
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties;
import org.lwjgl.vulkan.VkSamplerCreateInfo;
import org.lwjgl.vulkan.VkSubmitInfo;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

// Records and synchronously submits the cloud compute meshing dispatches and buffer copies on the
// queue of [VulkanComputeMesher]. Owns a descriptor pool, one command buffer, one fence and a
// 1×1 dummy image that fills image bindings 3 and 4 until real images are bound.
public final class VkCloudDispatch implements AutoCloseable {

    public static final int INDIRECT_BYTES = 16;
    private static final int QUAD_VERTICES = 6;

    /**
     * Supplies the device, queue, command pool, compute pipeline, pipeline and descriptor layouts,
     * and the host read of the readback buffer.
     */
    private final VulkanComputeMesher m;
    private final VkDevice device;

    /**
     * Single pool, command buffer and fence shared by every recording in this class; each
     * submission resets them.
     */
    private long descPool;
    private VkCommandBuffer cmd;
    private long fence;

    // 1×1 single-channel float dummy image for descriptor bindings 3 & 4.
    private long dummyImage, dummyMemory, dummyView, dummySampler;

    /**
     * maxSets bounds both the live set count and the descriptor totals, e.g. maxSets = 8 gives 16
     * storage buffers, 8 uniform buffers and 16 combined image samplers, exactly what 8 calls to
     * allocateSet use up.
     */
    public VkCloudDispatch(VulkanComputeMesher mesher, int maxSets) {
        this.m = mesher;
        this.device = mesher.device();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkDescriptorPoolCreateInfo dpci;
            {
                VkDescriptorPoolSize.Buffer sizes = VkDescriptorPoolSize.calloc(3, stack);
                // Per set: 2 storage buffers, 1 uniform buffer, 2 combined image samplers.
                sizes.get(0).type(VK10.VK_DESCRIPTOR_TYPE_STORAGE_BUFFER).descriptorCount(maxSets * 2);
                sizes.get(1).type(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER).descriptorCount(maxSets);
                sizes.get(2).type(VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER).descriptorCount(maxSets * 2);
                // The free bit is what lets freeSet return one set at a time; without it
                // vkFreeDescriptorSets is not allowed on this pool.
                dpci = VkDescriptorPoolCreateInfo.calloc(stack)
                        .sType(VK10.VK_STRUCTURE_TYPE_DESCRIPTOR_POOL_CREATE_INFO)
                        .flags(VK10.VK_DESCRIPTOR_POOL_CREATE_FREE_DESCRIPTOR_SET_BIT)
                        .maxSets(maxSets)
                        .pPoolSizes(sizes);
            }
            // One scratch slot reused for the pool and fence handles; each handle is read out
            // before the next create call overwrites it.
            LongBuffer out = stack.mallocLong(1);
            VulkanComputeMesher.check(VK10.vkCreateDescriptorPool(device, dpci, null, out), "vkCreateDescriptorPool");
            descPool = out.get(0);

            VkCommandBufferAllocateInfo cbai = VkCommandBufferAllocateInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_COMMAND_BUFFER_ALLOCATE_INFO)
                    .commandPool(m.commandPool())
                    .level(VK10.VK_COMMAND_BUFFER_LEVEL_PRIMARY)
                    .commandBufferCount(1);
            PointerBuffer pCmd = stack.mallocPointer(1);
            VulkanComputeMesher.check(VK10.vkAllocateCommandBuffers(device, cbai, pCmd), "vkAllocateCommandBuffers");
            this.cmd = new VkCommandBuffer(pCmd.get(0), device);

            // Created unsignaled; every submission resets it again before use, so its starting
            // state does not matter.
            VkFenceCreateInfo fci = VkFenceCreateInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_FENCE_CREATE_INFO);
            VulkanComputeMesher.check(VK10.vkCreateFence(device, fci, null, out), "vkCreateFence");
            this.fence = out.get(0);
        }
        // Must run after cmd and fence exist, because the dummy's layout transition is submitted
        // through them.
        createDummyTerrain();
    }

    // Allocates a descriptor set, binds sides/counter/params to bindings 0-2
    // and the dummy image to bindings 3 and 4.
    public long allocateSet(VulkanComputeMesher.VkBuf sides, VulkanComputeMesher.VkBuf counter,
                            VulkanComputeMesher.VkBuf params) {
        // Each call consumes one set from the pool until freeSet returns it.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkDescriptorSetAllocateInfo dsai = VkDescriptorSetAllocateInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_DESCRIPTOR_SET_ALLOCATE_INFO)
                    .descriptorPool(descPool)
                    .pSetLayouts(stack.longs(m.descriptorLayout()));
            LongBuffer out = stack.mallocLong(1);
            VulkanComputeMesher.check(VK10.vkAllocateDescriptorSets(device, dsai, out), "vkAllocateDescriptorSets");
            long set = out.get(0);

            // Five writes go out in one vkUpdateDescriptorSets; bindings 3 and 4 share the same
            // image info, so both sample the dummy until updateTerrainBinding or updateSatBinding
            // replaces them.
            VkWriteDescriptorSet.Buffer w = VkWriteDescriptorSet.calloc(5, stack);
            bufferWrite(w.get(0), stack, set, VkShaderPrep.BINDING_SIDES, VK10.VK_DESCRIPTOR_TYPE_STORAGE_BUFFER, sides);
            bufferWrite(w.get(1), stack, set, VkShaderPrep.BINDING_COUNTER, VK10.VK_DESCRIPTOR_TYPE_STORAGE_BUFFER, counter);
            bufferWrite(w.get(2), stack, set, VkShaderPrep.BINDING_PARAMS, VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER, params);

            // The layout stated here has to match the layout the dummy was transitioned to in
            // transitionDummyToShaderRead.
            VkDescriptorImageInfo.Buffer img = VkDescriptorImageInfo.calloc(1, stack)
                    .sampler(dummySampler).imageView(dummyView)
                    .imageLayout(VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
            w.get(3).sType(VK10.VK_STRUCTURE_TYPE_WRITE_DESCRIPTOR_SET)
                    .dstSet(set).dstBinding(VkShaderPrep.BINDING_TERRAIN)
                    .descriptorType(VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER)
                    .descriptorCount(1).pImageInfo(img);
            w.get(4).sType(VK10.VK_STRUCTURE_TYPE_WRITE_DESCRIPTOR_SET)
                    .dstSet(set).dstBinding(VkShaderPrep.BINDING_SAT)
                    .descriptorType(VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER)
                    .descriptorCount(1).pImageInfo(img);
            VK10.vkUpdateDescriptorSets(device, w, null);
            return set;
        }
    }

    // Rebinds binding 3 (terrain) of the set to the given image view and sampler.
    public void updateTerrainBinding(long set, long imageView, long sampler) {
        // The caller's image must be in SHADER_READ_ONLY_OPTIMAL when a dispatch reads it, since
        // that is the layout this descriptor declares. Because mesh waits on its fence, the set is
        // idle between calls and can be updated then.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkDescriptorImageInfo.Buffer img = VkDescriptorImageInfo.calloc(1, stack)
                    .sampler(sampler).imageView(imageView)
                    .imageLayout(VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
            VkWriteDescriptorSet.Buffer w = VkWriteDescriptorSet.calloc(1, stack);
            w.get(0).sType(VK10.VK_STRUCTURE_TYPE_WRITE_DESCRIPTOR_SET)
                    .dstSet(set).dstBinding(VkShaderPrep.BINDING_TERRAIN)
                    .descriptorType(VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER)
                    .descriptorCount(1).pImageInfo(img);
            VK10.vkUpdateDescriptorSets(device, w, null);
        }
    }

    // Rebinds binding 4 (SAT) of the set to the given image view and sampler.
    public void updateSatBinding(long set, long imageView, long sampler) {
        // Same rules as the terrain update, applied to the SAT binding.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkDescriptorImageInfo.Buffer img = VkDescriptorImageInfo.calloc(1, stack)
                    .sampler(sampler).imageView(imageView)
                    .imageLayout(VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
            VkWriteDescriptorSet.Buffer w = VkWriteDescriptorSet.calloc(1, stack);
            w.get(0).sType(VK10.VK_STRUCTURE_TYPE_WRITE_DESCRIPTOR_SET)
                    .dstSet(set).dstBinding(VkShaderPrep.BINDING_SAT)
                    .descriptorType(VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER)
                    .descriptorCount(1).pImageInfo(img);
            VK10.vkUpdateDescriptorSets(device, w, null);
        }
    }

    /**
     * Binds the whole buffer from offset 0 to buf.size(). The info struct lives on the caller's
     * stack so it stays valid until the caller's vkUpdateDescriptorSets reads it.
     */
    private static void bufferWrite(VkWriteDescriptorSet w, MemoryStack stack, long set, int binding,
                                    int type, VulkanComputeMesher.VkBuf buf) {
        VkDescriptorBufferInfo.Buffer info = VkDescriptorBufferInfo.calloc(1, stack)
                .buffer(buf.buffer()).offset(0).range(buf.size());
        w.sType(VK10.VK_STRUCTURE_TYPE_WRITE_DESCRIPTOR_SET)
                .dstSet(set).dstBinding(binding).descriptorType(type)
                .descriptorCount(1).pBufferInfo(info);
    }

    // Grid size and origin/scale of one dispatch, passed as push constants.
    public record Band(int gridX, int gridY, int gridZ, float originX, float originY, float originZ, float scale) {}

    // Resets the counter, dispatches once per band (workgroups of 4 cells per axis), waits for the GPU
    // and returns the counter value read back from counterReadback.
    public int mesh(long descriptorSet, VulkanComputeMesher.VkBuf sides, VulkanComputeMesher.VkBuf counter,
                    VulkanComputeMesher.VkBuf counterReadback, List<Band> bands) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Resetting discards whatever was recorded by the previous mesh, copyOut or dummy
            // transition.
            VK10.vkResetCommandBuffer(cmd, 0);
            VkCommandBufferBeginInfo bi = VkCommandBufferBeginInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_COMMAND_BUFFER_BEGIN_INFO)
                    .flags(VK10.VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT);
            VulkanComputeMesher.check(VK10.vkBeginCommandBuffer(cmd, bi), "vkBeginCommandBuffer");

            // Zeroes the 4-byte counter so each mesh call counts from zero; the barrier orders
            // that fill before the shader's reads and writes of the counter.
            VK10.vkCmdFillBuffer(cmd, counter.buffer(), 0, 4, 0);
            barrier(stack, counter.buffer(),
                    VK10.VK_ACCESS_TRANSFER_WRITE_BIT, VK10.VK_ACCESS_SHADER_READ_BIT | VK10.VK_ACCESS_SHADER_WRITE_BIT,
                    VK10.VK_PIPELINE_STAGE_TRANSFER_BIT, VK10.VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT);

            VK10.vkCmdBindPipeline(cmd, VK10.VK_PIPELINE_BIND_POINT_COMPUTE, m.pipeline());
            VK10.vkCmdBindDescriptorSets(cmd, VK10.VK_PIPELINE_BIND_POINT_COMPUTE,
                    m.pipelineLayout(), 0, stack.longs(descriptorSet), null);

            // Per band the push block holds gridX, gridY, gridZ, a 0 that pads the ints to four,
            // then originX, originY, originZ and scale.
            ByteBuffer push = stack.malloc(VkShaderPrep.PUSH_BYTES);
            for (Band b : bands) {
                // clear and flip rewind the same buffer for each band; vkCmdPushConstants takes
                // the values at record time, so overwriting it for the next band does not change
                // earlier dispatches.
                push.clear();
                push.putInt(b.gridX()).putInt(b.gridY()).putInt(b.gridZ()).putInt(0);
                push.putFloat(b.originX()).putFloat(b.originY()).putFloat(b.originZ()).putFloat(b.scale());
                push.flip();
                VK10.vkCmdPushConstants(cmd, m.pipelineLayout(), VK10.VK_SHADER_STAGE_COMPUTE_BIT, 0, push);
                // Rounds each axis up to whole groups of 4, e.g. gridX = 10 gives ceilDiv(10, 4) =
                // 3 groups spanning 12 cells along X.
                VK10.vkCmdDispatch(cmd, ceilDiv(b.gridX(), 4), ceilDiv(b.gridY(), 4), ceilDiv(b.gridZ(), 4));
                // Orders each band's counter writes before the next band's dispatch, so counter
                // updates from successive bands do not race; it covers only the counter buffer.
                barrier(stack, counter.buffer(), VK10.VK_ACCESS_SHADER_WRITE_BIT,
                        VK10.VK_ACCESS_SHADER_READ_BIT | VK10.VK_ACCESS_SHADER_WRITE_BIT,
                        VK10.VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT, VK10.VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT);
            }

            // Makes the final shader writes visible to the transfer, copies the 4-byte count to
            // the readback buffer, then makes that copy visible to host reads.
            barrier(stack, counter.buffer(), VK10.VK_ACCESS_SHADER_WRITE_BIT, VK10.VK_ACCESS_TRANSFER_READ_BIT,
                    VK10.VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT, VK10.VK_PIPELINE_STAGE_TRANSFER_BIT);
            VkBufferCopy.Buffer countCopy = VkBufferCopy.calloc(1, stack).srcOffset(0).dstOffset(0).size(4);
            VK10.vkCmdCopyBuffer(cmd, counter.buffer(), counterReadback.buffer(), countCopy);
            barrier(stack, counterReadback.buffer(), VK10.VK_ACCESS_TRANSFER_WRITE_BIT, VK10.VK_ACCESS_HOST_READ_BIT,
                    VK10.VK_PIPELINE_STAGE_TRANSFER_BIT, VK10.VK_PIPELINE_STAGE_HOST_BIT);

            VulkanComputeMesher.check(VK10.vkEndCommandBuffer(cmd), "vkEndCommandBuffer");
            submitAndWait(stack);
        }
        // Safe to read only here, after submitAndWait has seen the fence signal.
        return m.readInt(counterReadback);
    }

    // Copies faceBytes from the start of sides into mcVertexBuf at dstOffsetBytes and waits for completion.
    public void copyOut(VulkanComputeMesher.VkBuf sides, long mcVertexBuf, long dstOffsetBytes, long faceBytes) {
        // A zero or negative size records and submits nothing.
        if (faceBytes <= 0) return;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VK10.vkResetCommandBuffer(cmd, 0);
            VkCommandBufferBeginInfo bi = VkCommandBufferBeginInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_COMMAND_BUFFER_BEGIN_INFO)
                    .flags(VK10.VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT);
            VulkanComputeMesher.check(VK10.vkBeginCommandBuffer(cmd, bi), "vkBeginCommandBuffer(copy)");
            // The source always starts at offset 0 of sides, so faceBytes is the packed length of
            // the meshed data at its front, and the destination range [dstOffsetBytes,
            // dstOffsetBytes + faceBytes) must fit in mcVertexBuf.
            VkBufferCopy.Buffer copy = VkBufferCopy.calloc(1, stack)
                    .srcOffset(0).dstOffset(dstOffsetBytes).size(faceBytes);
            VK10.vkCmdCopyBuffer(cmd, sides.buffer(), mcVertexBuf, copy);
            // Make the copied data visible to vertex input.
            barrier(stack, mcVertexBuf, VK10.VK_ACCESS_TRANSFER_WRITE_BIT, VK10.VK_ACCESS_VERTEX_ATTRIBUTE_READ_BIT,
                    VK10.VK_PIPELINE_STAGE_TRANSFER_BIT, VK10.VK_PIPELINE_STAGE_VERTEX_INPUT_BIT);
            VulkanComputeMesher.check(VK10.vkEndCommandBuffer(cmd), "vkEndCommandBuffer(copy)");
            submitAndWait(stack);
        }
    }

    private void submitAndWait(MemoryStack stack) {
        // The fence is still signaled from the previous wait, so it has to be reset before it can
        // signal again.
        VK10.vkResetFences(device, fence);
        VkSubmitInfo si = VkSubmitInfo.calloc(stack)
                .sType(VK10.VK_STRUCTURE_TYPE_SUBMIT_INFO)
                .pCommandBuffers(stack.pointers(cmd));
        VulkanComputeMesher.check(VK10.vkQueueSubmit(m.queue(), si, fence), "vkQueueSubmit");
        // Blocks the calling thread up to 5_000_000_000 ns, i.e. 5 seconds; the wait's result goes
        // to check.
        VulkanComputeMesher.check(VK10.vkWaitForFences(device, fence, true, 5_000_000_000L), "vkWaitForFences");
    }

    /**
     * Integer ceiling for non-negative a, e.g. (10 + 4 - 1) / 4 = 3; a = 0 gives 0.
     */
    private static int ceilDiv(int a, int b) { return (a + b - 1) / b; }

    /**
     * VK_WHOLE_SIZE covers the entire buffer; queue families are ignored because no ownership
     * transfer happens.
     */
    private void barrier(MemoryStack stack, long buffer, int srcAccess, int dstAccess,
                         int srcStage, int dstStage) {
        VkBufferMemoryBarrier.Buffer b = VkBufferMemoryBarrier.calloc(1, stack)
                .sType(VK10.VK_STRUCTURE_TYPE_BUFFER_MEMORY_BARRIER)
                .srcAccessMask(srcAccess).dstAccessMask(dstAccess)
                .srcQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
                .dstQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
                .buffer(buffer).offset(0).size(VK10.VK_WHOLE_SIZE);
        VK10.vkCmdPipelineBarrier(cmd, srcStage, dstStage, 0, null, b, null);
    }

    private void createDummyTerrain() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // A 1×1 sampled-only image; nothing in this class ever writes its texel.
            VkImageCreateInfo ici = VkImageCreateInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_IMAGE_CREATE_INFO)
                    .imageType(VK10.VK_IMAGE_TYPE_2D)
                    .format(VK10.VK_FORMAT_R32_SFLOAT)
                    .mipLevels(1).arrayLayers(1).samples(VK10.VK_SAMPLE_COUNT_1_BIT)
                    .tiling(VK10.VK_IMAGE_TILING_OPTIMAL)
                    .usage(VK10.VK_IMAGE_USAGE_SAMPLED_BIT)
                    .sharingMode(VK10.VK_SHARING_MODE_EXCLUSIVE)
                    .initialLayout(VK10.VK_IMAGE_LAYOUT_UNDEFINED);
            ici.extent().width(1).height(1).depth(1);
            LongBuffer out = stack.mallocLong(1);
            VulkanComputeMesher.check(VK10.vkCreateImage(device, ici, null, out), "vkCreateImage(dummy)");
            dummyImage = out.get(0);

            VkMemoryRequirements req = VkMemoryRequirements.calloc(stack);
            VK10.vkGetImageMemoryRequirements(device, dummyImage, req);
            // Uses the first device-local memory type that the image allows.
            VkMemoryAllocateInfo mai = VkMemoryAllocateInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO)
                    .allocationSize(req.size())
                    .memoryTypeIndex(memoryType(stack, req.memoryTypeBits(),
                            VK10.VK_MEMORY_PROPERTY_DEVICE_LOCAL_BIT));
            VulkanComputeMesher.check(VK10.vkAllocateMemory(device, mai, null, out), "vkAllocateMemory(dummy)");
            dummyMemory = out.get(0);
            VulkanComputeMesher.check(VK10.vkBindImageMemory(device, dummyImage, dummyMemory, 0), "vkBindImageMemory");

            // Runs before any descriptor uses the image, because allocateSet declares it in
            // SHADER_READ_ONLY_OPTIMAL.
            transitionDummyToShaderRead(stack);

            VkImageViewCreateInfo vci = VkImageViewCreateInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_IMAGE_VIEW_CREATE_INFO)
                    .image(dummyImage).viewType(VK10.VK_IMAGE_VIEW_TYPE_2D)
                    .format(VK10.VK_FORMAT_R32_SFLOAT);
            vci.subresourceRange()
                    .aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT)
                    .baseMipLevel(0).levelCount(1).baseArrayLayer(0).layerCount(1);
            VulkanComputeMesher.check(VK10.vkCreateImageView(device, vci, null, out), "vkCreateImageView(dummy)");
            dummyView = out.get(0);

            // Nearest filtering with clamp-to-edge means any coordinate samples that single texel.
            VkSamplerCreateInfo sci = VkSamplerCreateInfo.calloc(stack)
                    .sType(VK10.VK_STRUCTURE_TYPE_SAMPLER_CREATE_INFO)
                    .magFilter(VK10.VK_FILTER_NEAREST).minFilter(VK10.VK_FILTER_NEAREST)
                    .addressModeU(VK10.VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE)
                    .addressModeV(VK10.VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE)
                    .addressModeW(VK10.VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE)
                    .mipmapMode(VK10.VK_SAMPLER_MIPMAP_MODE_NEAREST);
            VulkanComputeMesher.check(VK10.vkCreateSampler(device, sci, null, out), "vkCreateSampler(dummy)");
            dummySampler = out.get(0);
        }
    }

    /**
     * Repeats the steps of submitAndWait inline for a single layout transition on the shared
     * command buffer and fence.
     */
    private void transitionDummyToShaderRead(MemoryStack stack) {
        VK10.vkResetCommandBuffer(cmd, 0);
        VkCommandBufferBeginInfo bi = VkCommandBufferBeginInfo.calloc(stack)
                .sType(VK10.VK_STRUCTURE_TYPE_COMMAND_BUFFER_BEGIN_INFO)
                .flags(VK10.VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT);
        VulkanComputeMesher.check(VK10.vkBeginCommandBuffer(cmd, bi), "vkBeginCommandBuffer(dummy)");

        // Going from UNDEFINED needs no source access or earlier stage (hence 0 and TOP_OF_PIPE);
        // the image becomes readable by compute shaders.
        VkImageMemoryBarrier.Buffer b = VkImageMemoryBarrier.calloc(1, stack)
                .sType(VK10.VK_STRUCTURE_TYPE_IMAGE_MEMORY_BARRIER)
                .oldLayout(VK10.VK_IMAGE_LAYOUT_UNDEFINED)
                .newLayout(VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL)
                .srcQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
                .dstQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
                .image(dummyImage)
                .srcAccessMask(0)
                .dstAccessMask(VK10.VK_ACCESS_SHADER_READ_BIT);
        b.subresourceRange()
                .aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT)
                .baseMipLevel(0).levelCount(1).baseArrayLayer(0).layerCount(1);
        VK10.vkCmdPipelineBarrier(cmd, VK10.VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT,
                VK10.VK_PIPELINE_STAGE_COMPUTE_SHADER_BIT, 0, null, null, b);

        VulkanComputeMesher.check(VK10.vkEndCommandBuffer(cmd), "vkEndCommandBuffer(dummy)");
        VK10.vkResetFences(device, fence);
        VkSubmitInfo si = VkSubmitInfo.calloc(stack)
                .sType(VK10.VK_STRUCTURE_TYPE_SUBMIT_INFO)
                .pCommandBuffers(stack.pointers(cmd));
        VulkanComputeMesher.check(VK10.vkQueueSubmit(m.queue(), si, fence), "vkQueueSubmit(dummy)");
        VulkanComputeMesher.check(VK10.vkWaitForFences(device, fence, true, 5_000_000_000L), "vkWaitForFences(dummy)");
    }

    /**
     * Bit i of typeBits allows memory type i; returns the lowest allowed index whose flags include
     * all of props. For example, typeBits = 0b0110 skips type 0 and tests types 1 then 2.
     */
    private int memoryType(MemoryStack stack, int typeBits, int props) {
        VkPhysicalDeviceMemoryProperties mp = VkPhysicalDeviceMemoryProperties.calloc(stack);
        VK10.vkGetPhysicalDeviceMemoryProperties(device.getPhysicalDevice(), mp);
        for (int i = 0; i < mp.memoryTypeCount(); i++) {
            if ((typeBits & (1 << i)) != 0
                    && (mp.memoryTypes(i).propertyFlags() & props) == props) {
                return i;
            }
        }
        // Reached when no allowed type has the requested flags.
        throw new IllegalStateException("No suitable Vulkan memory type");
    }

    // Returns a descriptor set to the pool (created with VK_DESCRIPTOR_POOL_CREATE_FREE_DESCRIPTOR_SET_BIT).
    public void freeSet(long set) {
        // The set must not be in use by a pending submission; since mesh and copyOut wait on their
        // fence before returning, this holds between their calls.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VK10.vkFreeDescriptorSets(device, descPool, stack.longs(set));
        }
    }

    @Override
    public void close() {
        // The command buffer goes back to the mesher's pool. The view is destroyed before its
        // image and the image before its memory. Destroying the pool also frees any sets still
        // allocated from it.
        if (cmd != null) VK10.vkFreeCommandBuffers(device, m.commandPool(), cmd);
        cmd = null;
        if (dummySampler != 0) VK10.vkDestroySampler(device, dummySampler, null);
        if (dummyView != 0) VK10.vkDestroyImageView(device, dummyView, null);
        if (dummyImage != 0) VK10.vkDestroyImage(device, dummyImage, null);
        if (dummyMemory != 0) VK10.vkFreeMemory(device, dummyMemory, null);
        if (fence != 0) VK10.vkDestroyFence(device, fence, null);
        if (descPool != 0) VK10.vkDestroyDescriptorPool(device, descPool, null);
        // Zeroing the handles, with cmd set to null above, makes a second close a no-op.
        dummySampler = dummyView = dummyImage = dummyMemory = fence = descPool = 0;
    }
}
